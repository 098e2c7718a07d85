/*
 * Runs one HTTP call in the background without any loading indicator and without checking whether
 * the context is an Activity. onPreExecute only tests the network and shows a toast when offline.
 * doInBackground returns null offline or runs sendRequest, and onPostExecute passes that result
 * straight to the ResponseCallback. sendRequest chooses GET, POST or DELETE by a trimmed,
 * case-insensitive match, parses matching replies into type and routes exceptions through handler
 * to the ErrorCallback.
 */
package com.dordera.yunniunet.store.http;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.dordera.yunniunet.store.R;
import com.dordera.yunniunet.store.common.utils.AppHelper;
import com.dordera.yunniunet.store.common.utils.LogUtils;
import com.dordera.yunniunet.store.common.utils.ToastUtils;

import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.Map;

public class PlainHttpTask extends AsyncTask<Integer, Integer, Object> {

  private ResponseCallback callback;
  private ErrorCallback errorCallback;
  private String method;
  private String url;
  private String path;
  private Object params;
  /**
   * Filled by casting params to a LinkedHashMap for GET and DELETE only, so those callers must
   * pass such a map or null.
   */
  private Map<String, Object> paramMap;
  private Context context;
  private Type type;

  private boolean connected;
  private boolean oauth;

  /**
   * Bound to the looper of the thread that constructs the task, so errors caught in the background
   * are shown and reported on that thread.
   */
  private Handler handler = new Handler() {
    public void handleMessage(Message msg) {
      ToastUtils.showToast(context, context.getResources().getString(R.string.load_failed));
      errorCallback.error(msg.obj.toString());
      LogUtils.logInfo("http", "error\uff1a" + msg.obj.toString());
    }
  };

  public PlainHttpTask(Context context, String method, String url, String path,
      Object params, Type type,
      ResponseCallback callback,
      ErrorCallback errorCallback,
      boolean oauth
  ) {
    this.context = context;
    this.method = method;
    this.url = url;
    this.path = path;
    this.params = params;
    this.type = type;
    this.callback = callback;
    this.errorCallback = errorCallback;
    this.oauth = oauth;

    if (method.trim().equalsIgnoreCase("GET")) {
      paramMap = (LinkedHashMap<String, Object>) this.params;
    }
    if (method.trim().equalsIgnoreCase("delete")) {
      paramMap = (LinkedHashMap<String, Object>) this.params;
    }
  }

  @Override
  protected void onPreExecute() {
    // Read once on the UI thread before the background step; doInBackground relies on this value
    // and does not check the network again.
    connected = AppHelper.isNetworkAvailable(context);
    if (!connected) {
      ToastUtils.showToast(context, context.getResources().getString(R.string.net_conn_failed));
    }
  }

  protected Object doInBackground(Integer... values) {
    if (!connected) {
      return null;
    }
    return sendRequest();
  }

  @Override
  protected void onPostExecute(Object obj) {
    // No HUD to dismiss here; the callback receives null when offline or after a caught exception.
    callback.onResponse(obj);
  }

  protected void onProgressUpdate(Integer... values) {
    onProgress(values);
  }

  /**
   * Empty hook for subclasses; onProgressUpdate forwards publishProgress values to it on the UI
   * thread.
   */
  protected void onProgress(Integer... values) {
  }

  public <T> Object sendRequest() {
    Object object = null;

    if (method.trim().equalsIgnoreCase("GET")) {
      try {
        String result = GetRequest.request(url, path, paramMap, oauth);
        if (!TextUtils.isEmpty(result)) {
          // Replies lacking all three substrings, for example a plain [] body, are not parsed and
          // yield null.
          if (result.contains("access_token") || result.contains("error_description") || result.contains("status")) {
            object = JsonParser.fromJson(result, type);
          }
        }
      } catch (Exception ex) {
        ex.printStackTrace();
        Message msg = handler.obtainMessage();
        msg.obj = ex.toString();
        handler.sendMessage(msg);
      }
    }
    else if(method.trim().equalsIgnoreCase("POST")){
      try {
        // POST passes params unchanged and, unlike GET and DELETE, does not take the oauth flag.
        String result = PostRequest.request(url, path,params);
        if(!TextUtils.isEmpty(result)){
          if(result.contains("access_token") || result.contains("error_description") || result.contains("status")) {
            object = JsonParser.fromJson(result, type);
          }
        }
      }catch(Exception ex){
        ex.printStackTrace();
        Message msg = handler.obtainMessage();
        msg.obj = ex.toString();
        handler.sendMessage(msg);
      }
    }
    else if(method.trim().equalsIgnoreCase("delete")){
      try {
        String result = DeleteRequest.request(url, path, paramMap, oauth);
        if(!TextUtils.isEmpty(result)){
          if(result.contains("access_token") || result.contains("error_description") || result.contains("status")) {
            object = JsonParser.fromJson(result, type);
          }
        }
      }catch(Exception ex){
        ex.printStackTrace();
        Message msg = handler.obtainMessage();
        msg.obj = ex.toString();
        handler.sendMessage(msg);
      }
    }

    return object;
  }
}
