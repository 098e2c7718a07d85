/*
 * Callback that takes the text describing why a request failed.
 */
package com.dordera.yunniunet.store.http;

/**
 * Gets the failure of a request on the main thread.
 */
public interface ErrorCallback {
    void error(String message);
}
