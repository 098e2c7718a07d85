/*
 * Single-method callback; the receiver casts the Object to the type it expects.
 */
package com.dordera.yunniunet.store.http;

/**
 * Gets the parsed reply on the main thread, or null when nothing could be read.
 */
public interface ResponseCallback {
    void onResponse(Object response);
}
