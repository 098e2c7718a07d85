/*
 * Edits a saved bank card. The card passed as the "bankInfo" extra fills four fields. On submit
 * the input is checked, then a POST sends the card id, user id, the edited fields and the
 * unchanged default flag. Success sets MyBankActivity.needRefresh and closes the screen. A token
 * error retries through AccessTimeOut, and the screen closes if the relogin fails.
 */
package com.dordera.yunniunet.store.Submenu.menu.mybank;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dordera.yunniunet.store.R;
import com.dordera.yunniunet.store.Submenu.menu.mybank.entity.BankInfoEntity;
import com.dordera.yunniunet.store.base.BaseActivity;
import com.dordera.yunniunet.store.base.BaseEntity;
import com.dordera.yunniunet.store.common.utils.ToastUtils;
import com.dordera.yunniunet.store.common.utils.UserPrefs;
import com.dordera.yunniunet.store.http.ErrorCallback;
import com.dordera.yunniunet.store.http.HttpClient;
import com.dordera.yunniunet.store.http.ResponseCallback;
import com.dordera.yunniunet.store.http.status.ErrorCodeChecker;
import com.dordera.yunniunet.store.http.token.AccessTimeOut;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class EditActivity extends BaseActivity
{
    private Context context;

    private BankInfoEntity.BankPage.BankInfo bankInfo;

    private String uid;

    private String bankId;

    private TextView titleView;

    private EditText nameEdit;

    private EditText mainBankEdit;

    private EditText bankCardEdit;

    private EditText branchBankEdit;

    /**
     * A "1" or "0" copy of the card's flag, sent back as it was.
     */
    private String isDefault;

    /**
     * These four values are captured by validateInput and read by updateBankCard, so validateInput
     * must run first.
     */
    private String userName;

    private String bankName;

    private String bankCardNumber;

    private String subsidiaryBankName;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit);

        initViews();
        loadBankInfo();
    }

    public void initViews()
    {
        findViewById(R.id.bt_edit_submit).setOnClickListener(this);
        findViewById(R.id.back_button).setOnClickListener(this);

        titleView = (TextView) findViewById(R.id.title_textview);
        titleView.setText("编辑银行卡");

        nameEdit = (EditText) findViewById(R.id.et_edit_name);
        mainBankEdit = (EditText) findViewById(R.id.et_edit_mainbank);
        branchBankEdit = (EditText) findViewById(R.id.et_edit_branchbank);
        bankCardEdit = (EditText) findViewById(R.id.et_edit_banknum);
    }

    public void loadBankInfo()
    {
        context = this;
        uid = UserPrefs.getInstance().getUserId();

        // Without a BankInfo extra the fields stay empty, and bankId and isDefault stay null.
        Serializable serializable = getIntent().getSerializableExtra("bankInfo");
        if (null != serializable && serializable instanceof BankInfoEntity.BankPage.BankInfo)
        {
            bankInfo = (BankInfoEntity.BankPage.BankInfo) serializable;

            nameEdit.setText(bankInfo.getUserName());
            mainBankEdit.setText(bankInfo.getBankName());
            branchBankEdit.setText(bankInfo.getSubsidiaryBankName());
            bankCardEdit.setText(bankInfo.getBankCard());
            bankId = bankInfo.getId();
            setDefaultFlag(bankInfo.getIsDefault());
        }
    }

    /**
     * Any value other than "1" becomes "0"; for example "2" gives "0".
     */
    private void setDefaultFlag(String isDefaultFlag) {
        switch (isDefaultFlag)
        {
            case "1":
                isDefault = "1";
                break;
            case "0":
                isDefault = "0";
                break;
            default:
                isDefault = "0";
                break;
        }
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.bt_edit_submit:
                // An empty result means every required field is filled; otherwise the check runs
                // again to get the message to show.
                if(TextUtils.isEmpty(validateInput()))
                {
                    updateBankCard();
                }
                else
                {
                    ToastUtils.showToast(context, validateInput());
                }
                break;

            case R.id.back_button:
                finish();
                break;
        }
    }

    /**
     * Reads all four fields into members and returns the first failure in the order name, bank,
     * card number. The branch bank may be empty. An empty string means the input passed.
     */
    private String validateInput() {
        userName = nameEdit.getText().toString();
        bankName = mainBankEdit.getText().toString();
        bankCardNumber = bankCardEdit.getText().toString();
        subsidiaryBankName = branchBankEdit.getText().toString();

        if(TextUtils.isEmpty(userName))
        {
            return "姓名不能为空";
        }
        if(TextUtils.isEmpty(bankName))
        {
            return "银行名字不能为空";
        }
        if(TextUtils.isEmpty(bankCardNumber))
        {
            return "银行卡号不能为空";
        }
        return "";
    }

    /**
     * Sends the values from the last validateInput together with the id and flag loaded from the
     * extra.
     */
    private void updateBankCard() {

        Map<String, String> params = new LinkedHashMap<>();
        params.put("id", bankId);
        params.put("uid", uid);
        params.put("subsidiaryBankName", subsidiaryBankName);
        params.put("userName", userName);
        params.put("bankName", bankName);
        params.put("bankCard", bankCardNumber);
        params.put("isDefault", isDefault);

        HttpClient.request(context, "post", "https://api.store-service.example/stores/stores", "/ETicketService/updateUserBankCard", params, BaseEntity.class, new ResponseCallback()
        {
            @Override
            public void onResponse(Object response) {
                if (response != null)
                {
                    BaseEntity entity = (BaseEntity) response;
                    String code = entity.getStatus();
                    if ("1".equals(code))
                    {
                        ToastUtils.showToast(context, "修改成功");
                        // The flag is set before finish(), so it is already true when the previous
                        // screen resumes.
                        MyBankActivity.needRefresh = true;
                        finish();
                    }
                    else if (ErrorCodeChecker.isTokenError(code))
                    {
                        new AccessTimeOut(context)
                        {
                            @Override
                            public void reRequest()
                            {
                                // The retry resends the same captured values.
                                updateBankCard();
                            }

                            @Override
                            public void reLoginError()
                            {
                                // A failed relogin closes the screen without saving.
                                finish();
                            }
                        }.loginToken(0);
                    }
                }
            }
        }, new ErrorCallback()
        {

            @Override
            public void error(String error)
            {

            }
        });
    }
}
