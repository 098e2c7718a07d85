/*
 * Sets a new password for one employee of the current store. The employee record arrives as the
 * serializable "data" extra, and its employee code is shown in the name view. submit validates the
 * typed password, and resetPassword then posts the store id, the employee id and the new password.
 * On status "1" the screen returns result code 5 to its caller and closes; a token error logs in
 * again and repeats the request, and other statuses toast the server message.
 */
package com.dordera.yunniunet.store.Submenu.menu.mine;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dordera.yunniunet.store.R;
import com.dordera.yunniunet.store.Submenu.menu.mine.entity.EmployeeEntity.EmployeeData.EmployeeInfo;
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

public class ResetEmployeePwdActivity extends BaseActivity {


    private TextView titleView, nameView;
    private EditText passwordEdit;
    /**
     * This stays null when the starting intent has no "data" extra; submit checks it before any
     * request is sent.
     */
    private EmployeeInfo employeeInfo;
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_employee_pwd);
        initView();
        initData();
    }

    public void initView() {
        context = this;
        findViewById(R.id.back_button).setOnClickListener(this);
        titleView = (TextView) findViewById(R.id.title_textview);
        titleView.setText("重置密码");
        findViewById(R.id.bt_submit).setOnClickListener(this);
        nameView = (TextView) findViewById(R.id.tv_arep_name);
        passwordEdit = (EditText) findViewById(R.id.et_arep_password);
    }

    public void initData() {
        employeeInfo = (EmployeeInfo) getIntent().getSerializableExtra("data");
        if (employeeInfo != null) {
            nameView.setText(employeeInfo.getEmployeeCode());
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bt_submit:
                submit();
                break;
            case R.id.back_button:
                finish();
                break;
        }
    }

    /**
     * Validation runs in order: empty, then fewer than 6 characters, then missing employee info.
     * So the password rules are reported first even when no employee was passed in. A 6-character
     * entry such as "abc123" passes the length test.
     */
    private void submit() {
        if (TextUtils.isEmpty(passwordEdit.getText())) {
            ToastUtils.showToast(context, "请输入密码");
        } else if (passwordEdit.getText().length() < 6) {
            ToastUtils.showToast(context, "密码必须大于等于6位");
        } else if (employeeInfo == null) {
            ToastUtils.showToast(context, "获取员工信息失败");
        } else {
            resetPassword();
        }
    }

    private void resetPassword() {
        Map<String, String> map = new LinkedHashMap<>();
        // storeId is read from UserPrefs at request time, and id comes from the employee extra.
        // The password is read from the field on every call, so a retry after logging in again
        // sends whatever the field holds at that moment.
        map.put("storeId", UserPrefs.getInstance().getBsId());
        map.put("id", employeeInfo.getId());
        map.put("newPwd", passwordEdit.getText().toString());
        HttpClient.request(context, "post", "https://service.example/stores/stores",
                "/BsStoresEmployeesService/resetEmployeePwd", map, BaseEntity.class, new ResponseCallback() {
                    @Override
                    public void onResponse(Object data) {
                        if (data != null) {
                            BaseEntity entity = (BaseEntity) data;
                            final String status = entity.getStatus();
                            if (TextUtils.equals("1", status)) {
                                // setResult has to run before finish for the calling activity to
                                // receive code 5 in its result callback.
                                setResult(5);
                                finish();
                                ToastUtils.showToast(context, "重置密码成功");
                            } else if (ErrorCodeChecker.isTokenError(status)) {// token expired: log in again, then retry
                                // reRequest runs resetPassword again directly, skipping the checks
                                // in submit.
                                new AccessTimeOut(context) {
                                    @Override
                                    public void reRequest() {
                                        resetPassword();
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
