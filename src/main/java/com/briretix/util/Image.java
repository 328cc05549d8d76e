/*
 * Saves a bitmap as a JPEG or PNG file in a pictures folder, then asks the media scanner to index
 * it so gallery apps can list it. A failed folder, compress or write step returns false instead of
 * throwing.
 */
package com.briretix.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;

import org.apache.log4j.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class Image {
    static Logger logger = Logger.getLogger(Image.class);

    /**
     * 保存图片到相册（公共 Pictures 目录，不可写时用应用自己的 Pictures 目录），并通知媒体库
     */
    public static boolean saveToGallery(Context context, Bitmap bitmap, String fileName) {
        if (bitmap == null) {
            return false;
        }
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // Falls back when the public folder is missing, cannot be created or is not writable. The
        // app's own folder is only checked for existence, not writability.
        if (dir == null || !(dir.isDirectory() || dir.mkdirs()) || !dir.canWrite()) {
            dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            if (dir == null || !(dir.isDirectory() || dir.mkdirs())) {
                return false;
            }
        }
        // getName drops any directory part, so "a/b.png" becomes "b.png" and the file stays inside
        // dir. An empty name gets a millisecond-stamp name.
        String name = fileName == null ? "" : new File(fileName).getName();
        if (name.length() == 0) {
            name = System.currentTimeMillis() + ".jpg";
        }
        String lower = name.toLowerCase();
        Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
        // The extension picks the format: "x.PNG" is saved as PNG and "x.jpeg" as JPEG, while
        // "x.gif" becomes "x.gif.jpg" and is saved as JPEG.
        if (lower.endsWith(".png")) {
            format = Bitmap.CompressFormat.PNG;
        } else if (!lower.endsWith(".jpg") && !lower.endsWith(".jpeg")) {
            name = name + ".jpg";
        }
        File file = new File(dir, name);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            if (!bitmap.compress(format, 100, out)) {
                return false;
            }
            out.flush();
        } catch (IOException e) {
            logger.error("save image " + file, e);
            return false;
        } finally {
            IOStream.closeStream(out);
        }
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
        return true;
    }
}
