/*
 * Verifies the merchant's phone by SMS code before an edit or add screen for a bank card or Alipay
 * account. The phone shown comes from UserPrefs.getUserName. requestSendCode asks the service to
 * send a code and starts a countdown on the send button. verifyCode checks the entered code, and
 * on a status of "1" it starts the screen chosen by the "id" extra and finishes. Both requests
 * retry through AccessTimeOut on a token error. The "type" and "notAdd" extras are passed on so
 * the next screen knows where to go after saving.
 */
package com.dordera.yunniunet.store.Submenu.menu.mybank;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dordera.yunniunet.store.R;
import com.dordera.yunniunet.store.base.BaseActivity;
import com.dordera.yunniunet.store.base.BaseEntity;
import com.dordera.yunniunet.store.common.utils.SmsCountDownTimer;
import com.dordera.yunniunet.store.common.utils.ToastUtils;
import com.dordera.yunniunet.store.common.utils.UserPrefs;
import com.dordera.yunniunet.store.http.ErrorCallback;
import com.dordera.yunniunet.store.http.HttpClient;
import com.dordera.yunniunet.store.http.ResponseCallback;
import com.dordera.yunniunet.store.http.status.ErrorCodeChecker;
import com.dordera.yunniunet.store.http.token.AccessTimeOut;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 商户手机号短信验证
 */
public class AddCradVerificationActivity extends BaseActivity {
    private TextView titleView;
    private TextView telView;
    private EditText codeInput;
    private Button sendCodeButton;
    private Context context;
    private String phone;
    private int type;
    /**
     * Comes from the intent extra "id", default 0, and is matched against the kind constants below
     * to choose the next screen.
     */
    private int targetId;
    /**
     * 1 opens EditActivity, 2 opens AddBanklActivity and 3 opens AddAlipayActivity. Any other
     * value, including the default 0, opens nothing.
     */
    private final int kindEdit = 1;
    private final int kindAddBank = 2;
    private final int kindAddAlipay = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_crad_verification);
        initViews();
        initData();
    }

    public void initViews() {
        context = this;
        findViewById(R.id.back_button).setOnClickListener(this);
        sendCodeButton = (Button)findViewById(R.id.bt_code_login);
        codeInput = (EditText)findViewById(R.id.et_avc_code);
        sendCodeButton.setOnClickListener(this);
        findViewById(R.id.bt_aacv_next).setOnClickListener(this);
        titleView=(TextView)findViewById(R.id.title_textview);
        titleView.setText("商户手机号认证");
        // When no user name is stored, a placeholder text is shown instead of a number.
        phone = UserPrefs.getInstance().getUserName();
        telView = (TextView)findViewById(R.id.tv_aacv_tel);
        if (!TextUtils.isEmpty(phone)) {
            telView.setText(phone);
        } else {
            telView.setText("无商家手机号信息");
        }
    }

    public void initData() {
        type = getIntent().getIntExtra("type", 0);
        targetId = getIntent().getIntExtra("id", 0);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_code_login:
                // The code is sent to whatever telView currently shows; UserPrefs is not read
                // again.
                if (!TextUtils.isEmpty(telView.getText().toString())) {
                    requestSendCode();
                }else {
                    ToastUtils.showToast(context,"获取商家手机号失败，无法验证");
                }
                break;
            case R.id.bt_aacv_next:
                // verifyCode is called only when the code field is not empty.
                if (!TextUtils.isEmpty(codeInput.getText().toString())) {
                    verifyCode();
                } else {
                    ToastUtils.showToast(context, "请输入短信验证码");
                }
                break;
            case R.id.back_button:
                finish();
                break;
        }
    }

    /**
     * 请求获取验证码
     */
    private void requestSendCode() {
        Map<String, String> param = new LinkedHashMap<String, String>();
        // The mobile sent is the text of telView, the same value verifyCode sends later.
        param.put("mobile", telView.getText().toString());
        HttpClient.request(context, "get", "https://service.storeapp.example/stores/stores",
                "/BsStoresAccountsService/sendMobileVerificationCode", param,
                BaseEntity.class, new ResponseCallback() {
                    @Override
                    public void onResponse(Object response) {
                        if (response != null) {
                            BaseEntity entity = (BaseEntity) response;
                            String status = entity.getStatus();
                            if ("1".equals(status)) {
                                ToastUtils.showToast(context, "短信验证码发送成功");
                                // A new SmsCountDownTimer is started on the send button after each
                                // successful send.
                                new SmsCountDownTimer(sendCodeButton).start();
                            } else if (ErrorCodeChecker.isTokenError(status)) {
                                // reRequest sends the code again to the number telView shows;
                                // reLoginError does nothing.
                                new AccessTimeOut(context) {
                                    @Override
                                    public void reRequest() {
                                        requestSendCode();
                                    }

                                    @Override
                                    public void reLoginError() {
                                    }
                                }.loginToken(0);
                            } else {
                                // Any other status shows the server's message.
                                ToastUtils.showToast(context, entity.getMsg());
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
     * 校验短信验证码
     */
    private void verifyCode() {
        Map<String, String> param = new LinkedHashMap<String, String>();
        // The mobile is read from telView as in requestSendCode, so both requests name the same
        // number.
        param.put("mobile", telView.getText().toString());
        param.put("verificationCode", codeInput.getText().toString());
        HttpClient.request(context, "get", "https://service.storeapp.example/stores/stores",
                "/BsStoresAccountsService/validateVerificationCodeForVertifyTel", param,
                BaseEntity.class, new ResponseCallback() {
                    @Override
                    public void onResponse(Object response) {
                        if (response != null) {
                            BaseEntity entity = (BaseEntity) response;
                            String status = entity.getStatus();
                            if (TextUtils.equals("1", status)) {
                                ToastUtils.showToast(context, "验证成功");
                                // The intent stays null when targetId matches no kind. In that
                                // case the screen just finishes after the success toast.
                                Intent intent = null;
                                switch (targetId) {
                                    case kindEdit:
                                        intent = new Intent(context, EditActivity.class);
                                        // The bankInfo extra is passed on unchanged as a
                                        // Serializable for the edit screen.
                                        intent.putExtra("bankInfo",getIntent().getSerializableExtra("bankInfo"));
                                        break;
                                    case kindAddBank:
                                        intent = new Intent(context, AddBanklActivity.class);
                                        intent.putExtra("notAdd",getIntent().getIntExtra("notAdd",0));
                                        // For example, with id 2 and no type extra (0),
                                        // AddBanklActivity gets type 1, so a later successful add
                                        // opens MyBankActivity. With a nonzero type, no type extra
                                        // is passed on, so that screen reads 0.
                                        if (type == 0) {
                                            intent.putExtra("type", 1);
                                        }
                                        break;
                                    case kindAddAlipay:
                                        intent = new Intent(context, AddAlipayActivity.class);
                                        intent.putExtra("notAdd",getIntent().getIntExtra("notAdd",0));
                                        if (type == 0) {
                                            intent.putExtra("type", 1);
                                        }
                                        break;
                                }
                                if (intent != null) {
                                    startActivity(intent);
                                }
                                // On success this screen always finishes, whether or not another
                                // screen was started, so going back skips the verification.
                                finish();
                            } else if (ErrorCodeChecker.isTokenError(status)) {
                                // reRequest calls verifyCode again with the current code text;
                                // reLoginError does nothing.
                                new AccessTimeOut(context) {
                                    @Override
                                    public void reRequest() {
                                        verifyCode();
                                    }

                                    @Override
                                    public void reLoginError() {
                                    }
                                }.loginToken(0);
                            } else {
                                    // Any other status, such as a wrong code, shows the server's
                                    // message and keeps the screen open so the code can be entered
                                    // again.
                                    ToastUtils.showToast(context, entity.getMsg());
                            }
                        }
                    }
                }, new ErrorCallback() {
                    @Override
                    public void error(String message) {
                    }
                });
    }

}
