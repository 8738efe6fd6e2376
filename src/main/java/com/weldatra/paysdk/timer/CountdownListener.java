/*
 * Declares one callback that hands a countdown's current text to its implementer.
 */
package com.weldatra.paysdk.timer;

/**
 * 倒计时回调，由宿主的计时器调用
 */
public interface CountdownListener {
    void sendCountdown(String countdownText);
}
