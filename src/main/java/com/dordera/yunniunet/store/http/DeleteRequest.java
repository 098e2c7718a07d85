/*
 * Issues a blocking DELETE through GetRequest.send, so query building, token handling and reply
 * reading match GET exactly, and returns the body as text.
 */
package com.dordera.yunniunet.store.http;

import java.util.Map;

/**
 * A blocking DELETE of url + path with the map as query parameters, authorised as GetRequest.
 */
public class DeleteRequest {

    public static String request(String url, String path, Map<String, Object> params, boolean oauth) throws Exception {
        return GetRequest.send("DELETE", url, path, params, oauth);
    }
}
