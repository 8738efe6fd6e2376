/*
 * Callback that receives an error message as a string.
 */
package com.weldatra.paysdk.callback;

/**
 * 错误消息回调
 */
public interface ErrorListener {
    void  onError(String error);
}
