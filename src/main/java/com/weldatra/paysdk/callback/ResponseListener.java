/*
 * Callback that receives a response body as a string.
 */
package com.weldatra.paysdk.callback;

public interface ResponseListener
{
    void  onResponse(String responseStr);
}
