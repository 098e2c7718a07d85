/*
 * Runs the startup splash screen: it shows the app version, fetches an XML update descriptor on a
 * worker thread, and sends every UI change back to the main thread through one Handler keyed by
 * message code (1 move on, 2 show the update dialog, 3 show the startup image, 5 download failed).
 * The inner SAX handler fills an AppVersionInfo, and a higher server version raises a dialog whose
 * buttons download and install the package, exit, or continue. The updateDialogShown flag lets the
 * dialog, instead of the worker's closing code 1, decide what happens next. Meanwhile, location
 * fixes feed a reverse geocoder, and the first successful address is saved to UserPrefs.
 */
package com.dordera.yunniunet.store.login;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dordera.yunniunet.store.MainActivity;
import com.dordera.yunniunet.store.R;
import com.dordera.yunniunet.store.common.utils.AppHelper;
import com.dordera.yunniunet.store.common.utils.AppInfo;
import com.dordera.yunniunet.store.common.utils.UserPrefs;
import com.dordera.yunniunet.store.http.HttpClient;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class FirstActivity extends Activity {
    /**
     * Assigned only in fetchUpdateInfo, so it stays null when offline; the update dialog, the
     * download and the code-5 branch read it afterwards.
     */
    private AppVersionInfo updateInfo;
    private Dialog updateDialog;
    private ProgressDialog progressDialog;
    private TextView versionTextView;
    private Context context;
    private ImageView startupImageView;
    private int versionCode;
    /**
     * Set on the main thread when code 2 is handled; workers read it after their final pause and
     * send code 1 only while it is false, leaving navigation to the dialog's buttons.
     */
    private boolean updateDialogShown;
    /**
     * Shared by the update dialog and the download progress dialog, so both swallow the same Back
     * key events.
     */
    private DialogInterface.OnKeyListener keyListener;
    /**
     * Created with the no-argument constructor while the activity is constructed, so messages run
     * on the main thread's looper, where views and dialogs may be touched.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    startNextActivity();
                    break;
                case 2:
                    // Flag is set before the isFinishing check, so a pending code 1 from the
                    // worker is suppressed even when no dialog can be shown.
                    updateDialogShown = true;
                    if (!isFinishing()) {
                        showUpdateDialog();
                    }
                    break;
                case 3:
                    String startupImageUri = (String) msg.obj;
                    ImageLoader.getInstance().displayImage(startupImageUri, startupImageView);
                    break;
                // Download failure: when must_update is "1" the activity finishes, matching the
                // exit-only choice in the dialog; otherwise startup continues as usual.
                case 5:
                    Toast.makeText(context, "下载失败", Toast.LENGTH_SHORT).show();
                    if (!TextUtils.isEmpty(updateInfo.mustUpdate) && "1".equals(updateInfo.mustUpdate)) {
                        finish();
                    } else {
                        startNextActivity();
                    }
                    break;
            }
        }
    };
    private LocationClient locationClient;
    private GeoCoder geoCoder;
    /**
     * Both listeners exist from construction; initLocation registers them with the geocoder and
     * location client.
     */
    private LocationReceiver locationListener = new LocationReceiver();
    private GeoCodeListener geoCoderListener = new GeoCodeListener();
    /**
     * Kept as strings from the latest fix and stored together with the resolved address.
     */
    private String longitude;
    private String latitude;
    /**
     * True until the first successful reverse geocode; later fixes are ignored even though the
     * client keeps running until onDestroy.
     */
    private boolean locating = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first);
        context = this;
        // Views must be looked up first because checkUpdate writes the version label immediately.
        initViews();
        checkUpdate();
        initLocation();
    }

    public void initViews() {
        versionTextView = (TextView) findViewById(R.id.info_version_textview);
        startupImageView = (ImageView) findViewById(R.id.info_version_imageView);
    }

    /**
     * 检查App更新
     */
    public void checkUpdate() {
        versionTextView.setText("版本号：" + AppInfo.getVersionName(context));
        versionCode = AppInfo.getVersionCode(context);
        // Without a network the server is skipped; only the cached startup image is replayed
        // before moving on.
        if (AppHelper.isNetworkAvailable(context)) {
            fetchUpdateInfo();
        } else {
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    // Cached by an earlier successful fetchUpdateInfo.
                    String startImageUri = UserPrefs.getInstance().getPathPicStartAd();
                    if (!TextUtils.isEmpty(startImageUri)) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        Message startupImgMessage = handler.obtainMessage();
                        startupImgMessage.obj = startImageUri;
                        startupImgMessage.what = 3;
                        handler.sendMessage(startupImgMessage);
                    }
                    // Total splash time offline: with a cached image 500 + 1500 = 2000 ms, without
                    // one only 500 ms.
                    try {
                        if (!TextUtils.isEmpty(startImageUri)) {
                            Thread.sleep(1500);
                        } else {
                            Thread.sleep(500);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (!updateDialogShown) {
                        Message msg = handler.obtainMessage();
                        msg.what = 1;
                        handler.sendMessage(msg);
                    }
                }
            }.start();
        }
    }

    /**
     * 获取更新信息
     */
    private void fetchUpdateInfo() {
        new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    // The installed versionCode is sent as the v query parameter, and the address
                    // goes through HttpClient.serverUrl before opening.
                    String updateURL = "https://app.shop.example/shop_android_info.xml?app_id=1&v=" + versionCode;
                    URL url = new URL(HttpClient.serverUrl(updateURL));
                    HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                    // Both timeouts are 3 s; a slow or unreachable server throws, the outer catch
                    // logs it, and the splash still continues below.
                    httpURLConnection.setConnectTimeout(3000);
                    httpURLConnection.setReadTimeout(3000);
                    httpURLConnection.connect();
                    InputStream inputStream = httpURLConnection.getInputStream();

                    if (null != inputStream) {
                        SAXParserFactory factory = SAXParserFactory.newInstance();
                        // Namespace awareness is needed because UpdateInfoHandler matches on
                        // localName, which SAX may leave empty when namespaces are not processed.
                        factory.setNamespaceAware(true);
                        SAXParser parser = factory.newSAXParser();
                        XMLReader reader = parser.getXMLReader();
                        try {
                            // External general and parameter entities are switched off so the
                            // parser does not load outside resources named in the response;
                            // parsers that reject these features are used unchanged.
                            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                        } catch (SAXException ignored) {
                            // the parser does not support switching these features
                        }
                        // Assigned before parsing, so the field is non-null even if parsing throws
                        // partway and holds whatever was read up to that point.
                        updateInfo = new AppVersionInfo();
                        UpdateInfoHandler contentHandler = new UpdateInfoHandler(updateInfo);
                        reader.setContentHandler(contentHandler);
                        reader.parse(new InputSource(inputStream));
                        httpURLConnection.disconnect();
                        // A new startup image address is cached for offline launches, then shown
                        // after a 1 s pause.
                        if (updateInfo != null && !TextUtils.isEmpty(updateInfo.adImageUri)) {
                            UserPrefs.getInstance().setPathPicStartAd(updateInfo.adImageUri);
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            Message msg = handler.obtainMessage();
                            msg.obj = updateInfo.adImageUri;
                            msg.what = 3;
                            handler.sendMessage(msg);
                        }
                        // Versions compare as integers, for example installed 12 and server "13"
                        // sends code 2; a missing or non-numeric value throws and lands in the
                        // catch below, so no dialog appears.
                        if (versionCode < Integer.parseInt(updateInfo.version)) {
                            Message msg = handler.obtainMessage();
                            msg.what = 2;
                            handler.sendMessage(msg);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Fallback when the server gave no image or the request failed: the cached
                // address, if any, is shown after 1 s.
                if (null == updateInfo || TextUtils.isEmpty(updateInfo.adImageUri)) {
                    String startImageUri = UserPrefs.getInstance().getPathPicStartAd();
                    if (!TextUtils.isEmpty(startImageUri)) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        Message startupImgMessage = handler.obtainMessage();
                        startupImgMessage.obj = startImageUri;
                        startupImgMessage.what = 3;
                        handler.sendMessage(startupImgMessage);
                    }
                }
                // Holds the splash another 1.5 s, so with an image it lasts at least 1000 + 1500 =
                // 2500 ms plus network time.
                try {
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Skipped once code 2 has been handled; the dialog's buttons then send code 1 or
                // finish.
                if (!updateDialogShown) {
                    Message msg = handler.obtainMessage();
                    msg.what = 1;
                    handler.sendMessage(msg);
                }
            }
        }.start();
    }

    /**
     * 弹出版本更新对话框
     */
    private void showUpdateDialog() {
        // Consumes only the initial Back event (repeat count 0), so neither dialog closes from a
        // single Back press; other keys fall through.
        keyListener = new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                    return true;
                } else {
                    return false;
                }
            }
        };
        updateDialog = new Dialog(context, R.style.Theme_dialog);
        LayoutInflater inflater = LayoutInflater.from(context);
        View contentView = inflater.inflate(R.layout.app_update, null, false);
        // Server notes carry literal backslash-n pairs; "a\\nb" becomes two lines on screen.
        String text = "";
        if (updateInfo.updateNotes != null) {
            text = updateInfo.updateNotes.replace("\\n", "\n");
        }
        TextView textView = (TextView) contentView.findViewById(R.id.app_update_dialog_updateInfoTv);
        textView.setText(text);
        Button queding_bt = (Button) contentView.findViewById(R.id.app_update_dialog_querenBt);
        queding_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the download, which shows its own progress dialog, before the update
                // dialog is dismissed.
                downloadUpdate();
                updateDialog.dismiss();
            }
        });
        Button quxiao_bt = (Button) contentView.findViewById(R.id.app_update_dialog_quxiaoBt);
        // When must_update is "1" the second button exits the app instead of postponing the
        // update.
        if (!TextUtils.isEmpty(updateInfo.mustUpdate) && "1".equals(updateInfo.mustUpdate)) {
            quxiao_bt.setText(" 退 出 ");
            quxiao_bt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateDialog.dismiss();
                    finish();
                }
            });
        } else {
            quxiao_bt.setText(" 稍 后 再 说 ");
            quxiao_bt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateDialog.dismiss();
                    // "Later" sends the same code 1 the worker would have sent, so navigation is
                    // identical.
                    Message msg = handler.obtainMessage();
                    msg.what = 1;
                    handler.sendMessage(msg);
                }
            });
        }

        // Width is 280 dp converted to pixels for this device; height wraps the content.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(AppHelper.dpToPx(context, 280.0F), RelativeLayout.LayoutParams.WRAP_CONTENT);
        updateDialog.setContentView(contentView, params);
        // With Back swallowed and outside touches ignored, only the two buttons can close the
        // dialog.
        updateDialog.setOnKeyListener(keyListener);
        updateDialog.setCanceledOnTouchOutside(false);
        updateDialog.show();
    }

    /**
     * 下载更新
     */
    protected void downloadUpdate() {
        progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMessage("正在下载更新");
        // Not cancelable, and it uses the same key listener, so the user cannot dismiss it while
        // the download runs.
        progressDialog.setCancelable(false);
        progressDialog.setOnKeyListener(keyListener);
        progressDialog.show();
        new Thread() {
            @Override
            public void run() {
                try {
                    // The URL and the progress dialog go to ApkDownloader.downloadApk on this
                    // worker thread; dismissal and installation follow on the same thread once it
                    // returns.
                    File file = ApkDownloader.downloadApk(updateInfo.downloadUrl, progressDialog);
                    progressDialog.dismiss(); //结束掉进度条对话框
                    installApk(file);
                } catch (Exception e) {
                    Message msg = new Message();
                    msg.what = 5;
                    handler.sendMessage(msg);
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * 跳转页面
     */
    protected void startNextActivity() {
        // Defaults to WelcomeActivity; a stored user id sends the user to MainActivity instead,
        // and finish removes the splash from the back stack.
        Class<?> clazz = WelcomeActivity.class;
        if (!TextUtils.isEmpty(UserPrefs.getInstance().getUserId())) {
            clazz = MainActivity.class;
        }
        Intent intent = new Intent(this, clazz);
        startActivity(intent);
        finish();
    }

    /**
     * 下载完成后安装更新
     */
    protected void installApk(File file) {
        Intent intent = new Intent();
        intent.setAction(android.content.Intent.ACTION_VIEW);
        // Opens the downloaded file with the package-archive MIME type so the system installer
        // handles it, then closes the splash.
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        startActivity(intent);
        finish();
    }

    public void onClick(View v) {
    }

    /**
     * Tracks which element is open by storing its name in a string flag that is emptied on close;
     * text is captured only while inside android_dpp.
     */
    class UpdateInfoHandler extends DefaultHandler {
        AppVersionInfo info;
        String inAppElement = "";
        String inUpdateInfo = "";
        String inNoticeInfo = "";
        String inRegisterScore = "";
        String inStartupImage = "";

        public UpdateInfoHandler(AppVersionInfo info) {
            this.info = info;
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            // Each call overwrites the target field with just this chunk of characters.
            if (inAppElement.equals("android_dpp")) {
                // Checked on its own, so startup_image text replaces the attribute value read in
                // startElement; the other three branches are exclusive, in order update_info,
                // notice_info, register_score.
                if (inStartupImage.equals("startup_image")) {
                    info.adImageUri = new String(ch, start, length);
                }
                if (inUpdateInfo.equals("update_info")) {
                    info.updateNotes = new String(ch, start, length);
                } else if (inNoticeInfo.equals("notice_info")) {
                    info.adTitle = new String(ch, start, length);
                } else if (inRegisterScore.equals("register_score")) {
                    info.registerScore = new String(ch, start, length);
                }
            }
        }

        @Override
        public void endDocument() throws SAXException {
            super.endDocument();
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            // Each closing tag clears only its own flag; closing android_dpp stops all text
            // capture.
            if ("update_info".equals(localName)) {
                inUpdateInfo = "";
            }
            if ("notice_info".equals(localName)) {
                inNoticeInfo = "";
            }
            if ("android_dpp".equals(localName)) {
                inAppElement = "";
            }
            if ("register_score".equals(localName)) {
                inRegisterScore = "";
            }
            if ("startup_image".equals(localName)) {
                inStartupImage = "";
            }
            super.endElement(uri, localName, qName);
        }

        @Override
        public void startDocument() throws SAXException {
            super.startDocument();
        }

        @Override
        public void startElement(String uri, String localName, String qName,
                                 Attributes attributes) throws SAXException {
            // Root attributes fill the version record; getValue returns null for any attribute
            // absent from the element.
            if ("android_dpp".equals(localName)) {
                inAppElement = "android_dpp";
                info.downloadUrl = attributes.getValue("download_url");
                info.version = attributes.getValue("version");
                info.versionNum = attributes.getValue("version_num");
                info.registerScore = attributes.getValue("register_score");
                info.adImageUri = attributes.getValue("startup_image");
                info.mustUpdate = attributes.getValue("must_update");
            }
            // Only update_info, notice_info and register_score are mutually exclusive here,
            // mirroring the branches in characters.
            if ("startup_image".equals(localName)) {
                inStartupImage = "startup_image";
            }
            if ("update_info".equals(localName)) {
                inUpdateInfo = "update_info";
            } else if ("notice_info".equals(localName)) {
                inNoticeInfo = "notice_info";
            } else if ("register_score".equals(localName)) {
                inRegisterScore = "register_score";
            }
        }
    }

    /**
     * Uses GPS, bd09ll coordinates, and a 1000 ms scan span, so fixes repeat every second until
     * stopped.
     */
    private void initLocation() {
        geoCoder = GeoCoder.newInstance();
        geoCoder.setOnGetGeoCodeResultListener(geoCoderListener);
        locationClient = new LocationClient(context.getApplicationContext());
        locationClient.registerLocationListener(locationListener);
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);
        option.setCoorType("bd09ll");
        option.setScanSpan(1000);
        locationClient.setLocOption(option);
        locationClient.start();
    }

    @Override
    public void onDestroy() {
        // Stops the repeating fixes; the activity usually finishes soon after startup, so this
        // ends the location requests.
        if (locationClient != null) {
            locationClient.stop();
        }
        super.onDestroy();
    }

    public class LocationReceiver implements BDLocationListener {
        @Override
        public void onReceiveLocation(BDLocation location) {
            // Every fix while locating starts a reverse geocode, so several may be in flight
            // before the first result clears the flag.
            if (location != null && locating) {
                longitude = location.getLongitude() + "";

                latitude = location.getLatitude() + "";
                LatLng center = new LatLng(location.getLatitude(),
                        location.getLongitude());
                geoCoder.reverseGeoCode(new ReverseGeoCodeOption()
                        .location(center));
            }
        }
    }

    public class GeoCodeListener implements OnGetGeoCoderResultListener {

        @Override
        public void onGetGeoCodeResult(GeoCodeResult result) {
        }

        @Override
        public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
            // The first error-free result ends locating and stores province, city, district, full
            // address and the last recorded coordinates.
            if (result != null && result.error == SearchResult.ERRORNO.NO_ERROR) {
                locating = false;
                ReverseGeoCodeResult.AddressComponent ad = result
                        .getAddressDetail();
                Log.i("map", "省份：" + ad.province + "城市：" + ad.city + "区：" + ad.district + "地址：" + result.getAddress());
                UserPrefs.getInstance().saveLocation(ad.province, ad.city, ad.district, result.getAddress(), longitude, latitude);
            } else {
                Log.i("map", "抱歉，未能找到结果");
            }
        }
    }
}
