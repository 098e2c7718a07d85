/*
 * Shows a form for a new employee's name, account and password and, once the input passes local
 * checks, posts it for the current shop. A submit click runs checkInput, which gates
 * insertEmployee. A status of "1" sets result code 5 and closes the screen so the caller can
 * react. A token-error status starts AccessTimeOut, whose reRequest runs insertEmployee again with
 * whatever the fields hold at that point.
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

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AddEmployeActivity extends BaseActivity {
    private Context context;
    private TextView titleTextView;
    private EditText nameEditText;
    private EditText accountEditText;
    private EditText passwordEditText;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_employe);
        // initView must come after setContentView, because findViewById only finds views in the
        // inflated layout.
        initView();
        initData();
    }

    @Override
    public void initView() {
        this.context = this;
        findViewById(R.id.back_button).setOnClickListener(this);
        titleTextView = (TextView)  findViewById(R.id.title_textview);
        titleTextView.setText("添加员工账号");
        nameEditText = (EditText)  findViewById(R.id.et_employees_name);
        accountEditText = (EditText)  findViewById(R.id.et_employees_acc);
        passwordEditText = (EditText)  findViewById(R.id.et_employees_password);
        findViewById(R.id.bt_add_submit).setOnClickListener(this);
    }

    @Override
    public void initData() {

    }

    @Override
    public void onClick(View v) {
        // Both buttons share this activity as their listener, so the view ID picks the action; any
        // other ID falls through with no effect.
        switch(v.getId()){
            case R.id.bt_add_submit:
                checkInput();
                break;
            case R.id.back_button:
                finish();
                break;
        }
    }

    /**
     * Checks run in a fixed order and stop at the first failure, so only one toast shows:
     * emptiness of each field first, then the lengths, then the leading-letter rule.
     */
    private void checkInput(){
        if(TextUtils.isEmpty(nameEditText.getText())){
            ToastUtils.showToast(context, "请填写员工姓名");
        }else if(TextUtils.isEmpty(accountEditText.getText())){
            ToastUtils.showToast(context, "请填写员工账号");
        }else if (TextUtils.isEmpty(passwordEditText.getText())){
            ToastUtils.showToast(context, "请填写密码");
        }else if(accountEditText.getText().length()<7){
            ToastUtils.showToast(context, "账号必须大于6位");
        }else if(passwordEditText.getText().length()<6){
            ToastUtils.showToast(context, "密码必须大于等于6位");
        }else {
            // matches() must cover the whole account: at least one leading ASCII letter, then
            // anything except line terminators, since "." does not match them by default.
            // "a1234567" passes and "1abcdefg" fails.
            Pattern pattern = Pattern.compile("^[a-zA-Z]+.*$");
            Matcher matcher = pattern.matcher(accountEditText.getText());
            if(matcher.matches()){
                insertEmployee();
            }else{
                ToastUtils.showToast(context, "账号请以字母开头");
            }
        }
    }

    private void insertEmployee(){
        Map<String,String> params  = new LinkedHashMap<>();
        // The shop ID comes from the stored user preferences, so the employee is added under the
        // signed-in shop.
        params.put("storeId",UserPrefs.getInstance().getBsId());
        params.put("employeeCode",accountEditText.getText().toString());
        params.put("employeeName",nameEditText.getText().toString());
        params.put("employeePwd",passwordEditText.getText().toString());
        HttpClient.request(context, "post", "https://service.example/stores/stores", "/BsStoresEmployeesService/insertEmployee", params, BaseEntity.class, new ResponseCallback() {
                    @Override
                    public void onResponse(Object response) {
                        if (null != response) {
                            BaseEntity entity = (BaseEntity) response;
                            String code = entity.getStatus();
                            // Only status "1" counts as success; a null response skips every
                            // branch and shows nothing.
                            if (TextUtils.equals("1", code)) {
                                ToastUtils.showToast(context,"添加成功");
                                // Result code 5 is what a caller that started this screen for a
                                // result receives to learn that an employee was added.
                                setResult(5);
                                finish();
                            } else {
                                if (ErrorCodeChecker.isTokenError(code)) {
                                    new AccessTimeOut(context) {
                                        @Override
                                        public void reRequest() {
                                            // Re-runs the whole request after the token is
                                            // renewed, rebuilding the params from the current
                                            // field values.
                                            insertEmployee();
                                        }

                                        @Override
                                        public void reLoginError() {

                                        }
                                    }.loginToken(0);
                                } else {
                                    // Any other status shows the server's message as it is.
                                    ToastUtils.showToast(context,entity.getMsg());
                                }
                            }
                        }
                    }

                }
                , new ErrorCallback() {
                    @Override
                    public void error(String error) {
                    }

                });
    }

}
