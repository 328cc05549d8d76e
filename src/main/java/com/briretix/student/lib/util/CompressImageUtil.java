/*
 * Compresses a list of image files into a target folder, one call at a time, then hands the new
 * paths to a callback on the calling thread. Each image becomes a JPEG with a random name of at
 * most 1600×1600 at quality 80. When asked, the pixel size of each output is read back and stored
 * in the static list_size. That list is shared by all instances and emptied at the start of every
 * call, so it only describes the latest run. Images that fail to compress are logged and left out
 * of both the path string and list_size.
 */
package com.briretix.student.lib.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.apache.log4j.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import id.zelory.compressor.Compressor;

/**
 * 压缩图片到指定目录（随机文件名），同步执行
 */
public class CompressImageUtil {
    Logger logger = Logger.getLogger(CompressImageUtil.class);

    /** 最近一次压缩的每张图的尺寸，每项为 JSON "[w,h]" */
    public static List<String> list_size = new ArrayList<String>();

    public interface CompressCallBack {
        /** @param paths 新图片路径，形如 "p1","p2" */
        void success(String paths);
    }

    /**
     * @param recordSize 是否把每张图的尺寸记到 list_size
     */
    public void compressImage(Context context, String destFolder, List<String> paths, boolean recordSize,
                              CompressCallBack callBack) {
        // Runs before anything else, so sizes from an earlier call never mix with this one, even
        // if every image below fails.
        list_size.clear();
        File dir = new File(destFolder);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        Compressor compressor = new Compressor(context)
                .setQuality(80)
                .setMaxWidth(1600)
                .setMaxHeight(1600)
                .setCompressFormat(Bitmap.CompressFormat.JPEG)
                .setDestinationDirectoryPath(dir.getAbsolutePath());
        StringBuilder builder = new StringBuilder();
        for (String path : paths) {
            File out;
            try {
                // The random name keeps outputs from colliding when several source files share the
                // same base name.
                out = compressor.compressToFile(new File(path), CmdsUtils.getRandomId() + ".jpg");
            } catch (Exception e) { // 读不出的图片（IOException 或解码失败）跳过
                logger.error("compress " + path, e);
                continue;
            }
            // inJustDecodeBounds reads only the header, so the size is known without decoding the
            // full bitmap.
            if (recordSize) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(out.getAbsolutePath(), options);
                list_size.add("[" + options.outWidth + "," + options.outHeight + "]");
            }
            // Adds a comma before every entry except the first. Two images give
            // "\"/d/a.jpg\",\"/d/b.jpg\"", and if every image is skipped the callback gets an
            // empty string.
            if (builder.length() > 0) {
                builder.append(",");
            }
            builder.append("\"").append(out.getAbsolutePath()).append("\"");
        }
        callBack.success(builder.toString());
    }
}
