/*
 * Screen and resource helpers: converts dp to pixels, reads the window's display size, and builds
 * full image URLs from the server base and cover prefix held in BriretixProp.
 */
package com.briretix.student.lib.util;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;

import com.briretix.util.BriretixProp;

public class Res {
    public static int dp2px(Context context, float dp) {
        // Adds 0.5 before truncating to round to the nearest pixel: 16 dp at density 2.75 is 44 +
        // 0.5, giving 44.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /** 屏幕宽高 {w, h} */
    public static int[] getScreenWH(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return new int[]{dm.widthPixels, dm.heightPixels};
    }

    /** 服务器相对路径转为完整地址，完整地址原样返回 */
    public static String getRealImgUrl(String path) {
        // "https" also starts with "http", so both schemes pass through unchanged, as do null and
        // empty paths.
        if (path == null || path.length() == 0 || path.startsWith("http")) {
            return path;
        }
        // Strips one leading slash because the server base ends in "/"; "/img/a.png" and
        // "img/a.png" both become base + "img/a.png".
        return BriretixProp.getThrift_server() + (path.startsWith("/") ? path.substring(1) : path);
    }

    /** 回看封面地址：封面前缀（RecordFragment 取得）+ cover */
    public static String getCoverImag(String cover) {
        String pre = BriretixProp.getCover_path();
        // A null prefix or cover counts as empty, so the result is never null.
        return (pre == null ? "" : pre) + (cover == null ? "" : cover);
    }
}
