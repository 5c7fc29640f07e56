/*
 * Lets a DELETE request carry a body by reusing HttpPost's entity support, while getMethod makes
 * the request line say DELETE.
 */
package com.chinamobile.qt.http;

import java.net.URI;

import org.apache.http.client.methods.HttpPost;

public class MyHttpDelete extends HttpPost {
    @Override
    public String getMethod() {
        return "DELETE";
    }

    public MyHttpDelete() {
        super();
    }

    public MyHttpDelete(final String uri) {
        super(uri);
    }

    public MyHttpDelete(final URI uri) {
        super(uri);
    }
}
