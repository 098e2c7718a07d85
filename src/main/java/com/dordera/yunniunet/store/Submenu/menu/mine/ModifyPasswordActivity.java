/*
 * Lets the logged-in user change their own password. The confirm button runs checkInput, which
 * reads the three fields into instance strings and shows a toast for the first problem it finds.
 * Only when every check passes does changePassword post the user id with the old and new
 * passwords. The server status then decides the outcome: "1" shows success and closes the screen,
 * a token error goes through AccessTimeOut and repeats the same request, and any other status
 * toasts the server's message.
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

public class ModifyPasswordActivity extends BaseActivity {

    private TextView titleView;
    private Context context;
    private EditText oldPasswordEdit,newPasswordEdit, confirmPasswordEdit;
    /**
     * checkInput fills these from the edit fields, and changePassword reads oldPassword and
     * newPassword from here, so the request carries the last validated input; userId is read once
     * from UserPrefs in initData.
     */
    private String oldPassword, newPassword, confirmPassword,userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_password);
        initView();
        initData();
    }

    public void initView() {
        // context has to be set before any request, because the response callbacks and every toast
        // use it.
        context = this;
        titleView = (TextView) findViewById(R.id.title_textview);
        titleView.setText("修改密码");
        findViewById(R.id.back_button).setOnClickListener(this);
        findViewById(R.id.bt_mp_complete).setOnClickListener(this);
        oldPasswordEdit = (EditText) findViewById(R.id.et_mp_old);
        newPasswordEdit = (EditText) findViewById(R.id.et_mp_first);
        confirmPasswordEdit = (EditText) findViewById(R.id.et_mp_secondary);

    }

    public void initData() {
        userId = UserPrefs.getInstance().getUserId();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bt_mp_complete:
                if (checkInput()) {
                    changePassword();
                }
                break;
            case R.id.back_button:
                finish();
                break;
        }
    }

    /**
     * LinkedHashMap keeps the parameters in the order they are put: userId, oldPwd, newPwd.
     */
    private void changePassword() {
        Map<String, String> map = new LinkedHashMap<>();
        map.put("userId", userId);
        map.put("oldPwd", oldPassword);
        map.put("newPwd", newPassword);
        HttpClient.request(context, "post", "https://service.example/stores/stores",
                "/BsStoresAccountsService/updatePwd", map, BaseEntity.class, new ResponseCallback() {
                    @Override
                    public void onResponse(Object data) {
                        // A null response is ignored, so the user sees no toast and the screen
                        // stays open.
                        if (data != null) {
                            BaseEntity entity = (BaseEntity) data;
                            final String status = entity.getStatus();
                            if ("1".equals(status)) {
                                ToastUtils.showToast(context, "修改密码成功");
                                finish();
                            } else if (ErrorCodeChecker.isTokenError(status)) {// token expired: log in again, then retry
                                // reRequest calls changePassword again, which rebuilds the map
                                // from the same fields without validating them again; if logging
                                // in again fails, reLoginError closes this screen.
                                new AccessTimeOut(context) {
                                    @Override
                                    public void reRequest() {
                                        changePassword();
                                    }

                                    @Override
                                    public void reLoginError() {
                                        finish();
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
                        // Transport failures show the message passed in by HttpClient and leave
                        // the screen open so the user can press confirm again.
                        ToastUtils.showToast(context, message);
                    }
                });
    }

    /**
     * Checks run in a fixed order: old, new and confirm must be non-empty, then the length rule
     * applies, then the two new entries must match, and only the first failing rule is toasted.
     * For example, new "12345" with confirm "123456" fails on length (5 < 6) before any mismatch
     * is checked. The method returns true only when all three fields are filled and both new
     * entries have at least 6 characters and are equal.
     */
    private boolean checkInput() {
        boolean isRightInput = false;
        //获取输入框内的
        oldPassword = oldPasswordEdit.getText().toString();
        newPassword = newPasswordEdit.getText().toString();
        confirmPassword = confirmPasswordEdit.getText().toString();

        if (TextUtils.isEmpty(oldPassword)) {
            ToastUtils.showToast(context, "请输入当前密码");
        } else if (TextUtils.isEmpty(newPassword)) {
            ToastUtils.showToast(context, "请输入新密码");
        } else if (TextUtils.isEmpty(confirmPassword)) {
            ToastUtils.showToast(context, "请输入确认密码");
        } else if (newPassword.length() >= 6 && confirmPassword.length() >= 6) {
            if (!newPassword.equals(confirmPassword)) {
                ToastUtils.showToast(context, "2次输入的密码不一致，请重新输入");
            }else {
                isRightInput = true;
            }
        }else {
            ToastUtils.showToast(context,"新密码长度不能低于6位");
        }
        return isRightInput;
    }
}
