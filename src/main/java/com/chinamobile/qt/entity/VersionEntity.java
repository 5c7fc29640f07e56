package com.chinamobile.qt.entity;

/**
 * The "android" entry of the server's version.json: the APK version, the time and address of the
 * newest H5 zip, and the H5 version.
 */
public class VersionEntity {

    private String version;
    private String updatetime;
    private String url;
    private String h5Version;

    public String getVersion() {
        return version;
    }

    public String getUpdatetime() {
        return updatetime;
    }

    public String getUrl() {
        return url;
    }

    public String geth5Version() {
        return h5Version;
    }
}
