package com.briretix.student.lib.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Opens the player and the recorder with the extras a caller has collected in an Intent.
 */
public class WebWrapper {

    public static void startP403Player(Context ctx, Intent data) {
        // Only the extras of data are copied; its action and component are not.
        start(ctx, new Intent(ctx, p403player_n.class).putExtras(data));
    }

    public static void startP403Record(Context ctx, Intent data) {
        start(ctx, new Intent(ctx, p403recorder_n.class).putExtras(data));
    }

    /**
     * ctx must be an Activity; the result comes back to its onActivityResult.
     */
    public static void startP403RecordForResult(Context ctx, Intent data, int requestCode) {
        ((Activity) ctx).startActivityForResult(new Intent(ctx, p403recorder_n.class).putExtras(data), requestCode);
    }

    /**
     * A ctx that is not an Activity has no task of its own, hence the NEW_TASK flag.
     */
    private static void start(Context ctx, Intent intent) {
        // 非Activity的context启动需要新任务
        if (!(ctx instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }
}
