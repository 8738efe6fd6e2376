/*
 * Callback that receives a text message as a string.
 */
package com.weldatra.paysdk.callback;

/**
 * 文本消息回调
 */
public interface  TextListener {
    void onTextReceived(String txt);
}
