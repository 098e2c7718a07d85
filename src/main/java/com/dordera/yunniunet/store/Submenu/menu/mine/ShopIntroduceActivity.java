/*
 * Loads and edits the current store's description. initData reads the store id from UserPrefs and
 * fetches the store's basic info right away. On success the description is kept in introduction
 * and shown in the edit field. The save button compares the field with that loaded value and posts
 * an update only when the text is non-empty and different, then closes the screen after a
 * successful save. Both requests handle a token error by logging in again through AccessTimeOut
 * and repeating themselves.
 */
package com.dordera.yunniunet.store.Submenu.menu.mine;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dordera.yunniunet.store.R;
import com.dordera.yunniunet.store.base.BaseActivity;
import com.dordera.yunniunet.store.base.BaseEntity;
import com.dordera.yunniunet.store.common.utils.ToastUtils;
import com.dordera.yunniunet.store.common.utils.UserPrefs;
import com.dordera.yunniunet.store.http.ErrorCallback;
import com.dordera.yunniunet.store.http.HttpClient;
import com.dordera.yunniunet.store.http.ResponseCallback;
import com.dordera.yunniunet.store.http.status.ErrorCodeChecker;
import com.dordera.yunniunet.store.http.token.AccessTimeOut;
import com.dordera.yunniunet.store.login.entity.UserDefaultInfoEntity;

import java.util.LinkedHashMap;
import java.util.Map;

public class ShopIntroduceActivity extends BaseActivity {

    private TextView titleView;
    private EditText introduceEdit;
    private Context context;
    /**
     * introduction holds the last description loaded from the server and is the baseline for the
     * unchanged check. It stays null until loadIntroduce succeeds.
     */
    private String storeId, introduction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_introduce);
        initView();
        initData();
    }

    public void initView() {
        titleView = (TextView) findViewById(R.id.title_textview);
        titleView.setText("店铺介绍");
        findViewById(R.id.back_button).setOnClickListener(this);
        findViewById(R.id.bt_asi).setOnClickListener(this);
        introduceEdit = (EditText) findViewById(R.id.et_asi);
    }

    public void initData() {
        // context is assigned here, before loadIntroduce, because that request and its callbacks
        // use it; initView runs first but does not need it.
        context = this;
        storeId = UserPrefs.getInstance().getBsId();
        loadIntroduce();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_button:
                finish();
                break;
            case R.id.bt_asi:
                // The unchanged test runs first, but only once a description has been loaded. For
                // example, loaded "Open daily" with the field still reading "Open daily" gives the
                // no-change toast. If nothing was loaded and the field is empty, the second branch
                // asks for input.
                if (!TextUtils.isEmpty(introduction) && introduction.equals(introduceEdit.getText().toString())) {
                    ToastUtils.showToast(context, "店铺介绍无变化");
                } else if (TextUtils.isEmpty(introduceEdit.getText())) {
                    ToastUtils.showToast(context, "请输入店铺介绍");
                } else {
                    updateIntroduce();
                }
                break;
        }
    }

    /**
     * This request uses GET with the parameter bsId, while updateIntroduce posts with storeId;
     * both carry the same value from UserPrefs.
     */
    private void loadIntroduce() {
        Map<String, String> map = new LinkedHashMap<>();
        map.put("bsId", storeId);
        HttpClient.request(context, "get", "https://service.example/stores/stores",
                "/BsStoresInfosService/getBsBasicInfoById", map, UserDefaultInfoEntity.class, new ResponseCallback() {
                    @Override
                    public void onResponse(Object data) {
                        if (data != null) {
                            UserDefaultInfoEntity entity = (UserDefaultInfoEntity) data;
                            final String status = entity.getStatus();
                            if ("1".equals(status)) {
                                introduction = entity.getData().getStoreDescription();
                                // Putting the loaded text in the field means the later equality
                                // test compares against exactly what the user started with.
                                introduceEdit.setText(introduction);
                            } else if (ErrorCodeChecker.isTokenError(status)) {// token expired: log in again, then retry
                                new AccessTimeOut(context) {
                                    @Override
                                    public void reRequest() {
                                        loadIntroduce();
                                    }

                                    @Override
                                    public void reLoginError() {

                                    }
                                }.loginToken(0);
                            } else {
                                // On any other status the server message is shown, the field keeps
                                // whatever it held, and introduction stays unchanged.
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
     * The field's text is read at call time, so a retry after logging in again posts the text as
     * it is then, not as it was at the click.
     */
    private void updateIntroduce() {
        Map<String, String> map = new LinkedHashMap<>();
        map.put("storeId", storeId);
        map.put("storeDescription", introduceEdit.getText().toString());
        HttpClient.request(context, "post", "https://service.example/stores/stores",
                "/BsStoresInfosService/updBsDetail", map, BaseEntity.class, new ResponseCallback() {
                    @Override
                    public void onResponse(Object data) {
                        if (data != null) {
                            BaseEntity entity = (BaseEntity) data;
                            final String status = entity.getStatus();
                            if ("1".equals(status)) {
                                ToastUtils.showToast(context, "修改成功");
                                // A successful save closes the screen, so introduction is never
                                // updated to the new text.
                                finish();
                            } else if (ErrorCodeChecker.isTokenError(status)) {// token expired: log in again, then retry
                                new AccessTimeOut(context) {
                                    @Override
                                    public void reRequest() {
                                        updateIntroduce();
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
                    public void error(String message) {

                    }
                });
    }
}
