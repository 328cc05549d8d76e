/*
 * Static helpers that convert pixels to density-independent units and make random hex ids for file
 * names.
 */
package com.briretix.student.lib.util;

import android.content.Context;

import java.util.UUID;

public class CmdsUtils {
    public static int px2dip(Context context, float px) {
        // Divides by the display density and adds 0.5 before truncating, so 50 px at density 3
        // gives 16.67 + 0.5 = 17.
        return (int) (px / context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /** 随机 id，用作文件名 */
    public static String getRandomId() {
        // Dropping the hyphens leaves the UUID's 32 hex characters.
        return UUID.randomUUID().toString().replace("-", "");
    }
}
