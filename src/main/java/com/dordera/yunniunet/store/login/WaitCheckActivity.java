/*
 * Shows a merchant's submitted store-registration record, fetched by bsId, as a read-only form;
 * the user can switch it into an edit mode and resubmit it. Control starts at onCreate, goes
 * through initViews and readIntentExtras into loadStoreInfo, and ends in bindStoreInfo, which
 * fills the fields, locks them, fetches categories and, for state "6", the review opinion. In edit
 * mode, taps open photo and location pickers; onActivityResult re-encodes each photo and uploads
 * it on a worker thread, whose reply reaches messageHandler and sets licenseUrl or storeImgUrl.
 * validateAndSubmit gates submitStoreInfo, and a successful submit reloads the record, which
 * returns the screen to read-only.
 */
package com.dordera.yunniunet.store.login;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dordera.yunniunet.store.R;
import com.dordera.yunniunet.store.base.BaseActivity;
import com.dordera.yunniunet.store.base.BaseEntity;
import com.dordera.yunniunet.store.common.utils.AppHelper;
import com.dordera.yunniunet.store.common.utils.MultipartUploader;
import com.dordera.yunniunet.store.common.utils.SelectStoresDialog;
import com.dordera.yunniunet.store.common.utils.ToastUtils;
import com.dordera.yunniunet.store.http.ErrorCallback;
import com.dordera.yunniunet.store.http.HttpClient;
import com.dordera.yunniunet.store.http.ResponseCallback;
import com.dordera.yunniunet.store.http.status.ErrorCodeChecker;
import com.dordera.yunniunet.store.http.token.AccessTimeOut;
import com.dordera.yunniunet.store.login.entity.BsStoresInfoEntity;
import com.dordera.yunniunet.store.login.entity.ReviewOpinionEntity;
import com.dordera.yunniunet.store.shopregister.LocationShopActivity;
import com.dordera.yunniunet.store.shopregister.SelectPhotoActivity;
import com.dordera.yunniunet.store.shopregister.entity.ETicketTypeMapEntity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WaitCheckActivity extends BaseActivity {
    private TextView locationText;
    private TextView titleText;
    private TextView classificationText;
    private TextView phoneText;
    private ImageView idPhotoImg;
    private ImageView shopPhotoImg;
    private LinearLayout grantLayout;
    private LinearLayout classifyLayout;
    private ImageView locationImage;
    private EditText inviteInput;
    private EditText addressInput;
    private EditText shopNameInput;
    private Button shopPhotoButton;
    private Button qualificationButton;
    private Button registerButton;
    private TextView statusText;
    /**
     * Starts empty so that the status text has nothing appended when no opinion is returned; it is
     * only set when the server sends a non-empty opinion, which is then wrapped in parentheses.
     */
    private String reviewOpinion = "";
    /**
     * Taken from the launching intent and used as the lookup key for both loadStoreInfo and
     * loadReviewOpinion.
     */
    private String bsId;
    /**
     * Record id copied from the loaded info and sent back as "id" on submit; it stays null until
     * loadStoreInfo succeeds.
     */
    private String storeId;
    private TextView editButton;
    /**
     * Drives the add_bank button as a toggle: false means the next tap calls enableEditing, true
     * means it calls cancelEditing; bindStoreInfo resets it to false after each load.
     */
    private boolean isEditing;
    private String userId;
    private Context context;
    private PopupWindow classifyPopup;
    /**
     * Kept parallel to categoryList: the name at index i belongs to the entry at index i, which
     * the popup's item click relies on when it maps a position back to an id.
     */
    private ArrayList<String> categoryNames;
    private List<ETicketTypeMapEntity.ETicketTypeMap> categoryList;
    /**
     * Set either from the loaded record (a full http URL or a relative path) or from
     * parseUploadResponse after an upload; an upload whose reply is not accepted leaves an empty
     * string, which validateAndSubmit rejects.
     */
    private String licenseUrl;
    private String storeImgUrl;
    private Bitmap idBitmap;
    private Bitmap shopBitmap;
    /**
     * Re-encoded copies of the picked photos; they stay null until a photo is picked, and then the
     * manual upload buttons only show a toast.
     */
    private File idFile;
    private File shopFile;
    /**
     * Request codes that let onActivityResult tell the two photo pickers and the location picker
     * apart.
     */
    private final int idPhotoRequest = 1;
    private final int shopPhotoRequest = 2;
    private final int locationRequest = 3;
    /**
     * Coordinates are kept as strings; from the location picker they come from a double plus "",
     * so a value of 0.0 becomes "0.0".
     */
    private String latitude;
    private String longitude;
    /**
     * Region names are joined as province+city+district for locationText and are sent as separate
     * fields on submit.
     */
    private String city = "";
    private String province = "";
    private String district = "";
    /**
     * State string of the loaded record; it is sent back unchanged as "state" on submit.
     */
    private String storeState;
    /**
     * Id of the selected category; it is first set from the record and used by loadCategories to
     * show the matching name, then replaced by a popup selection.
     */
    private String categoryId;
    /**
     * Created fresh for each upload and dismissed by messageHandler once the worker thread reports
     * back.
     */
    private ProgressDialog progressDialog;
    private final String compressQuality = "100";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initViews must run before readIntentExtras, because the load it starts writes into the
        // views when its response arrives.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wait_check);
        initViews();
        readIntentExtras();
    }

    /**
     * Caches the views and registers only the back and edit buttons; the listeners for photos,
     * location, grant, classify and register are attached later by enableEditing, so the read-only
     * form ignores taps on them.
     */
    public void initViews() {
        context = this;
        grantLayout = (LinearLayout) findViewById(R.id.ll_grant);
        locationImage = (ImageView) findViewById(R.id.iv_register_location);
        statusText = (TextView) findViewById(R.id.tv_awc_statInfo);
        registerButton = (Button) findViewById(R.id.bt_register);
        // The register button stays hidden until edit mode is entered.
        registerButton.setVisibility(View.GONE);
        findViewById(R.id.back_button).setOnClickListener(this);
        editButton = (TextView) findViewById(R.id.add_bank);
        editButton.setText("编辑");
        editButton.setOnClickListener(this);
        inviteInput = (EditText) findViewById(R.id.et_ars_invitetelorcard);
        locationText = (TextView) findViewById(R.id.tv_ars_location);
        addressInput = (EditText) findViewById(R.id.et_ars_address);
        shopNameInput = (EditText) findViewById(R.id.et_ars_shopname);
        shopPhotoImg = (ImageView) findViewById(R.id.iv_ars_shopphoto);
        idPhotoImg = (ImageView) findViewById(R.id.iv_ars_idphoto);
        classifyLayout= (LinearLayout) findViewById(R.id.ll_classify);
        titleText = (TextView) findViewById(R.id.title_textview);
        titleText.setText("商家信息认证");
        qualificationButton = (Button) findViewById(R.id.bt_ars_qualificationsphoto);
        qualificationButton.setOnClickListener(this);
        shopPhotoButton = (Button) findViewById(R.id.bt_ars_shopphoto);
        shopPhotoButton.setOnClickListener(this);
        classificationText = (TextView) findViewById(R.id.tv_ars_classification);
        phoneText = (TextView) findViewById(R.id.tv_ars_phonenum);
    }

    /**
     * categoryNames is created here, before loadStoreInfo runs, so the size checks in onClick and
     * the clears in submitStoreInfo never meet a null list.
     */
    public void readIntentExtras(){
        userId = getIntent().getStringExtra("uid");
        bsId = getIntent().getStringExtra("bsId");
        categoryNames = new ArrayList<>();
        loadStoreInfo();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag = true;
        if (classifyPopup != null && classifyPopup.isShowing() && keyCode == KeyEvent.KEYCODE_BACK) {
            classifyPopup.dismiss();
        } else
            flag = false;
        return flag ? true : super.onKeyDown(keyCode, event);
    }

    /**
     * Attaches the edit-mode click listeners and unlocks the inputs; cancelEditing and
     * bindStoreInfo detach and lock the same set.
     */
    private void enableEditing(){
        locationImage.setVisibility(View.VISIBLE);
        findViewById(R.id.iv_register_location).setOnClickListener(this);
        findViewById(R.id.bt_register).setOnClickListener(this);
        grantLayout.setOnClickListener(this);
        idPhotoImg.setOnClickListener(this);
        shopPhotoImg.setOnClickListener(this);
        shopNameInput.setEnabled(true);
        registerButton.setVisibility(View.VISIBLE);
        classifyLayout.setOnClickListener(this);
        // The invite field becomes editable only while it is empty, so an inviter that is already
        // on record can't be changed here.
        if(TextUtils.isEmpty(inviteInput.getText())){
            inviteInput.setEnabled(true);
        } else {
            inviteInput.setEnabled(false);
        }
        addressInput.setEnabled(true);
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()){
            case R.id.ll_classify:
                // When no names are loaded, a fetch is started with showPopup true, so the popup
                // can open from the response callback; the check below opens it directly only when
                // names are already present.
                if (categoryNames.size() == 0) {
                    loadCategories(true);
                }
                if (categoryNames.size() > 0) {
                    // The popup is shown only if it doesn't exist yet or isn't already showing,
                    // which avoids a second showAsDropDown on a visible popup.
                    if (classifyPopup == null) {
                        showClassifyPopup(true);
                        AppHelper.hideKeyboard(this);
                    } else if (!classifyPopup.isShowing()) {
                        showClassifyPopup(true);
                        AppHelper.hideKeyboard(this);
                    }
                }
                break;
            case R.id.iv_register_location:
                startActivityForResult(new Intent(this, LocationShopActivity.class), locationRequest);
                break;
            case R.id.iv_ars_idphoto:
                intent = new Intent(this, SelectPhotoActivity.class);
                startActivityForResult(intent, idPhotoRequest);
                break;
            case R.id.iv_ars_shopphoto:
                intent = new Intent(this, SelectPhotoActivity.class);
                startActivityForResult(intent, shopPhotoRequest);
                break;
            case R.id.bt_ars_qualificationsphoto:
                // The manual upload buttons resend the last re-encoded file; the codes 1 and 3
                // tell messageHandler which URL field the reply belongs to.
                uploadImage(idFile, 1);
                break;
            case R.id.bt_ars_shopphoto:
                uploadImage(shopFile, 3);
                break;
            case R.id.ll_grant:
                new SelectStoresDialog(context, 1).show();
                break;
            case R.id.bt_register:
                validateAndSubmit();
                break;
            case R.id.back_button:
                finish();
                break;
            case R.id.add_bank:
                // Toggles between edit and read-only modes; the label changes before enableEditing
                // runs, and cancelEditing restores it itself.
                if (!isEditing){
                    editButton.setText("取消");
                    enableEditing();
                    isEditing = true;
                } else {
                    cancelEditing();
                }
                break;
        }
    }

    /**
     * Creates the popup once, sized to the classify row's current width, then rebuilds its content
     * on every call with an adapter over the current categoryNames. A tap on an item closes the
     * popup, shows that name and takes the id at the same index from categoryList, for example
     * position 1 of ["A","B"] shows "B" and takes categoryList.get(1).getId().
     */
    private void showClassifyPopup(boolean showPopup) {
        if (classifyPopup == null) {
            classifyPopup = new PopupWindow(classifyLayout.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        View popupView = LayoutInflater.from(context).inflate(R.layout.classification_popup_layout, null);
        ListView classifyListView = (ListView) popupView.findViewById(R.id.lv_cpl);
        classifyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (classifyPopup != null && classifyPopup.isShowing()) {
                    classifyPopup.dismiss();
                }
                classificationText.setText(categoryNames.get(position));
                categoryId = categoryList.get(position).getId();
            }
        });
        classifyListView.setAdapter(new ArrayAdapter(context, R.layout.classify_list_layout, categoryNames));
        // A background drawable is set so that, together with outside touch, a tap outside the
        // popup dismisses it.
        classifyPopup.setBackgroundDrawable(new ColorDrawable(0x00000000));
        classifyPopup.setContentView(popupView);
        classifyPopup.setTouchable(true);
        classifyPopup.setOutsideTouchable(true);
        classifyPopup.setFocusable(true);
        // With showPopup false, as on the load path from bindStoreInfo, the popup is only prepared
        // and not shown.
        if (!classifyPopup.isShowing() && showPopup) {
            classifyPopup.showAsDropDown(classificationText);
        }
    }




    /**
     * Fetches all categories with an empty parameter map. On status "1" it replaces categoryList
     * and rebuilds categoryNames in the same order; any entry whose id equals categoryId has its
     * name written to classificationText, which is how a saved category shows up, since the record
     * holds only the id. For example, categoryId "12" with entries (7,"A") and (12,"B") shows "B"
     * and yields names ["A","B"]. Failures are ignored, so the names stay empty and the next
     * classify tap fetches again.
     */
    private void loadCategories(final boolean showPopup) {
        Map<String, String> params = new LinkedHashMap<>();
        HttpClient.request(context, "get", "https://service.store-api.example/stores/stores", "/BsStoresInfosService/getBsStoreCategories",
                params, ETicketTypeMapEntity.class, new ResponseCallback() {
                    @Override
                    public void onResponse(Object response) {
                        if (response != null) {
                            ETicketTypeMapEntity etEntity = (ETicketTypeMapEntity) response;
                            String status = etEntity.getStatus();
                            if ("1".equals(status)) {
                                categoryList = etEntity.getData();
                                categoryNames.clear();
                                for (ETicketTypeMapEntity.ETicketTypeMap etData : categoryList) {
                                    if(TextUtils.equals(categoryId, etData.getId())){
                                        classificationText.setText(etData.getCategoryName());
                                    }
                                    categoryNames.add(etData.getCategoryName());
                                }
                                showClassifyPopup(showPopup);
                            }
                        }
                    }
                }, new ErrorCallback() {
                    @Override
                    public void error(String errorMsg) {
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result counts only with resultCode 5 and non-null data. A "photo" extra of -1 (or no
        // extra) decodes through SelectPhotoActivity.decodeBitmap, 1 decodes the whole file, and
        // any other value keeps the previous bitmap.
        if (requestCode == idPhotoRequest && resultCode == 5 && data != null) {
            String imagePath = data.getStringExtra("data");
            int value = data.getIntExtra("photo", -1);
            if (value == -1) {
                idBitmap = SelectPhotoActivity.decodeBitmap(imagePath);
            } else if (value == 1) {
                idBitmap = BitmapFactory.decodeFile(imagePath);
            }
            File file = new File(imagePath);
            // The copy always goes to 1.jpg in the picked image's directory, so each new pick
            // overwrites the previous copy.
            idFile = new File(file.getParent(), "/1.jpg");
            try {
                FileOutputStream out = new FileOutputStream(idFile);
                if (idBitmap != null)
                    idBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
                out.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The preview is forced to 450 by 300 pixels before the bitmap is shown, and the copy
            // is uploaded right away without waiting for a button press.
            ViewGroup.LayoutParams params = idPhotoImg.getLayoutParams();
            params.width = 450;
            params.height = 300;
            idPhotoImg.setImageBitmap(idBitmap);
            idPhotoImg.setLayoutParams(params);
            uploadImage(idFile, 1);
        }
        if (requestCode == shopPhotoRequest && resultCode == 5 && data != null) {
            String imagePath = data.getStringExtra("data");
            int value = data.getIntExtra("photo", -1);
            if (value == -1) {
                shopBitmap = SelectPhotoActivity.decodeBitmap(imagePath);
            } else if (value == 1) {
                shopBitmap = BitmapFactory.decodeFile(imagePath);
            }
            File file = new File(imagePath);
            // Same flow as the license photo, but the copy goes to 2.jpg and is uploaded with code
            // 3, so its URL lands in storeImgUrl.
            shopFile = new File(file.getParent(), "/2.jpg");
            try {
                FileOutputStream out = new FileOutputStream(shopFile);
                if (shopBitmap != null)
                    shopBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
                out.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            ViewGroup.LayoutParams params = shopPhotoImg.getLayoutParams();
            params.width = 450;
            params.height = 300;
            shopPhotoImg.setImageBitmap(shopBitmap);
            shopPhotoImg.setLayoutParams(params);
            uploadImage(shopFile, 3);
        }
        if (requestCode == locationRequest && resultCode == 5 && data != null) {
            // Missing extras become "0.0" rather than an empty string, so the emptiness check
            // below passes whenever this branch runs.
            latitude = data.getDoubleExtra("Latitude", 0.0) + "";
            longitude = data.getDoubleExtra("Longitude", 0.0) + "";
            city = data.getStringExtra("city");
            province = data.getStringExtra("province");
            district = data.getStringExtra("district");
            if(!TextUtils.isEmpty(latitude) && !TextUtils.isEmpty(longitude)){
                // The region names are joined with no separator, for example province "P", city
                // "C" and district "D" give "PCD".
                locationText.setText(province+city+district);
            }
            Log.d("storeLatitude", latitude);
            Log.d("storeLongitude", longitude);
            Log.d("city", "" + city);
            Log.d("province", "" + province);
            Log.d("district", "" + district);
        }
    }
    /**
     * A null file means no photo has been picked, and only a toast is shown. Otherwise a progress
     * dialog opens and a worker thread posts a multipart request with the file under "uploadfile".
     * The upload's reply, or code 2 on an IOException, is sent to messageHandler, so the UI is
     * only touched on the main thread.
     */
    private void uploadImage(final File file, final int what) {
        if (file != null) {
            progressDialog = ProgressDialog.show(this, null, "正在上传...");
            // The Message is created here but filled in and sent once by the worker thread.
            final Message message = new Message();
            Thread th = new Thread(){
                @Override
                public void run() {
                    super.run();
                    Map<String, File> files = new HashMap<>();
                    files.put("uploadfile", file);
                    Map<String, String> dataMap = new HashMap<>();
                    // The server-side name is the current millis plus the file name without
                    // ".jpg", for example "<millis>_1" for 1.jpg, which keeps names from repeated
                    // uploads distinct.
                    dataMap.put("new_name", System.currentTimeMillis() + "_" + file.getName().replace(".jpg", ""));
                    dataMap.put("img_folder", "images" + File.separator + "test");
                    dataMap.put("overwrite", "1");
                    try {
                        String response = MultipartUploader.uploadFiles("https://image.photo-host.example/phpthumb/upload.php", dataMap, files);
                        message.what = what;
                        message.obj = response;
                    } catch (IOException e) {
                        e.printStackTrace();
                        message.what = 2;
                    }
                    messageHandler.sendMessage(message);
                }
            };
            th.start();
        } else {
            ToastUtils.showToast(context, "请选择上传的图片");
        }
    }

    // what: 1 = license photo uploaded, 3 = store photo uploaded, 2 = upload failed
    private Handler messageHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // Replies that arrive after the activity is destroyed are dropped, so no views or
            // dialogs of a finished screen are touched.
            if (isDestroyed()) {
                return;
            }
            // The dialog from uploadImage is dismissed on every outcome before the code is
            // dispatched.
            progressDialog.dismiss();
            super.handleMessage(msg);
            switch (msg.what){
                case 1:
                    String licenseUrlResponse = (String) msg.obj;
                    licenseUrl = parseUploadResponse(licenseUrlResponse);
                    break;
                case 2:
                    ToastUtils.showToast(context, "上传图片失败");
                    break;
                case 3:
                    String storeImgResponse = (String) msg.obj;
                    storeImgUrl = parseUploadResponse(storeImgResponse);
                    break;
            }
        }
    };

    /**
     * Expects JSON with "retcode" and "msg". When retcode is "1", msg is the uploaded image's URL
     * or path and is returned; otherwise msg is shown as a toast and "" is returned. An unparsable
     * reply also returns "", so validateAndSubmit blocks submission until a successful upload.
     */
    private String parseUploadResponse(String response) {
        String uploadUrl = "";
        try {
            JSONObject jsonObject = new JSONObject(response);
            if ("1".equals(jsonObject.getString("retcode"))) {
                Log.d("json", jsonObject.getString("msg"));
                ToastUtils.showToast(context, "上传成功");
                uploadUrl = jsonObject.getString("msg");
            } else {
                ToastUtils.showToast(context, jsonObject.getString("msg"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return uploadUrl;
    }

    /**
     * Checks the fields in a fixed order and shows only the first failure, so the user fixes one
     * item at a time. The final rule rejects an invite value equal to the bound phone, for example
     * phone "123" with invite "123"; an empty invite skips that rule. Only when every check passes
     * is submitStoreInfo called.
     */
    private void validateAndSubmit(){
        if (TextUtils.isEmpty(phoneText.getText())) {
            ToastUtils.showToast(context, "绑定手机号不能为空!");
        } else if (TextUtils.isEmpty(shopNameInput.getText())) {
            ToastUtils.showToast(context, "请输入门店名称!");
        } else if (TextUtils.isEmpty(classificationText.getText())) {
            ToastUtils.showToast(context, "请选择行业分类!");
        } else if (TextUtils.isEmpty(addressInput.getText())) {
            ToastUtils.showToast(context, "请输入门店详细地址");
        } else if (TextUtils.isEmpty(latitude) || TextUtils.isEmpty(longitude)) {
            ToastUtils.showToast(context, "请标记您所在的商圈坐标!");
        } else if (TextUtils.isEmpty(licenseUrl)) {
            ToastUtils.showToast(context, "请上传营业执照!");
        } else if (TextUtils.isEmpty(storeImgUrl)) {
            ToastUtils.showToast(context, "请上传门店照片!");
        } else if (!TextUtils.isEmpty(inviteInput.getText()) && phoneText.getText().toString().equals(inviteInput.getText().toString())) {
            ToastUtils.showToast(context, "您好，系统不支持给同一个账号绑定关系！");
        } else{
            submitStoreInfo();
        }
    }

    /**
     * Posts the whole form; the LinkedHashMap keeps the parameters in insertion order. Text fields
     * are read from the views at call time, so a retry after re-login sends the current values.
     */
    private void submitStoreInfo() {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("id", storeId);
        params.put("uTel", phoneText.getText().toString());
        params.put("storeName", shopNameInput.getText().toString());
        params.put("storeCategoryId", categoryId);
        params.put("inviteTelorcard", inviteInput.getText().toString());
        params.put("storeLongitude", longitude);
        params.put("storeLatitude", latitude);
        params.put("storeAddress", addressInput.getText().toString());
        params.put("storeProvince", province);
        params.put("storeCity", city);
        params.put("storeDistrict", district);
        params.put("licenseImgUrl", licenseUrl);
        params.put("state", storeState);
        params.put("storeImgUrl", storeImgUrl);
        HttpClient.request(context, "post", "https://service.store-api.example/stores/stores", "/BsStoresAccountsService/updBsStoresInfo",
                params, BaseEntity.class, new ResponseCallback() {
                    @Override
                    public void onResponse(Object response) {
                        if (response != null) {
                            BaseEntity baseEntity = (BaseEntity) response;
                            String status = baseEntity.getStatus();
                            // After a successful update, both category lists are cleared and the
                            // record is reloaded; bindStoreInfo then fetches the categories again
                            // and returns the screen to read-only.
                            if (TextUtils.equals("1", status)) {
                                ToastUtils.showToast(context, "修改成功");
                                categoryList.clear();
                                categoryNames.clear();
                                loadStoreInfo();
                            } else if(ErrorCodeChecker.isTokenError(status)){
                                // On a token error a re-login is started, and reRequest repeats
                                // the submit; a failed re-login does nothing further.
                                new AccessTimeOut(context){
                                    @Override
                                    public void reRequest() {
                                        submitStoreInfo();
                                    }

                                    @Override
                                    public void reLoginError() {
                                    }
                                }.loginToken(0);
                            } else {
                                ToastUtils.showToast(context, baseEntity.getMsg());
                            }
                        }
                    }
                }, new ErrorCallback() {
                    @Override
                    public void error(String errorMsg) {
                    }
                });
    }

    /**
     * Mirrors enableEditing by detaching the same listeners and locking the inputs. Values typed
     * or picked in edit mode stay in the fields and in the state used by the next submit.
     */
    private void cancelEditing(){
        editButton.setText("编辑");
        isEditing = false;
        registerButton.setVisibility(View.GONE);
        locationImage.setVisibility(View.GONE);
        grantLayout.setOnClickListener(null);
        findViewById(R.id.iv_register_location).setOnClickListener(null);
        findViewById(R.id.bt_register).setOnClickListener(null);
        idPhotoImg.setOnClickListener(null);
        shopPhotoImg.setOnClickListener(null);
        classifyLayout.setOnClickListener(null);
        shopNameInput.setEnabled(false);
        addressInput.setEnabled(false);
        inviteInput.setEnabled(false);
    }

    /**
     * Resets the screen to read-only and copies the record into the fields and state. Coordinates
     * and image URLs come from the record, so an unchanged location or photo still passes
     * validateAndSubmit.
     */
    private void bindStoreInfo(BsStoresInfoEntity.StoresInfoData storesInfoData){
        editButton.setText("编辑");
        isEditing = false;
        locationImage.setVisibility(View.GONE);
        registerButton.setVisibility(View.GONE);
        findViewById(R.id.iv_register_location).setOnClickListener(null);
        findViewById(R.id.bt_register).setOnClickListener(null);
        idPhotoImg.setOnClickListener(null);
        shopPhotoImg.setOnClickListener(null);
        classifyLayout.setOnClickListener(null);
        storeId = storesInfoData.getId();
        phoneText.setText(storesInfoData.getuTel());
        licenseUrl = storesInfoData.getLicenseImgUrl();
        storeImgUrl = storesInfoData.getStoreImgUrl();
        latitude = storesInfoData.getStoreLatitude();
        longitude = storesInfoData.getStoreLongitude();
        shopNameInput.setText(storesInfoData.getStoreName());
        addressInput.setText(storesInfoData.getStoreAddress());
        addressInput.setEnabled(false);
        city = storesInfoData.getStoreCity();
        province = storesInfoData.getStoreProvince();
        district = storesInfoData.getStoreDistrict();
        // An existing invite value is shown and locked; when the record has none, the field keeps
        // its current content and enabled state.
        if(!TextUtils.isEmpty(storesInfoData.getInviteTelorcard())){
            inviteInput.setText(storesInfoData.getInviteTelorcard());
            inviteInput.setEnabled(false);
        }

        locationText.setText(province+city+district);
        shopNameInput.setEnabled(false);
        categoryId = storesInfoData.getStoreCategoryId();
        // Fetches the categories without showing the popup, only to turn categoryId into a visible
        // name.
        loadCategories(false);

        // Image paths that start with "http" are loaded as they are; any other path is treated as
        // relative and prefixed with the image host's base path.
        if (!TextUtils.isEmpty(licenseUrl)) {
            if (licenseUrl.startsWith("http")){
                ImageLoader.getInstance().displayImage(licenseUrl, idPhotoImg);
            } else {
                ImageLoader.getInstance().displayImage("https://image.photo-host.example/phpthumb/images/" + licenseUrl, idPhotoImg);
            }
        }
        if (!TextUtils.isEmpty(storeImgUrl)) {
            if (storeImgUrl.startsWith("http")) {
                ImageLoader.getInstance().displayImage(storeImgUrl, shopPhotoImg);
            } else {
                ImageLoader.getInstance().displayImage("https://image.photo-host.example/phpthumb/images/" + storeImgUrl, shopPhotoImg);
            }
        }
        storeState = storesInfoData.getState();
        // States "3" and "4" show the same pending text and allow editing, "5" hides the edit
        // button, "6" loads the review opinion into the status text, and "7" or any other value
        // leaves the status text unchanged.
        switch (storesInfoData.getState()){
            case "3":
                statusText.setText("商家信息提交\u00a0 ---等待审核（三个工作日内完成审核）");
                editButton.setVisibility(View.VISIBLE);
                break;
            case "4":
                statusText.setText("商家信息提交\u00a0 ---等待审核（三个工作日内完成审核）");
                editButton.setVisibility(View.VISIBLE);
                break;
            case "5":
                statusText.setText("等待审核\u00a0\u00a0 ——审核已受理（商家提交信息不可编辑）");
                editButton.setVisibility(View.GONE);
                break;
            case "6":
                loadReviewOpinion();
                editButton.setVisibility(View.VISIBLE);
                break;
            case "7":
                break;
        }

    }

    /**
     * Fetches the review opinion for bsId and appends it in parentheses to the rejection text. A
     * token error triggers a re-login followed by a retry, other statuses show the server message,
     * and transport errors are ignored.
     */
    private void loadReviewOpinion(){
        Map<String, String> params = new LinkedHashMap<>();
        params.put("bsId", bsId);
        HttpClient.request(context, "get", "https://service.store-api.example/stores/stores", "/BsStoresAccountsService/getBsApplicationReviewOpinion",
                params, ReviewOpinionEntity.class, new ResponseCallback() {
                    @Override
                    public void onResponse(Object response) {
                        if (response != null) {
                            ReviewOpinionEntity reviewOpinionEntity = (ReviewOpinionEntity) response;
                            String status = reviewOpinionEntity.getStatus();
                            if (TextUtils.equals("1", status)) {
                                if(!TextUtils.isEmpty(reviewOpinionEntity.getData().getOpinion())){
                                    reviewOpinion = "(" + reviewOpinionEntity.getData().getOpinion() + ")";
                                }
                                statusText.setText("审核已受理\u00a0 ——商家信息被拒绝" + reviewOpinion);
                            } else if (ErrorCodeChecker.isTokenError(status)) {
                                new AccessTimeOut(context) {
                                    @Override
                                    public void reRequest() {
                                        loadReviewOpinion();
                                    }

                                    @Override
                                    public void reLoginError() {
                                    }
                                }.loginToken(0);
                            } else {
                                ToastUtils.showToast(context, reviewOpinionEntity.getMsg());
                            }
                        }
                    }
                }, new ErrorCallback() {
                    @Override
                    public void error(String errorMsg) {
                    }
                });
    }

    /**
     * Fetches the store record for bsId. Status "1" passes the data to bindStoreInfo, a token
     * error triggers a re-login that calls this method again, and other statuses show the server
     * message. Transport errors are ignored and leave the form as it was.
     */
    private void loadStoreInfo(){
        Map<String, String> params = new LinkedHashMap<>();
        params.put("bsId", bsId);
        HttpClient.request(context, "get", "https://service.store-api.example/stores/stores", "/BsStoresAccountsService/getBsStoresInfo",
                params, BsStoresInfoEntity.class, new ResponseCallback() {
                    @Override
                    public void onResponse(Object response) {
                        if (response != null) {
                            BsStoresInfoEntity bsStoresInfoEntity = (BsStoresInfoEntity) response;
                            String status = bsStoresInfoEntity.getStatus();
                            if (TextUtils.equals("1", status)) {
                                BsStoresInfoEntity.StoresInfoData storesInfoData = bsStoresInfoEntity.getData();
                                bindStoreInfo(storesInfoData);
                            } else if (ErrorCodeChecker.isTokenError(status)) {
                                new AccessTimeOut(context) {
                                    @Override
                                    public void reRequest() {
                                        loadStoreInfo();
                                    }

                                    @Override
                                    public void reLoginError() {
                                    }
                                }.loginToken(0);
                            } else {
                                ToastUtils.showToast(context, bsStoresInfoEntity.getMsg());
                            }
                        }
                    }
                }, new ErrorCallback() {
                    @Override
                    public void error(String errorMsg) {
                    }
                });
    }
}
