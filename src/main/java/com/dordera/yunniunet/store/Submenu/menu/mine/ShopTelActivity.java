/*
 * Shows the store's phone number in an editable field and saves a changed number to the store
 * service. initViews reads the store id before loadData calls fetchTel, which fills the field and
 * keeps the loaded value in originalTel. The save button refuses an unchanged value and an empty
 * field. Otherwise it posts the new number and closes the screen on success. Both requests hand
 * token errors to AccessTimeOut, whose reRequest repeats the same call.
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

public class ShopTelActivity extends BaseActivity {

    private String bsId;
    private Context context;
    private TextView titleView;
    private EditText telInput;
    /**
     * The number as loaded from the server, compared with the field on save so an unchanged number
     * sends no request. It stays null until fetchTel succeeds.
     */
    private String originalTel;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_tel);
        // initViews must come first, because it sets context and bsId, which fetchTel uses.
        initViews();
        loadData();
    }

    public void initViews() {

        titleView = (TextView) findViewById(R.id.title_textview);
        titleView.setText("店铺联系方式");
        findViewById(R.id.back_button).setOnClickListener(this);
        findViewById(R.id.bt_ast).setOnClickListener(this);
        telInput = (EditText) findViewById(R.id.et_ast);
        context = this;
        bsId = UserPrefs.getInstance().getBsId();
    }

    public void loadData() {

        fetchTel();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.back_button:{
                finish();
                break;
            }
            case R.id.bt_ast:
                // The unchanged check applies only when a number was loaded; with an empty
                // original, any non-empty input goes through. For example, a loaded "123" with
                // "123" still in the field stops here with a toast.
                if (!TextUtils.isEmpty(originalTel) && originalTel.equals(telInput.getText().toString())) {
                    ToastUtils.showToast(context, "店铺联系方式无变化");
                    break;
                }
                // Checked after the unchanged test, so an empty field with an empty original
                // reaches this toast.
                if (TextUtils.isEmpty(telInput.getText())) {
                    ToastUtils.showToast(context, "请输入店铺联系方式");
                    break;
                }
                saveTel();
                break;
            default:
                break;
        }

    }

    private void fetchTel() {

        Map<String, String> paramMap = new LinkedHashMap<>();
        paramMap.put("bsId", bsId);
        HttpClient.request(context, "get", "https://api.shop.example/stores/stores",
                "/BsStoresInfosService/getBsBasicInfoById", paramMap, UserDefaultInfoEntity.class,
                new ResponseCallback() {

                    @Override
                    public void onResponse(Object response) {

                        if (response != null) {
                            UserDefaultInfoEntity entity =
                                    (UserDefaultInfoEntity) response;
                            String status = entity.getStatus();
                            if ("1".equals(status)) {
                                // Stored before it is shown, so the unchanged check compares
                                // against exactly what the server sent.
                                originalTel = entity.getData().getStoreTel();
                                telInput.setText(originalTel);
                            } else if (ErrorCodeChecker.isTokenError(status)) {
                                new AccessTimeOut(context) {

                                    @Override
                                    public void reLoginError() {

                                    }

                                    @Override
                                    public void reRequest() {
                                        fetchTel();
                                    }
                                }.loginToken(0);
                            } else {
                                ToastUtils.showToast(context,
                                        entity.getMsg());
                            }

                        }

                    }

                }, new ErrorCallback() {
                    @Override
                    public void error(String error) {

                    }
                });
    }

    /**
     * Posts the field's text as it is when the call runs, so a retry after a token error sends
     * whatever the field holds at that moment.
     */
    private void saveTel() {

        Map<String, String> paramMap = new LinkedHashMap<>();
        // Here the store id goes under the key "id", while fetchTel sends it as "bsId".
        paramMap.put("id", bsId);
        paramMap.put("storeTel", telInput.getText().toString());

        HttpClient.request(context, "post", "https://api.shop.example/stores/stores",
                "/BsStoresInfosService/setBsTel", paramMap, BaseEntity.class,
                new ResponseCallback() {

                    @Override
                    public void onResponse(Object response) {

                        if (response != null) {
                            BaseEntity entity =
                                    (BaseEntity) response;
                            String status = entity.getStatus();
                            if ("1".equals(status)) {
                                ToastUtils.showToast(context,
                                        "修改成功");
                                // The screen closes on success, so no later edit is compared and
                                // originalTel is not updated.
                                finish();
                            } else if (ErrorCodeChecker.isTokenError(status)) {
                                new AccessTimeOut(context) {

                                    @Override
                                    public void reLoginError() {

                                    }

                                    @Override
                                    public void reRequest() {
                                        saveTel();
                                    }
                                }.loginToken(0);
                            } else {
                                ToastUtils.showToast(context,
                                        entity.getMsg());
                            }

                        }

                    }

                }, new ErrorCallback() {
                    @Override
                    public void error(String error) {

                    }
                });
    }

}
