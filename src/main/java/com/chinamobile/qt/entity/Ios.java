package com.chinamobile.qt.entity;

/**
 * The "ios" entry of the server's version.json; the Android app reads none of it.
 */
public class Ios {
}
