/*
 * Reads the screen height in pixels from the context's display metrics.
 */
package com.briretix.student.lib.util;

import android.content.Context;

public class FontUtil {
    /** 屏幕高度 px */
    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
