/*
 * Stand-in for the Tencent QQ open SDK (QQ share service): shareToQQ hands the share bundle to the
 * QQ app (package com.tencent.mobileqq) by an explicit ACTION_SEND intent. When no QQ activity
 * takes it, it throws ActivityNotFoundException (QQ not installed); the callers catch that and
 * show install_qq_share.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class Tencent {
    public static final String QQ_PACKAGE = "com.tencent.mobileqq";

    private final String appId;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    /**
     * The listener is never called here; the SDK reports the share's outcome to it.
     */
    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setPackage(QQ_PACKAGE);
        intent.setType("text/plain");
        intent.putExtras(params);
        intent.putExtra("appid", appId);
        if (intent.resolveActivity(activity.getPackageManager()) == null)
            throw new ActivityNotFoundException("QQ (" + QQ_PACKAGE + ") is not installed");
        activity.startActivity(intent);
    }
}
