/*
 * Carries a single text message in a public, mutable field.
 */
package com.velvatix.paho;

public class MQTTEvent {
    public String message;
}
