/*
 * Short toast shortcuts for a string resource or plain text, plus a fixed network error message.
 */
package com.briretix.student.lib.util;

import android.content.Context;
import android.widget.Toast;

import com.briretix.student.lib.R;

public class ToastUtil {
    public static void showShort(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    public static void showShort(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    /** 网络错误提示 */
    public static void showNetErrorShort(Context context) {
        showShort(context, R.string.dialog_content_network_err);
    }
}
