/*
 * Holds a parsed update-info payload with separate version entries for Android and iOS, exposed
 * only through plain getters and setters.
 */
package com.chinamobile.qt.entity;

public class JsonRootBean {

    private VersionEntity android;
    private Ios ios;

    public void setAndroid(VersionEntity android) {
        this.android = android;
    }

    public VersionEntity getAndroid() {
        return android;
    }

    public void setIos(Ios ios) {
        this.ios = ios;
    }

    public Ios getIos() {
        return ios;
    }
}
