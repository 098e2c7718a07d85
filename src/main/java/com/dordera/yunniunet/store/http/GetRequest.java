/*
 * Runs blocking HTTP calls. send turns a parameter map into a query string; execute, which POST
 * and DELETE also use, opens the connection, attaches the token, writes any JSON body and reads
 * the reply as UTF-8 text. Every address goes through serverUrl first, and the reply body is
 * returned whatever the status code.
 */
package com.dordera.yunniunet.store.http;

import android.text.TextUtils;

import com.dordera.yunniunet.store.common.utils.UserPrefs;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A blocking GET of url + path with the map as query parameters. Every call but the OAuth ones
 * (oauth true) carries the stored access token; the token refresh carries the refresh token.
 */
public class GetRequest {

    public static String request(String url, String path, Map<String, Object> params, boolean oauth) throws Exception {
        return send("GET", url, path, params, oauth);
    }

    static String send(String method, String url, String path, Map<String, Object> params, boolean oauth) throws Exception {
        // The map is copied, so the caller's map never changes when refresh_token is added.
        Map<String, Object> query = params == null ? new LinkedHashMap<String, Object>() : new LinkedHashMap<>(params);
        if (oauth && path.endsWith("/refreshToken")) {
            query.put("refresh_token", UserPrefs.getInstance().getRefreshToken());
        }
        StringBuilder full = new StringBuilder(url + path);
        char separator = '?';
        for (Map.Entry<String, Object> entry : query.entrySet()) {
            // Null values are left out instead of being sent as "null".
            if (entry.getValue() == null) {
                continue;
            }
            // Names and values are form-encoded as UTF-8; {a=1, b=null, c="x y"} gives
            // "?a=1&c=x+y".
            full.append(separator).append(encode(entry.getKey())).append('=').append(encode(String.valueOf(entry.getValue())));
            separator = '&';
        }
        return execute(method, full.toString(), null, oauth);
    }

    static String execute(String method, String url, String jsonBody, boolean oauth) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(HttpClient.serverUrl(url)).openConnection();
        // Ten seconds to connect and twenty to read; a timeout reaches the caller as an exception.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(20000);
        connection.setRequestMethod(method);
        String token = UserPrefs.getInstance().getAccessToken();
        // OAuth calls never carry the bearer token, and no header is sent while no token is
        // stored.
        if (!oauth && !TextUtils.isEmpty(token)) {
            connection.setRequestProperty("Authorization", "Bearer " + token);
        }
        if (jsonBody != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            out.write(jsonBody.getBytes("UTF-8"));
            out.close();
        }
        // Status 400 and above reads the error stream, so the server's error body comes back as
        // text instead of an exception; a missing error stream gives "".
        InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[8192];
            int n;
            while (in != null && (n = in.read(buffer)) != -1) {
                body.write(buffer, 0, n);
            }
        } finally {
            if (in != null) {
                in.close();
            }
            // The connection is released even if reading fails.
            connection.disconnect();
        }
        return body.toString("UTF-8");
    }

    private static String encode(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(value, "UTF-8");
    }
}
