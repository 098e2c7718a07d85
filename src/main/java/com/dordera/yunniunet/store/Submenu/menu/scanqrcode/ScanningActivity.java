/*
 * Extends the capture screen so that it acts on scanned store codes. handleDecode sorts each
 * decoded text by the keys it contains and starts one flow. The flows are a voucher lookup
 * followed by a verify dialog, a user QR check followed by amount entry, coupon settlement,
 * e-ticket verification, or a hand-off to a detail screen. Each request goes through HttpClient,
 * and its callback opens a result screen, shows a toast, or retries through AccessTimeOut after a
 * token error. After each decode, scheduleRescan polls every two seconds and restarts the preview
 * only once openDialog is closed, so an open dialog blocks new scans. The fields uid, rand and
 * voucherNo carry values from a decode to the later dialog callbacks.
 */
package com.dordera.yunniunet.store.Submenu.menu.scanqrcode;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.Result;
import com.dordera.yunniunet.store.R;
import com.dordera.yunniunet.store.Submenu.menu.allorder.FoodCouponDetailActivity;
import com.dordera.yunniunet.store.Submenu.menu.consumptionverification.OperateSucceedActivity;
import com.dordera.yunniunet.store.Submenu.menu.consumptionverification.ReceiveMoneyDialog;
import com.dordera.yunniunet.store.Submenu.menu.consumptionverification.VerificationDialog;
import com.dordera.yunniunet.store.Submenu.menu.consumptionverification.entity.VerificationEntity;
import com.dordera.yunniunet.store.Submenu.menu.mybank.IncomeDetailActivity;
import com.dordera.yunniunet.store.Submenu.menu.zxing.CaptureActivity;
import com.dordera.yunniunet.store.base.BaseEntity;
import com.dordera.yunniunet.store.common.utils.StringUtils;
import com.dordera.yunniunet.store.common.utils.ToastUtils;
import com.dordera.yunniunet.store.common.utils.UserPrefs;
import com.dordera.yunniunet.store.http.ErrorCallback;
import com.dordera.yunniunet.store.http.HttpClient;
import com.dordera.yunniunet.store.http.ResponseCallback;
import com.dordera.yunniunet.store.http.status.ErrorCodeChecker;
import com.dordera.yunniunet.store.http.token.AccessTimeOut;

import java.util.LinkedHashMap;
import java.util.Map;

public class ScanningActivity extends CaptureActivity implements ReceiveMoneyDialog.OnAmountConfirmListener
        , VerificationDialog.OnVerificationListener {
    /**
     * Taken from the third segment of the last user QR and sent with uid for validation.
     */
    private String rand;
    /**
     * 用户id
     */
    private String uid;
    /**
     * Set by the last cardId scan and read later by requestVoucherInfo and by updateVoucher, which
     * runs when verifyDialog is confirmed.
     */
    private String voucherNo;
    /**
     * The bs id from preferences, sent as bsId in the voucher, coupon, payment and verification
     * requests.
     */
    private String storeId;
    private Context context;
    /**
     * A single dialog reused for every user QR payment, whose confirm leads to onAmountConfirm.
     */
    private ReceiveMoneyDialog receiveMoneyDialog;
    /**
     * Stays null when preferences hold no employee id; it is sent as verifyOperatorId.
     */
    private String operatorId;
    /**
     * A single dialog reused for cardId vouchers, whose buttons lead to onCancel and onConfirm.
     */
    private VerificationDialog verifyDialog;
    /**
     * 扫码打开的弹框，未关闭时不重新开始扫描
     */
    private Dialog openDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        storeId = UserPrefs.getInstance().getBsId();
        verifyDialog = new VerificationDialog(context);
        verifyDialog.setListener(this);
        receiveMoneyDialog = new ReceiveMoneyDialog(context);
        receiveMoneyDialog.setListener(this);
        if (!TextUtils.isEmpty(UserPrefs.getInstance().getEmployeesId()))
            operatorId = UserPrefs.getInstance().getEmployeesId();
    }

    @Override
    public void handleDecode(Result obj, Bitmap barcode) {
        String text = obj.getText();
        if (!TextUtils.isEmpty(text)) {
            // The checks run in order, so a text that holds both cardId= and couponId= takes the
            // voucher route. split("=")[1] takes the text between the first and second '=', so
            // "cardId=AB12" gives "AB12".
            if (text.contains("cardId=")) {
                voucherNo = text.split("=")[1];
                requestVoucherInfo();
            } else if (text.contains("uid=") && text.contains("amoney=") && text.contains("rand=")) {
                String[] split = text.split("&");
                // The text needs exactly three '&' segments in the order uid, amoney, rand. For
                // example, "uid=7&amoney=5&rand=x" gives uid "7" and rand "x". The amoney value is
                // ignored, and any other segment count drops the scan without a message.
                if (split.length == 3) {
                    uid = split[0].replace("uid=", "");
                    rand = split[2].replace("rand=", "");
                    validateUserQr(uid, rand);
                }
            } else if (text.contains("couponId=")) {
                //扫描到优惠券二维码
                String couponId = text.split("=")[1];
                Log.d("status",text);
                Log.d("ll_coupon_status",couponId);
                // A new dialog is used, not receiveMoneyDialog, so its confirm calls redeemCoupon
                // with this couponId instead of onAmountConfirm. The typed amount is sent as
                // amoney.
                ReceiveMoneyDialog dialog = new ReceiveMoneyDialog(this);
                dialog.setPhone("使用优惠券结算");
                dialog.setListener(new ReceiveMoneyDialog.OnAmountConfirmListener() {
                    @Override
                    public void onAmountConfirm(String amount) {
                        redeemCoupon(couponId, amount);
                    }
                });
                dialog.show();
                // Recorded so that the rescan loop waits until this dialog is closed.
                openDialog = dialog;
            } else if (text.contains("voucherNo") && text.contains("eTicketName")) {
                //电子券的二维码
                Map<String, String> parseMap = StringUtils.parseQueryString(text);
                // This local voucherNo hides the field. It reaches only showVerificationDialog,
                // and the field that updateVoucher sends keeps its older value.
                String voucherNo = parseMap.get("voucherNo");
                String eTicketName = parseMap.get("eTicketName");
                String priceAmoney = parseMap.get("priceAmoney");
                //核销弹窗
                showVerificationDialog(eTicketName, priceAmoney, voucherNo);
            } else if (text.contains("goodsVoucherNum")) {
                String voucherNo = text.split("=")[1];
                Intent intent = new Intent(context, FoodCouponDetailActivity.class);
                intent.putExtra("voucherNo", voucherNo);
                startActivity(intent);
                // The activity is closed after the hand-off, so the rescan scheduled below finds
                // isFinishing true and does nothing.
                finish();
            }
        }
        // Runs after every decode, including empty or unrecognised text, so scanning resumes after
        // two seconds unless a dialog was opened.
        scheduleRescan();
        onDecodeHandled();
    }

    /**
     * 请求券码信息
     */
    private void requestVoucherInfo() {
        // Looks up the voucher held in the voucherNo field for this store.
        Map params = new LinkedHashMap<>();
        params.put("bsId", storeId);
        params.put("voucherNo", voucherNo);
        HttpClient.request(context, "get", "https://service.example/stores/stores"
                , "/ETicketService/getETicketMessage", params
                , VerificationEntity.class
                , new ResponseCallback() {
                    @Override
                    public void onResponse(Object entity) {
                        if (entity != null) {
                            VerificationEntity entityObj = (VerificationEntity) entity;
                            String status = entityObj.getStatus();
                            if ("1".equals(status)) {
                                int state = -1;
                                // State codes are turned into 0 to 3: "0404" gives 0, "0405" gives
                                // 1, "0406" gives 2 and "0410" gives 3. Any other code leaves -1,
                                // so no branch below runs and nothing is shown.
                                switch (entityObj.getData().getState()) {
                                    case "0404":
                                        state = 0;
                                        break;
                                    case "0405":
                                        state = 1;
                                        break;
                                    case "0406":
                                        state = 2;
                                        break;
                                    case "0410":
                                        state = 3;
                                        break;
                                }
                                switch (state) {
                                    // Only state 0 opens verifyDialog with the ticket name. The
                                    // other three states show a toast and schedule another rescan.
                                    case 0:
                                        //验证成功
                                        verifyDialog.setPhone(entityObj.getData().geteTicketName());
                                        verifyDialog.show();
                                        openDialog = verifyDialog;
                                        break;
                                    case 1:
                                        //不可用
                                        ToastUtils.showToast(context, "串号不可用");
                                        scheduleRescan();
                                        break;
                                    case 2:
                                        //已过期
                                        ToastUtils.showToast(context, "串号已过期");
                                        scheduleRescan();
                                        break;
                                    case 3:
                                        //已使用
                                        ToastUtils.showToast(context, "串号已使用");
                                        scheduleRescan();
                                        break;
                                }
                            } else if (ErrorCodeChecker.isTokenError(status)) {
                                // After a token error, reRequest repeats the lookup with whatever
                                // voucherNo holds at that moment, and a failed relogin closes the
                                // screen.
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
                            } else {
                                ToastUtils.showToast(context, entityObj.getMsg());
                            }
                        }
                    }
                }, new ErrorCallback() {
                    @Override
                    public void error(String errStr) {
                        ToastUtils.showToast(context, errStr);
                    }
                });
    }

    /**
     * 使用优惠券请求结算
     */
    private void redeemCoupon(final String couponId, final String amount) {
        Map params = new LinkedHashMap<>();
        params.put("bsId", storeId);
        // The coupon id comes from the scan, and the amount comes from the coupon dialog.
        params.put("userCouponId", couponId);
        params.put("amoney", amount);
        HttpClient.request(context, "get", "https://service.example/stores/stores"
                , "/BsETicketService/recieveByAmoney", params
                , BaseEntity.class
                , new ResponseCallback() {
                    @Override
                    public void onResponse(Object entity) {
                        if (entity != null) {
                            BaseEntity baseEntity = (BaseEntity) entity;
                            String status = baseEntity.getStatus();
                            // On success the income detail screen opens and the scanner closes. A
                            // token retry reuses the same couponId and amount, which the callback
                            // captures because they are final.
                            if ("1".equals(status)) {
                                //成功
                                Intent intent = new Intent(context, IncomeDetailActivity.class);
                                startActivity(intent);
                                finish();
                            } else if (ErrorCodeChecker.isTokenError(status)) {
                                //token过期
                                new AccessTimeOut(context) {
                                    @Override
                                    public void reRequest() {
                                        redeemCoupon(couponId, amount);
                                    }

                                    @Override
                                    public void reLoginError() {
                                        finish();
                                    }
                                }.loginToken(0);
                            } else {
                                //失败
                                ToastUtils.showToast(context, baseEntity.getMsg());
                            }
                        }
                    }
                }, new ErrorCallback() {
                    @Override
                    public void error(String errStr) {
                        ToastUtils.showToast(context, errStr);
                    }
                });
    }

    /**
     * 更新券码状态
     */
    private void updateVoucher() {
        // Marks the voucher held in the voucherNo field as verified by operatorId, using the same
        // endpoint as confirmVerification.
        Map params = new LinkedHashMap<>();
        params.put("verifyOperatorId", operatorId);
        params.put("voucherNo", voucherNo);
        params.put("bsId", storeId);
        HttpClient.request(context, "post", "https://service.example/stores/stores"
                , "/ETicketService/updETicketVoucher", params
                , BaseEntity.class
                , new ResponseCallback() {
                    @Override
                    public void onResponse(Object entity) {
                        if (entity != null) {
                            BaseEntity entityObj = (BaseEntity) entity;
                            String status = entityObj.getStatus();
                            // On success the confirmation screen opens without finishing, so the
                            // scanner stays underneath it. Status "-1" shows a toast, and any
                            // other status shows nothing.
                            if ("1".equals(status)) {
                                Intent intent = new Intent(context, OperateSucceedActivity.class);
                                startActivity(intent);
                            } else if (ErrorCodeChecker.isTokenError(status)) {
                                new AccessTimeOut(context) {
                                    @Override
                                    public void reRequest() {
                                        updateVoucher();
                                    }

                                    @Override
                                    public void reLoginError() {
                                        finish();
                                    }
                                }.loginToken(0);
                            } else if ("-1".equals(status)) {
                                ToastUtils.showToast(context, "当前操作失败");
                            }
                        }
                    }
                }, new ErrorCallback() {
                    @Override
                    public void error(String errStr) {
                        ToastUtils.showToast(context, errStr);
                    }
                });
    }

    /**
     * 验证用户二维码
     */
    private void validateUserQr(final String uid, final String rand) {
        // Checks the uid and rand from a user QR before any amount can be entered.
        Map params = new LinkedHashMap<>();
        params.put("uid", uid);
        params.put("rand", rand);
        HttpClient.request(context, "get", "https://service.example/stores/stores"
                , "/UsersActivityDmoneyService/validateUserQR", params
                , BaseEntity.class
                , new ResponseCallback() {
                    @Override
                    public void onResponse(Object entity) {
                        if (entity != null) {
                            BaseEntity entityObj = (BaseEntity) entity;
                            String status = entityObj.getStatus();
                            if (TextUtils.equals("1", status)) {
                                // On success the amount dialog opens and is recorded in
                                // openDialog, so rescanning waits until it closes. A token retry
                                // sends the same uid and rand.
                                receiveMoneyDialog.show();
                                openDialog = receiveMoneyDialog;
                            } else if (ErrorCodeChecker.isTokenError(status)) {
                                new AccessTimeOut(context) {
                                    @Override
                                    public void reRequest() {
                                        validateUserQr(uid, rand);
                                    }

                                    @Override
                                    public void reLoginError() {

                                    }
                                }.loginToken(0);
                            } else {
                                ToastUtils.showToast(context, entityObj.getMsg());
                            }
                        }
                    }
                }, new ErrorCallback() {
                    @Override
                    public void error(String errStr) {

                    }

                });
    }

    /**
     * The storeId parameter hides the field, but onAmountConfirm always passes the field's value,
     * so both are the same.
     */
    private void receiveByAmount(final String uid, final String storeId, final String amount) {
        Map params = new LinkedHashMap<>();
        params.put("uid", uid);
        params.put("bsId", storeId);
        params.put("amoney", amount);
        HttpClient.request(context, "get", "https://service.example/stores/stores"
                , "/UsersActivityDmoneyService/recieveByAmoney", params
                , BaseEntity.class
                , new ResponseCallback() {
                    @Override
                    public void onResponse(Object entity) {
                        if (entity != null) {
                            BaseEntity entityObj = (BaseEntity) entity;
                            String status = entityObj.getStatus();
                            if (TextUtils.equals("1", status)) {
                                // On success the income detail screen opens and the scanner
                                // closes. A token retry repeats the request with the same three
                                // values.
                                Intent intent = new Intent(context, IncomeDetailActivity.class);
                                startActivity(intent);
                                finish();
                            } else if (ErrorCodeChecker.isTokenError(status)) {
                                new AccessTimeOut(context) {
                                    @Override
                                    public void reRequest() {
                                        receiveByAmount(uid, storeId, amount);
                                    }

                                    @Override
                                    public void reLoginError() {

                                    }
                                }.loginToken(0);
                            } else {
                                ToastUtils.showToast(context, entityObj.getMsg());
                            }
                        }
                    }
                }, new ErrorCallback() {
                    @Override
                    public void error(String errStr) {

                    }

                });
    }

    /**
     * 2秒后通知重新开始扫描
     */
    private void scheduleRescan() {
        // Each call starts its own thread, which sleeps 2000 ms and then posts message 1. The
        // sleep happens off the main thread, so the UI keeps responding while it waits.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(2000);
                    Message msg = new Message();
                    msg.what = 1;
                    messageHandler.sendMessage(msg);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * The handler is created without a Looper while the activity is constructed on the main
     * thread, so handleMessage runs there and can safely check dialogs and restart the preview.
     */
    Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Checking isFinishing ends the loop once the activity is closing, for example after a
            // hand-off to another screen.
            if (msg.what == 1 && !isFinishing()) {
                // While a dialog is still showing, the check schedules itself again, so it polls
                // every two seconds until the dialog closes and then restarts the preview.
                if (openDialog != null && openDialog.isShowing()) {
                    //弹框未关闭，2秒后再看
                    scheduleRescan();
                } else {
                    restartPreview();
                }
            }
        }

    };

    @Override
    public void onCancel() {
        // Dismissing a cardId voucher only restarts scanning and sends nothing to the server.
        verifyDialog.dismiss();
        scheduleRescan();
    }

    @Override
    public void onConfirm() {
        verifyDialog.dismiss();
        // Sends the voucherNo field set by the last cardId scan.
        updateVoucher();
        scheduleRescan();
    }

    @Override
    public void onAmountConfirm(String amount) {
        // An empty amount shows a toast and returns early, so the dialog stays open for another
        // try.
        if (TextUtils.isEmpty(amount)) {
            ToastUtils.showToast(context, "请输入青禾券数");
            return;
        }
        // Uses the uid field from the last validated user QR. The request is sent before the
        // dialog is dismissed.
        receiveByAmount(uid, storeId, amount);
        receiveMoneyDialog.dismiss();
    }

    /**
     * Builds a new dialog for an e-ticket that shows the name and price passed in. Only its submit
     * button sends voucherNo, so closing it any other way sends no request.
     */
    private void showVerificationDialog(String eTicketName, String priceAmoney, final String voucherNo) {
        final Dialog dialog = new Dialog(context);
        View view = View.inflate(context, R.layout.verification_dialog, null);
        TextView tvMealName = (TextView) view.findViewById(R.id.tv_meal_name);
        TextView tvMealPrice = (TextView) view.findViewById(R.id.tv_meal_price);
        tvMealName.setText(eTicketName);
        tvMealPrice.setText(priceAmoney);
        view.findViewById(R.id.submit_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmVerification(voucherNo);
                dialog.dismiss();
            }
        });
        dialog.setContentView(view);
        dialog.show();
        openDialog = dialog;
    }

    /**
     * Uses the same endpoint as updateVoucher but takes voucherNo as a parameter. On success it
     * opens the income detail screen and finishes, and a token retry reuses that voucherNo.
     */
    private void confirmVerification(final String voucherNo) {
        Map params = new LinkedHashMap<>();
        params.put("bsId", storeId);
        params.put("verifyOperatorId", operatorId);
        params.put("voucherNo", voucherNo);
        HttpClient.request(context, "post", "https://service.example/stores/stores"
                , "/ETicketService/updETicketVoucher", params
                , BaseEntity.class
                , new ResponseCallback() {
                    @Override
                    public void onResponse(Object entity) {
                        if (entity != null) {
                            BaseEntity entityObj = (BaseEntity) entity;
                            String status = entityObj.getStatus();
                            if (TextUtils.equals("1", status)) {
                                Intent intent = new Intent(context, IncomeDetailActivity.class);
                                startActivity(intent);
                                finish();
                            } else if (ErrorCodeChecker.isTokenError(status)) {
                                new AccessTimeOut(context) {
                                    @Override
                                    public void reRequest() {
                                        confirmVerification(voucherNo);
                                    }

                                    @Override
                                    public void reLoginError() {

                                    }
                                }.loginToken(0);
                            } else {
                                ToastUtils.showToast(context, entityObj.getMsg());
                            }
                        }
                    }
                }, new ErrorCallback() {
                    @Override
                    public void error(String errStr) {

                    }

                });
    }
}
