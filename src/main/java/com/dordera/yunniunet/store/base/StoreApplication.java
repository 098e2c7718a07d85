/*
 * Application that, on process start, stores itself for getInstance and sets up the third-party
 * SDKs and the global image loader. onCreate sets the instance first, then runs the initModules
 * hook, the image loader setup, Baidu maps, shared preferences, JPush and the iFlytek speech
 * utility in that order. The image loader passes every network image URI through
 * HttpClient.serverUrl before downloading it.
 */
package com.dordera.yunniunet.store.base;

import android.app.Notification;

import cn.jpush.android.api.BasicPushNotificationBuilder;
import cn.jpush.android.api.JPushInterface;

import com.baidu.mapapi.SDKInitializer;
import com.iflytek.cloud.SpeechUtility;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.dordera.yunniunet.store.common.utils.SharedPreferencesUtils;
import com.dordera.yunniunet.store.http.HttpClient;

import java.io.IOException;
import java.io.InputStream;

public class StoreApplication extends BaseApplication {

    /**
     * Null until onCreate runs.
     */
    private static StoreApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any SDK setup, so code run during that setup can already call getInstance.
        instance = this;
        initModules();
        initImageLoader();
        SDKInitializer.initialize(this);
        //初始化SharedPreference
        SharedPreferencesUtils.getInstance().init(this);
        JPushInterface.setDebugMode(true);
        JPushInterface.init(this);
        SpeechUtility.createUtility(this, "appid=YOUR_IFLYTEK_APP_ID");
        BasicPushNotificationBuilder builder = new BasicPushNotificationBuilder(this);
        // Notifications show lights and clear when tapped; notificationDefaults of 0 asks for none
        // of the system default sound, vibration or light settings.
        builder.notificationFlags = Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;
        builder.notificationDefaults = 0;
        JPushInterface.setPushNotificationBuilder(22, builder);
    }

    /**
     * Empty hook run first in setup, before the image loader; subclasses can override it.
     */
    public void initModules() {
    }

    public static StoreApplication getInstance() {
        return instance;
    }

    private void initImageLoader() {
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(0)
                .showImageOnFail(0)
                .cacheInMemory(true)
                .cacheOnDisc(true).build();
        // The disk cache holds at most 50 MiB (52,428,800 bytes) and 100 files, and images are
        // cached in memory and on disk by default.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .defaultDisplayImageOptions(options)
                .discCacheSize(50 * 1024 * 1024)
                .discCacheFileCount(100)
                .writeDebugLogs()
                .imageDownloader(new BaseImageDownloader(getApplicationContext()) {
                    @Override
                    protected InputStream getStreamFromNetwork(String imageUri, Object extra) throws IOException {
                        return super.getStreamFromNetwork(HttpClient.serverUrl(imageUri), extra);
                    }
                })
                .build();
        ImageLoader.getInstance().init(config);

    }
}
