/*
 * Titleless dialog with a title, a message and one button, all from string resources. The button
 * dismisses it, and show is skipped once the activity is finishing.
 */
package com.briretix.student.lib.view;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.briretix.student.lib.R;

/**
 * 提示框：标题、内容和一个关闭按钮
 */
public class alertDialog {

    Activity activity;
    Dialog dialog;

    public alertDialog(Activity activity, int titleRes, int contentRes, int buttonRes) {
        this.activity = activity;
        dialog = new Dialog(activity);
        // Requested before setContentView, as the framework requires for window features.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_alert);
        ((TextView) dialog.findViewById(R.id.alert_title)).setText(titleRes);
        ((TextView) dialog.findViewById(R.id.alert_content)).setText(contentRes);
        TextView button = dialog.findViewById(R.id.alert_button);
        button.setText(buttonRes);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing is the only action of the single button.
                dialog.dismiss();
            }
        });
    }

    public void show() {
        // 页面已关闭时不能再显示
        if (!activity.isFinishing()) {
            dialog.show();
        }
    }
}
