/*
 * Sends a JSON POST and returns the reply body as text.
 */
package com.dordera.yunniunet.store.http;

/**
 * A blocking POST of url + path with the params (a map, possibly holding nested objects) as a
 * JSON body, carrying the stored access token.
 */
public class PostRequest {

    public static String request(String url, String path, Object params) throws Exception {
        // oauth false, so the access token is sent when one is stored.
        return GetRequest.execute("POST", url + path, JsonParser.toJson(params), false);
    }
}
