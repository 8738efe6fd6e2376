/*
 * Callback for view actions carrying a Marker, and for delivering login session data.
 */
package com.weldatra.paysdk.callback;

import android.view.View;

/**
 * 动作回调接口
 */
public interface ViewActionListener {
    void onViewAction(View view, String actionType, Marker marker);

    void onLoginData(String uid, String token, String loginIp, String logTime, String mobile);
}
