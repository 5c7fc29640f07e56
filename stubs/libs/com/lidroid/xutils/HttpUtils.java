/*
 * Downloads a URL into a file on a new thread, and posts the start, the progress after each chunk
 * read, and the success or failure to the callback through a main-looper Handler.
 */
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Stand-in for xUtils' HttpUtils, which no registry serves: the one call the app makes, a download
 * of a URL into a file on a worker thread, with start, progress and outcome handed to the callback
 * on the main thread.
 */
public class HttpUtils {

    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Returns nothing, unlike xUtils' download, which returns an HttpHandler that can cancel the
     * request.
     */
    public void download(final String url, final String target, final RequestCallBack<File> callBack) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callBack.onStart();
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                final File file = new File(target);
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    if (conn.getResponseCode() / 100 != 2) {
                        throw new HttpException(conn.getResponseCode() + " " + conn.getResponseMessage());
                    }
                    final long total = conn.getContentLengthLong();
                    file.getParentFile().mkdirs();
                    long current = 0;
                    try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                        byte[] buffer = new byte[8192];
                        int len;
                        while ((len = in.read(buffer)) != -1) {
                            out.write(buffer, 0, len);
                            current += len;
                            final long loaded = current;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callBack.onLoading(total, loaded, false);
                                }
                            });
                        }
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callBack.onSuccess(new ResponseInfo<File>(file));
                        }
                    });
                } catch (IOException | HttpException e) {
                    final HttpException error = e instanceof HttpException ? (HttpException) e : new HttpException(e);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callBack.onFailure(error, String.valueOf(error.getMessage()));
                        }
                    });
                }
            }
        }).start();
    }
}
