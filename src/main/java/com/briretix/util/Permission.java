/*
 * Checks for the external-storage write permission and asks the user for it when it is missing.
 * The user's answer arrives later in the activity's onRequestPermissionsResult with
 * REQUEST_EXTERNAL_STORAGE as the request code, so after a false return the caller has to wait for
 * that callback.
 */
package com.briretix.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class Permission {
    public static final int REQUEST_EXTERNAL_STORAGE = 1001;

    /**
     * 已有写存储权限返回 true，否则发起申请并返回 false
     */
    public static boolean checkAndRequestExternalStorage(Activity activity) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_EXTERNAL_STORAGE);
        return false;
    }
}
