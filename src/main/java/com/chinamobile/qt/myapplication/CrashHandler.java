/*
 * Installs a process-wide uncaught-exception hook. init stores the context, makes the single
 * instance the default handler and remembers the handler it replaced. On a crash it writes a
 * report file, then passes the exception to the remembered handler so that handler still runs.
 */
package com.chinamobile.qt.myapplication;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 记录未捕获的异常（时间、版本、堆栈）到files/crash下，再交给原来的处理器
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "CrashHandler";
    /**
     * Created eagerly. init must run before any crash, because uncaughtException needs context to
     * find the files directory.
     */
    private static final CrashHandler INSTANCE = new CrashHandler();
    private Thread.UncaughtExceptionHandler defaultHandler;
    private Context context;

    public static CrashHandler getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        this.context = context;
        // Without this check, a second init would save this handler as its own predecessor, and
        // uncaughtException would call itself without end.
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        }
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        File dir = new File(context.getFilesDir(), "crash");
        dir.mkdirs();
        try {
            // The file is named by the millisecond clock, so each crash gets its own file unless
            // two fall in the same millisecond.
            PrintWriter writer = new PrintWriter(new FileWriter(new File(dir, "crash-" + System.currentTimeMillis() + ".log")));
            writer.println("time: " + time);
            writer.println("version: " + MyApplication.newVersionName);
            ex.printStackTrace(writer);
            writer.close();
        } catch (IOException e) {
            Log.e(TAG, "保存崩溃信息失败", e);
        }
        // With no earlier handler, the exception ends here once it has been recorded.
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        }
    }
}
