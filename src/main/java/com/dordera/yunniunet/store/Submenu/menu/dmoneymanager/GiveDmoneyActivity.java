/*
 * Sends an amount of dmoney from the store to a phone number. The screen first loads the store
 * balance into dmoneyView. submit checks the phone and the amount against that shown balance, then
 * opens a PromptDialog. Confirming runs checkUser, which either transfers directly, registers the
 * number first and then transfers, or renews the token and retries. transferDmoney dismisses the
 * dialog and calls the transfer service; on success it sets result code 5, opens
 * GiveSucceedActivty and finishes. The dialog field is shared between submit and these later
 * callbacks.
 */
package com.dordera.yunniunet.store.Submenu.menu.dmoneymanager;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dordera.yunniunet.store.R;
import com.dordera.yunniunet.store.base.BaseActivity;
import com.dordera.yunniunet.store.base.BaseEntity;
import com.dordera.yunniunet.store.common.utils.PromptDialog;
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

public class GiveDmoneyActivity extends BaseActivity implements PromptDialog.OnNoClickListener, PromptDialog.OnYesClickListener{
	private Context context;
	private TextView titleView;
	private EditText phoneInput;
	private EditText countInput;
	/**
	 * Holds the balance text returned by loadDmoney. submit parses it as the upper limit for a
	 * gift, so it must contain numeric text before submit runs.
	 */
	private TextView dmoneyView;

	private String storeId;

	/**
	 * Created only in submit. onNoClicked and transferDmoney both dismiss it, so they rely on
	 * submit having run first.
	 */
	private PromptDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_give_integral);
		initViews();
		initData();
	}

	public void initViews() {
		context=GiveDmoneyActivity.this;
		titleView=findViewById(R.id.title_textview);
		phoneInput=findViewById(R.id.et_gd_phone);
		countInput=findViewById(R.id.et_gd_num);
		dmoneyView=findViewById(R.id.tv_gd_dmoney);

		findViewById(R.id.bt_gd_submit).setOnClickListener(this);
		titleView.setText("送云票");
		findViewById(R.id.back_button).setOnClickListener(this);
	}

	public void initData() {
		storeId=UserPrefs.getInstance().getBsId();
		loadDmoney();
	}

	@Override
	public void onClick(View v){
		switch (v.getId()) {
			case R.id.bt_gd_submit:
				submit();
				break;
			case R.id.back_button:
				finish();
				break;
		}
	}

	/**
	 * Makes the same balance request as the manager screen, but writes the result into dmoneyView,
	 * which submit later uses as the limit.
	 */
	private void loadDmoney() {
		Map<String, String> textParams = new LinkedHashMap<String, String>();
		textParams.put("bsId", storeId);
		HttpClient.request(context, "get", "https://service.shop.example/stores/stores", "/BsStoresInfosService/getBsUDmoney", textParams,
				BsUDmoneyEntity.class, new ResponseCallback() {

					@Override
					public void onResponse(Object response) {
						if (response != null) {
							BsUDmoneyEntity bean = (BsUDmoneyEntity) response;
							String status = bean.getStatus();
							if ("1".equals(status)) {
								dmoneyView.setText(bean.getData());
							} else if (ErrorCodeChecker.isTokenError(status)) {//token错误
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

	private void transferDmoney() {
		// The dialog stays open while checkUser and registerUser run, so it is dismissed here. A
		// token retry runs this method again and calls dismiss on the same dialog once more.
		dialog.dismiss();
		Map<String, String> textParams = new LinkedHashMap<String, String>();
		textParams.put("bsId", storeId);
		// This fixed employeeId value is sent unchanged with every transfer.
		textParams.put("employeeId", "-110");
		// The phone and amount are read from the inputs at send time. A token retry reads them
		// again rather than reusing the earlier values.
		textParams.put("number", phoneInput.getText().toString());
		textParams.put("transferDmoney", countInput.getText().toString());
		HttpClient.request(context, "get", "https://service.shop.example/stores/stores", "/BsStoresDmoneyService/transfersToUser", textParams,
				BaseEntity.class, new ResponseCallback() {

					@Override
					public void onResponse(Object response) {
						if (response != null) {
							BaseEntity bean = (BaseEntity) response;
							String status = bean.getStatus();
							if ("1".equals(status)) {
								// Result 5 tells DmoneyManagerActivity to reload its balance. It
								// is set before finish so the caller receives it.
								setResult(5);
								Intent intent = new Intent(context, GiveSucceedActivty.class);
								startActivity(intent);
								finish();
							} else if (ErrorCodeChecker.isTokenError(status)) {//token错误
								new AccessTimeOut(context) {

									@Override
									public void reRequest() {
										transferDmoney();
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

	/**
	 * Reached when checkUser gets status "0113". Asks the service to register the phone for this
	 * store. Only a reply status of "0131" moves on to transferDmoney; any other status that is
	 * not a token error is shown as a toast, and no transfer is made.
	 */
	private void registerUser() {
		Map<String, String> textParams = new LinkedHashMap<String, String>();
		textParams.put("bsId", storeId);
		textParams.put("tel", phoneInput.getText().toString());
		HttpClient.request(context, "get", "https://service.shop.example/stores/stores", "/BsStoresDmoneyService/registerUser", textParams,
				BaseEntity.class, new ResponseCallback() {

					@Override
					public void onResponse(Object response) {
						if (response != null) {
							BaseEntity bean = (BaseEntity) response;
							String status = bean.getStatus();
							if ("0131".equals(status)) {
								transferDmoney();
							} else if (ErrorCodeChecker.isTokenError(status)) {//token错误
								new AccessTimeOut(context) {

									@Override
									public void reRequest() {
										registerUser();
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

	/**
	 * Chooses the next step from the status alone. "0141" goes straight to transferDmoney, "0113"
	 * goes through registerUser first, and a token error retries checkUser after re-login. Any
	 * other status, a null response or a network error shows no message and makes no transfer.
	 */
	private void checkUser() {
		Map<String, String> textParams = new LinkedHashMap<String, String>();
		textParams.put("number", phoneInput.getText().toString());
		HttpClient.request(context, "get", "https://service.shop.example/stores/stores", "/BsStoresAccountsService/isUser", textParams,
				BaseEntity.class, new ResponseCallback() {

					@Override
					public void onResponse(Object response) {
						if (response != null) {
							BaseEntity bean = (BaseEntity) response;
							String status = bean.getStatus();
							if ("0141".equals(status)) {
								transferDmoney();
							} else if ("0113".equals(status)) {
								registerUser();
							} else if (ErrorCodeChecker.isTokenError(status)) {//token错误
								new AccessTimeOut(context) {

									@Override
									public void reRequest() {
										checkUser();
									}

									// Unlike the other requests in this screen, a failed re-login
									// here does not finish the screen.
									@Override
									public void reLoginError() {
									}

                                }.loginToken(0);
							}
						}
					}
				}, new ErrorCallback() {

					@Override
					public void error(String msg) {
					}
				});
	}

	/**
	 * Confirmation starts the checkUser chain; the dialog is not dismissed at this point.
	 */
	@Override
	public void onYesClicked() {
		checkUser();
	}

	@Override
	public void onNoClicked() {
		dialog.dismiss();
	}

	/**
	 * Checks run in order and stop at the first failure: empty phone, a length other than 11,
	 * empty amount, then an amount above the shown balance. Example: with balance text "50", an
	 * amount of "60" gives 50 < 60 and shows the over-limit toast, while "50" passes and opens the
	 * dialog.
	 */
	private void submit(){
		if(TextUtils.isEmpty(phoneInput.getText())){
			ToastUtils.showToast(context,"请输手机号");
		}else if(phoneInput.getText().length()!=11){
			ToastUtils.showToast(context,"请输入正确的手机号");
		}else if(TextUtils.isEmpty(countInput.getText())){
			ToastUtils.showToast(context,"请输入送出云票数");
		}else if(Integer.parseInt(dmoneyView.getText().toString())<Integer.parseInt(countInput.getText().toString())){
			ToastUtils.showToast(context,"您送出的云票超限，请重新填写");
		}else {
			// Every valid submit creates a new dialog and stores it in the field, and the later
			// callbacks dismiss whichever dialog the field holds.
			dialog = new PromptDialog(context);
			dialog.setTitle(UserPrefs.getInstance().getUserName());
			dialog.setNoListener(this);
			dialog.setYesListener(this);
			dialog.setMessage("送出"+countInput.getText()+"云票");
			dialog.show();
		}
	}
}
