/*
 * Streams a download from the address built by HttpClient.serverUrl into store_update.apk at the
 * external storage root and returns that file. The dialog's maximum is the reported content
 * length, and its progress is the running byte total after each chunk of up to 8192 bytes.
 */
package com.dordera.yunniunet.store.login;

import android.app.ProgressDialog;
import android.os.Environment;

import com.dordera.yunniunet.store.http.HttpClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the new APK, moving the progress dialog along, and returns the file.
 */
public class ApkDownloader {

    public static File downloadApk(String url, ProgressDialog progressDialog) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(HttpClient.serverUrl(url)).openConnection();
        connection.setConnectTimeout(5000);
        // getContentLength gives -1 when the server sends no length, and the maximum is set to
        // that value as it is.
        progressDialog.setMax(connection.getContentLength());
        InputStream in = connection.getInputStream();
        // The name is fixed, and FileOutputStream truncates an existing file, so each download
        // overwrites the previous one.
        File file = new File(Environment.getExternalStorageDirectory(), "store_update.apk");
        FileOutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int n;
            int total = 0;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                total += n;
                progressDialog.setProgress(total);
            }
        } finally {
            // Running in finally, these calls release the file, the stream and the connection even
            // when a read or write throws.
            out.close();
            in.close();
            connection.disconnect();
        }
        return file;
    }
}
