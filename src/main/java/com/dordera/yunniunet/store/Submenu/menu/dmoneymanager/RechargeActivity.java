/*
 * Takes a recharge amount, shows five times that amount, and submits a prepaid order to the
 * server, which returns payment parameters. For WeChat, a PayReq is handed to the WeChat app and
 * the outcome comes back later as a broadcast caught by wxResultReceiver. For Alipay, payV2 runs
 * on a worker thread and its result map is posted to payHandler on the main thread. Both success
 * paths end in onPaySuccess. The receiver is registered in initData and unregistered in onDestroy,
 * so those two calls must stay paired.
 */
package com.dordera.yunniunet.store.Submenu.menu.dmoneymanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.dordera.yunniunet.store.R;
import com.dordera.yunniunet.store.Submenu.menu.dmoneymanager.entity.PayResult;
import com.dordera.yunniunet.store.Submenu.menu.dmoneymanager.entity.SubmitCouponOrderEntity;
import com.dordera.yunniunet.store.base.BaseActivity;
import com.dordera.yunniunet.store.common.utils.ToastUtils;
import com.dordera.yunniunet.store.common.utils.UserPrefs;
import com.dordera.yunniunet.store.http.ErrorCallback;
import com.dordera.yunniunet.store.http.HttpClient;
import com.dordera.yunniunet.store.http.ResponseCallback;
import com.dordera.yunniunet.store.http.status.ErrorCodeChecker;
import com.dordera.yunniunet.store.http.token.AccessTimeOut;

import java.util.LinkedHashMap;
import java.util.Map;

public class RechargeActivity extends BaseActivity implements TextWatcher {
    private EditText amountInput;
    private TextView moneyView;
    private TextView titleView;

    private Context context;
    private String storeId, amount;

    private IWXAPI wxApi;

    /**
     * These strings are sent to the server as payType and also choose the payment branch when the
     * response arrives.
     */
    private final String weChatPayType = "weChat_app";
    private final String aliPayType = "aliPay";

    /**
     * The handler is created while the activity is being constructed, so it runs on the main
     * thread. There it can show toasts and start activities for the result posted by the Alipay
     * thread.
     */
    private Handler payHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    // msg.obj is the map returned by payV2; only what 0 is posted, so no other
                    // message reaches this cast.
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    String resultInfo = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultInfo, "9000")) {
                        onPaySuccess();
                        Toast.makeText(RechargeActivity.this, "支付成功", Toast.LENGTH_SHORT).show();
                    } else {
                        // "8000"代表支付结果确认中，其余代表支付失败
                        if (TextUtils.equals(resultInfo, "8000")) {
                            Toast.makeText(context, "支付结果确认中", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(RechargeActivity.this, "支付失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
            }
        }
    };

    private BroadcastReceiver wxResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //微信支付成功与失败的广播
            int resCode = intent.getIntExtra("respCode", -1);
            switch (resCode) {
                case 0://支付成功
                    // The amount is cleared before leaving, so the field is empty if the screen is
                    // shown again.
                    amountInput.setText("");
                    onPaySuccess();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recharge);
        // wxApi must exist before any submit, because the WeChat branch of submitRecharge checks
        // installation and sends the request through it.
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
        wxApi.registerApp("YOUR_WECHAT_APP_ID");
        initViews();
        initData();
    }

    @Override
    public void initViews() {
        context = this;
        titleView = findViewById(R.id.title_textview);
        amountInput = findViewById(R.id.et_r_dmoney);
        moneyView = findViewById(R.id.tv_r_money);
        amountInput.addTextChangedListener(this);

        titleView.setText("充值");
        findViewById(R.id.back_button).setOnClickListener(this);
        findViewById(R.id.bt_r_submit).setOnClickListener(this);
    }

    @Override
    public void initData() {
        IntentFilter filter = new IntentFilter();
        // The receiver only hears broadcasts sent with this exact action string and a respCode
        // extra.
        filter.addAction("com.tencent.wechat.pay");
        registerReceiver(wxResultReceiver, filter);

        storeId = UserPrefs.getInstance().getBsId();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_r_submit:
                // Submitting always asks for WeChat payment. An empty amount is rejected here,
                // before any request is made.
                if (!TextUtils.isEmpty(amountInput.getText().toString())) {
                    submitRecharge(weChatPayType);
                } else {
                    ToastUtils.showToast(context, "请填写充值金额");
                }
                break;
            case R.id.back_button:
                finish();
                break;
        }
    }

    private void submitRecharge(final String payType) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("employees", "-110");
        params.put("bsId", storeId);
        // This sends the calculated value shown in moneyView, not the typed amount: typing 20
        // sends "100".
        params.put("uDmoney", moneyView.getText().toString());
        params.put("payType", payType);
        HttpClient.request(context, "get", "https://service.shop.example/stores/stores",
                "/BsStoresDmoneyService/prepaidDmoney", params,
                SubmitCouponOrderEntity.class, new ResponseCallback() {
                    @Override
                    public void onResponse(Object object) {
                        if (null != object) {
                            SubmitCouponOrderEntity entity = (SubmitCouponOrderEntity) object;
                            String status = entity.getStatus();
                            if ("1".equals(status)) {
                                // This check runs first, so the WeChat branch below is reached
                                // only with non-null data and a non-empty appId.
                                if (TextUtils.equals(weChatPayType, payType)
                                        && (entity.getData() == null
                                        || TextUtils.isEmpty(entity.getData().getAppId()))) {
                                    //获取微信支付参数失败
                                    ToastUtils.showToast(context, "获取支付参数失败");
                                } else if (TextUtils.equals(payType, weChatPayType)) { //微信支付
                                    // Checking for the app first lets the user see a specific
                                    // message instead of a failed send.
                                    if (wxApi.isWXAppInstalled()) {
                                        PayReq request = new PayReq();
                                        request.appId = entity.getData().getAppId();
                                        request.packageValue = entity.getData().getPackageValue();
                                        request.partnerId = entity.getData().getPartnerId();
                                        request.prepayId = entity.getData().getPrepayId();
                                        request.nonceStr = entity.getData().getNonceStr();
                                        request.timeStamp = entity.getData().getTimeStamp();
                                        request.sign = entity.getData().getPaySign();
                                        // A true result only means the request was handed to
                                        // WeChat; the payment outcome comes later through
                                        // wxResultReceiver.
                                        if (wxApi.sendReq(request)) {
                                            ToastUtils.showToast(context, "正在跳转微信客户端");
                                        } else {
                                            ToastUtils.showToast(context, "打开微信客户端失败");
                                        }
                                    } else {
                                        ToastUtils.showToast(context, "您尚未安装微信客户端");
                                    }
                                } else if (TextUtils.equals(payType, aliPayType)) { //支付宝支付
                                    final String orderString = entity.getData().getOrderString();
                                    // payV2 waits for the payment to finish, so it runs on its own
                                    // thread, and the result goes back to the main thread through
                                    // payHandler.
                                    Thread payThread = new Thread() {
                                        @Override
                                        public void run() {
                                            super.run();
                                            PayTask alipay = new PayTask(RechargeActivity.this);
                                            Map<String, String> result = alipay.payV2(orderString, true);

                                            Message msg = new Message();
                                            msg.what = 0;
                                            msg.obj = result;
                                            payHandler.sendMessage(msg);
                                        }
                                    };
                                    payThread.start();
                                }
                            } else if (ErrorCodeChecker.isTokenError(status)) { //token过期或身份认证失败
                                // After the token is renewed, the order is submitted again with
                                // the same payType.
                                new AccessTimeOut(context) { //访问失败执行的操作
                                    @Override
                                    public void reRequest() {
                                        submitRecharge(payType);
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

    @Override
    protected void onDestroy() {
        // This balances the registerReceiver call in initData; the receiver must be unregistered
        // before the activity is destroyed.
        unregisterReceiver(wxResultReceiver);
        super.onDestroy();
    }


    private void onPaySuccess() {
        // Result code 5 tells the calling screen that payment succeeded. The success screen is
        // then opened, and this activity closes so back does not return to the form.
        setResult(5);
        startActivity(new Intent(context, RechargeSuccessActivity.class));
        finish();
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Each edit recalculates the shown value: "12" shows "60", and clearing the field clears
        // the display, which also empties what submitRecharge would send.
        if (!TextUtils.isEmpty(s)) {
            amount = s.toString();
            int dMoney = Integer.parseInt(amount);
            moneyView.setText(dMoney * 5 + "");
        } else {
            moneyView.setText("");
        }

    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
