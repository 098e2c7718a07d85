/*
 * Builds one multipart/form-data POST by hand over HttpURLConnection, sent to the address
 * HttpClient.serverUrl gives for url. All text fields are written first, then each file is
 * streamed in full, then the closing boundary; closing the output stream ends the request, and
 * only then is the response read. Error replies are read from the error stream, so the caller gets
 * a body text in both cases and must check it.
 */
package com.dordera.yunniunet.store.common.utils;

import com.dordera.yunniunet.store.http.HttpClient;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Posts text fields and files as multipart/form-data and returns the reply body. Blocking: call
 * it off the main thread.
 */
public class MultipartUploader {

    /**
     * Must not occur in any field value or file content, or the server would split the body there.
     */
    private static final String BOUNDARY = "----StoreUploadBoundary7MA4YWxkTrZu0gW";

    public static String uploadFiles(String url, Map<String, String> params, Map<String, File> files) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(HttpClient.serverUrl(url)).openConnection();
        // 10 s to connect and 30 s between reads; a timeout reaches the caller as an IOException.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(30000);
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
        DataOutputStream out = new DataOutputStream(connection.getOutputStream());
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // Each text part is a boundary line, a disposition header, a blank line, the value
                // and CRLF, all written as UTF-8 bytes.
                out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + entry.getKey()
                        + "\"\r\n\r\n" + entry.getValue() + "\r\n").getBytes("UTF-8"));
            }
        }
        if (files != null) {
            for (Map.Entry<String, File> entry : files.entrySet()) {
                // File parts add the file name and a generic binary type; the map key is the form
                // field name.
                out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + entry.getKey()
                        + "\"; filename=\"" + entry.getValue().getName()
                        + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
                InputStream in = new FileInputStream(entry.getValue());
                try {
                    copy(in, out);
                } finally {
                    in.close();
                }
                // Separates the file bytes from the next boundary line.
                out.write("\r\n".getBytes("UTF-8"));
            }
        }
        // The trailing "--" marks the last boundary.
        out.write(("--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
        out.close();
        // A status of 400 or above is read from the error stream, because getInputStream throws
        // for such codes.
        InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try {
            copy(in, body);
        } finally {
            in.close();
            // The connection is released even if reading fails.
            connection.disconnect();
        }
        return body.toString("UTF-8");
    }

    private static void copy(InputStream in, java.io.OutputStream out) throws IOException {
        // Copies in 8 KB chunks until read returns -1.
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }
}
