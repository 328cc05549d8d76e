/*
 * Builds a Toast from a string resource and returns it unshown, so the caller has to call show().
 */
package com.briretix.student.lib.view;

import android.content.Context;
import android.widget.Toast;

/**
 * Toast 的简单封装
 */
public class MyToast {

    public static Toast makeText(Context context, int res, int duration) {
        return Toast.makeText(context, res, duration);
    }
}
