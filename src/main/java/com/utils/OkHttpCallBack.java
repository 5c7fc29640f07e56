package com.utils;

import okhttp3.Call;

/**
 * What OKHttpManager tells the caller of a request: the failure, or the text of the answer.
 */
public interface OkHttpCallBack {

    void onError(Call call, Exception e);

    void onResponse(Object response);
}
