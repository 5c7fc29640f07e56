/*
 * A lazily created, synchronized singleton holds one OkHttpClient, so every request shares its
 * connection pool and dispatcher. enqueue adapts OkHttp's Callback to OkHttpCallBack and reads the
 * whole body as a string before it decides on success.
 */
package com.utils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * One OkHttpClient for the whole app.
 */
public class OKHttpManager {
    private static OKHttpManager instance;
    private final OkHttpClient client = new OkHttpClient();

    public static synchronized OKHttpManager getInstance() {
        if (instance == null) {
            instance = new OKHttpManager();
        }
        return instance;
    }

    /**
     * 异步请求：失败或非2xx交给onError，应答内容交给onResponse
     */
    public void enqueue(Request request, final OkHttpCallBack callBack) {
        // OkHttp runs both callbacks on its own background threads, not the main thread, so
        // callers must post any UI work themselves.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Receives network failures such as no connection, a timeout or a cancel.
                callBack.onError(call, e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read in full even for an error answer, which also closes the
                // response. A 404 with body "x" reaches onError as IOException "404 x".
                String body = response.body().string();
                if (response.isSuccessful()) {
                    callBack.onResponse(body);
                } else {
                    callBack.onError(call, new IOException(response.code() + " " + body));
                }
            }
        });
    }
}
