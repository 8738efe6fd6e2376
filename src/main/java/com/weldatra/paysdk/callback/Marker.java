package com.weldatra.paysdk.callback;

/**
 * Has no methods; the dialog's constructors only create empty anonymous instances of it.
 */
public interface Marker {
}
