/*
 * Callback that receives a message as a string.
 */
package com.weldatra.paysdk.callback;

/**
 * 消息回调
 */
public interface MessageListener {
    void onMessage(String msg);
}
