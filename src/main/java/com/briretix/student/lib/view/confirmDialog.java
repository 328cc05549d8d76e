/*
 * Titleless two-button confirm dialog built from string resources. With a listener set, each
 * button calls the matching listener method and passes this wrapper, and the dialog stays open
 * until the listener calls dismiss. Without a listener, both buttons simply close it. show is
 * skipped once the activity is finishing.
 */
package com.briretix.student.lib.view;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.briretix.student.lib.R;

/**
 * 确认框：确定 / 取消
 */
public class confirmDialog {

    public interface OnClickListener {
        void onOk(confirmDialog dialog);

        void onCancel(confirmDialog dialog);
    }

    Activity activity;
    Dialog dialog;
    OnClickListener listener;

    public confirmDialog(Activity activity, int title, int content, int ok, int cancel) {
        this.activity = activity;
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_confirm);
        ((TextView) dialog.findViewById(R.id.confirm_title)).setText(title);
        ((TextView) dialog.findViewById(R.id.confirm_content)).setText(content);
        TextView okButton = dialog.findViewById(R.id.confirm_ok);
        TextView cancelButton = dialog.findViewById(R.id.confirm_cancel);
        okButton.setText(ok);
        cancelButton.setText(cancel);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A listener replaces the default close, so it must call dialog.dismiss() itself.
                if (listener != null) {
                    listener.onOk(confirmDialog.this);
                } else {
                    dismiss();
                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same rule as the OK button: with a listener, closing is left to onCancel.
                if (listener != null) {
                    listener.onCancel(confirmDialog.this);
                } else {
                    dismiss();
                }
            }
        });
    }

    public void setOnClickListener(OnClickListener listener) {
        this.listener = listener;
    }

    public void show() {
        // Showing a dialog for a finishing activity would fail when the window is added, so it is
        // skipped.
        if (!activity.isFinishing()) {
            dialog.show();
        }
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
