/*
 * Turns "yyyy-MM-dd HH:mm:ss" text into epoch milliseconds in the device's zone, so the saved,
 * server and bundled H5 update times can be compared as numbers. All three entry points share one
 * parser.
 */
package com.chinamobile.qt.utils;

import com.chinamobile.qt.global.Constants;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class UpdateTimeUtil {

    private static final String FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * 本地保存的h5更新时间，毫秒
     */
    public static long getSaveTime(String saveTime) {
        return toMillis(saveTime);
    }

    /**
     * 服务器上h5的更新时间，毫秒
     */
    public static long getServerTime(String serverTime) {
        return toMillis(serverTime);
    }

    /**
     * apk中自带的h5的更新时间，毫秒
     */
    public static long getLocalTime() {
        return toMillis(Constants.H5_UPDATE_TIME_INCODE);
    }

    private static long toMillis(String time) {
        try {
            // Unparseable text gives 0, which sorts before any real time. Parsing is lenient, so
            // out-of-range fields roll over: month 00 becomes the last month of the year before.
            return new SimpleDateFormat(FORMAT).parse(time).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
            return 0;
        }
    }
}
