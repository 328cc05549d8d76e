/*
 * Image helpers: a static builder for letter avatars, and a singleton that saves images
 * long-pressed in a system WebView to the gallery. Saving runs on a new thread. It downloads the
 * image synchronously into the cache directory, decodes it, hands it to the gallery, deletes the
 * temporary file and then posts a success or failure toast to the UI thread.
 */
package com.briretix.student.lib.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import com.briretix.student.lib.R;
import com.briretix.util.Http;
import com.briretix.util.Image;

import org.apache.log4j.Logger;

import java.io.File;

public class ImageUtil {
    static Logger logger = Logger.getLogger(ImageUtil.class);
    private static final int AVATAR_SIZE = 120;
    private static final int AVATAR_COLOR = Color.parseColor("#03C777");
    private static ImageUtil instance;

    /**
     * Lazily creates the shared instance; synchronized so that two threads calling at once cannot
     * build two instances.
     */
    public static synchronized ImageUtil getInsatnce() {
        if (instance == null) {
            instance = new ImageUtil();
        }
        return instance;
    }

    /**
     * 文字头像：纯色方块，居中画出 text 的第一个字
     */
    public static Bitmap createTextImage(String text) {
        // The bitmap is always 120×120 and always filled with the green background; for null or
        // empty text it stays plain.
        Bitmap bitmap = Bitmap.createBitmap(AVATAR_SIZE, AVATAR_SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(AVATAR_COLOR);
        if (text != null && text.length() > 0) {
            // Takes the whole first code point rather than one char, so a character made of a
            // surrogate pair is not cut in half.
            String first = text.substring(0, Character.charCount(text.codePointAt(0)));
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.WHITE);
            paint.setTextSize(AVATAR_SIZE / 2f);
            paint.setTextAlign(Paint.Align.CENTER);
            Paint.FontMetrics fm = paint.getFontMetrics();
            // ascent is negative and descent positive, so subtracting their average from the
            // centre puts the glyph's vertical middle on the bitmap's middle rather than its
            // baseline.
            float baseline = AVATAR_SIZE / 2f - (fm.ascent + fm.descent) / 2f;
            canvas.drawText(first, AVATAR_SIZE / 2f, baseline, paint);
        }
        return bitmap;
    }

    /**
     * 长按网页里的图片：下载后保存到相册
     */
    public void saveWebviewImageToGallery(final Activity activity, View webView, boolean isSystemCore) {
        // Only a system WebView exposes getHitTestResult here; for anything else no listener is
        // installed.
        if (!isSystemCore || !(webView instanceof WebView)) {
            return;
        }
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                WebView.HitTestResult result = ((WebView) v).getHitTestResult();
                if (result == null) {
                    return false;
                }
                int type = result.getType();
                // Returning false for non-image hits leaves the long press to the WebView's
                // default handling.
                if (type != WebView.HitTestResult.IMAGE_TYPE
                        && type != WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                    return false;
                }
                final String url = result.getExtra();
                if (url == null || url.length() == 0) {
                    return false;
                }
                // The download below blocks until it finishes, so it is moved off the UI thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        saveImage(activity, url);
                    }
                }).start();
                return true;
            }
        });
    }

    private void saveImage(final Activity activity, final String url) {
        final String name = CmdsUtils.getRandomId() + ".jpg";
        final File file = new File(activity.getCacheDir(), name);
        // A one-element array lets the anonymous callback write a result that this method reads
        // afterwards. Because the download is synchronous, success has already run, or never will,
        // by the time the toast reads it.
        final boolean[] ok = new boolean[1];
        Http.downloadWithProgress(url, file.getAbsolutePath(), new Http.DownloadProgress() {
            @Override
            public void success() {
                Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                ok[0] = Image.saveToGallery(activity, bitmap, name);
            }

            @Override
            public void progress(int percent) {
            }

            @Override
            public void error() {
                logger.error("download image failed: " + url);
            }
        });
        // Runs after the callback has finished decoding and saving, so the temporary file is only
        // needed during the download.
        file.delete();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A failed download never sets ok[0], so it shows the failure message too.
                Toast.makeText(activity, ok[0] ? R.string.save_gallery_succ : R.string.save_gallery_fail,
                        Toast.LENGTH_SHORT).show();
            }
        });
    }
}
