package com.weldatra.paysdk.callback;

/**
 * Has no methods; ViewActionListener.onViewAction takes one.
 */
public interface Marker {
}
