/*
 * Callback for sending a code to a phone number and registering.
 */
package com.weldatra.paysdk.callback;

/**
 * 通用注册回调
 */
public interface LoginCallback {
    void sendCode(String telnum);
    void register(String account,String password);
}
