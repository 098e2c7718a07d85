/*
 * Lets the shop edit its contact person's name. On start it reads the shop ID from user
 * preferences and loads the shop's basic info, filling the name field and caching the phone
 * number. Saving posts the edited name together with that cached phone number and closes the
 * screen on success. Both requests handle a token-error status through AccessTimeOut, whose
 * reRequest repeats the same call.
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

public class ContactsActivity extends BaseActivity {
    private Context context;
    private EditText contactEditText ;
    private TextView titleTextView;
    /**
     * Cached from the load so the save can send the phone back unchanged; it stays null until a
     * load succeeds, and a save before then puts null into the params.
     */
    private String storeTel;
    /**
     * Only used to prefill the field; the save reads the field, not this value.
     */
    private String contactName;
    /**
     * Set in initData before loadContactInfo runs, because both requests use it as the shop key.
     */
    private String bsId;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_contacts);
        initView();
        initData();
    }

    @Override
    public void initView() {
        this.context = this;
        contactEditText = (EditText) findViewById(R.id.et_ac);

        findViewById(R.id.bt_ac).setOnClickListener(this);
        titleTextView = (TextView)  findViewById(R.id.title_textview);
        titleTextView.setText("店铺联系人");
        findViewById(R.id.back_button).setOnClickListener(this);
    }

    @Override
    public void initData() {
        // Must be assigned before the load, which puts it straight into the params.
        bsId = UserPrefs.getInstance().getBsId();
        loadContactInfo();
    }


    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.bt_ac:
                // An empty name stops the save with a toast; a name made only of spaces is not
                // empty and still goes through.
                if(TextUtils.isEmpty(contactEditText.getText())){
                    ToastUtils.showToast(context, "请输入联系人名字");
                }else{
                    saveContactInfo();
                }
                break;
            case R.id.back_button:
                finish();
                break;
        }
    }

    private void loadContactInfo(){
        Map<String, String> params = new LinkedHashMap<>();
        params.put("bsId",bsId);
        HttpClient.request(context, "get", "https://service.example/stores/stores", "/BsStoresInfosService/getBsBasicInfoById", params, UserDefaultInfoEntity.class, new ResponseCallback() {
            @Override
            public void onResponse(Object response) {
                if (null != response) {
                    UserDefaultInfoEntity entity = (UserDefaultInfoEntity) response;
                    String status = entity.getStatus();
                    // On success the name field is overwritten with the server's value, replacing
                    // anything typed before the response arrived.
                    if ("1".equals(status)) {
                        storeTel = entity.getData().getStoreTel();
                        contactName = entity.getData().getStoreContactName();
                        contactEditText.setText(contactName);
                    } else {
                        if (ErrorCodeChecker.isTokenError(status)) {
                            new AccessTimeOut(context) {

                                @Override
                                public void reRequest() {
                                    // Repeats the load after the token is renewed, which again
                                    // overwrites the field and the cached phone.
                                    loadContactInfo();
                                }

                                @Override
                                public void reLoginError() {
                                }
                            }.loginToken(0);
                        } else {
                            // Any non-success status that is not a token error shows the server's
                            // message.
                            ToastUtils.showToast(context, entity.getMsg());
                        }
                    }
                }
            }

        }, new ErrorCallback() {
            @Override
            public void error(String error) {
            }
        });
    }

    private void saveContactInfo(){
        Map<String, String> params = new LinkedHashMap<>();
        // The save sends the shop ID under the key "id", while the load sends it as "bsId".
        params.put("id",bsId);
        // Sends the phone taken from the load, so the request carries the same phone that was
        // shown to be stored and changes only the contact name.
        params.put("storeTel",storeTel);
        params.put("storeContactName",contactEditText.getText().toString());
        HttpClient.request(context, "post", "https://service.example/stores/stores", "/BsStoresInfosService/setBsTel", params, BaseEntity.class, new ResponseCallback() {
            @Override
            public void onResponse(Object response) {
                if (null != response) {
                    BaseEntity entity = (BaseEntity) response;
                    String status = entity.getStatus();
                    if ("1".equals(status)) {
                        ToastUtils.showToast(context,"修改成功");
                        // Closes without setResult, so a caller gets no result code for the
                        // change.
                        finish();
                    } else {
                        if (ErrorCodeChecker.isTokenError(status)) {
                            new AccessTimeOut(context) {

                                @Override
                                public void reRequest() {
                                    // Repeats the save after the token is renewed, reading the
                                    // name field again at that point.
                                    saveContactInfo();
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
            }

        }, new ErrorCallback() {
            @Override
            public void error(String error) {
            }
        });
    }
}
