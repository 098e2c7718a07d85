/*
 * Shows one branch store's application record, read-only by default or editable when the launching
 * intent sets "edit", and sends edits back to the server. onCreate wires the views, then
 * loadStoreInfo fetches the record by the "bsId" extra. fillStoreInfo fills the form in read-only
 * mode, loads category names, and sets the status line from the "state" extra. enableEditing then
 * re-attaches listeners when editing is allowed. A background task loads the
 * province/city/district tree for the city wheels, while the photo pickers, location picker and
 * uploads fill shared fields that submitForm validates and packs into one update request.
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

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dordera.yunniunet.store.R;
import com.dordera.yunniunet.store.base.BaseActivity;
import com.dordera.yunniunet.store.base.BaseEntity;
import com.dordera.yunniunet.store.common.utils.AppHelper;
import com.dordera.yunniunet.store.common.utils.MultipartUploader;
import com.dordera.yunniunet.store.common.utils.SelectStoresDialog;
import com.dordera.yunniunet.store.common.utils.ToastUtils;
import com.dordera.yunniunet.store.common.utils.UserPrefs;
import com.dordera.yunniunet.store.common.utils.wheelview.WheelView;
import com.dordera.yunniunet.store.common.utils.wheelview.adapter.ArrayWheelAdapter;
import com.dordera.yunniunet.store.common.utils.wheelview.OnWheelScrollListener;
import com.dordera.yunniunet.store.http.ErrorCallback;
import com.dordera.yunniunet.store.http.HttpClient;
import com.dordera.yunniunet.store.http.ResponseCallback;
import com.dordera.yunniunet.store.http.status.ErrorCodeChecker;
import com.dordera.yunniunet.store.http.token.AccessTimeOut;
import com.dordera.yunniunet.store.login.entity.BsStoresInfoEntity;
import com.dordera.yunniunet.store.login.entity.ReviewOpinionEntity;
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
 * 门店信息编辑 或者查看
 */
public class BranchEditandCheckActivity extends BaseActivity {

    private TextView statusView; //门店状态
    private TextView locationView; //所在商圈
    private EditText addressEdit; //门店详细地址
    private EditText shopNameEdit; //门店名字
    private ImageView shopPhotoView; //门店照片
    private ImageView idPhotoView; //营业执照

    private LinearLayout classifyLayout; //所属分类布局


    private Button registerButton;//提交
    private ImageView locationIcon; //所在商圈的图标


    private TextView categoryView; //分类

    private TextView titleView; //标题


    private Button qualificationButton; //上传营业照
    private Button shopPhotoButton;//上传商铺照
    /**
     * Server-side image paths: preloaded from the record in fillStoreInfo, replaced by
     * parseUploadResult after an upload, and both required by submitForm.
     */
    private String licenseUrl;
    private String storeImgUrl;


    private Context context;
    /**
     * Request codes for startActivityForResult; onActivityResult uses them to tell which picker
     * returned.
     */
    private final int idPhotoRequest = 1;
    private final int shopPhotoRequest = 2;
    private final int locationRequest = 3; //所在商圈

    /**
     * Starts empty and is only overwritten, never reset, so a previous opinion stays in place if a
     * later lookup has no opinion.
     */
    private String opinionText = "";
    private String bsId;


    /**
     * Raw state code from the launching intent; fillStoreInfo maps it to an internal tag before
     * choosing the status text.
     */
    private String state; //门店状态
    private TextView citySelectView;
    /**
     * Built once on first use and reused, so the wheels keep their last positions between
     * openings.
     */
    private PopupWindow cityPopup;
    WheelView provinceWheel;
    WheelView cityWheel;
    WheelView districtWheel;
    TextView cancelView;
    TextView sureView;

    /**
     * Filled on the UI thread by LoadCitiesTask.applyCities; stays null until then, which is why
     * onClick only opens the city popup when it is non-null.
     */
    private ArrayList<RecordHolder> provinceList;
    private ArrayWheelAdapter<String> provinceAdapter;
    private ArrayWheelAdapter<String> cityAdapter;
    private ArrayWheelAdapter<String> districtAdapter;
    /**
     * Cities of the selected province and districts of the selected city; the wheel name arrays
     * are built from these lists and share their positions.
     */
    private ArrayList<HashMap<String, Object>> currentCities;
    private ArrayList<HashMap<String, Object>> currentDistricts;
    private String[] provinceNames;
    private String[] cityNames;
    private String[] districtNames;

    /**
     * Wheel positions used to preset the wheels when the popup is first built; the names below are
     * what is actually submitted.
     */
    private int selectedProvince = 0;
    private int selectedCity = 0;
    private int selectedDistrict = 0;
    /**
     * Written both by the city popup's confirm button and by the location picker result, so
     * whichever ran last decides what submitForm sends.
     */
    private String selectedProvinceName = "";
    private String selectedCityName = "";
    private String selectedDistrictName = "";
    /**
     * Kept as strings because they come from the record as strings and are passed straight into
     * the submit entity.
     */
    private String latitude;
    private String longitude;
    private EditText phoneEdit;

    /**
     * categoryNames and categoryList are filled in the same order, so a list position picks the
     * name from one and the id from the other.
     */
    private ArrayList<String> categoryNames;
    private PopupWindow classifyPopup;
    private List<ETicketTypeMapEntity.ETicketTypeMap> categoryList;
    private String categoryId;
    private String branchId;
    /**
     * JPEG copies written by onActivityResult; the upload buttons send these, and a null file
     * makes uploadImage show a toast instead.
     */
    private File shopFile;
    private File idFile;
    private Bitmap idBitmap;
    private Bitmap shopBitmap;
    /**
     * Fixed value sent as the give scale on every submit; there is no input for it on this screen.
     */
    private final String giveScale = "100";

    /**
     * initViews must run before initData, because initData attaches a listener to classifyLayout
     * and starts loadStoreInfo, whose callback writes into the views. The city task starts last
     * and runs alongside the store request.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_branch_editand_check);

        initViews();
        initData();
        new LoadCitiesTask().execute();
    }

    /**
     * Click listeners attached here only last until the store record arrives, because
     * fillStoreInfo removes the editing ones again; enableEditing puts them back.
     */
    public void initViews() {
        context = this;
        statusView = (TextView) findViewById(R.id.tv_awc_statInfo);
        locationView = (TextView) findViewById(R.id.tv_ars_location);
        addressEdit = (EditText) findViewById(R.id.et_ars_address);
        shopNameEdit = (EditText) findViewById(R.id.et_ars_shopname);
        shopPhotoView = (ImageView) findViewById(R.id.iv_ars_shopphoto);
        idPhotoView = (ImageView) findViewById(R.id.iv_ars_idphoto);
        idPhotoView.setOnClickListener(this);
        shopPhotoView.setOnClickListener(this);
        classifyLayout = (LinearLayout) findViewById(R.id.ll_classify);
        findViewById(R.id.back_button).setOnClickListener(this);
        findViewById(R.id.iv_register_location).setOnClickListener(this);
        registerButton = (Button) findViewById(R.id.bt_register);
        registerButton.setVisibility(View.GONE);
        locationIcon = (ImageView) findViewById(R.id.iv_register_location);
        titleView = (TextView) findViewById(R.id.title_textview);
        qualificationButton = (Button) findViewById(R.id.bt_ars_qualificationsphoto);
        qualificationButton.setOnClickListener(this);
        shopPhotoButton = (Button) findViewById(R.id.bt_ars_shopphoto);
        shopPhotoButton.setOnClickListener(this);
        citySelectView = (TextView) findViewById(R.id.tv_ars_selectcity);
        categoryView = (TextView) findViewById(R.id.tv_ars_classification);
        phoneEdit = (EditText) findViewById(R.id.tv_ars_phonenum);
        findViewById(R.id.ll_ars_selectcity).setOnClickListener(this);
    }

    /**
     * The category name list is created here, before any category request, because the
     * loadCategories callback appends to it.
     */
    public void initData() {
        categoryNames = new ArrayList<String>();
        classifyLayout.setOnClickListener(this);
        bsId = getIntent().getStringExtra("bsId"); //商家ID
        loadStoreInfo();
    }


    /**
     * 显示选择城市弹框
     */
    private void showCityPopup() {
        // The popup is built only once. Its wheel adapters come from the arrays current at that
        // moment, and later changes reach the wheels only through wheelListener.
        if (cityPopup == null) {
            cityPopup = new PopupWindow();
            View popupView = LayoutInflater.from(context).inflate(R.layout.pop_wheel_choose, null);

            provinceWheel = (WheelView) popupView.findViewById(R.id.wheelView_type1);
            cityWheel = (WheelView) popupView.findViewById(R.id.wheelView_type2);
            districtWheel = (WheelView) popupView.findViewById(R.id.wheelView_type3);
            districtWheel.setVisibility(View.VISIBLE);
            cancelView = (TextView) popupView.findViewById(R.id.tv_choosePop_cancel);
            sureView = (TextView) popupView.findViewById(R.id.tv_choosePop_sure);

            // Order matters: loadCityNames sets currentCities, which loadDistrictNames then reads
            // for the selected city.
            cityNames = loadCityNames();
            districtNames = loadDistrictNames();
            provinceAdapter = new ArrayWheelAdapter(this.context, provinceNames);
            cityAdapter = new ArrayWheelAdapter(this.context, cityNames);
            districtAdapter = new ArrayWheelAdapter(this.context, districtNames);
            provinceWheel.setViewAdapter(provinceAdapter);
            cityWheel.setViewAdapter(cityAdapter);
            districtWheel.setViewAdapter(districtAdapter);

            provinceWheel.setCyclic(false);
            cityWheel.setCyclic(false);
            districtWheel.setCyclic(false);


            provinceWheel.setVisibleItems(7);
            cityWheel.setVisibleItems(7);
            districtWheel.setVisibleItems(7);

            // Presets each wheel from the stored indices. They are 0 on first use, so the first
            // province, its first city and that city's first district are shown.
            provinceWheel.setCurrentItem(selectedProvince);
            cityWheel.setCurrentItem(selectedCity);
            districtWheel.setCurrentItem(selectedDistrict);

            // Only the province and city wheels need the listener, since changing either one
            // changes the lists below it; the district wheel is read only on confirm.
            provinceWheel.addScrollingListener(wheelListener);
            cityWheel.addScrollingListener(wheelListener);

            cancelView.setOnClickListener(popupClickListener);
            sureView.setOnClickListener(popupClickListener);


            cityPopup.setContentView(popupView);
            cityPopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            cityPopup.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
            cityPopup.setBackgroundDrawable(getResources().getDrawable(R.color.transparent));
            cityPopup.setTouchable(true);
            cityPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }

        // Shows the popup at the bottom of the root layout, unless it is already visible.
        if (!cityPopup.isShowing()) {
            cityPopup.showAtLocation((View) findViewById(R.id.ll_addAddress), Gravity.BOTTOM, 0, 0);
        }
    }

    /**
     * Reads the "Text" entry of each city map of the selected province. For example, a province
     * with two cities gives a two-element array in the same order as currentCities.
     */
    private String[] loadCityNames() {
        currentCities = provinceList.get(selectedProvince).getRecords();
        if (currentCities != null && currentCities.size() > 0) {
            cityNames = new String[currentCities.size()];
            for (int i = 0; i < currentCities.size(); i++) {
                cityNames[i] = "" + currentCities.get(i).get("Text");
            }
        } else {
            // A single empty entry keeps the wheel adapter from being empty and keeps index 0
            // valid on confirm.
            cityNames = new String[]{""};
        }
        return cityNames;
    }

    /**
     * Parses the "Districts" entry of the selected city, which is stored as JSON text inside the
     * city map, into a list of maps and collects their "Text" values.
     */
    private String[] loadDistrictNames() {
        // If selectedCity is past the end of the current city list, the districts of the first
        // city are used instead. For example, selectedCity 4 with 3 cities falls back to index 0.
        if (selectedCity <= currentCities.size() - 1) {
            currentDistricts = JsonUtils.parseList("" + currentCities.get(selectedCity).get("Districts"));
        } else {
            currentDistricts = JsonUtils.parseList("" + currentCities.get(0).get("Districts"));
        }
        if (currentDistricts != null && currentDistricts.size() > 0) {
            districtNames = new String[currentDistricts.size()];
            for (int i = 0; i < currentDistricts.size(); i++) {
                districtNames[i] = "" + currentDistricts.get(i).get("Text");
            }
        } else {
            // A province with cities but a city without districts still yields one empty district
            // name, so the confirm lookup at index 0 works.
            districtNames = new String[]{""};
        }
        return districtNames;
    }

    /**
     * Runs when a wheel stops scrolling and rebuilds the lists that depend on it by replacing the
     * lower wheels' adapters, and resets their positions to 0.
     */
    OnWheelScrollListener wheelListener = new OnWheelScrollListener() {

        @Override
        public void onScrollingStarted(WheelView wheel) {

        }

        @Override
        public void onScrollingFinished(WheelView wheel) {

            switch (wheel.getId()) {
                case R.id.wheelView_type1: {
                    // selectedCity is set to 0 after the new city list is built but before the
                    // districts are loaded, so the districts always come from the new province's
                    // first city.
                    selectedProvince = provinceWheel.getCurrentItem();

                    //区划的更新
                    cityNames = loadCityNames();
                    cityAdapter = new ArrayWheelAdapter(context, cityNames);
                    cityWheel.setViewAdapter(cityAdapter);
                    cityWheel.setCurrentItem(0);
                    selectedCity = 0;


                    districtNames = loadDistrictNames();
                    districtAdapter = new ArrayWheelAdapter(context, districtNames);
                    districtWheel.setViewAdapter(districtAdapter);
                    districtWheel.setCurrentItem(0);
                    break;
                }

                // A city change rebuilds only the district wheel; the province stays as it is.
                case R.id.wheelView_type2: {
                    selectedCity = cityWheel.getCurrentItem();

                    districtNames = loadDistrictNames();
                    districtAdapter = new ArrayWheelAdapter(context, districtNames);
                    districtWheel.setViewAdapter(districtAdapter);
                    districtWheel.setCurrentItem(0);
                    break;
                }


                default: {


                    break;
                }
            }


        }
    };

    /**
     * Handles the popup's two buttons. Cancel closes it without touching the chosen names; confirm
     * copies the wheel positions and names into the fields.
     */
    View.OnClickListener popupClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_choosePop_cancel:
                    cityPopup.dismiss();
                    break;
                case R.id.tv_choosePop_sure: {

                    // Names are looked up in the arrays last given to the wheels, so a position
                    // always matches the list on screen.
                    selectedProvince = provinceWheel.getCurrentItem();
                    selectedProvinceName = provinceNames[selectedProvince];
                    selectedCity = cityWheel.getCurrentItem();
                    selectedCityName = cityNames[selectedCity];

                    selectedDistrict = districtWheel.getCurrentItem();
                    selectedDistrictName = districtNames[selectedDistrict];


                    // The three names are shown joined by single spaces, while the location result
                    // shows them joined with no separator.
                    citySelectView.setText(selectedProvinceName + " " + selectedCityName + " " + selectedDistrictName);

                    cityPopup.dismiss();
                    break;
                }

                default:

                    break;
            }

        }
    };

    /**
     * The back key first closes an open city popup, then an open category popup, and consumes the
     * key in both cases; only when neither is showing does it reach the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (cityPopup != null) && cityPopup.isShowing()) {
            cityPopup.dismiss();
            return true;

        } else if ((classifyPopup != null) && classifyPopup.isShowing() && keyCode == KeyEvent.KEYCODE_BACK) {
            classifyPopup.dismiss();
        } else {
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    /**
     * Parses the bundled city resource off the UI thread, then hands the province list to the UI
     * thread in onPostExecute.
     */
    private class LoadCitiesTask extends AsyncTask<String, Void, ArrayList<RecordHolder>> {
        @Override
        protected ArrayList<RecordHolder> doInBackground(String... params) {
            return parseCities(params);
        }

        @Override
        protected void onPostExecute(ArrayList<RecordHolder> results) {
            applyCities(results);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Each top-level JSON object becomes one RecordHolder named by its "Text" value, with its
         * "Citys" array parsed into a list of maps. The districts stay inside each city map as raw
         * data for loadDistrictNames. On a read or parse error, the provinces parsed so far are
         * returned.
         */
        protected ArrayList<RecordHolder> parseCities(String... params) {
            ArrayList<RecordHolder> provinces = new ArrayList<RecordHolder>();
            InputStream in = getResources().openRawResource(R.raw.city_json);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            try {
                // Copies the whole raw resource into memory in 1024-byte chunks until read returns
                // a value of 0 or less.
                for (int i = 0; ((i = in.read(buffer)) > 0); out
                        .write(buffer, 0, i))
                    ;
                String json = new String(out.toByteArray());
                JSONArray jar = new JSONArray(json);
                for (int i = 0; i < jar.length(); i++) {
                    JSONObject pro = jar.optJSONObject(i);
                    RecordHolder holder = new RecordHolder();
                    holder.setName(pro.optString("Text", ""));
                    // optJSONArray returns null when "Citys" is absent, so every province object
                    // needs that key.
                    ArrayList<HashMap<String, Object>> cities = JsonUtils
                            .parseList(pro.optJSONArray("Citys").toString());
                    holder.addRecords(cities);
                    provinces.add(holder);
                }
                out.flush();
                out.close();
                in.close();

            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e1) {
                e1.printStackTrace();

            } finally {
                // The streams are closed again here so they are released even when parsing throws.
                // Closing an already closed stream a second time is harmless.
                try {
                    if (null != in)
                        in.close();
                    if (null != out) {
                        out.close();

                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return provinces;
        }

        /**
         * Runs on the UI thread, so provinceList and provinceNames become visible to the click
         * handlers only after parsing finishes. Names keep the order of the resource.
         */
        protected void applyCities(ArrayList<RecordHolder> results) {
            provinceList = results;
            provinceNames = new String[provinceList.size()];
            if (provinceList == null || provinceList.size() == 0) {

            } else {
                {
                    for (int i = 0; i < provinceList.size(); i++) {
                        provinceNames[i] = provinceList.get(i).getName();
                    }
                }
            }
        }
    }

    /**
     * The popup is created once, with the width of the category row. Its content is rebuilt on
     * every call from the current categoryNames, so a later call shows any names added since.
     */
    private void showClassifyPopup(boolean shouldShow) {
        if (classifyPopup == null) {
            classifyPopup = new PopupWindow(classifyLayout.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // A new list view and adapter are made each time, so item positions always match
        // categoryNames and categoryList at the time of the call.
        View popupView = LayoutInflater.from(this.context).inflate(R.layout.classification_popup_layout, null);
        ListView classifyListView = (ListView) popupView.findViewById(R.id.lv_cpl);
        classifyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (classifyPopup != null && classifyPopup.isShowing()) {
                    classifyPopup.dismiss();
                }
                // Sets both the shown name and categoryId, the id that submitForm sends.
                categoryView.setText(categoryNames.get(position));
                categoryId = categoryList.get(position).getId();
            }
        });
        classifyListView.setAdapter(new ArrayAdapter<String>(this.context, R.layout.classify_list_layout, categoryNames));

        classifyPopup.setBackgroundDrawable(new ColorDrawable(0));
        classifyPopup.setContentView(popupView);

        classifyPopup.setTouchable(true);
        classifyPopup.setOutsideTouchable(true);
        classifyPopup.setFocusable(true);

        // With shouldShow false the popup is only prepared, as when fillStoreInfo loads categories
        // just to resolve the stored category's name.
        if (!classifyPopup.isShowing() && shouldShow) {
            classifyPopup.showAsDropDown(categoryView);
        }
    }

    /**
     * Requests all store categories. On status "1" it stores the list, appends each name to
     * categoryNames, and shows the stored category's name when its id matches categoryId. Errors
     * and other statuses are silently ignored.
     */
    private void loadCategories(final boolean shouldShow) {
        LinkedHashMap<String, Object> params = new LinkedHashMap<String, Object>();
        HttpClient.request(context, "get",
                "https://api.shop-service.example/stores/stores",
                "/BsStoresInfosService/getBsStoreCategories", params,
                ETicketTypeMapEntity.class, new ResponseCallback() {

                    @Override
                    public void onResponse(Object response) {
                        if (response != null) {
                            ETicketTypeMapEntity resultData = (ETicketTypeMapEntity) response;
                            String status = resultData.getStatus();
                            if ("1".equals(status)) {
                                categoryList = resultData.getData();
                                for (ETicketTypeMapEntity.ETicketTypeMap eTicketTypeMap : categoryList
                                        ) {
                                    // This is how the read-only view turns the record's category
                                    // id into a readable name. If no id matches, the category text
                                    // stays empty.
                                    if (TextUtils.equals(categoryId, eTicketTypeMap.getId())) {
                                        categoryView.setText(eTicketTypeMap.getCategoryName());
                                    }
                                    categoryNames.add(eTicketTypeMap.getCategoryName());
                                }
                                // Runs only after a successful response, so the popup never opens
                                // with an empty list.
                                showClassifyPopup(shouldShow);

                            }
                        }
                    }
                }, new ErrorCallback() {
                    @Override
                    public void error(String message) {
                    }
                });
    }


    /**
     * Dispatches every click on this screen. Most editing targets only have listeners while
     * editing is enabled; fillStoreInfo removes them for read-only display.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_classify:
                // The request is asynchronous, so on the first tap the size check below still sees
                // an empty list. The popup then opens from the request callback instead.
                if (categoryNames.size() == 0) {
                    loadCategories(true);
                }

                if (categoryNames.size() > 0) {

                    if (classifyPopup == null) {
                        showClassifyPopup(true);
                        AppHelper.hideKeyboard(this);

                    } else if (!classifyPopup.isShowing()) {
                        showClassifyPopup(true);
                        AppHelper.hideKeyboard(this);
                    }
                }

                break;
            case R.id.ll_ars_selectcity: //选择城市
                AppHelper.hideKeyboard(this);
                // The city popup needs the parsed province names, so taps before LoadCitiesTask
                // finishes do nothing.
                if (provinceList != null) {
                    showCityPopup();
                }
                break;
            case R.id.iv_register_location: //所在商圈
                Intent intent = new Intent(this, LocationShopActivity.class);
                startActivityForResult(intent, locationRequest);
                break;
            case R.id.iv_ars_idphoto: //营业执照
                Intent license = new Intent(this, SelectPhotoActivity.class);
                startActivityForResult(license, idPhotoRequest);
                break;
            case R.id.iv_ars_shopphoto: //门店照片
                Intent shopPhoto = new Intent(this, SelectPhotoActivity.class);
                startActivityForResult(shopPhoto, shopPhotoRequest);
                break;
            case R.id.bt_ars_shopphoto:
                // The numbers passed as what come back in the handler message: 3 stores the shop
                // photo path and 1 stores the license path.
                uploadImage(shopFile, 3);
                break;
            case R.id.bt_ars_qualificationsphoto:
                uploadImage(idFile, 1);
                break;
            case R.id.ll_grant:
                new SelectStoresDialog(context, 1).show();
                break;
            case R.id.bt_register:
                submitForm();
                break;
            case R.id.back_button:
                finish();
                break;
            default:
                break;
        }
    }


    /**
     * Only results with code 5 and data are handled. The photo branches re-encode the chosen image
     * as a JPEG, preview it and upload it at once; the location branch stores coordinates and
     * region names.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == idPhotoRequest && resultCode == 5 && data != null) {
            String result = data.getStringExtra("data");
            // The "photo" flag picks the decoder: -1, which is also the default when the extra is
            // missing, uses SelectPhotoActivity.decodeBitmap, and 1 decodes the path directly. Any
            // other value leaves the previous bitmap in place.
            int mark = data.getIntExtra("photo", -1);
            if (mark == -1)
            {
                idBitmap = SelectPhotoActivity.decodeBitmap(result);

            } else if (mark == 1)
            {
                idBitmap = BitmapFactory.decodeFile(result);
            }

            // The copy goes next to the chosen file under a fixed name (1.jpg for the license,
            // 2.jpg for the shop photo), so each new pick overwrites the last copy.
            File f = new File(result);
            idFile = new File(f.getParent(), "/1.jpg");
            FileOutputStream fileOutputStream = null;
            try {
                fileOutputStream = new FileOutputStream(idFile);
                idBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                fileOutputStream.flush();
                fileOutputStream.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // The preview is sized to a fixed 450 by 300 pixels, whatever the bitmap's size.
            ViewGroup.LayoutParams para = idPhotoView.getLayoutParams();
            para.width = 450;
            para.height = 300;
            idPhotoView.setImageBitmap(idBitmap);
            idPhotoView.setLayoutParams(para);

            // The upload starts right after picking; the upload button only resends the same file.
            uploadImage(idFile, 1);
        }


        if (requestCode == shopPhotoRequest && resultCode == 5 && data != null) {
            String result = data.getStringExtra("data");
            int mark = data.getIntExtra("photo", -1);
            if (mark == -1)
            {
                shopBitmap = SelectPhotoActivity.decodeBitmap(result);

            } else if (mark == 1)
            {
                shopBitmap = BitmapFactory.decodeFile(result);
            }

            File f = new File(result);
            shopFile = new File(f.getParent(), "/2.jpg");
            FileOutputStream fileOutputStream = null;
            try {
                fileOutputStream = new FileOutputStream(shopFile);
                shopBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                fileOutputStream.flush();
                fileOutputStream.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            ViewGroup.LayoutParams para = shopPhotoView.getLayoutParams();
            para.width = 450;
            para.height = 300;
            shopPhotoView.setImageBitmap(shopBitmap);
            shopPhotoView.setLayoutParams(para);

            uploadImage(shopFile, 3);
        }

        // Coordinates arrive as doubles and are stored as strings, along with the province, city
        // and district names chosen in the location screen.
        if (requestCode == locationRequest && resultCode == 5 && data != null) {

            // Concatenation turns a missing extra into "0.0", so these strings are never empty
            // here and the check below always passes.
            latitude = data.getDoubleExtra("Latitude", 0) + "";
            longitude = data.getDoubleExtra("Longitude", 0) + "";
            selectedCityName = data.getStringExtra("city");
            selectedProvinceName = data.getStringExtra("province");
            selectedDistrictName = data.getStringExtra("district");
            if (!TextUtils.isEmpty(latitude) && !TextUtils.isEmpty(longitude)) {
                locationView.setText(selectedProvinceName + selectedCityName + selectedDistrictName);
            }
            Log.d("storeLatitude", latitude);
            Log.d("storeLongitude", longitude);
            Log.d("city", selectedCityName);
            Log.d("province", selectedProvinceName);
            Log.d("district", selectedDistrictName);
        }
    }


    /**
     * Set by uploadImage before the worker thread starts and dismissed by uploadHandler, so each
     * upload shows one dialog.
     */
    private ProgressDialog uploadDialog;

    /**
     * 上传照片
     */
    private void uploadImage(final File file, final int what) {
        // A null file means no photo has been picked for that slot yet; the user is asked to pick
        // one and nothing is sent.
        if (file != null) {

            uploadDialog = ProgressDialog.show(BranchEditandCheckActivity.this, null, "正在上传...");
            // The message is created here and filled in on the worker thread. Its what is the slot
            // code on success and 2 on an IOException.
            final Message msg = new Message();
            Thread uploadThread = new Thread() {
                @Override
                public void run() {
                    super.run();
                    Map<String, File> files = new HashMap<String, File>();
                    files.put("uploadfile", file);

                    Map<String, String> args = new HashMap<String, String>();
                    // The server-side name is the current time in milliseconds, an underscore, and
                    // the file name without ".jpg". For example, 1.jpg becomes "<millis>_1", so
                    // repeated uploads of the same copy get different names.
                    args.put("new_name", System.currentTimeMillis() + "_" + file.getName().replace(".jpg", ""));
                    args.put("img_folder", "images" + File.separator + "test");
                    args.put("overwrite", "1");

                    try {
                        // Runs on the worker thread because the multipart upload blocks. The raw
                        // response text travels in msg.obj for the handler to parse.
                        String result = MultipartUploader.uploadFiles("https://images.shop-service.example/phpthumb/upload.php", args, files);
                        msg.what = what;
                        msg.obj = result;
                    } catch (IOException e) {
                        e.printStackTrace();
                        msg.what = 2;
                    }
                    // The handler was created with the activity, so dismissing the dialog and
                    // updating fields happen on the UI thread.
                    uploadHandler.sendMessage(msg);
                }
            };
            uploadThread.start();

        } else {
            ToastUtils.showToast(context, "请选择上传的图片");
        }
    }


    /**
     * Codes 1 and 3 parse the response into licenseUrl and storeImgUrl; 2 reports a failed upload.
     * A failed parse still overwrites the field with an empty string.
     */
    Handler uploadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The dialog is dismissed before any branch, so it closes on success and on failure
            // alike.
            uploadDialog.dismiss();
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    String licenseResult = (String) msg.obj;
                    licenseUrl = parseUploadResult(licenseResult);
                    break;
                case 2:
                    ToastUtils.showToast(context, "上传图片失败");
                    break;
                case 3:
                    String shopResult = (String) msg.obj;
                    storeImgUrl = parseUploadResult(shopResult);
                    break;
            }
        }
    };

    /**
     * 解析上传结果
     */
    private String parseUploadResult(String result) {
        // Returns the "msg" value as the stored image path only when "retcode" is "1"; otherwise
        // it shows that message. Any other response, or JSON that cannot be parsed, gives an empty
        // string.
        String url = "";
        try {
            JSONObject jsonObject = new JSONObject(result);
            if ("1".equals(jsonObject.getString("retcode"))) {
                Log.d("json", jsonObject.getString("msg"));
                ToastUtils.showToast(context, "上传成功");
                url = jsonObject.getString("msg");
            } else {
                ToastUtils.showToast(context, jsonObject.getString("msg"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return url;
    }

    /**
     * Checks the fields in a fixed order and shows only the first missing one: phone, name,
     * category, address, coordinates, license, then shop photo. The coordinate check fails only
     * when both are empty. When all pass, it builds the entity and submits it.
     */
    private void submitForm() {

        if (TextUtils.isEmpty(phoneEdit.getText())) {
            ToastUtils.showToast(context, "绑定手机号不能为空!");
        } else if (TextUtils.isEmpty(shopNameEdit.getText())) {
            ToastUtils.showToast(context, "请输入门店名称!");
        } else if (TextUtils.isEmpty(categoryView.getText())) {
            ToastUtils.showToast(context, "请选择行业分类!");
        } else if (TextUtils.isEmpty(addressEdit.getText())) {
            ToastUtils.showToast(context, "请输入门店详细地址");
        } else if (TextUtils.isEmpty(latitude) && TextUtils.isEmpty(longitude)) {
            ToastUtils.showToast(context, "请标记您所在的商圈坐标!");
        } else if (TextUtils.isEmpty(licenseUrl)) {
            ToastUtils.showToast(context, "请上传营业执照!");
        } else if (TextUtils.isEmpty(storeImgUrl)) {
            ToastUtils.showToast(context, "请上传门店照片!");
        } else {
            BsApplicationInfoRecordEntity recordEntity = new BsApplicationInfoRecordEntity();
            // The parent id comes from the logged-in account in UserPrefs, while the record's own
            // id is the bsId passed in the launching intent.
            recordEntity.setParentId(UserPrefs.getInstance().getBsId());
            recordEntity.setId(bsId);
            recordEntity.setuTel(phoneEdit.getText().toString());
            recordEntity.setStoreName(shopNameEdit.getText().toString());
            recordEntity.setStoreCategoryId(categoryId);
            recordEntity.setStoreLatitude(latitude);
            recordEntity.setStoreLongitude(longitude);
            recordEntity.setStoreAddress(addressEdit.getText().toString());
            recordEntity.setStoreProvince(selectedProvinceName);
            recordEntity.setStoreCity(selectedCityName);
            recordEntity.setStoreDistrict(selectedDistrictName);
            recordEntity.setLicenseImgUrl(licenseUrl); //营业执照
            recordEntity.setStoreImgUrl(storeImgUrl);
            recordEntity.setStoreGiveScale(giveScale);
            submitBranch(recordEntity);
        }
    }

    /**
     * Posts the entity under the "bsApplicationInfoRecord" key. Status "1" sets result code 5 and
     * closes the screen; a token error refreshes the token and resends the same entity; any other
     * status shows the server message.
     */
    private void submitBranch(final BsApplicationInfoRecordEntity recordEntity) {
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("bsApplicationInfoRecord", recordEntity);

        HttpClient.request(context, "post", "https://api.shop-service.example/stores/stores", "/BsStoreBranchService/updateBranch", params,
                BaseEntity.class, new
                        ResponseCallback() {
                            @Override
                            public void onResponse(Object response) {
                                if (response != null) {
                                    BaseEntity baseEntity = (BaseEntity) response;
                                    String code = baseEntity.getStatus();
                                    if ("1".equals(code)) {
                                        setResult(5);
                                        finish();
                                    } else if (ErrorCodeChecker.isTokenError(code)) {
                                        // reRequest calls submitBranch again with the same entity
                                        // after the token is renewed; a failed re-login does
                                        // nothing.
                                        new AccessTimeOut(context) { //处理令牌过期
                                            @Override
                                            public void reRequest() {
                                                submitBranch(recordEntity);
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
                    public void error(String message) {
                        ToastUtils.showToast(context, message);
                    }
                }

        );
    }

    /**
     * Fetches the review opinion for a rejected record. On status "1" it shows the rejection
     * status text with the opinion in parentheses; it retries after a token refresh, and otherwise
     * shows the server message.
     */
    private void loadReviewOpinion() {
        LinkedHashMap<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("bsId", bsId);
        HttpClient.request(context, "get",
                "https://api.shop-service.example/stores/stores",
                "/BsStoresAccountsService/getBsApplicationReviewOpinion", params,
                ReviewOpinionEntity.class, new ResponseCallback() {
                    @Override
                    public void onResponse(Object response) {
                        if (response != null) {
                            ReviewOpinionEntity resultData = (ReviewOpinionEntity) response;
                            String status = resultData.getStatus();
                            if (TextUtils.equals("1", status)) {
                                if (!TextUtils.isEmpty(resultData.getData().getOpinion())) {
                                    // For example, an opinion "X" becomes "(X)" and is appended to
                                    // the status text; an empty opinion leaves opinionText as it
                                    // was.
                                    opinionText = "(" + resultData.getData().getOpinion() + ")";
                                }
                                statusView.setText("审核已受理\u00a0 ——商家信息被拒绝" + opinionText);
                            } else if (ErrorCodeChecker.isTokenError(status)) {
                                new AccessTimeOut(context) { //处理令牌过期
                                    @Override
                                    public void reRequest() {
                                        loadReviewOpinion();
                                    }

                                    @Override
                                    public void reLoginError() {
                                    }
                                }.loginToken(0);
                            } else {
                                ToastUtils.showToast(context, resultData.getMsg());
                            }
                        }
                    }
                }, new ErrorCallback() {
                    @Override
                    public void error(String message) {
                    }
                });
    }

    /**
     * Fetches the record for bsId and hands it to showStoreInfo on status "1". A token error
     * renews the token and repeats this request; network errors are ignored.
     */
    private void loadStoreInfo() {
        LinkedHashMap<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("bsId", bsId);
        HttpClient.request(context, "get",
                "https://api.shop-service.example/stores/stores",
                "/BsStoresAccountsService/getBsStoresInfo", params,
                BsStoresInfoEntity.class, new ResponseCallback() {
                    @Override
                    public void onResponse(Object response) {
                        if (response != null) {
                            BsStoresInfoEntity resultData = (BsStoresInfoEntity) response;
                            String status = resultData.getStatus();
                            if (TextUtils.equals("1", status)) {
                                BsStoresInfoEntity.StoresInfoData data = resultData.getData();
                                showStoreInfo(data);
                            } else if (ErrorCodeChecker.isTokenError(status)) {
                                new AccessTimeOut(context) { //处理令牌过期
                                    @Override
                                    public void reRequest() {
                                        loadStoreInfo();
                                    }

                                    @Override
                                    public void reLoginError() {
                                    }
                                }.loginToken(0);
                            } else {
                                ToastUtils.showToast(context, resultData.getMsg());
                            }
                        }
                    }
                }, new ErrorCallback() {
                    @Override
                    public void error(String message) {
                    }
                });
    }


    /**
     * Read-only setup always runs first; edit mode is then applied on top only when the intent's
     * "edit" flag is true, because enableEditing undoes part of what fillStoreInfo disables.
     */
    private void showStoreInfo(BsStoresInfoEntity.StoresInfoData data) {
        fillStoreInfo(data);
        if (getIntent().getBooleanExtra("edit", false)) {
            enableEditing();
        }
    }

    /**
     * Re-enables input and re-attaches the click listeners that fillStoreInfo removed, and shows
     * the submit button.
     */
    private void enableEditing() {
        titleView.setText("编辑商户资料");
        phoneEdit.setEnabled(true);
        locationIcon.setVisibility(View.VISIBLE);
        findViewById(R.id.iv_register_location).setOnClickListener(this);
        findViewById(R.id.bt_register).setOnClickListener(this);
        idPhotoView.setOnClickListener(this);
        shopPhotoView.setOnClickListener(this);
        shopNameEdit.setEnabled(true);
        registerButton.setVisibility(View.VISIBLE);
        classifyLayout.setOnClickListener(this);
        addressEdit.setEnabled(true);
    }

    /**
     * Puts the screen in read-only mode, then copies the record into the fields that submitForm
     * later reuses: phone, image paths, coordinates, region names and category id. It loads the
     * category names and picks the status text from the "state" extra.
     */
    private void fillStoreInfo(BsStoresInfoEntity.StoresInfoData data) {
        titleView.setText("查看商户资料");
        phoneEdit.setEnabled(false);
        locationIcon.setVisibility(View.GONE);
        registerButton.setVisibility(View.GONE);
        findViewById(R.id.iv_register_location).setOnClickListener(null);
        findViewById(R.id.bt_register).setOnClickListener(null);
        idPhotoView.setOnClickListener(null);
        shopPhotoView.setOnClickListener(null);
        classifyLayout.setOnClickListener(null);
        branchId = data.getId();
        phoneEdit.setText(data.getuTel());
        // Preloading the image paths lets an edit be submitted without uploading new photos.
        licenseUrl = data.getLicenseImgUrl();
        storeImgUrl = data.getStoreImgUrl();
        latitude = data.getStoreLatitude();
        longitude = data.getStoreLongitude();

        shopNameEdit.setText(data.getStoreName());
        addressEdit.setText(data.getStoreAddress());
        addressEdit.setEnabled(false);
        selectedCityName = data.getStoreCity();
        selectedProvinceName = data.getStoreProvince();
        selectedDistrictName = data.getStoreDistrict();
        // Shows the stored province, city and district joined with no separator, like the location
        // picker's result.
        locationView.setText(selectedProvinceName + selectedCityName + selectedDistrictName);
        shopNameEdit.setEnabled(false);

        categoryId = data.getStoreCategoryId();
        // Loads the categories without showing the popup, only so the stored categoryId can be
        // shown as a name.
        loadCategories(false);
        if (!TextUtils.isEmpty(licenseUrl)) {
            // Paths starting with "http" are shown as they are; any other path is treated as
            // relative and joined to the image host's base path.
            if (licenseUrl.startsWith("http")) {
                ImageLoader.getInstance().displayImage(licenseUrl, idPhotoView);

            } else {
                ImageLoader.getInstance().displayImage("https://images.shop-service.example/phpthumb/images/" + licenseUrl, idPhotoView);
            }

        }
        if (!TextUtils.isEmpty(storeImgUrl)) {
            if (storeImgUrl.startsWith("http")) {
                ImageLoader.getInstance().displayImage(storeImgUrl, shopPhotoView);

            } else {
                ImageLoader.getInstance().displayImage("https://images.shop-service.example/phpthumb/images/" + storeImgUrl, shopPhotoView);
            }
        }
        //门店申请状态
        state = getIntent().getStringExtra("state");
        // Maps the raw state code to a display tag: "0"→6, "3"→0, "4"→1, "5"→2, "6"→3, "8"→4,
        // "9"→5. Any other code keeps -1 and leaves the status text unchanged.
        int tag = -1;
        switch (state) {
            case "0":
                tag = 6;
                break;
            case "3":
                tag = 0;
                break;
            case "4":
                tag = 1;
                break;
            case "5":
                tag = 2;
                break;
            case "6":
                tag = 3;
                break;
            case "8":
                tag = 4;
                break;
            case "9":
                tag = 5;
                break;
        }
        // Tags 0 and 1 share the same waiting text. Tag 3 sets no text here; its text comes from
        // the asynchronous loadReviewOpinion request.
        switch (tag) {
            case 0:
                statusView.setText("商家信息提交\u00a0 ---等待审核（三个工作日内完成审核）");
                break;
            case 1:
                statusView.setText("商家信息提交\u00a0 ---等待审核（三个工作日内完成审核）");
                break;
            case 2:
                statusView.setText("等待审核\u00a0\u00a0 ——审核已受理（商家提交信息不可编辑）");
                break;
            case 3:
                loadReviewOpinion();
                break;
            case 4:
                statusView.setText("恭喜您，商户资料已审核通过了（登录子店账号去完善您的门店信息）");
                break;
            case 5:
                statusView.setText("很遗憾的通知您，您的分店已经下线了（分店经营不善） ");
                break;
            case 6:
                statusView.setText("已锁定");
                break;
        }
    }
}
