/*
 * Builds a LoadingDialog with a message and a chosen back-button behaviour.
 */
package com.briretix.student.lib.view;

import android.content.Context;

/**
 * 创建加载中对话框
 */
public class progressDialog {

    public static LoadingDialog getMyDialog(Context context, int msgRes, boolean cancelable) {
        LoadingDialog dialog = new LoadingDialog(context, msgRes);
        dialog.setCancelable(cancelable);
        // Outside touches never cancel; cancelable only decides whether the back key does.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
