/*
 * Checks a voucher code typed by staff. On submit, an empty entry gives a toast. A code starting
 * with "0000" and at least 12 characters long opens FoodCouponDetailActivity directly. Any other
 * code is looked up with a GET request, and an unused voucher opens VerificationDialog. Confirming
 * the dialog sends a POST that marks the voucher used and then opens OperateSucceedActivity. Both
 * requests read the shared voucherNo field, which is captured on each submit click, and on a token
 * error both retry themselves through AccessTimeOut.
 */
package com.dordera.yunniunet.store.Submenu.menu.consumptionverification;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dordera.yunniunet.store.R;
import com.dordera.yunniunet.store.Submenu.menu.allorder.FoodCouponDetailActivity;
import com.dordera.yunniunet.store.Submenu.menu.consumptionverification.entity.VerificationEntity;
import com.dordera.yunniunet.store.base.BaseActivity;
import com.dordera.yunniunet.store.base.BaseEntity;
import com.dordera.yunniunet.store.common.utils.ToastUtils;
import com.dordera.yunniunet.store.common.utils.UserPrefs;
import com.dordera.yunniunet.store.http.HttpClient;
import com.dordera.yunniunet.store.http.ErrorCallback;
import com.dordera.yunniunet.store.http.ResponseCallback;
import com.dordera.yunniunet.store.http.status.ErrorCodeChecker;
import com.dordera.yunniunet.store.http.token.AccessTimeOut;

import java.util.LinkedHashMap;
import java.util.Map;

public class VerificationActivity extends BaseActivity implements VerificationDialog.OnVerificationListener {
    private EditText consumeNumInput;
    private TextView titleView;
    /**
     * Always this activity; the dialog, toasts and intents all use it.
     */
    private Context context;
    /**
     * Created once and reused, so every successful lookup shows this same dialog instance with an
     * updated phone text.
     */
    private VerificationDialog verificationDialog;
    /**
     * Stays null when no employee id is stored, and in that case it is put into the submit
     * parameters as null.
     */
    private String verifyOperatorId;
    private String bsId;
    /**
     * Overwritten from the input field each time getInputVoucherNo runs. The lookup, the submit
     * and the coupon-detail intent all read this field rather than the EditText, so a confirm
     * sends the code captured at the last submit click, even if the text was edited afterwards.
     */
    private String voucherNo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verification);
        initView();
        initData();
    }

    public void initView() {
        context = this;
        verificationDialog = new VerificationDialog(context);
        verificationDialog.setListener(this);
        // The store id is read once here and reused for every request this screen sends.
        bsId = UserPrefs.getInstance().getBsId();
        findViewById(R.id.bt_consume_submit).setOnClickListener(this);
        findViewById(R.id.back_button).setOnClickListener(this);
        titleView = (TextView) findViewById(R.id.title_textview);
        titleView.setText("消费验证");
        consumeNumInput = (EditText) findViewById(R.id.et_consume_num);
    }

    public void initData() {
        if(!TextUtils.isEmpty(UserPrefs.getInstance().getEmployeesId())){
            verifyOperatorId = UserPrefs.getInstance().getEmployeesId();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.back_button:
                finish();
                break;
            case R.id.bt_consume_submit:
                // Each call to getInputVoucherNo re-reads the field and stores the text in
                // voucherNo, so the branch below sees the same text and voucherNo is set before
                // any request or intent uses it.
                if(TextUtils.isEmpty(getInputVoucherNo())){
                    ToastUtils.showToast(context, "请输入串号");
                    return;
                }
                // Example: "000012345678" (12 characters, "0000" prefix) goes straight to the
                // coupon detail screen with no lookup. "00001234" (only 8 characters) or
                // "123456789012" (wrong prefix) is sent to requestVoucherInfo.
                if(getInputVoucherNo().startsWith("0000") && getInputVoucherNo().length() >= 12){
                    Intent intent = new Intent(context, FoodCouponDetailActivity.class);
                    intent.putExtra("voucherNo", voucherNo);
                    startActivity(intent);
                }else {
                    requestVoucherInfo();
                }
                break;
        }
    }

    /**
     * 查询串号消息
     */
    private void requestVoucherInfo(){
        // LinkedHashMap keeps the parameters in insertion order, here bsId then voucherNo.
        Map<String, String> params = new LinkedHashMap<>();
        params.put("bsId", bsId);
        params.put("voucherNo", voucherNo);
        HttpClient.request(context, "get", "https://api.shop.example/stores/stores", "/ETicketService/getETicketMessage",
                params, VerificationEntity.class, new ResponseCallback() {
                    @Override
                    public void onResponse(Object entity) {
                        if(entity != null){
                            VerificationEntity mEntity = (VerificationEntity) entity;
                            String status = mEntity.getStatus();
                            // Only the status "1" is handled as success; token errors and any
                            // other status take the branches below.
                            if("1".equals(status)){
                                String state = mEntity.getData().getState();
                                //未使用 0404    已使用 0410    不可用 0405   过期 0406
                                int type = -1;
                                switch (state){
                                    case "0404":
                                        type = 0;
                                        break;
                                    case "0405":
                                        type = 1;
                                        break;
                                    case "0406":
                                        type = 2;
                                        break;
                                    case "0410":
                                        type = 3;
                                        break;
                                }
                                switch (type){
                                    case 0:
                                        // The ticket name goes into the dialog's phone text. The
                                        // dialog's confirm button then calls onConfirm in this
                                        // activity.
                                        verificationDialog.setPhone(mEntity.getData().geteTicketName());
                                        verificationDialog.show();
                                        break;
                                    case 1:
                                        ToastUtils.showToast(context, "串号不可用");
                                        break;
                                    case 2:
                                        ToastUtils.showToast(context, "串号已过期");
                                        break;
                                    case 3:
                                        ToastUtils.showToast(context, "串号已使用");
                                        break;
                                }
                            }else if(ErrorCodeChecker.isTokenError(status)){
                                // Asks AccessTimeOut to log in again. reRequest repeats this
                                // lookup using the current voucherNo, and a failed re-login closes
                                // the screen.
                                new AccessTimeOut(context) {
                                    @Override
                                    public void reRequest() {
                                        requestVoucherInfo();
                                    }

                                    @Override
                                    public void reLoginError() {
                                        finish();
                                    }
                                }.loginToken(0);
                            }else {
                                // For any other status, the server's own message is shown.
                                ToastUtils.showToast(context, mEntity.getMsg());
                            }
                        }
                    }
                }, new ErrorCallback() {
            @Override
            public void error(String errorMessage) {
                // Request-level failures show the error text they provide.
                ToastUtils.showToast(context, errorMessage);
            }
        });
    }

    /**
     * 提交消费验证
     */
    private void submitVerification(){
        Map<String, String> params = new LinkedHashMap<>();
        // The operator id, voucher code and store id are sent in this order; voucherNo is the
        // value captured at the last submit click.
        params.put("verifyOperatorId", verifyOperatorId);
        params.put("voucherNo", voucherNo);
        params.put("bsId", bsId);
        HttpClient.request(context, "post", "https://api.shop.example/stores/stores", "/ETicketService/updETicketVoucher",
                params, BaseEntity.class, new ResponseCallback() {
                    @Override
                    public void onResponse(Object entity) {
                        if(entity != null){
                            BaseEntity mEntity = (BaseEntity) entity;
                            String status = mEntity.getStatus();
                            if("1".equals(status)){
                                // Success opens the result screen without calling finish, so going
                                // back from it returns to this entry screen with the code still in
                                // the field.
                                Intent intent = new Intent(context, OperateSucceedActivity.class);
                                startActivity(intent);
                            }else if(ErrorCodeChecker.isTokenError(status)){
                                // Same re-login handling as the lookup, except that reRequest
                                // repeats the submit.
                                new AccessTimeOut(context) {
                                    @Override
                                    public void reRequest() {
                                        submitVerification();
                                    }

                                    @Override
                                    public void reLoginError() {
                                        finish();
                                    }
                                }.loginToken(0);
                            }else if("-1".equals(status)){
                                ToastUtils.showToast(context, "当前操作失败");
                            }
                        }
                    }
                }, new ErrorCallback() {
            @Override
            public void error(String errorMessage) {
                ToastUtils.showToast(context, errorMessage);
            }
        });
    }


    /**
     * Reads the input, stores it in voucherNo as a side effect, and returns it; an empty field
     * gives "".
     */
    private String getInputVoucherNo(){
        voucherNo = consumeNumInput.getText().toString();
        if(TextUtils.isEmpty(voucherNo)){
            return "";
        }else {
            return voucherNo;
        }
    }

    @Override
    public void onCancel() {
        // Cancelling only hides the dialog; voucherNo keeps the last code, which a later submit
        // click will overwrite.
        verificationDialog.dismiss();
    }

    @Override
    public void onConfirm() {
        // Hides the dialog first, then posts using the stored voucherNo; the dialog itself never
        // dismisses on its own.
        verificationDialog.dismiss();
        submitVerification();
    }
}
