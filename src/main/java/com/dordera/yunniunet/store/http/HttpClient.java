/*
 * Hands each server call to a new task, passing the method, address, parameters, reply Type and
 * both callbacks. The eight-argument request is the nine-argument one with oauth false. serverUrl
 * rewrites every address the request classes open.
 */
package com.dordera.yunniunet.store.http;

import android.content.Context;

import java.lang.reflect.Type;
import java.util.Map;

/**
 * Starts the app's server calls. request shows the progress HUD while the call runs;
 * requestForRefresh, for pull-to-refresh lists, does not. Call them on the main thread.
 */
public class HttpClient {

    /**
     * When the system property store.server is set (such as http://127.0.0.1:8080), every URL the
     * app requests goes to that server instead, keeping its path and query.
     */
    public static String serverUrl(String url) {
        // The property is read on every call, so a change applies to the next request.
        String server = System.getProperty("store.server");
        if (server == null || server.isEmpty() || url == null) {
            return url;
        }
        int schemeEnd = url.indexOf("://");
        int pathStart = schemeEnd < 0 ? -1 : url.indexOf('/', schemeEnd + 3);
        String rest = pathStart < 0 ? "" : url.substring(pathStart);
        return server.replaceAll("/+$", "") + rest;
    }

    public static void request(Context context, String method, String url, String path, Map<String, ?> params,
                               Type type, ResponseCallback callback, ErrorCallback errorCallback) {
        request(context, method, url, path, params, type, callback, errorCallback, false);
    }

    public static void request(Context context, String method, String url, String path, Map<String, ?> params,
                               Type type, ResponseCallback callback, ErrorCallback errorCallback, boolean oauth) {
        new HttpTask(context, method, url, path, params, type, callback, errorCallback, oauth).execute();
    }

    public static void requestForRefresh(Context context, String method, String url, String path, Map<String, ?> params,
                                         Type type, ResponseCallback callback, ErrorCallback errorCallback) {
        // Takes the same arguments, but uses a PlainHttpTask and always sets oauth false.
        new PlainHttpTask(context, method, url, path, params, type, callback, errorCallback, false).execute();
    }
}
