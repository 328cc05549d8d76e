/*
 * Stand-in for the Umeng analytics SDK (com.umeng.analytics.MobclickAgent): the served Umeng jars
 * fail with a VerifyError here, so the five calls the app makes are kept and only written to the
 * debug log. Nothing is collected or reported anywhere.
 */
package com.umeng.analytics;

import android.content.Context;

import org.apache.log4j.Logger;

import java.util.Map;

public class MobclickAgent {
    private static final Logger logger = Logger.getLogger(MobclickAgent.class);

    public static void onPageStart(String page) {
        logger.debug("page start: " + page);
    }

    public static void onPageEnd(String page) {
        logger.debug("page end: " + page);
    }

    public static void onResume(Context context) {
        logger.debug("resume: " + context);
    }

    public static void onPause(Context context) {
        logger.debug("pause: " + context);
    }

    public static void onEventValue(Context context, String eventId, Map<String, String> map, int value) {
        logger.debug("event " + eventId + " " + map + " value=" + value);
    }
}
