/*
 * Binds a WeChat identity to a phone number and then logs the user into a store. The user asks for
 * an SMS code for the typed phone, then submits the phone and code together with the unionId,
 * nickName and headImageUrl extras from the launching Intent. On success the code logs in by
 * unionId to get tokens and fetches the user's stores. It then picks a store directly or through a
 * dialog, and either opens the pending-review screen or loads store info, saves it to UserPrefs
 * and starts MainActivity. Each step starts inside the previous request's success callback, so the
 * order is kept by chaining, and the fields uid, bsId, employeesId and selectedIndex carry state
 * from store selection into loadStoreInfo.
 */
package com.dordera.yunniunet.store.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.dordera.yunniunet.store.MainActivity;
import com.dordera.yunniunet.store.R;
import com.dordera.yunniunet.store.base.BaseActivity;
import com.dordera.yunniunet.store.base.BaseEntity;
import com.dordera.yunniunet.store.common.utils.ToastUtils;
import com.dordera.yunniunet.store.common.utils.SelectStoresDialog;
import com.dordera.yunniunet.store.common.utils.UserPrefs;
import com.dordera.yunniunet.store.common.utils.SmsCountDownTimer;
import com.dordera.yunniunet.store.http.HttpClient;
import com.dordera.yunniunet.store.http.ErrorCallback;
import com.dordera.yunniunet.store.http.ResponseCallback;
import com.dordera.yunniunet.store.http.status.ErrorCodeChecker;
import com.dordera.yunniunet.store.http.token.AccessTimeOut;
import com.dordera.yunniunet.store.http.token.TokenBean;
import com.dordera.yunniunet.store.login.entity.UserDefaultInfoEntity;
import com.dordera.yunniunet.store.shopregister.RegisterShopActivity;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * BaseActivity's onClick is passed this activity as the listener, so BaseActivity is a
 * View.OnClickListener; it also supplies setTitleText and getStringById used here.
 */
public class BindWechatActivity extends BaseActivity {

    private EditText phoneEditText, codeEditText;
    private Button obtainCodeButton, nextButton;
    private Context context;
    //待审核
    private final String waitCheckLoginState = "0105";
    /**
     * Written by saveStoreSelection and read by loadStoreInfo, including when loadStoreInfo is
     * re-run after a token refresh.
     */
    private String uid;
    /**
     * employeesId keeps its previous value when a selected store carries an empty employeesId.
     */
    private String bsId,employeesId;
    /**
     * Set by the store dialog's selection callback and read on confirm; it starts at 0, so
     * confirming without tapping a row enters the first store.
     */
    private int selectedIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_wechat);
        // initViews must run first, because initListeners attaches listeners to the buttons it
        // looks up.
        initViews();
        initListeners();
    }

    public void initViews() {
        setTitleText("绑定手机号");
        phoneEditText = (EditText) findViewById(R.id.et_pr_phone);
        codeEditText = (EditText) findViewById(R.id.et_pr_code);
        obtainCodeButton = (Button) findViewById(R.id.bt_pr_obtaincode);
        nextButton = (Button) findViewById(R.id.bt_pr_next);
    }

    public void initListeners() {
        // Every request, toast and Intent in this class uses this context, so it is set here,
        // before either button can be clicked.
        context = this;
        obtainCodeButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.bt_pr_obtaincode:
                sendVerificationCode();
                break;
            case R.id.bt_pr_next:
                bindWechat();
                break;
        }
    }

    /**
     * 发送验证码
     */
    private void sendVerificationCode() {
        // The phone is sent exactly as typed, as the mobile parameter of a GET request.
        String phone = phoneEditText.getText().toString();
        Map<String, String> map = new LinkedHashMap<>();
        map.put("mobile", phone);
        HttpClient.request(context,
                "get",
                "https://service.store-api.example/stores/stores",
                "/UserBindWechatService/sendMobileVerificationCodeForWechat",
                map,
                BaseEntity.class,
                new ResponseCallback() {
                    @Override
                    public void onResponse(Object object) {
                        if (object != null) {
                            BaseEntity baseEntity = (BaseEntity) object;
                            String status = baseEntity.getStatus();
                            String msg = baseEntity.getMsg();
                            // Status "1" means the code was sent; the countdown is bound to the
                            // obtain-code button, so the timer runs on that view.
                            if (status.equals("1")) {
                                ToastUtils.showToast(context, getStringById(R.string.verification_code_ok));
                                new SmsCountDownTimer(obtainCodeButton).start();
                            } else {
                                // For a token error, AccessTimeOut.loginToken(0) renews the login;
                                // on success reRequest repeats this whole method, and if renewal
                                // fails the activity closes.
                                if (ErrorCodeChecker.isTokenError(status)) {
                                    new AccessTimeOut(context) {
                                        @Override
                                        public void reRequest() {
                                            sendVerificationCode();
                                        }

                                        @Override
                                        public void reLoginError() {
                                            finish();
                                        }
                                    }.loginToken(0);
                                } else if ("0119".equals(status)) {
                                    ToastUtils.showToast(context, msg);
                                } else {
                                    ToastUtils.showToast(context, baseEntity.getMsg());
                                }
                            }

                        }
                    }
                },
                new ErrorCallback() {
                    @Override
                    public void error(String message) {
                        ToastUtils.showToast(context, message);
                    }
                });
    }

    /**
     * 微信登录过后，绑定微信号至系统
     */
    private void bindWechat() {
        String phone = phoneEditText.getText().toString();
        String code = codeEditText.getText().toString();
        // Both fields are required; TextUtils.isEmpty treats null and "" alike, so blank input
        // stops here with a toast and no request is made.
        if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(code)) {
            ToastUtils.showToast(context, "手机号码或验证码不能为空");
            return;
        }
        Map<String, String> map = new LinkedHashMap<>();
        map.put("uTel", phone);
        map.put("verificationCode", code);
        // These three extras come from the Intent that started this screen; loginByWechat reads
        // them again and forwards them if it has to reopen this screen.
        map.put("unionId", getIntent().getStringExtra("unionId"));
        map.put("nickName", getIntent().getStringExtra("nickName"));
        map.put("headImageUrl", getIntent().getStringExtra("headImageUrl"));
        HttpClient.request(context,
                "post",
                "https://service.store-api.example/stores/stores",
                "/UserBindWechatService/bindWechat",
                map,
                BaseEntity.class,
                new ResponseCallback() {
                    @Override
                    public void onResponse(Object object) {
                        if (object != null) {
                            BaseEntity baseEntity = (BaseEntity) object;
                            String status = baseEntity.getStatus();
                            // A successful bind goes straight on to a WeChat login using the same
                            // unionId, nickName and headImageUrl extras.
                            if (status.equals("1")) {
                                loginByWechat(getIntent().getStringExtra("unionId"),
                                        getIntent().getStringExtra("nickName"),
                                        getIntent().getStringExtra("headImageUrl"));
                            } else {
                                if (ErrorCodeChecker.isTokenError(status)) {
                                    new AccessTimeOut(context) {
                                        @Override
                                        public void reRequest() {
                                            // Retrying calls bindWechat again, so the phone and
                                            // code are re-read from the fields rather than reused.
                                            bindWechat();
                                        }

                                        @Override
                                        public void reLoginError() {
                                            finish();
                                        }
                                    }.loginToken(0);
                                }else{
                                    ToastUtils.showToast(context, baseEntity.getMsg());
                                }
                            }

                        }
                    }
                },
                new ErrorCallback() {
                    @Override
                    public void error(String message) {
                        ToastUtils.showToast(context, message);
                    }
                });
    }

    /**
     * 微信登录
     */
    private void loginByWechat(final String unionId, final String nickName, final String headImageUrl) {
        // Logs in by unionId alone, sending the client id and secret with it; the phone and code
        // play no part in this request.
        Map<String, String> map = new LinkedHashMap<>();
        map.put("clientId", "YOUR_CLIENT_ID");
        map.put("clientSecret", "YOUR_CLIENT_SECRET");
        map.put("unionId", unionId);
        HttpClient.request(context,
                "get",
                "https://service.store-api.example",
                "/oauth2/oauth2/storeLoginByWechat",
                map,
                TokenBean.class,
                new ResponseCallback() {
                    @Override
                    public void onResponse(Object object) {
                        if (object != null) {
                            TokenBean tokenBean = (TokenBean) object;
                            String token = tokenBean.getAccess_token();
                            String refreshToken = tokenBean.getRefresh_token();
                            String error = tokenBean.getError();
                            // The refresh token is stored whenever one is returned, even when the
                            // flow then goes to registration or no access token comes back.
                            if (!TextUtils.isEmpty(refreshToken)) {
                                UserPrefs.getInstance().setRefreshToken(refreshToken);
                            }
                            if (!TextUtils.isEmpty(token)) {
                                // With loginState "0107" the access token is not saved; the uid
                                // and uTel go to RegisterShopActivity and this screen closes.
                                if(TextUtils.equals("0107", tokenBean.getLoginState())){
                                    Intent intent = new Intent(context, RegisterShopActivity.class);
                                    intent.putExtra("uid",tokenBean.getUid());
                                    intent.putExtra("utel",tokenBean.getuTel());
                                    context.startActivity(intent);
                                    finish();
                                }else{
                                    // The access token is saved before the store list request is
                                    // sent.
                                    UserPrefs.getInstance().setAccessToken(token);
                                    queryStoreList(tokenBean.getUid());
                                }
                            } else if (!TextUtils.isEmpty(error)) {
                                // With error_description "0143" a new BindWechatActivity opens
                                // with the same WeChat data, and this one is not finished; any
                                // other error description is shown as a toast.
                                if(TextUtils.equals("0143", tokenBean.getError_description())){
                                    Intent intent = new Intent(context, BindWechatActivity.class);
                                    intent.putExtra("unionId", unionId);
                                    intent.putExtra("nickName", nickName);
                                    intent.putExtra("headImageUrl", headImageUrl);
                                    startActivity(intent);
                                }else{
                                    ToastUtils.showToast(context, tokenBean.getError_description());
                                }
                            }
                        }
                    }
                },
                new ErrorCallback() {
                    @Override
                    public void error(String message) {

                    }
                },true);
    }

    /**
     * 查询店铺列表
     *
     * @param uid
     */
    private void queryStoreList(String uid) {
        Map<String, String> map = new LinkedHashMap<>();
        map.put("uid", uid);
        HttpClient.request(context,
                "get",
                "https://service.store-api.example/stores/stores",
                "/BsStoresAccountsService/getStoreListByUid",
                map,
                TokenBean.class,
                new ResponseCallback() {
                    @Override
                    public void onResponse(Object object) {
                        if (object != null) {
                            TokenBean tokenBean = (TokenBean) object;
                            // A null list does nothing. Exactly one store is entered at once. Any
                            // other size, including zero, shows the picker. With three stores,
                            // tapping the second sets selectedIndex to 1, and confirming enters
                            // storeList.get(1).
                            if (TextUtils.equals("1", tokenBean.getStatus())) {
                                final List<TokenBean.StoreData> storeList = tokenBean.getData();
                                if (storeList != null) {
                                    if (storeList.size() == 1) {
                                        enterStore(storeList.get(0));
                                    } else {
                                        SelectStoresDialog storesDialog = new SelectStoresDialog(context);
                                        storesDialog.setStoreList(storeList);
                                        storesDialog.setOnStoreSelectListener(new SelectStoresDialog.OnStoreSelectListener() {
                                            @Override
                                            public void onStoreSelected(int position) {
                                                selectedIndex = position;
                                            }

                                            @Override
                                            public void onConfirm() {
                                                // The dialog also opens for an empty list, and this
                                                // guard makes confirm do nothing in that case
                                                // instead of calling get on an empty list.
                                                if (!storeList.isEmpty()) {
                                                    enterStore(storeList.get(selectedIndex));
                                                }
                                            }
                                        });
                                        storesDialog.show();
                                    }
                                }
                            } else {
                                ToastUtils.showToast(context, tokenBean.getMsg());
                            }

                        }
                    }
                },
                new ErrorCallback() {
                    @Override
                    public void error(String message) {
                    }
                });
    }

    /**
     * 进入店铺
     *
     * @param storeData
     */
    private void enterStore(TokenBean.StoreData storeData) {
        // The switch compares loginState strings: "0105" opens WaitCheckActivity with the bsId and
        // leaves this screen open, and every other state continues to saveStoreSelection.
        switch (storeData.getLoginState()) {
            //待审核
            case waitCheckLoginState:
                Intent intent = new Intent(context, WaitCheckActivity.class);
                intent.putExtra("bsId", storeData.getBsId());
                context.startActivity(intent);
                break;
            default:
                saveStoreSelection(storeData);
                break;
        }
    }

    /**
     * The selection must be copied into the fields before loadStoreInfo runs, because that method
     * and its retry read only the fields.
     */
    private void saveStoreSelection(TokenBean.StoreData storeData) {
        uid = storeData.getUid();
        bsId = storeData.getBsId();
        if(!TextUtils.isEmpty(storeData.getEmployeesId()))
        employeesId = storeData.getEmployeesId();
        loadStoreInfo();
    }
    /**
     * 加载商家信息的数据
     */
    protected void loadStoreInfo() {
        Map<String, String> map = new LinkedHashMap<>();
        Log.e("uid",uid);
        // Only bsId is sent; uid is kept in the field so it can be saved to UserPrefs after the
        // response.
        map.put("bsId", bsId);

        HttpClient.request(context,
                "get",
                "https://service.store-api.example/stores/stores",
                "/BsStoresInfosService/getBsBasicInfoById",
                map, //参数
                UserDefaultInfoEntity.class,
                new ResponseCallback() {

                    @Override
                    public void onResponse(Object object) {

                        if (object == null) {
                            return;
                        }
                        UserDefaultInfoEntity entity = (UserDefaultInfoEntity) object;
                        String status = entity.getStatus();
                        // On status "1" the session is saved: the user name is the phone typed on
                        // this screen, the store name and phone come from the response, and uid
                        // and bsId come from the selected store.
                        if (status.equals("1")) {

                            UserDefaultInfoEntity.UserDefaultInfo userInfoEntity = entity.getData();
                            if (!TextUtils.isEmpty(employeesId))
                                UserPrefs.getInstance().setEmployeesId(employeesId);
                            UserPrefs.getInstance().setUserName(phoneEditText.getText().toString());
                            UserPrefs.getInstance().setStoreName(userInfoEntity.getStoreName());
                            UserPrefs.getInstance().setUserId(uid);
                            UserPrefs.getInstance().setBsId(bsId);
                            UserPrefs.getInstance().setUserTel(userInfoEntity.getStoreTel());
                            // NEW_TASK together with CLEAR_TASK removes the login screens from the
                            // back stack, so Back from MainActivity does not return here.
                            startActivity(new Intent(context, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                            finish();
                        } else {
                            if (ErrorCodeChecker.isTokenError(status)) {
                                // A retry reads the same fields, so the selected store is
                                // reloaded; if renewal fails, nothing happens and this screen
                                // stays open.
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
                                ToastUtils.showToast(context, entity.getMsg());
                            }
                        }

                    }
                },

                new ErrorCallback() {

                    @Override
                    public void error(String message) {
                    }
                });
    }
}
