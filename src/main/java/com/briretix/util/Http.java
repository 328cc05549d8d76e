/*
 * Synchronous HTTP GET download to a file, with progress reported through a callback. It creates
 * the target's parent folders, streams the body in 8 KB chunks and reports each whole-percent
 * change. It finishes with either error() alone, or with progress(100) if that was not already
 * sent, followed by success(). The caller's thread blocks for the whole transfer.
 */
package com.briretix.util;

import org.apache.log4j.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Http {
    static Logger logger = Logger.getLogger(Http.class);

    public interface DownloadProgress {
        void success();

        void progress(int percent);

        void error();
    }

    /**
     * 同步下载 url 到 path（调用方已在子线程）
     */
    public static void downloadWithProgress(String url, String path, DownloadProgress listener) {
        HttpURLConnection conn = null;
        InputStream in = null;
        OutputStream out = null;
        // Starts at -1 so the first computed percent, even 0, is always reported.
        int lastPercent = -1;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("GET");
            // 15 s to connect and 30 s between reads; an expiry throws an IOException and ends in
            // error().
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            // Any status other than 200 counts as failure; the finally block still disconnects.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                logger.error("download " + url + " code " + conn.getResponseCode());
                listener.error();
                return;
            }
            File file = new File(path);
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            // -1 when the server sends no length, which turns off percent reporting inside the
            // loop.
            long total = conn.getContentLength();
            in = conn.getInputStream();
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            long done = 0;
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                done += n;
                if (total > 0) {
                    // Example: with 20000 bytes and full 8192-byte reads, this gives 40, 81, then
                    // 100.
                    int percent = (int) (done * 100 / total);
                    // Only changes are reported, so many small reads do not flood the listener
                    // with the same value.
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        listener.progress(percent);
                    }
                }
            }
            out.flush();
        } catch (IOException e) {
            logger.error("download " + url, e);
            listener.error();
            // Returning here still runs the finally block, and success() is never called after
            // error().
            return;
        } finally {
            IOStream.closeStream(in);
            IOStream.closeStream(out);
            if (conn != null) {
                conn.disconnect();
            }
        }
        // Covers an unknown length or a body shorter than declared, so the listener always sees
        // 100 before success().
        if (lastPercent != 100) {
            listener.progress(100);
        }
        listener.success();
    }
}
