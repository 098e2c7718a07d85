/*
 * Walks a user through resetting a store account password as a chain of dialogs: an intro dialog,
 * an optional SMS verification code dialog, then a new-password dialog whose confirm button posts
 * the reset request. verificationMode picks the path: when it is empty the code step is skipped,
 * otherwise the user must request and enter a code sent to the number in mobileEditText. Each
 * dialog dismisses itself and opens the next, so only one is on screen at a time. On success the
 * registered listener is told, and the accepted password stays readable through getPassword; token
 * errors on either request re-login through AccessTimeOut and repeat the same call.
 */
package com.dordera.yunniunet.store.common.utils.views;

import android.content.Context;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.support.v7.app.AlertDialog;

import com.dordera.yunniunet.store.R;
import com.dordera.yunniunet.store.base.BaseEntity;
import com.dordera.yunniunet.store.common.utils.SmsCountDownTimer;
import com.dordera.yunniunet.store.common.utils.StringUtils;
import com.dordera.yunniunet.store.common.utils.ToastUtils;
import com.dordera.yunniunet.store.http.ErrorCallback;
import com.dordera.yunniunet.store.http.HttpClient;
import com.dordera.yunniunet.store.http.ResponseCallback;
import com.dordera.yunniunet.store.http.status.ErrorCodeChecker;
import com.dordera.yunniunet.store.http.token.AccessTimeOut;
import com.dordera.yunniunet.store.login.entity.EncryptionPassWord;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 重置密码的引导界面
 */

public class PasswordResetHelper {
    /**
     * Used to build every dialog, show toasts and issue both HTTP requests, so it must be an
     * Activity-level context able to host dialogs.
     */
    private Context context;
    /**
     * Read afresh at each step rather than cached, so the phone number is whatever the field holds
     * when the code dialog opens and when a code is requested.
     */
    private EditText mobileEditText;
    /**
     * Empty means no code step and isNotValidateCode "1"; the literal "noShowDialog" stops the
     * code dialog from reopening after a status "0117" reply.
     */
    private String verificationMode;
    /**
     * Tracks whether the password field shows plain text; each tap of the eye button flips it.
     */
    private boolean passwordVisible;
    /**
     * Optional; when it is null a successful reset is silent.
     */
    private OnPasswordResetListener listener;
    /**
     * Set as soon as the new password passes local validation, before the server answers, so it
     * holds the submitted value even if the reset later fails.
     */
    private String password;

    /**
     * Only stores its inputs; nothing is shown until showHintsDialog is called.
     */
    public PasswordResetHelper(Context context, EditText mobileEditText,String verificationMode) {
        this.context = context;
        this.mobileEditText = mobileEditText;
        this.verificationMode = verificationMode;
    }

    /**
     * 显示重置密码提示界面
     */
    public void showHintsDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = View.inflate(context, R.layout.new_password_hints_layout, null);
        builder.setView(view);
        final AlertDialog dialog = builder.create();
        view.findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissed before the next dialog opens so the dialogs never stack.
                dialog.dismiss();
                // 有验证模式时先输入验证码，否则直接输入新密码
                if (!TextUtils.isEmpty(verificationMode)) {
                    showVerificationCodeDialog();
                } else{
                     // No code is collected on this branch; resetPassword sends isNotValidateCode
                     // "1" because verificationMode is empty.
                     showNewPasswordDialog(mobileEditText.getText().toString(),verificationMode);
                }
            }
        });
        // Keeps a stray tap outside from abandoning the flow mid-way.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * 弹出验证码输入界面
     */
    private void showVerificationCodeDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = View.inflate(context, R.layout.new_password_verification_code_layout, null);
        final TextView phoneNumberView = view.findViewById(R.id.phone_number);
        // The same button is passed to the request so the countdown can be attached to it once the
        // code is sent.
        final Button button = view.findViewById(R.id.verif_login_getcode_bnt);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestVerificationCode(button);
            }

        });
        final EditText codeEditText = view.findViewById(R.id.verif_login_getcode_edittext);
        // Checked before the dialog is built: with an empty phone field only a toast is shown and
        // no dialog appears.
        if (TextUtils.isEmpty(mobileEditText.getText())) {
            ToastUtils.showToast(context, "手机号码获取失败");
            return;
        } else {
            phoneNumberView.setText(mobileEditText.getText());
        }
        builder.setView(view);
        final AlertDialog dialog = builder.create();
        view.findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only emptiness is checked here; whether the code is right is left to the reset
                // request.
                if (TextUtils.isEmpty(codeEditText.getText())) {
                    ToastUtils.showToast(context, "请输入验证码");
                } else{
                    // The phone is taken from the label, which holds the mobile field's text as it
                    // was when this dialog opened.
                    showNewPasswordDialog(phoneNumberView.getText().toString(), codeEditText.getText().toString());
                    dialog.dismiss();
                }
            }
        });
        dialog.show();
        dialog.setCanceledOnTouchOutside(false);
    }

    /**
     * 弹出重置密码输入界面
     * @param phone            手机号
     * @param verificationCode 验证码
     */
    private void showNewPasswordDialog(final String phone, final String verificationCode) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = View.inflate(context, R.layout.input_new_password_layout, null);
        final EditText passwordEditText = view.findViewById(R.id.password_et);
        final ImageButton visibleButton = view.findViewById(R.id.pwd_visible_button);
        visibleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!passwordVisible) {
                    // TYPE_TEXT_VARIATION_VISIBLE_PASSWORD shows the characters; the else branch
                    // switches back to the masked variation.
                    passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    visibleButton.setImageResource(R.mipmap.bg_login_visible);
                } else {
                    passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    visibleButton.setImageResource(R.mipmap.bg_login_invisible);
                }
                // Flipped after the switch, so the check above always reads the state from before
                // this tap.
                passwordVisible = !passwordVisible;
            }
        });
        builder.setView(view);
        final AlertDialog dialog = builder.create();
        view.findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The rule itself lives in StringUtils.isValidPassword; the toast only tells the
                // user the expected format and keeps the dialog open.
                if (!StringUtils.isValidPassword(passwordEditText.getText().toString())) {
                    ToastUtils.showToast(context, "密码必须包含数字、字母、符号中至少2种元素,密码长度必须8-16位");
                } else {
                    password = passwordEditText.getText().toString();
                    resetPassword(phone, verificationCode, passwordEditText.getText().toString());
                    // Closed right after sending; a failed reset is reported by toast or by
                    // reopening the code dialog, never by reopening this one.
                    dialog.dismiss();
                }
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * 请求验证码
     * @param button 获取验证码按钮
     */
    private void requestVerificationCode(final Button button) {
        // LinkedHashMap keeps parameters in insertion order when the request is built.
        Map<String, String> paramMap = new LinkedHashMap<String, String>();
        paramMap.put("mobile", mobileEditText.getText().toString());
        HttpClient.request(context, "get", "https://service.shop-api.example/stores/stores", "/BsStoresAccountsService/sendMobileVerificationCodeForResetPwd",
                paramMap, BaseEntity.class,
                new ResponseCallback() {
                    @Override
                    public void onResponse(Object entity) {
                        if (entity != null) {
                            BaseEntity baseEntity = (BaseEntity) entity;
                            String status = baseEntity.getStatus();
                            // Status "1" means the code was sent: a SmsCountDownTimer is started
                            // on the button and a confirmation toast shown.
                            if (status.equals("1")) {
                                new SmsCountDownTimer(button).start();
                                ToastUtils.showToast(context, context.getString(R.string.verification_code_ok));
                            } else if (ErrorCodeChecker.isTokenError(status)) {
                                // On a token error, loginToken(0) renews the session and reRequest
                                // repeats this same call with the same button.
                                new AccessTimeOut(context) {
                                    @Override
                                    public void reRequest() {
                                        requestVerificationCode(button);
                                    }

                                    @Override
                                    public void reLoginError() {

                                    }
                                }.loginToken(0);
                            } else {
                                // Any other status shows the server's message and leaves the
                                // button usable.
                                ToastUtils.showToast(context, baseEntity.getMsg());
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
     * 重置密码
     *
     * @param mobile           手机号
     * @param verificationCode 验证码
     * @param newPassword      新的密码
     */
    public void resetPassword(final String mobile, final String verificationCode, final String newPassword) {
        // The encrypted string, its timestamp and its random number come from one call and are
        // sent together as newPwd, timestamp and salt.
        EncryptionPassWord encryptionPassWord = StringUtils.encryptPassword(newPassword);
        Map<String, String> paramMap = new LinkedHashMap<String, String>();
        paramMap.put("mobile", mobile);
        paramMap.put("verificationCode", verificationCode);//验证码
        paramMap.put("newPwd", encryptionPassWord.getEncryptionString());
        paramMap.put("timestamp", encryptionPassWord.getTimeStampStr());
        paramMap.put("salt", encryptionPassWord.getRandomNumStr());
        paramMap.put("isNotValidateCode", TextUtils.isEmpty(verificationMode)?"1" : "0");// 判断是否需要执行验证数字验证码程序(1:不需要, 0:需要)
        HttpClient.request(context, "post", "https://service.shop-api.example/stores/stores", "/BsStoresAccountsService/resetPwd",
                paramMap, BaseEntity.class,
                new ResponseCallback() {
                    @Override
                    public void onResponse(Object entity) {
                        if (entity != null) {
                            BaseEntity baseEntity = (BaseEntity) entity;
                            String status = baseEntity.getStatus();
                            // Only status "1" counts as success and reaches the listener.
                            if (status.equals("1")) {
                                if (listener != null) {
                                    listener.onPasswordReset();
                                }
                            } else if (ErrorCodeChecker.isTokenError(status)) {
                                new AccessTimeOut(context) {
                                    @Override
                                    public void reRequest() {
                                        // The final parameters let the retry resend exactly the
                                        // same phone, code and password.
                                        resetPassword(mobile, verificationCode, newPassword);
                                    }

                                    @Override
                                    public void reLoginError() {

                                    }
                                }.loginToken(0);
                            } else if(TextUtils.equals("0117", status)){
                                ToastUtils.showToast(context, baseEntity.getMsg());
                                if (!TextUtils.equals("noShowDialog", verificationMode)) {
                                    showVerificationCodeDialog();
                                }
                            }else {
                                ToastUtils.showToast(context, baseEntity.getMsg());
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
     * Null until a password has passed validation in the new-password dialog.
     */
    public String getPassword() {
        return password;
    }

    /**
     * Replaces any earlier listener; set it before the reset request returns or the success goes
     * unreported.
     */
    public void setListener(OnPasswordResetListener listener) {
        this.listener = listener;
    }

    /**
     * Called only when the reset request returns status "1".
     */
    public static interface OnPasswordResetListener{
        void onPasswordReset();
    }
}
