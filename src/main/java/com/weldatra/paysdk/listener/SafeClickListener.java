package com.weldatra.paysdk.listener;

import android.os.SystemClock;
import android.view.View;

/**
 * 防重复点击监听
 */
public abstract class SafeClickListener implements View.OnClickListener {
    private static final long MIN_CLICK_INTERVAL = 1000;

    /**
     * Starting one interval back lets the very first tap through even when elapsedRealtime is near
     * zero: 0 - (-1000) = 1000.
     */
    private long lastClickTime = -MIN_CLICK_INTERVAL;

    /**
     * A tap within a second of the last one handed on is dropped.
     */
    @Override
    public void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        // The subtraction stays correct across any realistic uptime, and the clock does not jump
        // back.
        if (now - lastClickTime >= MIN_CLICK_INTERVAL) {
            lastClickTime = now;
            onSafeClick(v);
        }
    }

    public abstract void onSafeClick(View v);
}
