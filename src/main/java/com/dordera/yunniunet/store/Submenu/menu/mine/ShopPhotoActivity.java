/*
 * Manages a store's photo album: the user can view, refresh, delete and add images, shown in a
 * grid. On start it reads the store id from user preferences and loads the photo list.
 * Pull-to-refresh and the no-network panel both reload through reloadPhotos, which shows the
 * offline panel and empties the grid when there is no connection. An added photo first comes back
 * from the picker and is re-encoded as JPEG. It is then uploaded as multipart on a background
 * thread, the result is posted to uploadHandler on the main thread, the returned URL is registered
 * with the store service, and the list reloads. Each service call repeats itself through
 * AccessTimeOut on a token error, and each successful load rebuilds the adapter from the server's
 * list.
 */
package com.dordera.yunniunet.store.Submenu.menu.mine;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dordera.yunniunet.store.R;
import com.dordera.yunniunet.store.Submenu.menu.mine.entity.BsIamgeEntity;
import com.dordera.yunniunet.store.base.BaseActivity;
import com.dordera.yunniunet.store.base.BaseEntity;
import com.dordera.yunniunet.store.common.utils.AppHelper;
import com.dordera.yunniunet.store.common.utils.MultipartUploader;
import com.dordera.yunniunet.store.common.utils.PromptDialog;
import com.dordera.yunniunet.store.common.utils.ToastUtils;
import com.dordera.yunniunet.store.common.utils.UserPrefs;
import com.dordera.yunniunet.store.http.ErrorCallback;
import com.dordera.yunniunet.store.http.HttpClient;
import com.dordera.yunniunet.store.http.ResponseCallback;
import com.dordera.yunniunet.store.http.status.ErrorCodeChecker;
import com.dordera.yunniunet.store.http.token.AccessTimeOut;
import com.dordera.yunniunet.store.shopregister.SelectPhotoActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 该类描述的是 店铺相册
 */
public class ShopPhotoActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener,
        AbsListView.OnScrollListener, StoreImageAdapter.OnDeleteClickListener {

    private String bsId;
    private Context context;
    private TextView titleView, addButton;
    private GridView gridView;
    /**
     * The list behind the grid. Server replies replace this list rather than fill it, so the
     * adapter is rebuilt each time, and onDeleteClick indexes whichever list was loaded last.
     */
    private List<BsIamgeEntity.BsIamgeInfo> photos;
    private StoreImageAdapter adapter;

    private RelativeLayout noDataLayout;
    private LinearLayout noNetworkLayout;
    /**
     * The decoded picked image, used only to write photoFile.
     */
    private Bitmap bitmap;
    /**
     * The JPEG written beside the picked image and passed to uploadPhoto. It is set to null when
     * decoding or writing fails.
     */
    private File photoFile;
    /**
     * Opened in uploadPhoto and closed by whichever step ends the upload: an empty parsed URL, a
     * failed upload, or the reply to submitPhotoUrl.
     */
    private ProgressDialog progressDialog;
    /**
     * Codes the upload thread puts in Message.what to tell uploadHandler whether the multipart
     * request threw.
     */
    private final int uploadSuccessWhat = 1;
    private final int uploadFailWhat = 2;
    private SwipeRefreshLayout refreshLayout;
    /**
     * The first visible grid index from the last onScroll call. onScrollStateChanged reads it to
     * allow pull-to-refresh only at the top.
     */
    private int firstVisibleItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_photo);

        // initViews must run before loadData, because reloadPhotos uses the views, the list and
        // the adapter it creates.
        initViews();
        loadData();
    }

    public void initViews() {
        context = this;
        noDataLayout = (RelativeLayout) findViewById(R.id.nodata_layout);
        noNetworkLayout = (LinearLayout)findViewById(R.id.ll_notnetwork);
        // The offline panel is clickable and retries through reloadPhotos(2).
        noNetworkLayout.setOnClickListener(this);
        refreshLayout = (SwipeRefreshLayout)findViewById(R.id.srl_asp);
        refreshLayout.setOnRefreshListener(this);
        titleView = (TextView)findViewById(R.id.title_textview);
        addButton = (TextView)findViewById(R.id.add_bank);
        addButton.setVisibility(View.VISIBLE);
        addButton.setText("上传图片");
        titleView.setText("店铺相册");
        addButton.setOnClickListener(this);
        gridView = (GridView)findViewById(R.id.gv_asp);
        gridView.setOnScrollListener(this);
        // Starts with an empty list and adapter so the grid can be cleared and rebound before any
        // load has finished.
        photos = new ArrayList<>();
        adapter = new StoreImageAdapter(context, photos);
        findViewById(R.id.back_button).setOnClickListener(this);
    }

    public void loadData() {
        photos = new ArrayList<>();
        // bsId must be set before the first request, because every request sends it.
        bsId = UserPrefs.getInstance().getBsId();
        // Type 1 is the first-load path, the only one that also toggles the empty-state panel.
        reloadPhotos(1);
    }

    //    处理图片上传结果
    private Handler uploadHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);

            // The Handler is created during activity construction, so it runs on the main thread,
            // where the dialog and toasts can be used. what carries the outcome and obj carries
            // the server's raw reply.
            switch (msg.what) {
//                上传图片成功
                case uploadSuccessWhat: {

                    String response = (String) msg.obj;

                    // An empty URL means the reply was not valid JSON or reported failure. In the
                    // failure case parseUploadUrl has already shown the server's message, so only
                    // the dialog is closed here.
                    if (!TextUtils.isEmpty(parseUploadUrl(response))) {

                        String urlPath = parseUploadUrl(response);
                        Log.d("urlPath", urlPath);
                        // The dialog stays open here. submitPhotoUrl closes it once the store
                        // service answers.
                        submitPhotoUrl(urlPath);
                    } else {
                        progressDialog.dismiss();
                    }
                    break;
                }
//                当图片上传失败
                case uploadFailWhat: {

                    progressDialog.dismiss();

                    ToastUtils.showToast(context, "上传失败");
                    break;
                }
                default: {
                    break;
                }
            }
        }
    };


    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.back_button: {
                this.finish();
                break;
            }
            case R.id.add_bank: {
                // Request code 1 is passed, but onActivityResult checks only the result code.
                startActivityForResult(new Intent(this, SelectPhotoActivity.class), 1);
                break;
            }
            case R.id.ll_notnetwork: {
                // Type 2 takes the refresh request path, the same one pull-to-refresh uses.
                reloadPhotos(2);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Loads the store's photos. On status "1" it replaces the list, shows the empty panel when the
     * list has no items, and binds a new adapter with this activity as its delete listener.
     */
    private void fetchPhotos() {

        Map<String, String> paramMap = new LinkedHashMap<>();
        paramMap.put("bsId", bsId);
        HttpClient.request(context, "get", "https://api.shop.example/stores/stores",
                "/BsStoresInfosService/getBsImageByBsId", paramMap, BsIamgeEntity.class,
                new ResponseCallback() {
                    @Override
                    public void onResponse(Object response) {

                        if (response != null) {
                            BsIamgeEntity entity = (BsIamgeEntity) response;
                            String status = entity.getStatus();
                            if ("1".equals(status)) {
                                photos = entity.getData();
                                // Only this first-load path toggles the empty panel. refreshPhotos
                                // leaves the panel as it was.
                                if (photos.size() == 0) {
                                    noDataLayout.setVisibility(View.VISIBLE);
                                } else {
                                    noDataLayout.setVisibility(View.GONE);
                                }
                                adapter = new StoreImageAdapter(context, photos);
                                adapter.setListener(ShopPhotoActivity.this);
                                gridView.setAdapter(adapter);
                            } else if (ErrorCodeChecker.isTokenError(status)) {
                                new AccessTimeOut(context) {

                                    @Override
                                    public void reLoginError() {

                                    }

                                    @Override
                                    public void reRequest() {
                                        fetchPhotos();
                                    }
                                }.loginToken(0);
                            } else {
                                ToastUtils.showToast(context, entity.getMsg());
                            }

                        }

                    }
                }, new ErrorCallback() {
                    @Override
                    public void error(String error) {

                    }
                });
    }


    /**
     * Sends the same query as fetchPhotos, but through requestForRefresh, and stops the swipe
     * spinner on every outcome.
     */
    private void refreshPhotos() {

        Map<String, String> paramMap = new LinkedHashMap<>();
        paramMap.put("bsId", bsId);
        HttpClient.requestForRefresh(context, "get", "https://api.shop.example/stores/stores",
                "/BsStoresInfosService/getBsImageByBsId", paramMap, BsIamgeEntity.class,
                new ResponseCallback() {
                    @Override
                    public void onResponse(Object response) {

                        if (response != null) {
                            BsIamgeEntity entity = (BsIamgeEntity) response;
                            String status = entity.getStatus();
                            if ("1".equals(status)) {
                                photos = entity.getData();
                                adapter = new StoreImageAdapter(context, photos);
                                adapter.setListener(ShopPhotoActivity.this);
                                gridView.setAdapter(adapter);
                            } else if (ErrorCodeChecker.isTokenError(status)) {
                                new AccessTimeOut(context) {

                                    @Override
                                    public void reLoginError() {

                                    }

                                    @Override
                                    public void reRequest() {
                                        refreshPhotos();
                                    }
                                }.loginToken(0);
                            } else {
                                ToastUtils.showToast(context, entity.getMsg());
                            }

                        }

                        // Placed outside the null check so the spinner stops even when no entity
                        // came back.
                        refreshLayout.setRefreshing(false);
                    }
                }, new ErrorCallback() {
                    @Override
                    public void error(String error) {
                        refreshLayout.setRefreshing(false);
                    }
                });
    }

    /**
     * Deletes one image by id for this store. On success it reloads the list with fetchPhotos, so
     * the grid and its positions match the server again.
     */
    private void deletePhoto(final String imageId) {

        Map<String, String> paramMap = new LinkedHashMap<>();
        paramMap.put("bsId", bsId);
        paramMap.put("imageId", imageId);
        HttpClient.request(context, "delete", "https://api.shop.example/stores/stores",
                "/BsStoresInfosService/delImage", paramMap, BaseEntity.class,
                new ResponseCallback() {
                    @Override
                    public void onResponse(Object response) {

                        if (response != null) {
                            BaseEntity entity = (BaseEntity) response;
                            String status = entity.getStatus();
                            if ("1".equals(status)) {
                                ToastUtils.showToast(context, "删除成功");
                                fetchPhotos();
                            } else if (ErrorCodeChecker.isTokenError(status)) {
                                new AccessTimeOut(context) {

                                    @Override
                                    public void reLoginError() {

                                    }

                                    @Override
                                    public void reRequest() {
                                        // imageId is final, so the retry sends the same id.
                                        deletePhoto(imageId);
                                    }
                                }.loginToken(0);
                            } else {
                                ToastUtils.showToast(context, entity.getMsg());
                            }

                        }

                    }
                }, new ErrorCallback() {
                    @Override
                    public void error(String error) {

                    }
                });
    }

    /**
     * Runs the blocking multipart upload on a new thread and hands the outcome to uploadHandler. A
     * null file only shows the failure toast and opens no dialog.
     */
    private void uploadPhoto(final File file) {

        if (file != null) {
            progressDialog = ProgressDialog.show(this, null, "正在上传...");
            // One Message is filled in by the thread. If uploadFiles throws an IOException, what
            // becomes the failure code and obj stays null.
            final Message message = new Message();
            new Thread() {

                @Override
                public void run() {

                    super.run();
                    Map<String, File> fileMap = new HashMap<>();
                    fileMap.put("uploadfile", file);
                    Map<String, String> paramMap = new HashMap<>();

                    // The upload name is the current time in milliseconds, an underscore, then the
                    // file name with ".jpg" removed. For 1.jpg at time 123 the name is "123_1".
                    paramMap.put("new_name",  System.currentTimeMillis() + "_" +
                            file.getName().replace(".jpg", ""));
                    paramMap.put("img_folder", "images" + File.separator + "test");
                    paramMap.put("overwrite", "1");
                    String response;
                    try {
                        response = MultipartUploader.uploadFiles
                                ("https://images.shop.example/phpthumb/upload.php",
                                        paramMap, fileMap);
                        message.what = uploadSuccessWhat;
                        message.obj = response;
                        Log.d("request", response);
                    } catch (IOException e) {
                        message.what = uploadFailWhat;
                        e.printStackTrace();
                    }
                    // Sent after the try, so the handler hears about both a success and an
                    // IOException.
                    uploadHandler.sendMessage(message);

                }
            }.start();
        } else {
            ToastUtils.showToast(context, "上传失败");
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 5 is handled. Any other result, including a cancel, leaves the screen
        // unchanged.
        if (resultCode == 5) {
            if (data != null) {
                String path = data.getStringExtra("data");
                int photo = data.getIntExtra("photo", -1);

                // With no "photo" extra the path is decoded through
                // SelectPhotoActivity.decodeBitmap; otherwise it is decoded straight from the
                // file.
                if (photo == -1) {

                    bitmap = SelectPhotoActivity.decodeBitmap(path);

                } else {

                    bitmap = BitmapFactory.decodeFile(path);

                }

                // 将所选图片以 JPEG 格式写入同目录下的 1.jpg 再上传
                File picked = new File(path);
                String parent = picked.getParent();
                // File(parent, "/1.jpg") resolves under parent, so a pick at /a/b/x.png writes
                // /a/b/1.jpg and replaces any earlier 1.jpg there.
                photoFile = new File(parent, "/1.jpg");
                try {
                    FileOutputStream out = new FileOutputStream(
                            photoFile);
                    // compress is skipped when decoding gave null. A false result is turned into
                    // an IOException so the catch below clears photoFile.
                    boolean written = bitmap != null && bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    out.flush();
                    out.close();
                    if (!written) {
                        throw new IOException("JPEG not written: " + photoFile);
                    }

                    Log.d("photoFile", photoFile.getAbsolutePath());

                } catch (Exception e) {
                    // An image that could not be decoded or a failed write leaves nothing to send;
                    // uploadPhoto(null) tells the user the upload failed.
                    photoFile = null;
                    e.printStackTrace();
                }
                uploadPhoto(photoFile);
            }
        }
    }

    /**
     * Reads the upload reply as JSON. A retcode of "1" returns msg as the image URL. Any other
     * retcode shows msg as a toast and returns an empty string, and so does a reply that is not
     * JSON or lacks either key, because getString then throws.
     */
    private String parseUploadUrl(String uploadString) {

        String urlPath = "";
        try {
            JSONObject json = new JSONObject(uploadString);

            if ("1".equals(json.getString("retcode"))) {
                Log.d("json", json.getString("msg") + "");
                urlPath = json.getString("msg");
            } else {
                ToastUtils.showToast(context, json.getString("msg"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return urlPath;
    }


    /**
     * Registers the uploaded image URL for this store under storeId, and on success reloads the
     * list. The dialog opened by uploadPhoto is closed after any non-null reply, whatever its
     * status, and on a transport error.
     */
    private void submitPhotoUrl(final String urlPath) {

        Map<String, String> paramMap = new LinkedHashMap<>();
        paramMap.put("storeId", bsId);
        paramMap.put("storeImgUrl", urlPath);
        HttpClient.requestForRefresh(context, "post", "https://api.shop.example/stores/stores",
                "/BsStoresInfosService/uploadImage", paramMap, BaseEntity.class,
                new ResponseCallback() {
                    @Override
                    public void onResponse(Object response) {

                        if (response != null) {
                            BaseEntity entity = (BaseEntity) response;
                            String status = entity.getStatus();
                            if ("1".equals(status)) {
                                ToastUtils.showToast(context, "上传成功");
                                reloadPhotos(1);
                            } else if (ErrorCodeChecker.isTokenError(status)) {
                                new AccessTimeOut(context) {

                                    @Override
                                    public void reLoginError() {

                                    }

                                    @Override
                                    public void reRequest() {
                                        submitPhotoUrl(urlPath);
                                    }
                                }.loginToken(0);
                            } else {
                                ToastUtils.showToast(context, entity.getMsg());
                            }
                            progressDialog.dismiss();
                        }

                    }
                }, new ErrorCallback() {
                    @Override
                    public void error(String error) {

                        progressDialog.dismiss();
                    }
                });
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

        // Pull-to-refresh is enabled only when the grid has stopped with item 0 first visible. A
        // downward swipe in the middle of the grid then scrolls the grid instead of refreshing.
        if (scrollState == SCROLL_STATE_IDLE) {

            if (firstVisibleItem == 0) {
                refreshLayout.setEnabled(true);
            } else {
                refreshLayout.setEnabled(false);
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        this.firstVisibleItem=firstVisibleItem;
    }

    @Override
    public void onRefresh() {

        reloadPhotos(2);
    }

    /**
     * The single entry point for loading. Type 1 calls fetchPhotos and type 2 calls refreshPhotos;
     * any other type, when online, only hides the offline panel.
     */
    private void reloadPhotos(int type) {

        if (AppHelper.isNetworkAvailable(context)) {

            noNetworkLayout.setVisibility(View.GONE);
            if (type == 1) {
                fetchPhotos();
            } else if (type == 2) {
                refreshPhotos();
            }
        } else {

            noNetworkLayout.setVisibility(View.VISIBLE);
            refreshLayout.setRefreshing(false);
            // Clears the current list in place and binds a fresh adapter, so the grid shows
            // nothing old while offline.
            photos.clear();
            adapter = new StoreImageAdapter(context, photos);
            gridView.setAdapter(adapter);
        }
    }

    /**
     * Asks for confirmation, then deletes the image at this position in the current photos list.
     * The position is looked up only when Yes is pressed.
     */
    @Override
    public void onDeleteClick(final int position) {
        PromptDialog dialog = new PromptDialog(context);
        dialog.setYesListener(new PromptDialog.OnYesClickListener() {
            @Override
            public void onYesClicked() {
                dialog.dismiss();
                deletePhoto(photos.get(position).getId());
            }
        });
        dialog.setNoListener(new PromptDialog.OnNoClickListener() {
            @Override
            public void onNoClicked() {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
