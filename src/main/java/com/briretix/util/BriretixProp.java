/*
 * Holds server and OEM settings in static fields. load fills them from a properties file in the
 * app assets, and cover_path is set at runtime through its setter. Until load runs, and for any
 * key that is missing or fails to read, the getters return an empty string. The app version comes
 * from BuildConfig rather than from the file.
 */
package com.briretix.util;

import android.content.Context;

import com.briretix.student.lib.BuildConfig;

import org.apache.log4j.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * 服务器地址等配置，读自 assets/briretix.properties
 */
public class BriretixProp {
    static Logger logger = Logger.getLogger(BriretixProp.class);
    public static final String PROP_FILE = "briretix.properties";

    private static String thrift_server = "";
    private static String oem_server = "";
    private static String nplay_url = "";
    private static String oem = "";
    /**
     * load never touches this field; only setCover_path changes it.
     */
    private static String cover_path = "";

    public static void load(Context context) {
        Properties prop = new Properties();
        InputStream in = null;
        // If opening or parsing fails, the error is logged and prop stays empty or partly filled,
        // so the fields below fall back to "".
        try {
            in = context.getAssets().open(PROP_FILE);
            prop.load(in);
        } catch (IOException e) {
            logger.error("load " + PROP_FILE + " failed", e);
        } finally {
            IOStream.closeStream(in);
        }
        thrift_server = prop.getProperty("thrift_server", "");
        oem_server = prop.getProperty("oem_server", "");
        nplay_url = prop.getProperty("nplay_url", "");
        oem = prop.getProperty("oem", "");
    }

    /** 以 / 结尾 */
    public static String getThrift_server() {
        return thrift_server;
    }

    public static String getNPlayUrl() {
        return nplay_url;
    }

    public static String getOem_server() {
        return oem_server;
    }

    public static String getOem() {
        return oem;
    }

    public static String getApp_ver() {
        // Taken from the build, so it cannot be overridden by the properties file.
        return BuildConfig.VERSION_NAME;
    }

    public static void setCover_path(String path) {
        cover_path = path;
    }

    public static String getCover_path() {
        return cover_path;
    }
}
