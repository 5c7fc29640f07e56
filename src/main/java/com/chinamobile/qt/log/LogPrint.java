/*
 * Sends one log event to one output: the Android console, an appended text file under the app's
 * files directory, or an asynchronous POST to LogConfig.UploadUrl. The file and upload paths build
 * their text with the same line formatter, so both carry a timestamp, a one-letter level and an
 * optional stack trace. Appends are serialized on the class lock. Uploads go through the shared
 * OKHttpManager client, and only their failures are reported, to the console.
 */
package com.chinamobile.qt.log;

import android.util.Log;

import com.chinamobile.qt.myapplication.MyApplication;
import com.utils.OKHttpManager;
import com.utils.OkHttpCallBack;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * The three outputs of LogUtils: the console, the log file files/log/log.txt, and the server.
 */
class LogPrint {
    private static final String TAG = "LogPrint";

    static void println(int priority, String tag, String msg) {
        Log.println(priority, tag, msg);
    }

    static void println(int priority, String tag, String msg, Throwable throwable) {
        // The stack trace follows the message after a newline, inside one console entry.
        Log.println(priority, tag, msg + '\n' + Log.getStackTraceString(throwable));
    }

    static void saveLogToFile(int priority, String msg) {
        saveLogToFile(priority, msg, null);
    }

    /**
     * Synchronized so that two threads cannot interleave their lines. The file is reopened in
     * append mode on each call, so nothing stays open between events.
     */
    static synchronized void saveLogToFile(int priority, String msg, Throwable throwable) {
        File file = new File(MyApplication.ctx.getFilesDir(), "log/log.txt");
        // Creates the log folder on first use; once it exists, mkdirs returns false and that is
        // ignored.
        file.getParentFile().mkdirs();
        try {
            FileWriter writer = new FileWriter(file, true);
            writer.write(line(priority, msg, throwable) + "\n");
            writer.close();
        } catch (IOException e) {
            // The failure goes to the console and is swallowed, so the caller carries on.
            Log.e(TAG, "保存日志失败", e);
        }
    }

    static void uploadToServer(int priority, String msg) {
        uploadToServer(priority, msg, null);
    }

    static void uploadToServer(int priority, String msg, Throwable throwable) {
        Request request = new Request.Builder()
                .url(LogConfig.UploadUrl)
                .post(RequestBody.create(MediaType.parse("text/plain; charset=utf-8"), line(priority, msg, throwable)))
                .build();
        // The reply body is ignored. A non-2xx answer reaches onError through OKHttpManager.
        OKHttpManager.getInstance().enqueue(request, new OkHttpCallBack() {
            @Override
            public void onError(Call call, Exception e) {
                Log.e(TAG, "上传日志失败: " + e);
            }

            @Override
            public void onResponse(Object response) {
            }
        });
    }

    // 时间 级别 内容（和堆栈）
    private static String line(int priority, String msg, Throwable throwable) {
        // Each call gets its own SimpleDateFormat, which is not thread-safe, because uploads are
        // not synchronized. The time is in the device's zone.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        String stack = throwable == null ? "" : "\n" + Log.getStackTraceString(throwable);
        // The level letter is the priority's offset from VERBOSE: WARN (5) minus VERBOSE (2) is 3,
        // which picks 'W'. A priority outside VERBOSE..ASSERT throws
        // StringIndexOutOfBoundsException.
        return time + " " + "VDIWEA".charAt(priority - Log.VERBOSE) + " " + msg + stack;
    }
}
