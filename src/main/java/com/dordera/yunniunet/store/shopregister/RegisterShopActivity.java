/*
 * Drives a shop-registration form: it collects a shop name, an industry category, a
 * province/city/district, map coordinates, a license photo and a shop photo, then posts them as
 * one registration record. Categories and any existing invite phone come from the store service,
 * and the province wheel data is read from a bundled JSON resource by a background task. Photos
 * come back from SelectPhotoActivity, are re-encoded to local JPEGs and uploaded on a worker
 * thread. The upload results return through uploadHandler and fill the two image URL fields.
 * submitRegistration refuses to post until every required field, including both URLs, is set.
 */
package com.dordera.yunniunet.store.shopregister;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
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
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dordera.yunniunet.store.R;
import com.dordera.yunniunet.store.Submenu.menu.allorder.entity.OrderEntity;
import com.dordera.yunniunet.store.base.BaseActivity;
import com.dordera.yunniunet.store.base.BaseEntity;
import com.dordera.yunniunet.store.common.utils.AppHelper;
import com.dordera.yunniunet.store.common.utils.MultipartUploader;
import com.dordera.yunniunet.store.common.utils.SelectStoresDialog;
import com.dordera.yunniunet.store.common.utils.ToastUtils;
import com.dordera.yunniunet.store.common.utils.wheelview.WheelView;
import com.dordera.yunniunet.store.common.utils.wheelview.OnWheelScrollListener;
import com.dordera.yunniunet.store.common.utils.wheelview.adapter.ArrayWheelAdapter;
import com.dordera.yunniunet.store.http.ErrorCallback;
import com.dordera.yunniunet.store.http.HttpClient;
import com.dordera.yunniunet.store.http.ResponseCallback;
import com.dordera.yunniunet.store.http.status.ErrorCodeChecker;
import com.dordera.yunniunet.store.http.token.AccessTimeOut;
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
 * Location and city-wheel results share the province, city and district fields, so whichever of
 * the two was applied last is what gets submitted.
 */
public class RegisterShopActivity extends BaseActivity {
	private ImageView shopPhotoView, idPhotoView;
	private Button qualificationButton, shopPhotoButton;
	private TextView categoryText, phoneText;
	private TextView citySelectText;
	private TextView titleView;
	private EditText shopNameEdit, addressEdit, inviteEdit;
	private TextView locationText;
	private LinearLayout classifyLayout;
	private PopupWindow classifyPopup;
	private Bitmap idBitmap, shopBitmap;
	/**
	 * Request codes for the photo and location pickers. The handler also reuses idPhotoRequest and
	 * locationRequest as upload message tags, so changing their values changes how upload results
	 * are routed.
	 */
	private final int idPhotoRequest = 1;
	private final int shopPhotoRequest = 2;
	/**
	 * Local re-encoded copies of the picked photos; null until a photo result arrives, and
	 * uploadImage refuses a null file.
	 */
	private File idPhotoFile, shopPhotoFile;
	private final int locationRequest = 3;
	private String longitude, latitude; // 地理位置 经度 纬度
	private String licenseImageUrl, shopImageUrl; // 营业执照和门店照片上传返回的url
	private String categoryId; // 按钮分类选择
	private ProgressDialog progressDialog;
	/**
	 * Set in initViews; popups, adapters and the HTTP requests all use it, so nothing may run
	 * before initViews.
	 */
	private Context context;
	private String uid;
	/**
	 * Parallel to categoryNames, where position i in one matches position i in the other; filled
	 * only by a successful category response.
	 */
	private List<ETicketTypeMapEntity.ETicketTypeMap> categories;
	private ArrayList<String> categoryNames;

	private final String giveScale = "100";// 赋予的红利系数，默认100

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// initViews must run before initData, because initData writes to phoneText and
		// classifyLayout, which initViews looks up. The city task starts last and fills cityList
		// asynchronously.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_shop);
		initViews();
		initData();

		new CityLoadTask().execute();
	}

	public void initViews() {
		// Must be assigned first, since the listeners and requests set up later read it.
		context = this;
		findViewById(R.id.ll_grant).setOnClickListener(this);
		inviteEdit = (EditText) findViewById(R.id.et_ars_invitetelorcard);
		locationText = (TextView) findViewById(R.id.tv_ars_location);
		addressEdit = (EditText) findViewById(R.id.et_ars_address);
		shopNameEdit = (EditText) findViewById(R.id.et_ars_shopname);
		shopPhotoView = (ImageView) findViewById(R.id.iv_ars_shopphoto);
		idPhotoView = (ImageView) findViewById(R.id.iv_ars_idphoto);
		idPhotoView.setOnClickListener(this);
		shopPhotoView.setOnClickListener(this);
		classifyLayout = (LinearLayout) findViewById(R.id.ll_classify);
		findViewById(R.id.back_button).setOnClickListener(this);
		findViewById(R.id.iv_register_location).setOnClickListener(this);
		findViewById(R.id.bt_register).setOnClickListener(this);
		titleView = (TextView) findViewById(R.id.title_textview);
		titleView.setText("我要开店");
		// 证件上传
		qualificationButton = (Button) findViewById(R.id.bt_ars_qualificationsphoto);
		qualificationButton.setOnClickListener(this);
		// 门面上传
		shopPhotoButton = (Button) findViewById(R.id.bt_ars_shopphoto);
		shopPhotoButton.setOnClickListener(this);
		// 选择所在市区
		citySelectText = (TextView) findViewById(R.id.tv_ars_selectcity);
		// 选择消费分类
		categoryText = (TextView) findViewById(R.id.tv_ars_classification);
		// 绑定手机号
		phoneText = (TextView) findViewById(R.id.tv_ars_phonenum);

		findViewById(R.id.ll_ars_selectcity).setOnClickListener(this);

	}

	public void initData() {
		// uid is sent to the invite lookup and the registration; utel fills the read-only phone
		// field that submitRegistration requires to be non-empty.
		uid = getIntent().getStringExtra("uid");
		String utel = getIntent().getStringExtra("utel");
		phoneText.setText(utel);

		categoryNames = new ArrayList<String>();
		classifyLayout.setOnClickListener(this);
		// false prefetches categories so the popup content is built without opening it.
		loadCategories(false);

		loadInviteTel();

	}

	TextView cancelButton, sureButton;
	WheelView wheelProvince, wheelCity, wheelDistrict; // 省，市，县
	private ArrayWheelAdapter<String> provinceAdapter, cityAdapter, districtAdapter;
	private String[] provinceNames, cityNames, districtNames;
	/**
	 * Wheel positions: scroll handlers update them for province and city, and the confirm button
	 * sets all three. showCityPopup uses them as the starting positions the first time it builds
	 * the popup.
	 */
	private int provinceIndex = 0, cityIndex = 0, districtIndex = 0;
	/**
	 * Start empty and are submitted as-is if the user neither confirms the wheels nor picks a
	 * location.
	 */
	private String province = "", city = "", district = "";
	private PopupWindow cityPopup;
	/**
	 * One RecordHolder per province, in resource order, so provinceIndex indexes both this list
	 * and provinceNames; stays null until CityLoadTask finishes.
	 */
	private ArrayList<RecordHolder> cityList;
	private ArrayList<HashMap<String, Object>> cityItems; // 省市
	private ArrayList<HashMap<String, Object>> districtItems; // 县

	/**
	 * Reads the cities of the province at provinceIndex and also leaves them in cityItems, which
	 * loadDistrictNames then reads. Each name is the item's "Text" value as a string, so a missing
	 * key shows as "null".
	 */
	private String[] loadCityNames() {
		cityItems = cityList.get(provinceIndex).getRecords();
		if (cityItems != null && cityItems.size() > 0) {
			cityNames = new String[cityItems.size()];
			for (int i = 0; i < cityItems.size(); i++) {
				cityNames[i] = "" + cityItems.get(i).get("Text");
			}
		} else {
			// A single blank entry keeps the wheel non-empty, so the confirm handler can still
			// read index 0.
			cityNames = new String[] { "" };
		}
		return cityNames;
	}

	private String[] loadDistrictNames() {
		// A cityIndex past the province's cities reads the first city's districts.
		if (cityIndex <= cityItems.size() - 1) {
			// The "Districts" value is stringified and re-parsed by JsonUtils.parseList into a
			// list of maps, each read by its "Text" key like the cities.
			districtItems = JsonUtils.parseList(""
					+ cityItems.get(cityIndex).get("Districts"));
		} else {
			districtItems = JsonUtils.parseList(""
					+ cityItems.get(0).get("Districts"));
		}
		if (districtItems != null && districtItems.size() > 0) {
			districtNames = new String[districtItems.size()];
			for (int i = 0; i < districtItems.size(); i++) {
				districtNames[i] = "" + districtItems.get(i).get("Text");
			}
		} else {
			districtNames = new String[] { "" };
		}

		return districtNames;
	}

	/**
	 * Builds the three-wheel popup only on the first call and just shows it on later calls. Its
	 * callers check that cityList is non-null, because loadCityNames and provinceNames depend on
	 * CityLoadTask having finished.
	 */
	private void showCityPopup() {
		if (cityPopup == null) {
			cityPopup = new PopupWindow();
			View popView = LayoutInflater.from(context).inflate(
					R.layout.pop_wheel_choose, null);
			wheelProvince = (WheelView) popView
					.findViewById(R.id.wheelView_type1);
			wheelCity = (WheelView) popView.findViewById(R.id.wheelView_type2);
			wheelDistrict = (WheelView) popView
					.findViewById(R.id.wheelView_type3);
			wheelDistrict.setVisibility(View.VISIBLE);

			cancelButton = (TextView) popView
					.findViewById(R.id.tv_choosePop_cancel);
			sureButton = (TextView) popView
					.findViewById(R.id.tv_choosePop_sure);

			// Loads cities before districts, since loadDistrictNames reads the cityItems that
			// loadCityNames sets.
			cityNames = loadCityNames();
			districtNames = loadDistrictNames();

			provinceAdapter = new ArrayWheelAdapter<String>(context,
					provinceNames);
			cityAdapter = new ArrayWheelAdapter<String>(context, cityNames);
			districtAdapter = new ArrayWheelAdapter<String>(context,
					districtNames);

			wheelProvince.setViewAdapter(provinceAdapter);
			wheelCity.setViewAdapter(cityAdapter);
			wheelDistrict.setViewAdapter(districtAdapter);

			wheelProvince.setCyclic(false);
			wheelCity.setCyclic(false);
			wheelDistrict.setCyclic(false);

			wheelProvince.setVisibleItems(7);
			wheelCity.setVisibleItems(7);
			wheelDistrict.setVisibleItems(7);

			// Restores the current province/city/district indices; these match the arrays loaded
			// just above, because those arrays were built from the same provinceIndex and
			// cityIndex.
			wheelProvince.setCurrentItem(provinceIndex);
			wheelCity.setCurrentItem(cityIndex);
			wheelDistrict.setCurrentItem(districtIndex);

			// The district wheel gets no listener; its position is read only when the user
			// confirms.
			wheelProvince.addScrollingListener(wheelListener);
			wheelCity.addScrollingListener(wheelListener);

			cancelButton.setOnClickListener(clickListener);
			sureButton.setOnClickListener(clickListener);

			cityPopup.setContentView(popView);
			cityPopup.setWidth(LayoutParams.MATCH_PARENT);
			cityPopup.setHeight(LayoutParams.MATCH_PARENT);
			cityPopup.setBackgroundDrawable(getResources().getDrawable(
					R.color.transparent));
			cityPopup.setTouchable(true);
			cityPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		}
		// Anchored to the bottom of the window through R.id.ll_addAddress, which must exist in
		// activity_register_shop.
		if (!cityPopup.isShowing()) {
			cityPopup.showAtLocation((View) findViewById(R.id.ll_addAddress),
					Gravity.BOTTOM, 0, 0);
		}
	}

	OnWheelScrollListener wheelListener = new OnWheelScrollListener() {
		@Override
		public void onScrollingStarted(WheelView wheel) {
		}

		@Override
		public void onScrollingFinished(WheelView wheel) {
			// Cascades the wheels once a scroll stops. A province change reloads both cities and
			// districts; a city change reloads only districts.
			switch (wheel.getId()) {
			case R.id.wheelView_type1:
				provinceIndex = wheelProvince.getCurrentItem();
				cityNames = loadCityNames();
				cityAdapter = new ArrayWheelAdapter<String>(context, cityNames);
				wheelCity.setViewAdapter(cityAdapter);
				// The city wheel is reset to 0 together with cityIndex, so loadDistrictNames reads
				// the first city of the new province. For example, moving from province 3 to
				// province 5 shows province 5's first city and that city's districts.
				wheelCity.setCurrentItem(0);
				cityIndex = 0;

				districtNames = loadDistrictNames();
				districtAdapter = new ArrayWheelAdapter<String>(context,
						districtNames);
				wheelDistrict.setViewAdapter(districtAdapter);
				wheelDistrict.setCurrentItem(0);
				break;

			// Only the districts depend on the city, so the province and its cities stay
			// unchanged.
			case R.id.wheelView_type2:
				cityIndex = wheelCity.getCurrentItem();
				districtNames = loadDistrictNames();
				districtAdapter = new ArrayWheelAdapter<String>(context,
						districtNames);
				wheelDistrict.setViewAdapter(districtAdapter);
				wheelDistrict.setCurrentItem(0);
				break;
			}
		}
	};

	/**
	 * Cancel just hides the popup, leaving province/city/district as they were; the wheel indices
	 * may already have moved during scrolling.
	 */
	OnClickListener clickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.tv_choosePop_cancel:
				cityPopup.dismiss();
				break;

			case R.id.tv_choosePop_sure:
				// Each wheel's current position indexes the array that currently backs it, because
				// the scroll handler swaps the array and the adapter together.
				provinceIndex = wheelProvince.getCurrentItem();
				province = provinceNames[provinceIndex];
				cityIndex = wheelCity.getCurrentItem();
				city = cityNames[cityIndex];
				districtIndex = wheelDistrict.getCurrentItem();
				district = districtNames[districtIndex];

				citySelectText.setText(province + " " + city + " " + district);

				cityPopup.dismiss();
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Back first closes an open city popup, then an open category popup, and only otherwise goes
	 * to the default handling, which normally leaves the screen.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && cityPopup != null
				&& cityPopup.isShowing()) {
			cityPopup.dismiss();
			return true;
		} else if (classifyPopup != null && classifyPopup.isShowing()
				&& keyCode == KeyEvent.KEYCODE_BACK) {
			classifyPopup.dismiss();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Central click handler for the form. The photo taps open the picker, the two upload buttons
	 * resend the current file, and the register button runs validation and submission.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_classify: // 选择服务行业分类
			// When no names are loaded yet, it reloads with flag true so that the response opens
			// the popup. The size check below opens it directly only when names are already
			// present.
			if (categoryNames.size() == 0) {
				loadCategories(true);
			}
			if (categoryNames.size() > 0) {
				if (classifyPopup == null) {
					showCategoryPopup(true);
					AppHelper.hideKeyboard(RegisterShopActivity.this);
				} else {
					if (!classifyPopup.isShowing()) {
						showCategoryPopup(true);
						AppHelper.hideKeyboard(RegisterShopActivity.this);
					}
				}
			}
			break;
		case R.id.ll_ars_selectcity: // 选择所在城市
			AppHelper.hideKeyboard(RegisterShopActivity.this);
			// A tap before CityLoadTask has finished is ignored.
			if (cityList != null) {
				showCityPopup();
			}
			break;
		case R.id.iv_register_location: // 定位
			Intent locationIntent = new Intent(RegisterShopActivity.this,
					LocationShopActivity.class);
			startActivityForResult(locationIntent, locationRequest);
			break;
		// 执照上传
		case R.id.iv_ars_idphoto:
			Intent idImage = new Intent(RegisterShopActivity.this,
					SelectPhotoActivity.class);
			startActivityForResult(idImage, idPhotoRequest);
			break;
		// 门店上传
		case R.id.iv_ars_shopphoto:
			Intent shopImage = new Intent(RegisterShopActivity.this,
					SelectPhotoActivity.class);
			startActivityForResult(shopImage, shopPhotoRequest);
			break;
		case R.id.bt_ars_qualificationsphoto:
			uploadImage(idPhotoFile, idPhotoRequest);
			break;
		case R.id.bt_ars_shopphoto:
			// The shop photo upload is tagged with locationRequest, and uploadHandler maps that
			// tag to shopImageUrl.
			uploadImage(shopPhotoFile, locationRequest);
			break;
		case R.id.ll_grant:
			SelectStoresDialog dialog = new SelectStoresDialog(context, 1);
			dialog.show();
			break;
		case R.id.bt_register:// 注册
			submitRegistration();
			break;
		case R.id.back_button: // 返回
			finish();
			break;
		default:
			break;
		}

	}

	/**
	 * Creates the popup once, sized to classifyLayout's width at that moment, but inflates a fresh
	 * list and adapter on every call, so a reload shows the current categoryNames. The flag
	 * decides whether the popup is also shown.
	 */
	private void showCategoryPopup(boolean flag) {
		if (classifyPopup == null) {
			// The width is read when this first runs, so if classifyLayout has not been laid out
			// yet this width can be 0.
			classifyPopup = new PopupWindow(classifyLayout.getWidth(),
					LayoutParams.WRAP_CONTENT);
		}
		View popview = LayoutInflater.from(context).inflate(
				R.layout.classification_popup_layout, null);
		ListView listView = (ListView) popview.findViewById(R.id.lv_cpl);
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (classifyPopup != null && classifyPopup.isShowing()) {
					classifyPopup.dismiss();
				}
				// 显示所点的分类
				categoryText.setText(categoryNames.get(position));
				categoryId = categories.get(position).getId();
			}
		});
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
				R.layout.classify_list_layout, categoryNames);
		listView.setAdapter(adapter);
		classifyPopup.setBackgroundDrawable(new ColorDrawable(
				Color.TRANSPARENT));
		classifyPopup.setContentView(popview);
		classifyPopup.setTouchable(true);
		classifyPopup.setOutsideTouchable(true);
		classifyPopup.setFocusable(true);
		// Shows the list as a dropdown under the category text only when the flag is set and the
		// popup is not already open.
		if (!classifyPopup.isShowing() && flag) {
			classifyPopup.showAsDropDown(categoryText);
		}
	}

	/**
	 * 加载所有分类网络请求
	 */
	private void loadCategories(final boolean flag) {
		// Asks the store service for all categories with no parameters. Status "1" replaces both
		// parallel lists and rebuilds the popup, while any other status or an error is ignored.
		Map<String, String> params = new LinkedHashMap<>();
		HttpClient.request(context, "get", "https://service.store.example/stores/stores",
				"/BsStoresInfosService/getBsStoreCategories", params,
				ETicketTypeMapEntity.class, new ResponseCallback() {

					@Override
					public void onResponse(Object response) {
						if (response != null) {
							ETicketTypeMapEntity categoryEntity = (ETicketTypeMapEntity) response;
							String status = categoryEntity.getStatus();
							if ("1".equals(status)) {
								categories = categoryEntity.getData();
								// Names are rebuilt in the same order as categories, so a list
								// position indexes both. The item click relies on this.
								categoryNames.clear();
								for (ETicketTypeMapEntity.ETicketTypeMap category : categories) {
									categoryNames.add(category.getCategoryName());
								}
								// Passes the caller's flag through: the startup prefetch only
								// builds the popup, and a user tap opens it.
								showCategoryPopup(flag);
							}
						}
					}
				}, new ErrorCallback() {

					@Override
					public void error(String msg) {
					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 5 is the result code this screen accepts from the pickers; any other code or a null
		// intent leaves the state unchanged.
		if (requestCode == idPhotoRequest && resultCode == 5
				&& data != null) {
			String imagePath = data.getStringExtra("data");
			// "photo" picks the decoder: -1 uses SelectPhotoActivity.decodeBitmap and 1 uses
			// BitmapFactory.decodeFile. Any other value keeps the earlier bitmap.
			int index = data.getIntExtra("photo", -1);
			if (index == -1) {
				idBitmap = SelectPhotoActivity.decodeBitmap(imagePath);
			} else if (index == 1) { // 拍照获取图片
				idBitmap = BitmapFactory.decodeFile(imagePath);
			}

			// The copy is written as 1.jpg next to the source image, so each new license pick
			// overwrites the last one, and the shop photo uses 2.jpg so the two never collide.
			File file = new File(imagePath);
			// 创建图片文件的路径
			idPhotoFile = new File(file.getParent(), "/1.jpg");

			try {
				// JPEG quality 100; when decoding produced null, the file is still created but
				// left empty, and it is uploaded anyway.
				FileOutputStream fos = new FileOutputStream(idPhotoFile);
				if (idBitmap != null)
					idBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				fos.flush();
				fos.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Forces a fixed 450x300 pixel preview size before showing the bitmap.
			LayoutParams params = idPhotoView.getLayoutParams();
			params.width = 450;
			params.height = 300;
			idPhotoView.setImageBitmap(idBitmap);
			idPhotoView.setLayoutParams(params);

			// 选择图片后上传到图片服务器；
			uploadImage(idPhotoFile,idPhotoRequest);
		}

		// Same flow as the license branch, but the result is tagged locationRequest so the handler
		// stores it as shopImageUrl.
		if (requestCode == shopPhotoRequest && resultCode == 5
				&& data != null) {
			String imagePath = data.getStringExtra("data");
			int index = data.getIntExtra("photo", -1);
			if (index == -1) {
				shopBitmap = SelectPhotoActivity.decodeBitmap(imagePath);
			} else if (index == 1) { // 拍照获取图片
				shopBitmap = BitmapFactory.decodeFile(imagePath);
			}
			File file = new File(imagePath);
			// 创建图片文件的路径
			shopPhotoFile = new File(file.getParent(), "/2.jpg");

			try {
				FileOutputStream fos = new FileOutputStream(shopPhotoFile);
				if (shopBitmap != null)
					shopBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				fos.flush();
				fos.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			LayoutParams params = shopPhotoView.getLayoutParams();

			params.width = 450;
			params.height = 300;

			shopPhotoView.setImageBitmap(shopBitmap);
			shopPhotoView.setLayoutParams(params);

			// 选择图片后上传到图片服务器；
			uploadImage(shopPhotoFile, locationRequest);
		}

		if (requestCode == locationRequest && resultCode == 5
				&& data != null) {
			// Missing coordinate extras become the string "0.0" rather than an empty value.
			latitude = data.getDoubleExtra("Latitude", 0.0) + "";
			longitude = data.getDoubleExtra("Longitude", 0.0) + "";
			// Overwrites any province/city/district chosen on the wheels, and this is the set that
			// submitRegistration sends.
			city = data.getStringExtra("city");
			province = data.getStringExtra("province");
			district = data.getStringExtra("district");

			// 获取地址后定位
			if (!TextUtils.isEmpty(latitude) && !TextUtils.isEmpty(longitude)) {
				// Shows the parts joined without separators, so a null part appears as the text
				// "null".
				locationText.setText(province+city + district);
			}
			Log.d("storeLatitude", latitude);
			Log.d("storeLongitude", longitude);
			Log.d("city", "" + city);
			Log.d("province", "" + province);
			Log.d("district", "" + district);

		}

	}

	/**
	 * 通过线程上传图片
	 */
	private void uploadImage(final File f, final int index) {

		// Shows a blocking progress dialog, then posts the multipart request off the main thread.
		// The outcome reaches uploadHandler as a Message whose what is the caller's tag on
		// success, or 2 on an IOException.
		if (f != null) { // 完成加载时间的提示
			progressDialog = ProgressDialog.show(this, null, "正在上传...");
			final Message message = new Message();
			new Thread() {
				@Override
				public void run() {
					super.run();
					Map<String, File> fileMap = new HashMap<String, File>();
					fileMap.put("uploadfile", f);
					Map<String, String> map = new HashMap<String, String>();
					// The server-side name is the current millis plus the local name without
					// ".jpg". For example, 1.jpg uploaded at 12345 ms becomes 12345_1, so repeated
					// uploads get different names.
					map.put("new_name",
							System.currentTimeMillis() + "_" + f.getName().replace(".jpg",""));
					// File.separator makes this "images/test" on Android.
					map.put("img_folder", "images" + File.separator + "test");
					map.put("overwrite", "1");

					try {
						String result = MultipartUploader.uploadFiles("https://image.upload.example/phpthumb/upload.php",
								map, fileMap);
						message.what = index;
						message.obj = result;
					} catch (IOException e) {
						e.printStackTrace();
						// Only an IOException is reported as a failure; any other exception in
						// this thread skips sendMessage, so the progress dialog stays open.
						message.what = 2;// 上传失败
					}
					// Handing the result to the Handler moves it back to the main thread, where
					// views, toasts and the URL fields are touched.
					uploadHandler.sendMessage(message);
				}
			}.start();

		} else {
			ToastUtils.showToast(context, "请选择上传的图片");
		}
	}

	// 图片上传接口返回图片的url后，保存该url
	private Handler uploadHandler = new Handler() {

		@Override
		public void handleMessage(android.os.Message msg) {
			// After the activity is destroyed the message is dropped without dismissing the dialog
			// or storing the URL.
			if (isDestroyed()) {
				return;
			}
			// Dismisses the dialog in the progressDialog field, which belongs to the most recent
			// upload.
			progressDialog.dismiss();
			super.handleMessage(msg);
			switch (msg.what) {
			// A failed parse stores "", which leaves submitRegistration still asking for the
			// license.
			case idPhotoRequest:
				String upLoadResult = (String) msg.obj;
				licenseImageUrl = parseUploadResult(upLoadResult);
				break;

			case locationRequest:
				String resultString = (String) msg.obj;
				shopImageUrl = parseUploadResult(resultString);
				break;
			case 2: // 上传失败
				ToastUtils.showToast(context, "上传图片失败");
				break;
			}
		}
	};

	/**
	 * 解析图片上传接口返回的结果json
	 */
	private String parseUploadResult(String json) {
		// Returns the "msg" value as the image URL only when "retcode" is "1". Any other retcode
		// toasts the server message and returns "", and a parse failure also returns "".
		String url = "";
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(json);
			String retcode = jsonObject.getString("retcode");
			if ("1".equals(retcode)) {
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
	 * Checks the fields in a fixed order and stops at the first failure with a toast, so only one
	 * problem is reported per tap.
	 */
	private void submitRegistration() {
		if (TextUtils.isEmpty(phoneText.getText())) {
			ToastUtils.showToast(context, "绑定手机号不能为空!");
			return;
		}
		if (TextUtils.isEmpty(shopNameEdit.getText())) {
			ToastUtils.showToast(context, "请输入门店名称!");
			return;
		}
		if (TextUtils.isEmpty(categoryText.getText())) {
			ToastUtils.showToast(context, "请选择行业分类!");
			return;
		}
		if (TextUtils.isEmpty(addressEdit.getText())) {
			ToastUtils.showToast(context, "请输入门店详细地址");
			return;
		}
		// Fails only when both coordinates are empty; after any location result both hold at least
		// "0.0".
		if (TextUtils.isEmpty(latitude) && TextUtils.isEmpty(longitude)) {
			ToastUtils.showToast(context, "请标记您所在的商圈坐标!");
			return;
		}
		if (TextUtils.isEmpty(licenseImageUrl)) {
			ToastUtils.showToast(context, "请上传营业执照!");
			return;
		}
		if (TextUtils.isEmpty(shopImageUrl)) {
			ToastUtils.showToast(context, "请上传门店照片!");
			return;
		} 
		// The invite field is optional, but when filled it must differ from the bound phone.
		if (!TextUtils.isEmpty(inviteEdit.getText())) {
			if (phoneText.getText().toString()
					.equals(inviteEdit.getText().toString())) {
				ToastUtils.showToast(context, "您好，系统不支持给同一个账号绑定关系！");
				return;
			}
		}

		// categoryId is null if the category text was filled without a list selection. Contact
		// name and store phone are sent empty, and province/city/district come from whichever
		// picker ran last.
		BsApplicationInfoRecordEntity registerEntity = new BsApplicationInfoRecordEntity();
		registerEntity.setUid(uid);
		registerEntity.setuTel(phoneText.getText().toString());
		registerEntity.setStoreName(shopNameEdit.getText().toString());
		registerEntity.setStoreCategoryId(categoryId); // 请求分类返回的id
		registerEntity.setInviteTelorcard(inviteEdit.getText().toString());
		registerEntity.setStoreLatitude(latitude);
		registerEntity.setStoreLongitude(longitude);
		registerEntity.setStoreAddress(addressEdit.getText().toString());
		registerEntity.setStoreProvince(province);
		registerEntity.setStoreCity(city);
		registerEntity.setStoreDistrict(district);

		registerEntity.setLicenseImgUrl(licenseImageUrl); // 上传图片返回的url
		registerEntity.setStoreImgUrl(shopImageUrl);
		// Sends the fixed giveScale of "100".
		registerEntity.setStoreGiveScale(giveScale);
		registerEntity.setStoreContactName("");
		registerEntity.setStoreTel("");

		postRegister(registerEntity);
	}

	/**
	 * Posts the entity under the key "bsApplicationInfoRecord". Status "1" opens
	 * SubmitSucceedActivity and closes this screen. A token error re-authenticates and then
	 * reposts the same entity, and any other status toasts the server message.
	 */
	private void postRegister(final BsApplicationInfoRecordEntity registerEntity) {
		Map<String, Object> params = new LinkedHashMap<>();
		params.put("bsApplicationInfoRecord", registerEntity);
		HttpClient.request(context, "post", "https://service.store.example/stores/stores",
				"/BsStoresAccountsService/registerBsStores", params,
				BaseEntity.class, new ResponseCallback() {

					@Override
					public void onResponse(Object response) {
						if (response != null) {
							BaseEntity entity = (BaseEntity) response;
							String status = entity.getStatus();
							if ("1".equals(status)) {
								Intent intent = new Intent(
										RegisterShopActivity.this,
										SubmitSucceedActivity.class);
								startActivity(intent);
								finish();
							} else if (ErrorCodeChecker.isTokenError(status)) {
								// reRequest calls postRegister with the captured entity, so the
								// retry sends exactly the same data; a failed re-login does
								// nothing.
								new AccessTimeOut(RegisterShopActivity.this) {

									@Override
									public void reRequest() {
										postRegister(registerEntity);
									}

									@Override
									public void reLoginError() {
									}
								}.loginToken(0);
							} else {
								ToastUtils.showToast(RegisterShopActivity.this,
										entity.getMsg());
							}
						}
					}
				}, new ErrorCallback() {

					// Transport errors only show the message, and the form stays filled for
					// another attempt.
					@Override
					public void error(String msg) {
						ToastUtils.showToast(RegisterShopActivity.this, msg);
					}
				});
	}

	/**
	 * 初始化城市异步加载类
	 * 
	 */
	private class CityLoadTask extends
			AsyncTask<String, Integer, ArrayList<RecordHolder>> {

		/**
		 * Reads the whole raw resource into memory in 1024-byte chunks, then builds one
		 * RecordHolder per top-level object, named from "Text" with its "Citys" entries parsed as
		 * the records.
		 */
		@Override
		protected ArrayList<RecordHolder> doInBackground(String... params) {
			ArrayList<RecordHolder> list = new ArrayList<RecordHolder>();
			InputStream is = getResources().openRawResource(
					R.raw.city_json);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len = 0;
			try {
				while ((len = is.read(buffer)) > 0) {
					baos.write(buffer, 0, len);
				}
				// Decodes with the platform default charset, which on Android is UTF-8.
				String json = new String(baos.toByteArray());
				JSONArray rootJson = new JSONArray(json);
				for (int i = 0; i < rootJson.length(); i++) {
					JSONObject object = rootJson.optJSONObject(i);
					RecordHolder holder = new RecordHolder();
					holder.setName(object.optString("Text", ""));
					holder.addRecords(JsonUtils.parseList(object.optJSONArray(
							"Citys").toString()));
					list.add(holder);
				}
				baos.flush();
				baos.close();
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} finally {
				// Closes the streams again whatever happened, so a failure still releases the
				// resource. The list is then returned with whatever provinces were parsed before
				// the error.
				try {
					if (is != null) {
						is.close();
					}
					if (baos != null) {
						baos.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return list;
		}

		/**
		 * Runs on the main thread, so setting cityList here cannot race with showCityPopup.
		 */
		@Override
		protected void onPostExecute(ArrayList<RecordHolder> result) {
			applyCityData(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		/**
		 * 初始化城市数据
		 * 
		 * @param list
		 */
		protected void applyCityData(ArrayList<RecordHolder> list) {
			// Builds provinceNames in list order, so index i in provinceNames names
			// cityList.get(i). An empty list leaves a zero-length array.
			cityList = list;
			provinceNames = new String[cityList.size()];
			if (cityList == null || cityList.size() == 0) {
				return;
			}

			for (int i = 0; i < cityList.size(); i++) {
				provinceNames[i] = cityList.get(i).getName();
			}
		}

	}

	/***
	 * 获取邀请人手机号
	 */
	private void loadInviteTel() {
		// Looks up an existing inviter for uid. With status "1" and a non-empty phone, it fills
		// the invite field and locks it. A token error re-authenticates and repeats the lookup,
		// and any other status toasts the message.
		Map<String, String> params = new LinkedHashMap<>();

		params.put("uid", uid);

		HttpClient.request(context, "get", "https://service.store.example/stores/stores",
				"/BsStoresAccountsService/getUserInviteTel", params,
				OrderEntity.class, new ResponseCallback() {

					@Override
					public void onResponse(Object response) {
						if (response != null) {
							OrderEntity orderEntity = (OrderEntity) response;

							String status = orderEntity.getStatus();
							String inviteTel = orderEntity.getData();
							if (TextUtils.equals("1", status)) {

								if (!TextUtils.isEmpty(inviteTel)) {

									inviteEdit.setText(inviteTel);
									// setFocusable(false) keeps the user from editing a
									// server-supplied inviter.
									inviteEdit.setFocusable(false);
								}

							} else if (ErrorCodeChecker.isTokenError(status)) {
								// token 超时，重新请求
								new AccessTimeOut(context) {
									@Override
									public void reRequest() {
										loadInviteTel();
									}

									@Override
									public void reLoginError() {

									}
								}.loginToken(0);
							} else {
								ToastUtils.showToast(context,
										orderEntity.getMsg());
							}
						}
					}
				}, new ErrorCallback() {

					// Network errors are ignored, so the invite field simply stays editable.
					@Override
					public void error(String msg) {

					}
				});
	}


}
