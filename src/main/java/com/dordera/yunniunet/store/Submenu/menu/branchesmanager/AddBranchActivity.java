/*
 * Collects a new branch store's phone, name, category, address, map coordinates,
 * province/city/district and two photos, then posts them to the store service as a child of the
 * signed-in business. onCreate wires the views, starts a category request and starts an AsyncTask
 * that parses the bundled city JSON into provinceList, which the three-wheel city popup then
 * reads. Picked photos are re-encoded to JPEG beside the original file and uploaded on a
 * background thread. The Handler receives the results on the main thread and stores the returned
 * URLs. submitBranch only sends once every field and both image URLs are present. Province, city
 * and district are written by both the popup and the location result, so whichever ran last is
 * submitted.
 */
package com.dordera.yunniunet.store.Submenu.menu.branchesmanager;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dordera.yunniunet.store.R;
import com.dordera.yunniunet.store.base.BaseActivity;
import com.dordera.yunniunet.store.base.BaseEntity;
import com.dordera.yunniunet.store.common.utils.AppHelper;
import com.dordera.yunniunet.store.common.utils.MultipartUploader;
import com.dordera.yunniunet.store.common.utils.SelectStoresDialog;
import com.dordera.yunniunet.store.common.utils.ToastUtils;
import com.dordera.yunniunet.store.common.utils.UserPrefs;
import com.dordera.yunniunet.store.common.utils.wheelview.OnWheelScrollListener;
import com.dordera.yunniunet.store.common.utils.wheelview.WheelView;
import com.dordera.yunniunet.store.common.utils.wheelview.adapter.ArrayWheelAdapter;
import com.dordera.yunniunet.store.http.ErrorCallback;
import com.dordera.yunniunet.store.http.HttpClient;
import com.dordera.yunniunet.store.http.ResponseCallback;
import com.dordera.yunniunet.store.http.status.ErrorCodeChecker;
import com.dordera.yunniunet.store.http.token.AccessTimeOut;
import com.dordera.yunniunet.store.shopregister.JsonUtils;
import com.dordera.yunniunet.store.shopregister.LocationShopActivity;
import com.dordera.yunniunet.store.shopregister.RecordHolder;
import com.dordera.yunniunet.store.shopregister.SelectPhotoActivity;
import com.dordera.yunniunet.store.shopregister.entity.BsApplicationInfoRecordEntity;
import com.dordera.yunniunet.store.shopregister.entity.ETicketTypeMapEntity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 添加子店Activity
 */
public class AddBranchActivity extends BaseActivity {
    /**
     * Set to this activity in initView. The popups, toasts and HTTP calls all use it, so initView
     * must run before anything else.
     */
    private Context context;
    // Uploaded license image URL
    private String licenseImgUrl;
    // Uploaded shop image URL
    private String shopImgUrl;
    // 上传商户执照
    private final int REQUEST_ID_PHOTO = 1;
    // 上传商户门头照
    private final int REQUEST_SHOP_PHOTO = 2;
    /**
     * Request code for LocationShopActivity. Request codes are matched only in onActivityResult
     * and are separate from the handler's message codes, even though the shop upload also uses 3
     * there.
     */
    private final int REQUEST_LOCATION = 3;
    //地理定位
    private TextView locationView;
    // 城市经度和纬度
    private String longitude, latitude;

    /**
     * Null until CityLoadTask posts its result, and onClick will not open the city popup before
     * that.
     */
    private ArrayList<RecordHolder> provinceList;
    /**
     * cityList always belongs to the province at provinceIndex. getCityNames replaces it and
     * getDistrictNames reads it, so cities must be refreshed before districts.
     */
    private ArrayList<HashMap<String, Object>> cityList, districtList;
    private String[] provinceNames, cityNames, districtNames;
    /**
     * Wheel positions, starting at the first entry. The popup restores them when it is first
     * built, and the confirm button rewrites all three.
     */
    private int provinceIndex = 0, cityIndex = 0, districtIndex = 0;
    private EditText phoneEdit, shopNameEdit, addressEdit;
    private ImageView idPhotoView, shopPhotoView;
    private Button qualificationButton, shopPhotoButton;
    private Bitmap idBitmap, shopBitmap;
    private ProgressDialog progressDialog;

    private ArrayWheelAdapter<String> provinceAdapter, cityAdapter, districtAdapter;
    WheelView provinceWheel, cityWheel, districtWheel;
    TextView cancelView, sureView;

    /**
     * Empty until the city popup is confirmed or a location result arrives. Both write these
     * fields, and submitBranch sends whatever was written last.
     */
    private String province = "", city = "", district = "";
    private TextView classifyView;
    private TextView citySelectView;

    private LinearLayout classifyLayout;

    /**
     * Each popup is created once and then reused. onKeyDown dismisses whichever one is open when
     * back is pressed.
     */
    private PopupWindow classifyPopup, cityPopup;

    //The list stores ListView items
    private ArrayList<String> categoryNames;

    /**
     * JPEG copies written in onActivityResult. They stay null until a photo is picked, so before
     * that the upload buttons only show a toast.
     */
    private File idPhotoFile, shopPhotoFile;

    //Type of shop ID
    //店铺分类的ID
    private String categoryId;
    //Type of store list
    //店铺分类列表
    private List<ETicketTypeMapEntity.ETicketTypeMap> categories;
    private TextView titleView;

    /**
     * Fixed value sent as the store give scale with every branch submission.
     */
    private final String storeGiveScale = "100";

    // Receives upload results: 1 = license image, 3 = shop image, 2 = failure
    private Handler handler = new Handler() {
        // Runs on the main thread for every upload result and always closes the progress dialog
        // first. The shop code 3 comes from REQUEST_SHOP_PHOTO + REQUEST_ID_PHOTO (2 + 1), which
        // keeps it apart from the failure code 2. A JSON reply that reports failure still lands in
        // case 1 or 3, where parseUploadResponse stores an empty URL and submitBranch stays
        // blocked.
        @Override
        public void handleMessage(Message msg) {
            progressDialog.dismiss();
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    String value = (String) msg.obj;
                    licenseImgUrl = parseUploadResponse(value);
                    break;
                case 2:
                    ToastUtils.showToast(context, "上传图片失败");
                    break;
                case 3:
                    String value_shop = (String) msg.obj;
                    shopImgUrl = parseUploadResponse(value_shop);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_branch);
        initView();
        initData();
        // City parsing runs off the main thread. The empty String[] becomes the varargs array
        // itself, so the cast in doInBackground succeeds, and loadCities never reads it.
        new CityLoadTask().execute(new String[0]);

    }

    //Initialize views
    public void initView() {
        // Must be assigned before initData, whose category request and popup inflation use
        // context.
        context = this;
        locationView = (TextView) findViewById(R.id.tv_ars_location);
        addressEdit = (EditText) findViewById(R.id.et_ars_address);
        shopNameEdit = (EditText) findViewById(R.id.et_ars_shopname);
        shopPhotoView = (ImageView) findViewById(R.id.iv_ars_shopphoto);
        idPhotoView = (ImageView) findViewById(R.id.iv_ars_idphoto);
        // The activity itself is the click listener, so every id registered here is handled in the
        // onClick switch.
        idPhotoView.setOnClickListener(this);
        shopPhotoView.setOnClickListener(this);
        classifyLayout = (LinearLayout) findViewById(R.id.ll_classify);

        //Back (按後退/回退按鈕)
        findViewById(R.id.back_button).setOnClickListener(this);
        //GPS positioning
        //GPS定位
        findViewById(R.id.iv_register_location).setOnClickListener(this);
        //Register button
        //注册按钮
        findViewById(R.id.bt_register).setOnClickListener(this);
        titleView = (TextView) findViewById(R.id.title_textview);
        titleView.setText("添加子店");
        qualificationButton = (Button) findViewById(R.id.bt_ars_qualificationsphoto);
        qualificationButton.setOnClickListener(this);
        shopPhotoButton = (Button) findViewById(R.id.bt_ars_shopphoto);
        shopPhotoButton.setOnClickListener(this);
        citySelectView = (TextView) findViewById(R.id.tv_ars_selectcity);
        classifyView = (TextView) findViewById(R.id.tv_ars_classification);
        phoneEdit = (EditText) findViewById(R.id.tv_ars_phonenum);
        findViewById(R.id.ll_ars_selectcity).setOnClickListener(this);

    }

    //initData 初始化数据
    public void initData() {
        // Must exist before loadCategories runs, because its response appends names to this list.
        categoryNames = new ArrayList<>();
        classifyLayout.setOnClickListener(this);
        // Passing false builds the popup once the categories arrive but does not show it until the
        // user taps the category row.
        loadCategories(false);
    }

    //Choose city (选择城市)
    private void showCityPopup() {
        // The popup and its adapters are built only once. Later calls just show it again, and the
        // wheels keep the positions from their last use.
        if (cityPopup == null) {
            cityPopup = new PopupWindow();
            View view = LayoutInflater.from(context).inflate(R.layout.pop_wheel_choose, null);
            provinceWheel = (WheelView) view.findViewById(R.id.wheelView_type1);
            cityWheel = (WheelView) view.findViewById(R.id.wheelView_type2);
            districtWheel = (WheelView) view.findViewById(R.id.wheelView_type3);
            districtWheel.setVisibility(View.VISIBLE);
            cancelView = (TextView) view.findViewById(R.id.tv_choosePop_cancel);
            sureView = (TextView) view.findViewById(R.id.tv_choosePop_sure);
            // getCityNames must run before getDistrictNames because it replaces cityList, which
            // the district lookup reads.
            cityNames = getCityNames();
            districtNames = getDistrictNames();
            // provinceNames comes from setProvinces, and onClick reaches this popup only after
            // provinceList is set.
            provinceAdapter = new ArrayWheelAdapter<>(context, provinceNames);
            cityAdapter = new ArrayWheelAdapter<>(context, cityNames);
            districtAdapter = new ArrayWheelAdapter<>(context, districtNames);
            provinceWheel.setViewAdapter(provinceAdapter);
            cityWheel.setViewAdapter(cityAdapter);
            districtWheel.setViewAdapter(districtAdapter);
            provinceWheel.setCyclic(false);
            cityWheel.setCyclic(false);
            districtWheel.setCyclic(false);
            provinceWheel.setVisibleItems(7);
            cityWheel.setVisibleItems(7);
            districtWheel.setVisibleItems(7);

            provinceWheel.setCurrentItem(provinceIndex);
            cityWheel.setCurrentItem(cityIndex);
            districtWheel.setCurrentItem(districtIndex);

            // Only the province and city wheels listen for scrolling. The district wheel's
            // position is read only when the user confirms.
            provinceWheel.addScrollingListener(wheelChangeListener);
            cityWheel.addScrollingListener(wheelChangeListener);
            cancelView.setOnClickListener(clickListener);
            sureView.setOnClickListener(clickListener);
            cityPopup.setContentView(view);

            cityPopup.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
            cityPopup.setHeight(WindowManager.LayoutParams.MATCH_PARENT);
            cityPopup.setBackgroundDrawable(getResources().getDrawable(R.color.transparent));
            cityPopup.setTouchable(true);
            cityPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        if (!cityPopup.isShowing()) {
            // Shown at full size, anchored to the bottom of the ll_addAddress view.
            cityPopup.showAtLocation((View) findViewById(R.id.ll_addAddress), Gravity.BOTTOM, 0, 0);
        }
    }

    //Wheel listener
    OnWheelScrollListener wheelChangeListener = new OnWheelScrollListener() {
        @Override
        public void onScrollingStarted(WheelView wheel) {
        }

        @Override
        public void onScrollingFinished(WheelView wheel) {
            // Changing the province rebuilds both lower wheels and resets them to their first
            // entry. Changing the city rebuilds only the district wheel. For example, scrolling
            // the province wheel to item 4 sets provinceIndex 4 and cityIndex 0, then loads the
            // districts of that province's first city.
            switch (wheel.getId()) {
                case R.id.wheelView_type1:
                    provinceIndex = provinceWheel.getCurrentItem();
                    cityNames = getCityNames();
                    cityAdapter = new ArrayWheelAdapter<>(context, cityNames);
                    cityWheel.setViewAdapter(cityAdapter);
                    cityWheel.setCurrentItem(0);
                    // Reset before getDistrictNames so that districts come from the new province's
                    // first city and not from a stale index.
                    cityIndex = 0;
                    districtNames = getDistrictNames();
                    districtAdapter = new ArrayWheelAdapter<>(context, districtNames);
                    districtWheel.setViewAdapter(districtAdapter);
                    districtWheel.setCurrentItem(0);
                    break;
                case R.id.wheelView_type2:
                    cityIndex = cityWheel.getCurrentItem();
                    districtNames = getDistrictNames();
                    districtAdapter = new ArrayWheelAdapter<>(context, districtNames);
                    districtWheel.setViewAdapter(districtAdapter);
                    // districtIndex is not updated while scrolling. The confirm button reads it
                    // from the wheel instead.
                    districtWheel.setCurrentItem(0);
                    break;
            }
        }
    };

    //OnClickListener
    //点击监听
    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_choosePop_cancel:
                    // Cancel leaves province, city and district as last confirmed, but any indexes
                    // already changed by scrolling are kept.
                    cityPopup.dismiss();
                    break;
                case R.id.tv_choosePop_sure:
                    // Confirm reads all three wheels again, since districtIndex is never updated
                    // during scrolling. The names come from the arrays currently backing the
                    // wheels.
                    provinceIndex = provinceWheel.getCurrentItem();
                    province = provinceNames[provinceIndex];
                    cityIndex = cityWheel.getCurrentItem();
                    city = cityNames[cityIndex];
                    districtIndex = districtWheel.getCurrentItem();
                    district = districtNames[districtIndex];
                    citySelectView.setText(province + " " + city + " " + district);
                    cityPopup.dismiss();
                    break;
            }
        }
    };

    /**
     * Takes the province at provinceIndex, stores its cities in cityList and returns their "Text"
     * values, also caching the result in cityNames. A province with no cities gets a single empty
     * name so that the wheel still has one row.
     */
    private String[] getCityNames() {
        cityList = provinceList.get(provinceIndex).getRecords();
        if (null != cityList && cityList.size() > 0) {
            cityNames = new String[cityList.size()];
            for (int i = 0; i < cityList.size(); i++) {
                cityNames[i] = "" + cityList.get(i).get("Text");
            }
        } else {
            cityNames = new String[]{""};
        }
        return cityNames;
    }

    /**
     * Parses the string form of the "Districts" value of the city at cityIndex with
     * JsonUtils.parseList. If cityIndex is past the end, the first city is used: with 3 cities and
     * cityIndex 5, the districts of city 0 are returned. An empty or missing district list yields
     * one empty name.
     */
    private String[] getDistrictNames() {
        if (cityIndex <= cityList.size() - 1) {
            districtList = JsonUtils.parseList("" + cityList.get(cityIndex).get("Districts"));
        } else {
            districtList = JsonUtils.parseList("" + cityList.get(0).get("Districts"));
        }
        if (null != districtList && districtList.size() > 0) {
            districtNames = new String[districtList.size()];
            for (int i = 0; i < districtList.size(); i++) {
                districtNames[i] = "" + districtList.get(i).get("Text");
            }
        } else {
            districtNames = new String[]{""};
        }
        return districtNames;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes an open city popup first, then an open category popup, and returns true so
        // the activity stays open. Any other key, or back with no popup open, goes to
        // BaseActivity.
        boolean flag = true;
        if (keyCode == KeyEvent.KEYCODE_BACK && cityPopup != null &&
                cityPopup.isShowing()) {
            cityPopup.dismiss();
        } else if (classifyPopup != null && classifyPopup.isShowing() &&
                keyCode == KeyEvent.KEYCODE_BACK) {
            classifyPopup.dismiss();
        } else {
            flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_classify:
                if (categoryNames.size() == 0) {
                    // loadCategories is asynchronous, so the check below normally still sees an
                    // empty list. In that case the response handler shows the popup itself,
                    // because showPop is true.
                    loadCategories(true);
                }
                if (categoryNames.size() > 0) {
                    // The popup opens only if it does not exist yet or is not already showing, and
                    // the keyboard is hidden so it does not cover the list.
                    if (classifyPopup == null) {
                        showClassifyPopup(true);
                        AppHelper.hideKeyboard(this);
                    } else if (!classifyPopup.isShowing()) {
                        showClassifyPopup(true);
                        AppHelper.hideKeyboard(this);
                    }
                }
                break;

            case R.id.ll_ars_selectcity:
                AppHelper.hideKeyboard(this);
                if (null != provinceList) {
                    showCityPopup();
                }
                break;

            case R.id.iv_register_location:
                startActivityForResult(new Intent(this, LocationShopActivity.class),
                        REQUEST_LOCATION);
                break;

            case R.id.iv_ars_idphoto:
                startActivityForResult(new Intent(this, SelectPhotoActivity.class),
                        REQUEST_ID_PHOTO);
                break;

            case R.id.iv_ars_shopphoto:
                startActivityForResult(new Intent(this, SelectPhotoActivity.class),
                        REQUEST_SHOP_PHOTO);
                break;
            case R.id.bt_ars_shopphoto:
                // Manual re-upload of the shop photo. 2 + 1 = 3 is the handler code that stores
                // shopImgUrl.
                uploadImage(shopPhotoFile, REQUEST_SHOP_PHOTO + REQUEST_ID_PHOTO);
                break;
            case R.id.bt_ars_qualificationsphoto:
                // Handler code 1 stores the result as licenseImgUrl.
                uploadImage(idPhotoFile, REQUEST_ID_PHOTO);
                break;

            case R.id.ll_grant:
                SelectStoresDialog selectStoresDialog = new SelectStoresDialog(context, 1);
                selectStoresDialog.show();
                break;

            case R.id.bt_register:
                // submitBranch validates the form first and calls insertBranch only when
                // everything is filled.
                submitBranch();
                break;

            //Back (按後退/回退按鈕)
            case R.id.back_button:
                finish();
                break;
        }
    }

    /**
     * The window is created once with the category row's current width, but its list is
     * re-inflated on every call so it reflects categoryNames at that moment. With flag false the
     * popup is only prepared, not shown.
     */
    private void showClassifyPopup(boolean flag) {
        if (classifyPopup == null) {
            classifyPopup = new PopupWindow(classifyLayout.getWidth(),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        View popupView = LayoutInflater.from(context).inflate(
                R.layout.classification_popup_layout, null);
        ListView categoryListView = (ListView) popupView.findViewById(R.id.lv_cpl);
        categoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (classifyPopup != null && classifyPopup.isShowing()) {
                    classifyPopup.dismiss();
                }
                // position indexes both categoryNames and categories. loadCategories fills them in
                // the same order, so the shown name and the stored id match.
                classifyView.setText(categoryNames.get(position));
                categoryId = categories.get(position).getId();
            }
        });
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
                R.layout.classify_list_layout, categoryNames);
        categoryListView.setAdapter(adapter);
        // A background, outside-touch and focus let a tap outside the popup or the back key close
        // it.
        classifyPopup.setBackgroundDrawable(new ColorDrawable(0x00000000));
        classifyPopup.setContentView(popupView);
        classifyPopup.setTouchable(true);
        classifyPopup.setOutsideTouchable(true);
        classifyPopup.setFocusable(true);
        if (!classifyPopup.isShowing() && flag) {
            classifyPopup.showAsDropDown(classifyView);
        }
    }

    /**
     * Requests the category list with no parameters. On status "1" it keeps the entities in
     * categories, appends their names to categoryNames and builds the popup, showing it only when
     * showPop is true. Other statuses and network errors are ignored, which leaves the list empty
     * so that the next tap on the row requests it again.
     */
    private void loadCategories(final boolean showPop) {
        Map<String, String> params = new LinkedHashMap<>();
        HttpClient.request(context, "get", "https://service.store-api.example/stores/stores",
                "/BsStoresInfosService/getBsStoreCategories",
                params, ETicketTypeMapEntity.class, new ResponseCallback() {
                    @Override
                    public void onResponse(Object response) {
                        if (response != null) {
                            ETicketTypeMapEntity eTicketTypeMapEntity = (ETicketTypeMapEntity) response;
                            String status = eTicketTypeMapEntity.getStatus();
                            if ("1".equals(status)) {
                                categories = eTicketTypeMapEntity
                                        .getData();
                                for (ETicketTypeMapEntity.ETicketTypeMap bean : categories) {
                                    categoryNames.add(bean.getCategoryName());
                                }
                                showClassifyPopup(showPop);
                            }
                        }
                    }
                }, new ErrorCallback() {
                    @Override
                    public void error(String msg) {
                    }
                }
        );
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 5 is handled. Any other code, such as a cancelled picker, leaves every
        // field untouched.
        switch (requestCode) {
            case REQUEST_ID_PHOTO:
                if (resultCode == 5) {
                    if (data != null) {
                        String path = data.getStringExtra("data");
                        // When the "photo" extra is missing it defaults to -1, and the image is
                        // decoded through SelectPhotoActivity.decodeBitmap. A value of 1 decodes
                        // the file directly. Any other value keeps the previous idBitmap.
                        int photo = data.getIntExtra("photo", -1);
                        if (photo == -1) {
                            idBitmap = SelectPhotoActivity.decodeBitmap(path);
                        } else if (photo == 1) {
                            idBitmap = BitmapFactory.decodeFile(path);
                        }
                        String parent = new File(path).getParent();
                        // The bitmap is re-encoded as JPEG at quality 100 into 1.jpg in the picked
                        // file's directory. The license image always uses that name, so each new
                        // pick replaces it, while the shop image uses 2.jpg.
                        idPhotoFile = new File(parent, "/" + 1 + ".jpg");
                        try {
                            FileOutputStream out = new FileOutputStream(idPhotoFile);
                            idBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                            out.flush();
                            out.close();
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        ViewGroup.LayoutParams params = idPhotoView.getLayoutParams();
                        // The preview is fixed at 450 by 300 pixels.
                        params.width = 450;
                        params.height = 300;
                        idPhotoView.setImageBitmap(idBitmap);
                        idPhotoView.setLayoutParams(params);
                        // The upload starts immediately. Its URL is stored only when the handler
                        // receives code 1.
                        uploadImage(idPhotoFile, REQUEST_ID_PHOTO);
                    }
                }
                break;
            case REQUEST_SHOP_PHOTO:
                if (resultCode == 5) {
                    if (data != null) {
                        String path = data.getStringExtra("data");
                        int photo = data.getIntExtra("photo", -1);
                        if (photo == -1) {
                            shopBitmap = SelectPhotoActivity.decodeBitmap(path);
                        } else if (photo == 1) {
                            shopBitmap = BitmapFactory.decodeFile(path);
                        }
                        String parent = new File(path).getParent();
                        shopPhotoFile = new File(parent, "/" + 2 + ".jpg");
                        try {
                            FileOutputStream out = new FileOutputStream(shopPhotoFile);
                            shopBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                            out.flush();
                            out.close();
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        ViewGroup.LayoutParams params = shopPhotoView.getLayoutParams();
                        params.width = 450;
                        params.height = 300;
                        shopPhotoView.setImageBitmap(shopBitmap);
                        shopPhotoView.setLayoutParams(params);
                        // 2 + 1 = 3, so the handler stores this result as shopImgUrl.
                        uploadImage(shopPhotoFile, REQUEST_SHOP_PHOTO + REQUEST_ID_PHOTO);
                    }
                }
                break;

            //LocationShopActivity
            case REQUEST_LOCATION:
                if (resultCode == 5) {
                    if (data != null) {
                        // Missing extras default to 0, so latitude and longitude become "0.0"
                        // rather than empty. The emptiness checks here and in submitBranch
                        // therefore pass whenever a result arrives.
                        double gdLatitude = data.getDoubleExtra("Latitude", 0);
                        double gdLongitude = data.getDoubleExtra("Longitude", 0);
                        latitude = gdLatitude +"";
                        longitude = gdLongitude+ "";
                        // These overwrite any province, city and district confirmed in the city
                        // popup.
                        city = data.getStringExtra("city");
                        province = data.getStringExtra("province");
                        district = data.getStringExtra("district");
                        if (!TextUtils.isEmpty(latitude) && !TextUtils.isEmpty(longitude)) {
                            locationView.setText(province + city + district);
                        }
                        Log.d("storeLatitude", latitude);
                        Log.d("storeLongitude", longitude);
                        Log.d("city", city);
                        Log.d("province", province);
                        Log.d("district", district);
                    }

                }
                break;
        }
    }

    //upload image
    //上传图片
    private void uploadImage(final File file, final int requestCode) {
        // Shows a blocking progress dialog, then posts the file as "uploadfile" on a new thread.
        // On success requestCode becomes message.what; on IOException the code is 2. The handler
        // dismisses the dialog either way. A null file only shows a toast and opens no dialog.
        if (null != file) {
            progressDialog = ProgressDialog.show(this, null, "正在上传...");
            // The Message is created here and filled in by the worker thread before
            // handler.sendMessage, which delivers it on the main thread.
            final Message message = new Message();
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    Map<String, File> files = new HashMap<String, File>();
                    files.put("uploadfile", file);
                    Map<String, String> params = new HashMap<String, String>();
                    // The server-side name is the current millis plus the file name without
                    // ".jpg". Uploading 2.jpg at time T gives "T_2", so repeated uploads get
                    // distinct names.
                    params.put("new_name", System.currentTimeMillis() + "_" +
                            file.getName().replace(".jpg", ""));
                    params.put("img_folder", "images" + File.separator + "test");
                    params.put("overwrite", "1");
                    try {
                        String value = MultipartUploader.uploadFiles(
                                "https://image.images-host.example/phpthumb/upload.php", params, files);
                        message.what = requestCode;
                        message.obj = value;
                    } catch (IOException e) {
                        e.printStackTrace();
                        message.what = 2;
                    }
                    handler.sendMessage(message);
                }
            }.start();
        } else {
            ToastUtils.showToast(context, "请选择上传的图片");
        }
    }

    /**
     * Expects a JSON object with "retcode" and "msg". Retcode "1" means msg holds the uploaded
     * URL, which is returned after a success toast. Any other retcode shows msg as the toast and
     * returns "". A reply that is not JSON or lacks those keys is logged and also returns "", so
     * the caller's URL field is cleared.
     */
    private String parseUploadResponse(String response) {
        String url = "";
        try {
            JSONObject o = new JSONObject(response);
            String retcode = o.getString("retcode");
            if ("1".equals(retcode)) {
                Log.d("json", o.getString("msg"));
                ToastUtils.showToast(context, "上传成功");
                url = o.getString("msg");
            } else {
                ToastUtils.showToast(context, o.getString("msg"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return url;

    }

    //submit Branch
    private void submitBranch() {
        // Checks run in order and stop at the first failure, showing one toast. The coordinate
        // check fails only when both values are empty. The photo checks depend on the handler
        // having stored a non-empty URL.
        if (TextUtils.isEmpty(phoneEdit.getText())) {
            ToastUtils.showToast(context, "绑定手机号不能为空!");
        } else if (TextUtils.isEmpty(shopNameEdit.getText())) {
            ToastUtils.showToast(context, "请输入门店名称!");
        } else if (TextUtils.isEmpty(classifyView.getText())) {
            ToastUtils.showToast(context, "请选择行业分类!");
        } else if (TextUtils.isEmpty(addressEdit.getText())) {
            ToastUtils.showToast(context, "请输入门店详细地址");
        } else if (TextUtils.isEmpty(latitude) && TextUtils.isEmpty(longitude)) {
            ToastUtils.showToast(context, "请标记您所在的商圈坐标!");
        } else if (TextUtils.isEmpty(licenseImgUrl)) {
            ToastUtils.showToast(context, "请上传营业执照!");
        } else if (TextUtils.isEmpty(shopImgUrl)) {
            ToastUtils.showToast(context, "请上传门店照片!");
        } else {
            final BsApplicationInfoRecordEntity infoRecordEntity
                    = new BsApplicationInfoRecordEntity();
            // The new store is attached as a child of the signed-in business, whose id comes from
            // UserPrefs.
            infoRecordEntity.setParentId(UserPrefs.getInstance().getBsId());
            // Cell phone number
            // 手机号码
            infoRecordEntity.setuTel(phoneEdit.getText().toString());
            /// Store name
            /// 商店名称
            infoRecordEntity.setStoreName(shopNameEdit.getText().toString());
            // categoryId is set only by picking an entry in the category popup, and stays null
            // otherwise.
            infoRecordEntity.setStoreCategoryId(categoryId);
            // Recommended mobile phone number
            // 推荐移动电话号码
            infoRecordEntity.setInviteTelorcard("");
            // Latitude and longitude
            // 纬度和经度
            infoRecordEntity.setStoreLatitude(latitude);
            infoRecordEntity.setStoreLongitude(longitude);
            // Detailed Address
            // 详细的地址
            infoRecordEntity.setStoreAddress(addressEdit.getText().toString());
            infoRecordEntity.setStoreProvince(province);
            infoRecordEntity.setStoreCity(city);
            infoRecordEntity.setStoreDistrict(district);
            infoRecordEntity.setLicenseImgUrl(licenseImgUrl);
            infoRecordEntity.setStoreImgUrl(shopImgUrl);
            infoRecordEntity.setStoreGiveScale(storeGiveScale);
            // Only reached when every check above passed.
            insertBranch(infoRecordEntity);
        }
    }

    /**
     * Posts the entity under the key "bsApplicationInfoRecord". Status "1" sets result 5 for the
     * caller, broadcasts the "mybrach" action and closes the activity. A token error runs
     * AccessTimeOut.loginToken(0), whose reRequest sends the same entity again, while a failed
     * relogin does nothing. Any other status shows the server message, and transport errors show
     * the error text.
     */
    private void insertBranch(final BsApplicationInfoRecordEntity infoRecordEntity) {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("bsApplicationInfoRecord", infoRecordEntity);
        HttpClient.request(context, "post", "https://service.store-api.example/stores/stores",
                "/BsStoreBranchService/insertBranch", params,
                BaseEntity.class, new ResponseCallback() {
                    @Override
                    public void onResponse(Object data) {
                        if (null != data) {
                            BaseEntity entity = (BaseEntity) data;
                            String status = entity.getStatus();
                            if ("1".equals(status)) {
                                setResult(5);
                                Intent intent = new Intent("mybrach");
                                sendBroadcast(intent);
                                finish();
                            } else if (ErrorCodeChecker.isTokenError(status)) {
                                new AccessTimeOut(context) {
                                    //Token error: request again
                                    @Override
                                    public void reRequest() {
                                        insertBranch(infoRecordEntity);
                                    }

                                    @Override
                                    public void reLoginError() {
                                    }
                                }.loginToken(0);
                            } else {
                                ToastUtils.showToast(context, entity.getMsg());
                            }
                        }
                    }
                }, new ErrorCallback() {
                    @Override
                    public void error(String msg) {
                        ToastUtils.showToast(context, msg);
                    }
                });
    }

    //Load City
    private class CityLoadTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            // Runs off the main thread and only parses the bundled file. onPostExecute receives
            // the result.
            return loadCities((String[]) params);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected void onPostExecute(Object o) {
            // Runs on the main thread, so provinceList is published only after parsing ends and
            // the city popup never reads a partly built list.
            setProvinces((ArrayList<RecordHolder>) o);
        }

        // Loads the provinces and their cities from the raw city JSON
        protected ArrayList<RecordHolder> loadCities(String... params) {
            // Reads the raw city_json resource fully in 1024-byte chunks, decodes it with the
            // platform default charset and parses it as a JSON array. Each element becomes a
            // RecordHolder named by its "Text", with its "Citys" array as records. On an IO or
            // JSON error the exception is logged and the provinces parsed so far are returned,
            // which may be none.
            ArrayList<RecordHolder> cityLists = new ArrayList<>();
            InputStream in = getResources().openRawResource(R.raw.city_json);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len = -1;
            try {
                while ((len = in.read(buffer)) > 0) {
                    out.write(buffer, 0, len);
                }
                String content = new String(out.toByteArray());
                JSONArray array = new JSONArray(content);
                JSONObject p;
                RecordHolder record;
                JSONArray ary;
                //Province 省
                for (int x = 0; x < array.length(); x++) {
                    p = array.optJSONObject(x);
                    record = new RecordHolder();
                    record.setName(p.optString("Text", ""));
                    ary = p.optJSONArray("Citys");
                    //市
                    //City
                    record.addRecords(JsonUtils.parseList(ary.toString()));
                    cityLists.add(record);
                }
                out.flush();
                out.close();
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                // The finally block closes both streams even when reading or parsing throws.
                try {
                    if (in != null)
                        in.close();
                    if (out != null)
                        out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return cityLists;
        }

        protected void setProvinces(ArrayList<RecordHolder> lists) {
            // Publishes the list and fills provinceNames in the same order, so a province wheel
            // position is also an index into provinceList. An empty list leaves an empty name
            // array.
            provinceList = lists;

            provinceNames = new String[provinceList.size()];
            if (null == provinceList || provinceList.size() == 0) {
                return;
            }
            for (int i = 0; i < provinceList.size(); i++) {
                provinceNames[i] = provinceList.get(i).getName();
            }
        }
    }
}
