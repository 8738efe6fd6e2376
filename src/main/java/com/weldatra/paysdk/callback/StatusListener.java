/*
 * Callback that receives a status change as an integer.
 */
package com.weldatra.paysdk.callback;

/**
 * 状态消息回调
 */
public interface StatusListener
{
    void onStatusChanged(int status);
}
