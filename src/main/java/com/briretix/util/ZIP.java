/*
 * Packs a directory tree into one zip file, with entry names relative to the source folder and "/"
 * as the separator. ZipFolder opens the output and passes each top-level child to addEntry, which
 * recurses into folders and streams files in 8 KB chunks. I/O errors are logged, not thrown, and
 * the stream is still closed, leaving whatever was written.
 */
package com.briretix.util;

import org.apache.log4j.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZIP {
    static Logger logger = Logger.getLogger(ZIP.class);

    /**
     * 把 srcDir 下的文件（含子目录）压缩到 destZip，条目名相对于 srcDir
     */
    public static void ZipFolder(String srcDir, String destZip) {
        ZipOutputStream zos = null;
        try {
            File dest = new File(destZip);
            File parent = dest.getParentFile();
            // The parent folder has to exist before FileOutputStream opens dest, or the open
            // throws.
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            zos = new ZipOutputStream(new FileOutputStream(dest));
            File src = new File(srcDir);
            // A missing or non-directory srcDir gives null here, and the result is an empty zip.
            File[] files = src.listFiles();
            if (files != null) {
                for (File f : files) {
                    addEntry(zos, f, f.getName(), dest);
                }
            }
            zos.finish();
        } catch (IOException e) {
            logger.error("zip " + srcDir, e);
        } finally {
            IOStream.closeStream(zos);
        }
    }

    private static void addEntry(ZipOutputStream zos, File file, String name, File dest) throws IOException {
        if (file.isDirectory()) {
            // The trailing "/" marks a directory entry, so empty folders are kept. A folder "img"
            // holding "a.png" yields "img/" and then "img/a.png".
            zos.putNextEntry(new ZipEntry(name + "/"));
            zos.closeEntry();
            File[] files = file.listFiles();
            if (files != null) {
                for (File f : files) {
                    addEntry(zos, f, name + "/" + f.getName(), dest);
                }
            }
            return;
        }
        if (file.getAbsolutePath().equals(dest.getAbsolutePath())) {
            return; // 压缩包自身在目录里时跳过
        }
        zos.putNextEntry(new ZipEntry(name));
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                zos.write(buffer, 0, n);
            }
        } finally {
            IOStream.closeStream(in);
        }
        zos.closeEntry();
    }
}
