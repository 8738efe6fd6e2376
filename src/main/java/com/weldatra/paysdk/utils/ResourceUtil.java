package com.weldatra.paysdk.utils;

import android.content.Context;

/**
 * 按名称查找资源
 */
public class ResourceUtil {
    /**
     * Returns the id of the resource of this type and name in the context's package, or 0.
     */
    public static int getResourceId(Context context, String type, String name) {
        // A name lookup is slower than an R field, so avoid it in tight loops.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
