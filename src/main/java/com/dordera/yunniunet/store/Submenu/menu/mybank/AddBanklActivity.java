/*
 * Adds a bank card. Name, bank, branch and card number are read from the form and checked, then
 * posted to insertUserBankCard as a non-default card. validateInput copies the inputs into fields
 * that submitBank sends, so validation must run before the request. When the status is "1" it
 * opens MyBankActivity or sets MyBankActivity.needRefresh, broadcasts RefreshBankInfo and
 * finishes. A token error retries through AccessTimeOut or closes the screen if re-login fails.
 */
package com.dordera.yunniunet.store.Submenu.menu.mybank;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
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

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 添加银行卡
 */
public class AddBanklActivity extends BaseActivity {
    private TextView titleView;
    private String uid;
    private EditText nameInput;
    private EditText bankInput;
    private EditText branchInput;
    private EditText cardInput;
    /**
     * These are filled by validateInput and read by submitBank. A token-error retry therefore
     * resends these stored values, not whatever the inputs hold by then.
     */
    private String accountName;
    private String bankName;
    private String bankCard;
    private String subBranchName;
    private Context context;
    private int type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_bankl);
        initViews();
        initData();
    }

    public void initViews() {
        titleView=(TextView)findViewById(R.id.title_textview);
        findViewById(R.id.back_button).setOnClickListener(this);
        nameInput = (EditText)findViewById(R.id.et_add_name);
        bankInput = (EditText)findViewById(R.id.et_add_mainbank);
        branchInput = (EditText)findViewById(R.id.et_add_branchbank);
        cardInput = (EditText)findViewById(R.id.et_add_banknum);
        findViewById(R.id.bt_add_submit).setOnClickListener(this);
        context = this;
        titleView.setText("添加银行卡");
    }

    public void initData() {
        // Defaults to 0. A value of 1 makes a successful add open MyBankActivity; the uid is read
        // once here and reused on retries.
        type=getIntent().getIntExtra("type",0);
        uid=UserPrefs.getInstance().getUserId();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_add_submit:
                    // An empty string means all required fields are filled. Otherwise
                    // validateInput runs again to get the message for the toast.
                    if (TextUtils.isEmpty(validateInput())) {
                        submitBank();
                    } else {
                        ToastUtils.showToast(context, validateInput());
                    }
                break;
            case R.id.back_button:
                finish();
                break;
        }
    }

    /**
     * 提交添加银行卡
     */
    private void submitBank() {
        Map<String, String> param = new LinkedHashMap<String, String>();
        param.put("uid", uid);
        param.put("subsidiaryBankName", subBranchName);
        param.put("userName", accountName);
        param.put("bankName", bankName);
        param.put("bankCard", bankCard);
        // Every card added here is sent with isDefault "0".
        param.put("isDefault", "0");
        HttpClient.request(context, "post", "https://service.storeapp.example/stores/stores",
                "/ETicketService/insertUserBankCard", param, BaseEntity.class,
                new ResponseCallback() {
                    @Override
                    public void onResponse(Object response) {
                        if (response != null) {
                            BaseEntity entity = (BaseEntity) response;
                            String status = entity.getStatus();
                            // "1".equals avoids a null pointer if the status is missing.
                            if ("1".equals(status)) {
                                ToastUtils.showToast(context, "添加成功");
                                Log.d("type",type+"");
                                // For example, with type 1 the app goes on to MyBankActivity and
                                // forwards notAdd, which defaults to 0. With type 0, only the
                                // static refresh flag is set.
                                if (type==1) {
                                    Intent intent=new Intent(context, MyBankActivity.class);
                                    intent.putExtra("notAdd",getIntent().getIntExtra("notAdd",0));
                                    startActivity(intent);
                                }else {
                                    MyBankActivity.needRefresh = true;
                                }
                                // Sent in both branches before finish, so listeners for
                                // RefreshBankInfo hear about every successful add.
                                sendBroadcast(new Intent().setAction("RefreshBankInfo"));
                                finish();
                            } else if (ErrorCodeChecker.isTokenError(status)) {
                                // reRequest calls submitBank again with the stored fields. If
                                // re-login fails, this screen closes through reLoginError. Any
                                // status other than success or a token error is ignored without a
                                // message.
                                new AccessTimeOut(context) {
                                    @Override
                                    public void reRequest() {
                                        submitBank();
                                    }

                                    @Override
                                    public void reLoginError() {
                                        AddBanklActivity.this.finish();
                                    }
                                }.loginToken(0);
                            }
                        }
                    }
                }, new ErrorCallback() {
                    @Override
                    public void error(String message) {
                        // Unlike the other network calls in this package, a request error is shown
                        // as a toast.
                        ToastUtils.showToast(context, message);
                    }
                });
    }

    /**
     * 验证输入信息
     *
     * @return 提示信息
     */
    private String validateInput() {
        // The current input text is copied into the fields first, so even a failed check
        // overwrites them.
        accountName = nameInput.getText().toString();
        bankName = bankInput.getText().toString();
        bankCard = cardInput.getText().toString();
        subBranchName = branchInput.getText().toString();
        // Fields are checked in the order name, bank, card. The first empty one decides the
        // message, so a filled name with an empty bank gives the bank message whatever the card
        // holds. The branch name is not checked and may be sent empty.
        return TextUtils.isEmpty(accountName)
                ? "姓名不能为空"
                : TextUtils.isEmpty(bankName) ? "银行名字不能为空"
                : TextUtils.isEmpty(bankCard) ? "银行卡号不能为空" : "";
    }
}
