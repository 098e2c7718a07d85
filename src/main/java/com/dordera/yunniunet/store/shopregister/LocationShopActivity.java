/*
 * Lets a merchant pick a shop location on a Baidu map and returns that point, with its province,
 * city and district, to the calling activity. Location updates start in onCreate, and only the
 * first fix centres the map and fills the address and region fields. After that the user can tap
 * the map or a POI, or choose a typed-address suggestion. Each of those paths stores the point in
 * latitude/longitude, drops a marker and starts a reverse geocode, and that geocode's asynchronous
 * callback overwrites the address text and region fields. The confirm button sends back the picked
 * point, or the first fix if nothing was picked.
 */
package com.dordera.yunniunet.store.shopregister;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.baidu.mapapi.search.sug.OnGetSuggestionResultListener;
import com.baidu.mapapi.search.sug.SuggestionResult;
import com.baidu.mapapi.search.sug.SuggestionSearch;
import com.baidu.mapapi.search.sug.SuggestionSearchOption;
import com.dordera.yunniunet.store.R;
import com.dordera.yunniunet.store.base.BaseActivity;

import java.util.ArrayList;

/**
 * 商家入住地图定位
 */

public class LocationShopActivity extends BaseActivity implements TextWatcher,OnGetGeoCoderResultListener, OnGetPoiSearchResultListener, OnGetSuggestionResultListener {
    /**
     * Kept as a field because it is the listener registered with locationClient in initMap, before
     * initLocation starts the client.
     */
    LocationReceiver locationReceiver;
    MapView mapView;
    LocationClient locationClient;
    BitmapDescriptor locationIcon;
    BaiduMap baiduMap;
    private TextView titleView;//标题
    private TextView addressView;//地址
    private AutoCompleteTextView searchInput; //地址搜索输入框
    private MyLocationConfiguration.LocationMode locationMode;
    /**
     * Stays true until the first location callback, so only that first fix moves the camera and
     * fills the address.
     */
    private boolean firstLocate = true;
    /**
     * Overwritten by every location fix. Suggestion requests and the editor action both refuse to
     * run while it is empty or null.
     */
    private String currentCity = "北京"; //当前城市
    private PoiSearch poiSearch;
    private SuggestionSearch suggestionSearch;
    /**
     * Parallel to suggestionPoints: index i in both lists refers to the same suggestion, and
     * onGetSuggestionResult keeps them aligned.
     */
    private ArrayList<String> suggestionNames; //搜索名称
    private ArrayList<LatLng> suggestionPoints; //搜索列表集合
    private ArrayAdapter<String> suggestionAdapter;
    private View locationIconView; //定位图标视图
    private BitmapDescriptor overlayIcon;
    /**
     * Set once, from the first fix, and used by onClick as the fallback when the user picked no
     * point.
     */
    private double currentLatitude; //纬度
    private double currentLongitude; //经度
    /**
     * The user-picked point, written by map taps, POI taps and suggestions. It stays 0 until the
     * first pick, and onClick reads 0 as "nothing picked".
     */
    private double latitude; //纬度
    private double longitude; //经度

    /**
     * Written by the first fix and by every successful reverse geocode, so the last of those wins
     * when the result is returned.
     */
    private String selectedProvince=""; //所在省
    private String selectedCity=""; //所在市
    private String selectedDistrict=""; //所在区

    private GeoCoder geoCoder; //逆地址编码对象
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_shop);

        // The order matters: initMap needs searchInput and locationIconView from initViews, and
        // initLocation uses the baiduMap that initMap obtains.
        initViews();
        initMap();
        initLocation();
    }

    /** 初始化视图 */
    public void initViews() {
        suggestionNames = new ArrayList<>();
        suggestionPoints = new ArrayList<>();
        searchInput = (AutoCompleteTextView) findViewById(R.id.act_searchaddress);
        // Backed by the suggestionNames list itself. onGetSuggestionResult later swaps in a new
        // adapter over the same list.
        suggestionAdapter = new ArrayAdapter<String>(this,R.layout.address_list_item,suggestionNames);
        searchInput.setAdapter(suggestionAdapter);
        titleView = (TextView) findViewById(R.id.title_textview);
        findViewById(R.id.back_button).setOnClickListener(this);
        addressView = (TextView) findViewById(R.id.tv_als_address);
        findViewById(R.id.bt_als_add).setOnClickListener(this);
        titleView.setText("商户地图位置");
        mapView = (MapView) findViewById(R.id.mapview_location);
        // Inflated once and turned into overlayIcon in initMap, and that bitmap is reused for
        // every marker.
        locationIconView = View.inflate(getApplicationContext(), R.layout.location_icon, null);

        /*地址联想*/
        //设置Activity提示myEditText字符长度超过1个字符才提示，默认为2
        searchInput.setThreshold(1);
        //点击建议地址时，执行相应动作
        searchInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // The clicked text is looked up in the full suggestionNames list, because the
                // dropdown position can differ from the list index. For example, if names are
                // ["A","B"] and only "B" is shown at position 0, indexOf gives 1, so the matching
                // point is used.
                if (!selectSuggestion(suggestionNames.indexOf(parent.getItemAtPosition(position)))) {
                    Toast.makeText(LocationShopActivity.this, "搜索失败",
                            Toast.LENGTH_LONG).show();
                }
            }
        });
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (!TextUtils.isEmpty(currentCity)) {
                    // Pressing the keyboard action always picks the first suggestion, whatever
                    // text was typed.
                    if (!selectSuggestion(0)) {
                        Toast.makeText(LocationShopActivity.this, "搜索失败请重新输入搜索内容",
                                Toast.LENGTH_LONG).show();
                    }else {
                        searchInput.dismissDropDown();
                    }
                } else {
                    Toast.makeText(LocationShopActivity.this, "定位失败，请重新定位",
                            Toast.LENGTH_LONG).show();
                }
                // Returning false leaves the default editor action handling in place.
                return false;
            }
        });
    }
    /**初始化map相关内容*/
    public void initMap(){
        /*
         * 定位图标的设置
         */
        overlayIcon = BitmapDescriptorFactory.fromView(locationIconView);
        baiduMap = mapView.getMap();
        baiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
        locationClient = new LocationClient(getApplicationContext());
        locationReceiver = new LocationReceiver();
        locationClient.registerLocationListener(locationReceiver);
        //普通方式定位
        locationMode = MyLocationConfiguration.LocationMode.NORMAL;
        // Registered here, not in initViews, so typing feeds onTextChanged, which sends suggestion
        // requests to the suggestionSearch created in initLocation.
        searchInput.addTextChangedListener(this);
//		地图配置参数
        baiduMap.setMyLocationConfigeration(new MyLocationConfiguration(locationMode, false, locationIcon));
        //添加地图单击监听事件
        baiduMap.setOnMapClickListener(new BaiduMap.OnMapClickListener() {

            @Override
            public boolean onMapPoiClick(MapPoi mapPoi) {
                // 清除之前的标记
                baiduMap.clear();
                // 获得添加标记的地理坐标
                LatLng ll = mapPoi.getPosition();

                latitude = ll.latitude;
                longitude = ll.longitude;

                // 为地图添加标记
                MarkerOptions markerOptions = new MarkerOptions()
                        .position(ll).icon(overlayIcon).zIndex(9);
                baiduMap.addOverlay(markerOptions);
                //Geo搜索
                reverseGeocode(latitude,longitude);
                Log.d("moveLatitude", "" + latitude);
                Log.d("moveLongitude", "" + longitude);
                return false;
            }

            @Override
            public void onMapClick(LatLng point) {
                // 清除之前的标志
                baiduMap.clear();
                // A fresh LatLng is built from the clicked coordinates, and latitude/longitude are
                // taken from it.
                LatLng latLng = new LatLng(
                        point.latitude, point.longitude);

                latitude = latLng.latitude;
                longitude = latLng.longitude;

                MarkerOptions markerOptions = new MarkerOptions()
                        .position(latLng).icon(overlayIcon).zIndex(9);
                baiduMap.addOverlay(markerOptions);
                //Geo搜索
                reverseGeocode(latitude,longitude);
                Log.d("moveLatitude", "" + latitude);
                Log.d("moveLongitude", "" + longitude);

            }
        });
    }
    /** 初始化定位相关内容 */
    private void initLocation(){
        //开启图层定位
        baiduMap.setMyLocationEnabled(true);

        //定位服务设置
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true); //打开gps
        // bd09ll coordinates are in the same system the map uses, so fixes can be plotted and
        // returned without conversion.
        option.setCoorType("bd09ll"); //设置坐标类型
        // A scan span of 1000 ms requests a fix roughly every second, so onReceiveLocation runs
        // repeatedly, not just once.
        option.setScanSpan(1000);
        option.setPriority(2);
        // Address data is needed for the getCity, getProvince, getDistrict and getAddrStr calls in
        // LocationReceiver.
        option.setIsNeedAddress(true);
        locationClient.setLocOption(option);
        locationClient.start();
        //POI搜索
        poiSearch = PoiSearch.newInstance();
        //建议搜索
        suggestionSearch = SuggestionSearch.newInstance();
        // All three search services report back to this activity's callback methods below.
        poiSearch.setOnGetPoiSearchResultListener(this);
        suggestionSearch.setOnGetSuggestionResultListener(this);
        //逆向地理编码初始化
        geoCoder=  GeoCoder.newInstance();
        geoCoder.setOnGetGeoCodeResultListener(this);
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_als_add:

                Intent intentAddress = new Intent();
                // The picked point is used only if both coordinates are nonzero. Before any tap,
                // latitude is 0, so the first-fix coordinates are sent instead. The region extras
                // always hold the last values written.
                if(latitude!=0&&longitude!=0){
                    intentAddress.putExtra("Latitude",latitude); //纬度
                    intentAddress.putExtra("Longitude",longitude); //经度
                }else {
                    intentAddress.putExtra("Latitude",currentLatitude); //纬度
                    intentAddress.putExtra("Longitude",currentLongitude); //经度
                }
                intentAddress.putExtra("city",selectedCity);
                intentAddress.putExtra("province",selectedProvince);
                intentAddress.putExtra("district",selectedDistrict);

                // The caller reads the extras "Latitude", "Longitude", "city", "province" and
                // "district" from this result.
                setResult(5,intentAddress);
                finish();
                break;
            case R.id.back_button:
                finish();
                break;
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the periodic updates and releases the location client, the geocoder, both search
        // objects and the map view.
        locationClient.stop();
        geoCoder.destroy();
        poiSearch.destroy();
        suggestionSearch.destroy();
        mapView.onDestroy();
    }
    @Override
    protected void onResume() {
        super.onResume();
        // MapView's lifecycle calls are forwarded from the activity, as the Baidu map SDK
        // requires.
        mapView.onResume();
    }
    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
        //未更改前回调
    }
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
//			根据关键词获取地址数据
        if (!TextUtils.isEmpty(currentCity)) {
            // Every text change sends a new request, limited to the current city. Results arrive
            // asynchronously in onGetSuggestionResult.
            suggestionSearch.requestSuggestion((new SuggestionSearchOption()).keyword(s.toString()).city(currentCity));
        }else{
            Toast.makeText(LocationShopActivity.this, "定位失败，请重新定位",
                    Toast.LENGTH_LONG).show();
        }
    }
    @Override
    public void afterTextChanged(Editable s) {
        // 更改后的回调
    }
    @Override
    public void onGetPoiResult(PoiResult result) {

    }
    @Override
    public void onGetPoiDetailResult(PoiDetailResult poiDetailResult) {

    }

    @Override
    public void onGetSuggestionResult(SuggestionResult res) {
        // A null result, or one with no suggestions, leaves the previous lists and dropdown
        // untouched.
        if (res == null || res.getAllSuggestions() == null) {
            return;
        }
        // Both lists are cleared and refilled together so their indices stay paired.
        suggestionNames.clear();
        suggestionPoints.clear();
        for (SuggestionResult.SuggestionInfo info : res.getAllSuggestions()) {
            // An entry is skipped if it lacks either a name or a point. This keeps every name
            // matched to a point, which selectSuggestion relies on.
            if (info.key != null && info.pt != null) {
                suggestionNames.add(info.key);
                suggestionPoints.add(info.pt);
            }
        }
        if (suggestionNames.size() > 0) {
            // A new adapter over the refilled names is set only when at least one usable
            // suggestion exists.
            suggestionAdapter = new ArrayAdapter<String>(
                    this, R.layout.address_list_item, suggestionNames);
            searchInput.setAdapter(suggestionAdapter);
            suggestionAdapter.notifyDataSetChanged();

        }
    }
    /**
     * 地址编码结果
     */
    @Override
    public void onGetGeoCodeResult(GeoCodeResult geoCodeResult) {

    }

    /**地址逆编码*/
    @Override
    public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
        // On failure only the address text changes. The region fields keep their earlier values.
        if (result == null || result.getAddressDetail() == null) {
            addressView.setText("未找到结果");
        }else {
            // The region of the latest picked point replaces the earlier one, which is what
            // onClick returns.
            selectedCity = result.getAddressDetail().city;
            selectedProvince = result.getAddressDetail().province;
            selectedDistrict = result.getAddressDetail().district;
            addressView.setText(result.getAddress());

        }
    }

    /**
     * 选择建议的地址
     */
    private boolean selectSuggestion(int position) {
        // Returns false when there are no suggestions, so callers can show a failure toast. The
        // position must be a valid index into suggestionPoints.
        boolean issuccess = false;
        if (suggestionPoints.size() > 0) {
            MapStatus.Builder builder = new MapStatus.Builder();

            latitude = suggestionPoints.get(position).latitude;
            longitude = suggestionPoints.get(position).longitude;

            Log.d("moveLatitude", "" + latitude);
            Log.d("moveLongitude", "" + longitude);

            // Zoom 18 matches the zoom used for the first fix. The camera animates to the chosen
            // suggestion.
            builder.target(suggestionPoints.get(position)).zoom(18.0f);
            baiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
            //移动时图标的设置
            MarkerOptions markerOptions = new MarkerOptions()
                    .position(suggestionPoints.get(position))
                    .icon(overlayIcon);
            baiduMap.addOverlay(markerOptions);
            //Geo搜索
            reverseGeocode(latitude,longitude);
            issuccess = true;
        }
        return issuccess;
    }

    /**
     * 发起逆地理编码
     */
    private void reverseGeocode(double latitude,double longitude){
        LatLng ptCenter = new LatLng(latitude,longitude);
        // The geocode is asynchronous, and its result is handled in onGetReverseGeoCodeResult.
        geoCoder.reverseGeoCode(new ReverseGeoCodeOption().location(ptCenter));
    }

    /** 定位监听 */
    public class LocationReceiver implements BDLocationListener{

        @Override
        public void onReceiveLocation(BDLocation location) {
            // Updates are ignored if the fix is null or the map isn't set.
            if (location == null || baiduMap == null) {
                return;
            }
            MyLocationData locationData = new MyLocationData.Builder()
                    .accuracy(0).direction(100).latitude(location.getLatitude())
                    .longitude(location.getLongitude()).build();
            baiduMap.setMyLocationData(locationData);
            // The city is refreshed on every fix, so suggestion searches follow the device's
            // current city.
            currentCity = location.getCity();
            //第一次定位
            if (firstLocate) {
                // The flag is cleared first, so the per-second fixes after this never re-centre
                // the map or overwrite a point the user picked.
                firstLocate = false;
                currentLatitude = location.getLatitude();
                currentLongitude = location.getLongitude();

                LatLng ll = new LatLng(location.getLatitude(),
                        location.getLongitude());
                MapStatus.Builder builder = new MapStatus.Builder();
                builder.target(ll).zoom(18.0f);
                baiduMap.animateMapStatus(MapStatusUpdateFactory
                        .newMapStatus(builder.build()));
                // These values let confirm return a region even if the user never picks a point.
                selectedCity = location.getCity();
                selectedProvince = location.getProvince();
                selectedDistrict = location.getDistrict();
                addressView.setText(location.getAddrStr());

            }
        }
    }
}
