/*
 * Runs the first step of merchant sign-up. It requests an SMS code for the typed phone number,
 * then checks the number and code with the server, and on success opens RegisterShopActivity with
 * the returned uid and the phone. Both requests go through HttpClient.request with a response
 * callback and an error callback. In both, status "1" means success, and a token error (per
 * ErrorCodeChecker) starts an AccessTimeOut re-login that repeats the same request or closes the
 * activity. initViews must run before setupViews, which uses the views it finds.
 */
package com.dordera.yunniunet.store.shopregister;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dordera.yunniunet.store.R;
import com.dordera.yunniunet.store.base.BaseActivity;
import com.dordera.yunniunet.store.base.BaseEntity;
import com.dordera.yunniunet.store.common.utils.SmsCountDownTimer;
import com.dordera.yunniunet.store.common.utils.ToastUtils;
import com.dordera.yunniunet.store.http.ErrorCallback;
import com.dordera.yunniunet.store.http.HttpClient;
import com.dordera.yunniunet.store.http.ResponseCallback;
import com.dordera.yunniunet.store.http.status.ErrorCodeChecker;
import com.dordera.yunniunet.store.http.token.AccessTimeOut;
import com.dordera.yunniunet.store.login.entity.VerificationCodeRegisterEntity;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 手机号注册
 */

public class PhoneRegisterActivity extends BaseActivity {

    private TextView titleView; // 标题
    private EditText phoneInput; // 手机号
    private EditText codeInput;// 验证码
    private Button obtainCodeButton; //获取验证码
    private Button nextButton; // 下一步

    /**
     * Set in setupViews and used by every request and toast, so it is null until setupViews runs.
     */
    private Context context;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_register);
        initViews();
        setupViews();
    }

    public void initViews() {
        titleView = (TextView) findViewById(R.id.title_textview);
        phoneInput = (EditText) findViewById(R.id.et_pr_phone);
        codeInput = (EditText) findViewById(R.id.et_pr_code);
        obtainCodeButton = (Button) findViewById(R.id.bt_pr_obtaincode);
        nextButton = (Button) findViewById(R.id.bt_pr_next);
    }

    public void setupViews() {
        context = this;
        titleView.setText("我要加盟");
        findViewById(R.id.back_button).setOnClickListener(this);
        obtainCodeButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_pr_obtaincode: //发送验证码
                requestVerificationCode();
                break;
            case R.id.bt_pr_next: // 下一步
                validateVerificationCode();
                break;
            case R.id.back_button:
                finish();
                break;
        }
    }


    /**
     * 获取验证码
     */
    private void requestVerificationCode() {
        // The phone text is read at call time, so a retry from reRequest sends whatever is typed
        // then.
        final String phone = phoneInput.getText().toString();
        // LinkedHashMap keeps the parameters in insertion order.
        Map params = new LinkedHashMap();
        params.put("mobile", phone);

        // The response is parsed as BaseEntity and passed to onResponse. Failures reported through
        // ErrorCallback show their message as a toast.
        HttpClient.request(context,"get", "https://service.store-api.example/stores/stores",
                "/BsStoresAccountsService/sendVerificationCodeForBsAppli", params, BaseEntity.class,
                new ResponseCallback() {
                    @Override
                    public void onResponse(Object obj) {
                        // A null response is ignored, with no message to the user.
                        if (obj != null) {
                            BaseEntity entity = (BaseEntity) obj;
                            String status = entity.getStatus();
                            String msg = entity.getMsg();
                            if (status.equals("1")) {
                                ToastUtils.showToast(context,getStringById(R.string.verification_code_ok));
                                // Starts a countdown tied to the obtain-code button after the code
                                // has been sent.
                                new SmsCountDownTimer(obtainCodeButton).start();
                            } else if (ErrorCodeChecker.isTokenError(status)) {
                                // On a token error, AccessTimeOut handles re-login. Its reRequest
                                // calls this method again, and reLoginError closes the screen.
                                new AccessTimeOut(context) {
                                    @Override
                                    public void reRequest() {
                                        requestVerificationCode();
                                    }
                                    @Override
                                    public void reLoginError() {
                                        PhoneRegisterActivity.this.finish();
                                    }
                                }.loginToken(0);
                            }else if ("0119".equals(status)) {
                                ToastUtils.showToast(context,msg);
                            } else {
                                ToastUtils.showToast(context,entity.getMsg());
                            }
                        }
                    }
                }, new ErrorCallback() {
                    @Override
                    public void error(String message) {
                        ToastUtils.showToast(context,message);
                    }
                });
    }

    /**
     * 验证码验证
     */
    private void validateVerificationCode() {
       // Both inputs are read fresh on each call, including retries started by AccessTimeOut.
       final String phone = phoneInput.getText().toString();
        String code = codeInput.getText().toString();

        // Empty phone or code stops here with a toast, and no request is sent.
        if (TextUtils.isEmpty(phone)||TextUtils.isEmpty(code)) {
            ToastUtils.showToast(context,"手机号码或验证码不能为空");
            return;
        }
        final Map params = new LinkedHashMap();
        params.put("mobile", phone);
        params.put("verificationCode", code);
        // A fixed inviteId is always sent with the phone and code.
        params.put("inviteId", "-110");

        HttpClient.request(context, "get", "https://service.store-api.example/stores/stores",
                "/BsStoresAccountsService/validateVerificationCode", params, VerificationCodeRegisterEntity.class,
                new ResponseCallback() {
                    @Override
                    public void onResponse(Object obj) {
                        if (obj != null) {
                            VerificationCodeRegisterEntity entity = (VerificationCodeRegisterEntity) obj;
                            String status = entity.getStatus();
                            if (status.equals("1")) {
                                // The uid comes from the response's data object and is passed on
                                // together with the phone as "uid" and "utel".
                                String uid = entity.getData().getUid();
                                Log.d("uid",uid);
                                Intent intent = new Intent(context,RegisterShopActivity.class);
                                intent.putExtra("uid",uid);
                                intent.putExtra("utel",phone);
                                // This activity is not finished, so it stays on the back stack
                                // under RegisterShopActivity.
                                context.startActivity(intent);
                            } else if (ErrorCodeChecker.isTokenError(status)) {
                                // On a token error, re-login calls this validation again on
                                // success, or closes the activity if re-login fails.
                                new AccessTimeOut(context) {
                                    @Override
                                    public void reRequest() {
                                        validateVerificationCode();
                                    }
                                    @Override
                                    public void reLoginError() {
                                        PhoneRegisterActivity.this.finish();
                                    }
                                }.loginToken(0);
                            } else {
                                // Any other status shows the server's message and leaves the user
                                // on this screen.
                                ToastUtils.showToast(context,entity.getMsg());
                            }
                        }
                    }
                }, new ErrorCallback() {
                    @Override
                    public void error(String message) {
                        ToastUtils.showToast(context,message);
                    }
                });
    }
}
