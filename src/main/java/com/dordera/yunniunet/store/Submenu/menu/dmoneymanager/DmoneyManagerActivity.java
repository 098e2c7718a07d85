/*
 * Shows the store's current dmoney balance and opens the recharge, give and detail screens.
 * loadDmoney sends the store id to the balance service and writes the returned data into sumView.
 * On a token error it hands off to AccessTimeOut, which either repeats loadDmoney or closes the
 * screen. Child screens are started for a result. When one returns result code 5, the balance is
 * reloaded and the same code is passed on to this screen's own caller.
 */
package com.dordera.yunniunet.store.Submenu.menu.dmoneymanager;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dordera.yunniunet.store.R;
import com.dordera.yunniunet.store.base.BaseActivity;
import com.dordera.yunniunet.store.common.utils.ToastUtils;
import com.dordera.yunniunet.store.common.utils.UserPrefs;
import com.dordera.yunniunet.store.http.ErrorCallback;
import com.dordera.yunniunet.store.http.HttpClient;
import com.dordera.yunniunet.store.http.ResponseCallback;
import com.dordera.yunniunet.store.http.status.ErrorCodeChecker;
import com.dordera.yunniunet.store.http.token.AccessTimeOut;
import com.dordera.yunniunet.store.mainentity.BsUDmoneyEntity;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 说明：商家账户，云票管理
 */
public class DmoneyManagerActivity extends BaseActivity {
	private Context context;
	private TextView titleView;
	private TextView sumView;
	private RelativeLayout giveLayout;

	private String storeId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_integral_manager);
		initViews();
		initData();
	}

	public void initViews() {
		context = DmoneyManagerActivity.this;
		titleView = findViewById(R.id.title_textview);
		sumView = findViewById(R.id.tv_diamond_sum);
		findViewById(R.id.rl_diamond_add).setOnClickListener(this);
		findViewById(R.id.rl_diamond_give).setOnClickListener(this);
		findViewById(R.id.rl_check_itemized).setOnClickListener(this);
		findViewById(R.id.back_button).setOnClickListener(this);

		giveLayout = findViewById(R.id.rl_diamond_give);
	}

	public void initData() {
		// A non-empty employees id from UserPrefs hides the give row. The click listener set in
		// initViews stays attached, but the row cannot be tapped while it is GONE.
		if (!TextUtils.isEmpty(UserPrefs.getInstance().getEmployeesId())) {
			giveLayout.setVisibility(View.GONE);
		}


		titleView.setText("云票管理");
		// Must be assigned before loadDmoney runs, because loadDmoney sends it as bsId.
		storeId = UserPrefs.getInstance().getBsId();
		loadDmoney();
	}

	@Override
	public void onClick(View v) {
		// Stays null for the back button and for any unknown id, so only the three navigation rows
		// start an activity.
		Intent intent = null;
		switch (v.getId()) {
		case R.id.rl_diamond_add:
			// 充值
			intent = new Intent(context, RechargeActivity.class);
			break;
		case R.id.rl_diamond_give:
			// 送出
			intent = new Intent(context, GiveDmoneyActivity.class);
			break;
		case R.id.rl_check_itemized:
			// 查看明细
			intent = new Intent(context, DmoneyInfoActivity.class);
			break;
		case R.id.back_button:
			finish();
			break;
		}
		// All child screens share request code 1. onActivityResult only looks at the result code,
		// so it does not matter which child finished.
		if (intent != null)
			startActivityForResult(intent,1);
	}

	private void loadDmoney() {
		Map<String, String> textParams = new LinkedHashMap<String, String>();
		textParams.put("bsId", storeId);
		HttpClient.request(context, "get", "https://service.shop.example/stores/stores", "/BsStoresInfosService/getBsUDmoney", textParams,
				BsUDmoneyEntity.class, new ResponseCallback() {

					@Override
					public void onResponse(Object response) {
						// A null response is ignored with no message. Status "1" puts the returned
						// data into sumView exactly as received, with no formatting.
						if (response != null) {
							BsUDmoneyEntity bean = (BsUDmoneyEntity) response;
							String status = bean.getStatus();
							if ("1".equals(status)) {
								sumView.setText(bean.getData());
							} else if (ErrorCodeChecker.isTokenError(status)) {// token错误
								// AccessTimeOut handles re-login. On success, reRequest repeats
								// this same load; on failure, the screen closes. The argument 0 is
								// passed as is.
								new AccessTimeOut(context) {
									@Override
									public void reRequest() {
										loadDmoney();
									}

									@Override
									public void reLoginError() {
										finish();
									}
								}.loginToken(0);
							} else {
								ToastUtils.showToast(context, bean.getMsg());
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

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// GiveDmoneyActivity sets code 5 after a successful transfer. Any other result code,
		// including a plain back press, leaves the shown balance as it was.
		if (resultCode == 5) {
			loadDmoney();
			// Passes code 5 on, so a caller that checks for it also sees that the balance changed.
			setResult(5);
		}
	}
}
