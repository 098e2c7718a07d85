/*
 * Collects an Alipay account, a repeat of that account and the holder's name, then shows them in
 * an AddAlipayDialog for confirmation. The request is sent only from the dialog's onConfirm, which
 * calls addAlipayAccount, and that method reads the fields again at send time. When the status is
 * "1" it either opens MyAlipayActivity or sets MyAlipayActivity.needRefresh, depending on the type
 * extra. It then broadcasts RefreshBankInfo and finishes. A token error passes control to
 * AccessTimeOut, whose reRequest repeats the same call.
 */
package com.dordera.yunniunet.store.Submenu.menu.mybank;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dordera.yunniunet.store.R;
import com.dordera.yunniunet.store.Submenu.menu.consumptionverification.VerificationDialog;
import com.dordera.yunniunet.store.base.BaseActivity;
import com.dordera.yunniunet.store.base.BaseEntity;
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
 * 添加支付宝账户
 */
public class AddAlipayActivity extends BaseActivity implements VerificationDialog.OnVerificationListener {
    private TextView titleView;
    private EditText nameInput;
    private EditText confirmInput;
    private EditText accountInput;
    private AddAlipayDialog dialog;
    private Context context;
    /**
     * Comes from the intent extra "type", default 0. A value of 1 makes a successful add open
     * MyAlipayActivity; any other value only sets its refresh flag.
     */
    private int type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_alipay);
        initViews();
        initData();
    }

    public void initViews() {
        context = this;
        // The dialog is built once and reused for every submit. This activity implements
        // VerificationDialog.OnVerificationListener, so the dialog's callbacks arrive at onConfirm
        // and onCancel.
        dialog = new AddAlipayDialog(context);
        dialog.setListener(this);
        titleView=(TextView)findViewById(R.id.title_textview);
        titleView.setText("绑定支付宝账户");
        accountInput = (EditText)findViewById(R.id.et_aaa_account);
        confirmInput = (EditText)findViewById(R.id.et_aaa_confirm);
        nameInput = (EditText)findViewById(R.id.et_aaa_name);
        findViewById(R.id.back_button).setOnClickListener(this);
        findViewById(R.id.bt_aaa_submit).setOnClickListener(this);
    }

    public void initData() {
        type = getIntent().getIntExtra("type", 0);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_aaa_submit:
                submit();
                break;
            case R.id.back_button:
                finish();
                break;
        }
    }

    /**
     * 提交
     */
    private void submit() {
        // The checks run in order and stop at the first failure: empty account, empty repeat,
        // empty name, then mismatch. For example, if both account fields are filled but differ by
        // a trailing space, the last branch runs, because TextUtils.equals compares exactly.
        if (TextUtils.isEmpty(accountInput.getText().toString())) {
            ToastUtils.showToast(context, "请输入支付宝账号");
        } else if (TextUtils.isEmpty(confirmInput.getText().toString())) {
            ToastUtils.showToast(context, "请再次确认支付宝账号");
        } else if (TextUtils.isEmpty(nameInput.getText().toString())) {
            ToastUtils.showToast(context, "请输入姓名");
        } else if (TextUtils.equals(accountInput.getText().toString(), confirmInput.getText().toString())) {
            // Nothing is sent here; the request waits until the user confirms the dialog.
            dialog.setNameLine("姓名："+ nameInput.getText().toString());
            dialog.setAccountLine("支付宝账号："+ accountInput.getText().toString());
            dialog.show();
        } else {
            ToastUtils.showToast(context, "两次账号输入不一致，请确认");
        }
    }

    /**
     * 提交支付宝账号
     */
    private void addAlipayAccount() {
        // A LinkedHashMap keeps the parameters in insertion order. The account number is sent
        // under the key bankCard.
        Map<String, String> param = new LinkedHashMap<String, String>();
        param.put("uid", UserPrefs.getInstance().getUserId());
        param.put("userName", nameInput.getText().toString());
        param.put("bankCard", accountInput.getText().toString());
        HttpClient.request(context, "post", "https://service.storeapp.example/stores/stores",
                "/ETicketService/addUserZhifubao", param, BaseEntity.class,
                new ResponseCallback() {
                    @Override
                    public void onResponse(Object response) {
                        // A null response is dropped. The error callback below is empty, so a
                        // failed request shows no message.
                        if (response != null) {
                            BaseEntity entity = (BaseEntity) response;
                            String status = entity.getStatus();
                            if (TextUtils.equals("1", status)) {
                                ToastUtils.showToast(context, "添加支付宝账号成功");
                                // For example, arriving from AddCradVerificationActivity with type
                                // 1 opens MyAlipayActivity and forwards the notAdd extra (default
                                // 0). With type 0, no screen is opened here.
                                if (type == 1) {
                                    Intent intent = new Intent(context, MyAlipayActivity.class);
                                    intent.putExtra("notAdd",getIntent().getIntExtra("notAdd",0));
                                    startActivity(intent);
                                } else {
                                    MyAlipayActivity.needRefresh = true;
                                }
                                // This broadcast is sent in both branches, before finish, so
                                // receivers of this action are told whichever path ran.
                                sendBroadcast(new Intent().setAction("RefreshBankInfo"));
                                finish();
                            } else if (ErrorCodeChecker.isTokenError(status)) {
                                // On a token error, loginToken(0) is started on a new
                                // AccessTimeOut. Its reRequest calls addAlipayAccount again with
                                // the current field text; reLoginError does nothing here.
                                new AccessTimeOut(context) {
                                    @Override
                                    public void reRequest() {
                                        addAlipayAccount();
                                    }

                                    @Override
                                    public void reLoginError() {

                                    }
                                }.loginToken(0);
                            } else {
                                // Any other status shows the server's message from getMsg.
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
     * Cancelling clears nothing, so the form stays filled and can be submitted again.
     */
    @Override
    public void onCancel() {

    }

    @Override
    public void onConfirm() {
        addAlipayAccount();
    }
}
