/*
 * Callback that receives a view and its new checked state.
 */
package com.weldatra.paysdk.callback;

import android.view.View;

public interface CheckedListener{
    void onCheckChanged(View view, boolean checked);
}
