/*
 * Turns a phone-and-password login or a WeChat login into saved tokens and a chosen store, then
 * opens MainActivity. Both paths end in onLoggedIn, which saves the tokens and either opens
 * RegisterShopActivity or calls queryStoreList. queryStoreList picks a store directly or through
 * SelectStoresDialog, and enterStore then either shows WaitCheckActivity or runs loadStoreInfo,
 * which writes the session to UserPrefs and clears the task. WeChat login has two stages:
 * requestWechatAuth hands off to WeChat, a store_login broadcast brings back a code, and
 * WechatUserTask trades that code off the main thread for the unionid passed to loginByWechat.
 * loginName must be set before loadStoreInfo runs, because it is saved there as the user name.
 */
package com.dordera.yunniunet.store.login;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.dordera.yunniunet.store.MainActivity;
import com.dordera.yunniunet.store.R;
import com.dordera.yunniunet.store.base.BaseActivity;
import com.dordera.yunniunet.store.common.utils.SelectStoresDialog;
import com.dordera.yunniunet.store.common.utils.StringUtils;
import com.dordera.yunniunet.store.common.utils.ToastUtils;
import com.dordera.yunniunet.store.common.utils.UserPrefs;
import com.dordera.yunniunet.store.common.utils.views.PasswordResetHelper;
import com.dordera.yunniunet.store.http.ErrorCallback;
import com.dordera.yunniunet.store.http.GetRequest;
import com.dordera.yunniunet.store.http.HttpClient;
import com.dordera.yunniunet.store.http.JsonParser;
import com.dordera.yunniunet.store.http.ResponseCallback;
import com.dordera.yunniunet.store.http.token.TokenBean;
import com.dordera.yunniunet.store.login.entity.EncryptionPassWord;
import com.dordera.yunniunet.store.login.entity.UserDefaultInfoEntity;
import com.dordera.yunniunet.store.shopregister.PhoneRegisterActivity;
import com.dordera.yunniunet.store.shopregister.RegisterShopActivity;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 登录页：手机号密码登录、微信登录、我要加盟、忘记密码。登录后选择店铺进入首页。
 */
public class WelcomeActivity extends BaseActivity {

    /**
     * Passed to createWXAPI and registerApp and sent as appid in WechatUserTask's first request,
     * so all three uses share one value.
     */
    private static final String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";
    /**
     * Sent only as the secret parameter of WechatUserTask's first request.
     */
    private static final String WECHAT_APP_SECRET = "YOUR_WECHAT_APP_SECRET";

    private EditText phoneEditText, passwordEditText;
    /**
     * Set to this in initViews, and the callbacks and the inner task use it for toasts and
     * intents, so initViews must run before any of them.
     */
    private Context context;
    private PasswordResetHelper passwordResetHelper;
    //待审核
    private final String waitCheckLoginState = "0105";
    /**
     * Index confirmed in SelectStoresDialog; queryStoreList resets it to 0 before showing the
     * dialog, so a confirm with no pick enters the first store.
     */
    private int selectedIndex;
    /**
     * 登录账号（手机号），进入店铺时存为用户名
     */
    private String loginName;

    /**
     * 微信授权结果，由WXEntryActivity发出
     */
    private BroadcastReceiver wechatLoginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A respCode of 0 means success, and a missing extra defaults to -1, which counts as
            // failure. The code is handed to WechatUserTask because the exchange does network I/O.
            if (intent.getIntExtra("respCode", -1) == 0) {
                new WechatUserTask().execute(intent.getStringExtra("code"));
            } else {
                ToastUtils.showToast(context, "微信授权失败");
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        initViews();
        // Registered for the activity's whole life so the result broadcast can arrive after WeChat
        // returns; onDestroy unregisters it.
        registerReceiver(wechatLoginReceiver, new IntentFilter("store_login"));
    }

    /**
     * Prefills phone and password from UserPrefs, which the password login saves on success, and
     * routes all four buttons to onClick.
     */
    public void initViews() {
        context = this;
        phoneEditText = (EditText) findViewById(R.id.et_login_phone);
        passwordEditText = (EditText) findViewById(R.id.et_login_password);
        phoneEditText.setText(UserPrefs.getInstance().getUserName());
        passwordEditText.setText(UserPrefs.getInstance().getPassword());
        findViewById(R.id.bt_login).setOnClickListener(this);
        findViewById(R.id.bt_wechat_login).setOnClickListener(this);
        findViewById(R.id.tv_register).setOnClickListener(this);
        findViewById(R.id.tv_forget_password).setOnClickListener(this);
        // The helper resets the password for the number in phoneEditText, and on success its new
        // password is put into the field so the user can log in at once.
        passwordResetHelper = new PasswordResetHelper(this, phoneEditText, "1");
        passwordResetHelper.setListener(new PasswordResetHelper.OnPasswordResetListener() {
            @Override
            public void onPasswordReset() {
                passwordEditText.setText(passwordResetHelper.getPassword());
                ToastUtils.showToast(context, "密码已重置，请登录");
            }
        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Only the four views wired in initViews are handled here; any other id falls through
        // after super.onClick.
        switch (v.getId()) {
            case R.id.bt_login:
                loginByPassword();
                break;
            case R.id.bt_wechat_login:
                requestWechatAuth();
                break;
            case R.id.tv_register:
                startActivity(new Intent(context, PhoneRegisterActivity.class));
                break;
            case R.id.tv_forget_password:
                passwordResetHelper.showHintsDialog();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in onCreate, so no receiver is left registered past this
        // activity.
        unregisterReceiver(wechatLoginReceiver);
    }

    /**
     * 手机号密码登录
     */
    private void loginByPassword() {
        final String phone = phoneEditText.getText().toString();
        final String password = passwordEditText.getText().toString();
        // An empty phone number or password stops here before any request is made; the phone
        // number's format is not checked.
        if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(password)) {
            ToastUtils.showToast(context, "手机号码或密码不能为空");
            return;
        }
        // The encrypted text, its timestamp and its salt come from one call and are sent together
        // as the password, timestamp and salt parameters.
        EncryptionPassWord encryptionPassWord = StringUtils.encryptPassword(password);
        Map<String, String> map = new LinkedHashMap<>();
        map.put("clientId", "YOUR_CLIENT_ID");
        map.put("clientSecret", "YOUR_CLIENT_SECRET");
        map.put("mobile", phone);
        map.put("password", encryptionPassWord.getEncryptionString());
        map.put("timestamp", encryptionPassWord.getTimeStampStr());
        map.put("salt", encryptionPassWord.getRandomNumStr());
        HttpClient.request(context, "get", "https://service.store-api.example",
                "/oauth2/oauth2/storeLoginByPassword", map, TokenBean.class,
                new ResponseCallback() {
                    @Override
                    public void onResponse(Object object) {
                        // A null reply does nothing. An access token means success; otherwise
                        // error_description is shown only when error is set, so a reply with
                        // neither stays silent.
                        if (object != null) {
                            TokenBean tokenBean = (TokenBean) object;
                            if (!TextUtils.isEmpty(tokenBean.getAccess_token())) {
                                // 保存账号密码，下次登录时填入
                                UserPrefs.getInstance().setUserName(phone);
                                // The password is stored as typed, not in its encrypted form, and
                                // this is what initViews puts back in the field.
                                UserPrefs.getInstance().setPassword(password);
                                // Set before onLoggedIn because loadStoreInfo later saves
                                // loginName as the user name.
                                loginName = phone;
                                onLoggedIn(tokenBean);
                            } else if (!TextUtils.isEmpty(tokenBean.getError())) {
                                ToastUtils.showToast(context, tokenBean.getError_description());
                            }
                        }
                    }
                }, new ErrorCallback() {
                    @Override
                    public void error(String message) {
                        ToastUtils.showToast(context, message);
                    }
                }, true);
    }

    /**
     * 拉起微信授权，结果经WXEntryActivity的store_login广播返回
     */
    private void requestWechatAuth() {
        IWXAPI api = WXAPIFactory.createWXAPI(context, WECHAT_APP_ID, false);
        api.registerApp(WECHAT_APP_ID);
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        // state is store_login, the same string as the broadcast action the receiver filters on.
        req.state = "store_login";
        // A false result from sendReq is reported to the user as WeChat not being installed.
        if (!api.sendReq(req)) {
            ToastUtils.showToast(context, "请先安装微信");
        }
    }

    /**
     * 微信用户信息（微信账号服务的应答）
     */
    static class WechatUser {
        /**
         * Field names are the JSON keys read by JsonParser. The first reply is read for
         * access_token and openid, the second for unionid, nickname and headimgurl, and errmsg
         * from whichever reply comes back.
         */
        String access_token;
        String openid;
        String unionid;
        String nickname;
        String headimgurl;
        String errmsg;
    }

    /**
     * 用授权code向微信换取unionId、昵称和头像
     */
    private class WechatUserTask extends AsyncTask<String, Void, WechatUser> {
        @Override
        protected WechatUser doInBackground(String... codes) {
            // Two chained requests: code to access_token and openid, then those two to the user's
            // profile. A first reply that is null or lacks access_token is returned as it is, so
            // onPostExecute can show its errmsg. Any exception returns null.
            try {
                Map<String, Object> map = new LinkedHashMap<>();
                map.put("appid", WECHAT_APP_ID);
                map.put("secret", WECHAT_APP_SECRET);
                map.put("code", codes[0]);
                map.put("grant_type", "authorization_code");
                WechatUser token = (WechatUser) JsonParser.fromJson(GetRequest.request("https://api.weixin.qq.com",
                        "/sns/oauth2/access_token", map, true), WechatUser.class);
                if (token == null || TextUtils.isEmpty(token.access_token)) {
                    return token;
                }
                // The map is reused, so appid, secret, code and grant_type are dropped before the
                // second request.
                map.clear();
                map.put("access_token", token.access_token);
                map.put("openid", token.openid);
                return (WechatUser) JsonParser.fromJson(GetRequest.request("https://api.weixin.qq.com",
                        "/sns/userinfo", map, true), WechatUser.class);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(WechatUser user) {
            // Only a unionid counts as success. For example, a first reply holding errmsg but no
            // access_token returns early with an empty unionid, so its errmsg is shown; a null
            // result shows the generic failure text.
            if (user == null || TextUtils.isEmpty(user.unionid)) {
                ToastUtils.showToast(context, user == null || TextUtils.isEmpty(user.errmsg) ? "微信授权失败" : user.errmsg);
            } else {
                loginByWechat(user.unionid, user.nickname, user.headimgurl);
            }
        }
    }

    /**
     * 微信登录，未绑定手机号的账号去绑定
     */
    private void loginByWechat(final String unionId, final String nickName, final String headImageUrl) {
        Map<String, String> map = new LinkedHashMap<>();
        map.put("clientId", "YOUR_CLIENT_ID");
        map.put("clientSecret", "YOUR_CLIENT_SECRET");
        map.put("unionId", unionId);
        HttpClient.request(context, "get", "https://service.store-api.example",
                "/oauth2/oauth2/storeLoginByWechat", map, TokenBean.class,
                new ResponseCallback() {
                    @Override
                    public void onResponse(Object object) {
                        if (object != null) {
                            TokenBean tokenBean = (TokenBean) object;
                            if (!TextUtils.isEmpty(tokenBean.getAccess_token())) {
                                // No phone number was typed on this path, so the token's uTel
                                // becomes loginName.
                                loginName = tokenBean.getuTel();
                                onLoggedIn(tokenBean);
                            } else if (TextUtils.equals("0143", tokenBean.getError_description())) {
                                Intent intent = new Intent(context, BindWechatActivity.class);
                                intent.putExtra("unionId", unionId);
                                intent.putExtra("nickName", nickName);
                                intent.putExtra("headImageUrl", headImageUrl);
                                startActivity(intent);
                            } else if (!TextUtils.isEmpty(tokenBean.getError())) {
                                ToastUtils.showToast(context, tokenBean.getError_description());
                            }
                        }
                    }
                }, new ErrorCallback() {
                    @Override
                    public void error(String message) {
                        ToastUtils.showToast(context, message);
                    }
                }, true);
    }

    /**
     * 取得令牌后：没有店铺的去开店，否则查询店铺列表
     */
    private void onLoggedIn(TokenBean tokenBean) {
        // The refresh token is saved only when present, so an earlier one is kept; the access
        // token is always overwritten.
        if (!TextUtils.isEmpty(tokenBean.getRefresh_token())) {
            UserPrefs.getInstance().setRefreshToken(tokenBean.getRefresh_token());
        }
        UserPrefs.getInstance().setAccessToken(tokenBean.getAccess_token());
        // Login state 0107 passes uid and uTel to RegisterShopActivity and skips the store list
        // entirely.
        if (TextUtils.equals("0107", tokenBean.getLoginState())) {
            Intent intent = new Intent(context, RegisterShopActivity.class);
            intent.putExtra("uid", tokenBean.getUid());
            intent.putExtra("utel", tokenBean.getuTel());
            startActivity(intent);
        } else {
            queryStoreList(tokenBean.getUid());
        }
    }

    /**
     * 查询店铺列表，一个店铺直接进入，多个店铺选择后进入
     */
    private void queryStoreList(String uid) {
        Map<String, String> map = new LinkedHashMap<>();
        map.put("uid", uid);
        HttpClient.request(context, "get", "https://service.store-api.example/stores/stores",
                "/BsStoresAccountsService/getStoreListByUid", map, TokenBean.class,
                new ResponseCallback() {
                    @Override
                    public void onResponse(Object object) {
                        if (object != null) {
                            TokenBean tokenBean = (TokenBean) object;
                            final List<TokenBean.StoreData> storeList = tokenBean.getData();
                            // The store list arrives as the data of a TokenBean. Status 1 with a
                            // non-null list is the only success case; anything else shows msg.
                            if (TextUtils.equals("1", tokenBean.getStatus()) && storeList != null) {
                                // Exactly one store is entered at once, and zero or several stores
                                // open the dialog. For example, an empty list opens the dialog,
                                // and onConfirm then does nothing.
                                if (storeList.size() == 1) {
                                    enterStore(storeList.get(0));
                                } else {
                                    // Reset on each dialog so an index left from an earlier list
                                    // cannot point past this one.
                                    selectedIndex = 0;
                                    SelectStoresDialog storesDialog = new SelectStoresDialog(context);
                                    storesDialog.setStoreList(storeList);
                                    storesDialog.setOnStoreSelectListener(new SelectStoresDialog.OnStoreSelectListener() {
                                        @Override
                                        public void onStoreSelected(int position) {
                                            selectedIndex = position;
                                        }

                                        @Override
                                        public void onConfirm() {
                                            // Guards the empty list, where get at index 0 would
                                            // throw.
                                            if (!storeList.isEmpty()) {
                                                enterStore(storeList.get(selectedIndex));
                                            }
                                        }
                                    });
                                    storesDialog.show();
                                }
                            } else {
                                ToastUtils.showToast(context, tokenBean.getMsg());
                            }
                        }
                    }
                }, new ErrorCallback() {
                    // Request errors for the store list are dropped without a message.
                    @Override
                    public void error(String message) {
                    }
                });
    }

    /**
     * 进入店铺：待审核的店铺查看审核信息
     */
    private void enterStore(TokenBean.StoreData storeData) {
        // A store in waitCheckLoginState passes only bsId to WaitCheckActivity; no session is
        // saved.
        if (TextUtils.equals(waitCheckLoginState, storeData.getLoginState())) {
            Intent intent = new Intent(context, WaitCheckActivity.class);
            intent.putExtra("bsId", storeData.getBsId());
            startActivity(intent);
        } else {
            loadStoreInfo(storeData);
        }
    }

    /**
     * 加载商家信息，保存登录信息后进入首页
     */
    private void loadStoreInfo(final TokenBean.StoreData storeData) {
        Map<String, String> map = new LinkedHashMap<>();
        map.put("bsId", storeData.getBsId());
        HttpClient.request(context, "get", "https://service.store-api.example/stores/stores",
                "/BsStoresInfosService/getBsBasicInfoById", map, UserDefaultInfoEntity.class,
                new ResponseCallback() {
                    @Override
                    public void onResponse(Object object) {
                        if (object == null) {
                            return;
                        }
                        UserDefaultInfoEntity entity = (UserDefaultInfoEntity) object;
                        String status = entity.getStatus();
                        // Status 1 saves the session from three sources: the employee id, uid and
                        // bsId from the chosen store entry, the store name and phone number from
                        // this reply's data, and the user name from loginName.
                        if (TextUtils.equals("1", status)) {
                            UserPrefs.getInstance().setEmployeesId(storeData.getEmployeesId());
                            UserPrefs.getInstance().setUserName(loginName);
                            UserPrefs.getInstance().setStoreName(entity.getData().getStoreName());
                            UserPrefs.getInstance().setUserId(storeData.getUid());
                            UserPrefs.getInstance().setBsId(storeData.getBsId());
                            UserPrefs.getInstance().setUserTel(entity.getData().getStoreTel());
                            // NEW_TASK together with CLEAR_TASK empties the back stack, so Back
                            // from MainActivity cannot return to this login screen.
                            startActivity(new Intent(context, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                            finish();
                        } else {
                            ToastUtils.showToast(context, entity.getMsg());
                        }
                    }
                }, new ErrorCallback() {
                    @Override
                    public void error(String message) {
                    }
                });
    }
}
