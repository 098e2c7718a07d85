/*
 * Runs one HTTP call off the UI thread and hands the parsed reply to a ResponseCallback.
 * onPreExecute checks the network and, for an Activity that is not finishing, shows a loading HUD.
 * doInBackground skips the call when offline and otherwise runs sendRequest, which picks GET, POST
 * or DELETE from the method string, parses the reply into the given Type and sends any exception
 * through a Handler to the ErrorCallback. onPostExecute dismisses the HUD and passes the result to
 * the ResponseCallback; the result is null when offline, after an exception, or for a reply it
 * does not recognise.
 */
package com.dordera.yunniunet.store.http;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.dordera.yunniunet.store.R;
import com.dordera.yunniunet.store.common.utils.AppHelper;
import com.dordera.yunniunet.store.common.utils.LogUtils;
import com.dordera.yunniunet.store.common.utils.ToastUtils;
import com.dordera.yunniunet.store.common.utils.svprogresshud.SVProgressHUD;

import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.Map;

public class HttpTask extends AsyncTask<Integer, Integer, Object> {

  private ResponseCallback callback;
  private ErrorCallback errorCallback;
  private String method;
  private String url;
  private String path;
  private Object params;
  /**
   * Set only for GET and DELETE, where the constructor casts params to a LinkedHashMap; POST sends
   * the raw params object instead.
   */
  private Map<String, Object> paramMap;
  private Context context;
  private Type type;
  private SVProgressHUD progressHud;

  private boolean connected;
  private boolean oauth;

  private boolean activityFinishing;
  private Activity activity;

  /**
   * Built with the no-argument constructor, so it is bound to the looper of the thread that
   * creates the task. sendRequest posts exceptions here so the toast and ErrorCallback run on that
   * thread, not on the background one.
   */
  private Handler handler = new Handler() {
    public void handleMessage(Message msg) {
      ToastUtils.showToast(context, context.getResources().getString(R.string.load_failed));
      errorCallback.error(msg.obj.toString());
      LogUtils.logInfo("http", "error\uff1a" + msg.obj.toString());
    }
  };

  public HttpTask(Context context, String method, String url, String path,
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

    // For GET and DELETE, params must be a LinkedHashMap or null, otherwise the cast throws
    // ClassCastException. The method test trims and ignores case, so " get " also matches.
    if (method.trim().equalsIgnoreCase("GET")) {
      paramMap = (LinkedHashMap<String, Object>) this.params;
    }
    if (method.trim().equalsIgnoreCase("delete")) {
      paramMap = (LinkedHashMap<String, Object>) this.params;
    }
  }

  @Override
  protected void onPreExecute() {
    connected = AppHelper.isNetworkAvailable(context);

    // Starts as true so that, when context is not an Activity, the failed cast is caught and no
    // HUD is shown.
    activityFinishing = true;
    try {
      activity = (Activity) context;
      activityFinishing = activity.isFinishing();
    } catch (Exception e) {
      e.printStackTrace();
    }

    if (!connected) {
      ToastUtils.showToast(context, context.getResources().getString(R.string.net_conn_failed));
    } else if (!activityFinishing) {
      progressHud = new SVProgressHUD(context);
      progressHud.showWithStatus("\u52a0\u8f7d\u4e2d...");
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
    if (progressHud != null && progressHud.isShowing()) {
      progressHud.dismiss();
    }
    // Also reached after an exception, so on failure the caller gets both an ErrorCallback message
    // and onResponse(null).
    callback.onResponse(obj);
  }

  protected void onProgressUpdate(Integer... values) {
    onProgress(values);
  }

  protected void onProgress(Integer... values) {
  }

  public <T> Object sendRequest() {
    Object object = null;

    if (method.trim().equalsIgnoreCase("GET")) {
      try {
        String result = GetRequest.request(url, path, paramMap, oauth);
        if (!TextUtils.isEmpty(result)) {
          // A reply is parsed only if one of these substrings appears anywhere in it; an empty
          // reply or one without them, such as a bare [], leaves object null.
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

    // Stays null for a method other than GET, POST or DELETE, and no error is reported.
    return object;
  }
}
