package com.chinamobile.qt.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtil {

    /**
     * assets中文件的内容
     */
    public static String getJsonFromAssets(Context context, String path) {
        try {
            return read(context.getAssets().open(path));
        } catch (IOException e) {
            e.printStackTrace();
            // Unlike getFileFromSD, this path prints the failure before returning empty.
            return "";
        }
    }

    /**
     * file://地址所指文件的内容，文件不存在时返回""
     */
    public static String getFileFromSD(String url) {
        try {
            return read(new FileInputStream(url.replaceFirst("^file://", "")));
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * Copies the stream in 1 KB chunks and decodes once at the end, so a multi-byte character
     * split across chunks still decodes. The stream is closed even on failure.
     */
    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
