/*
 * Form screen that creates, edits or only shows one coupon, chosen by the serializable
 * "couponData" extra. With no extra it creates a new coupon. State "3" opens an editable form and
 * fetches the rejection message. Any other state locks every field and shows a status banner.
 * submit validates the inputs, and requestSubmit posts them to the edit or add endpoint. On status
 * "1" it sets result 5 and finishes, which is the code the list screens check before reloading.
 * Token errors go through AccessTimeOut, which re-runs the same request after login.
 */
package com.dordera.yunniunet.store.Submenu.menu.coupon;

import android.animation.LayoutTransition;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dordera.yunniunet.store.R;
import com.dordera.yunniunet.store.Submenu.menu.allorder.entity.OrderEntity;
import com.dordera.yunniunet.store.Submenu.menu.coupon.entity.MyCouponEntity;
import com.dordera.yunniunet.store.base.BaseActivity;
import com.dordera.yunniunet.store.base.BaseEntity;
import com.dordera.yunniunet.store.common.utils.ToastUtils;
import com.dordera.yunniunet.store.common.utils.UserPrefs;
import com.dordera.yunniunet.store.http.ErrorCallback;
import com.dordera.yunniunet.store.http.HttpClient;
import com.dordera.yunniunet.store.http.ResponseCallback;
import com.dordera.yunniunet.store.http.status.ErrorCodeChecker;
import com.dordera.yunniunet.store.http.token.AccessTimeOut;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class AddAndEditCouponActivity extends BaseActivity {
    /**
     * Set to this activity in initViews and then used for toasts, dialogs, inflation and HTTP
     * calls.
     */
    private Context context;
    private EditText couponName;
    private TextView validateBeginView;
    private TextView validateEndView;
    private EditText faceValue;
    private EditText consumeCashLimit;
    private EditText limitCount;
    private EditText notice;
    private LinearLayout mainLayout;
    /**
     * Null for a new coupon. It picks the edit or add endpoint in requestSubmit and the banner
     * text in addStatusView.
     */
    private String state;
    /**
     * Sent as "id" when editing and as "bsCouponId" when loading the rejection message.
     */
    private String couponId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_and_edit_coupon);
        // initViews must run first, because fillFromIntent disables and fills the views it looks
        // up.
        initViews();
        initData();
    }

    public void initViews() {
        context = this;
        couponName = findViewById(R.id.et_coupon_name);
        faceValue = findViewById(R.id.et_face_value);
        consumeCashLimit = findViewById(R.id.et_consumeCashLimit);
        limitCount = findViewById(R.id.et_limit_count);
        notice = findViewById(R.id.et_notice);
        validateBeginView = findViewById(R.id.tv_validateBegin);
        validateEndView = findViewById(R.id.tv_validateEnd);
        // Both date fields and the submit button route to this activity's onClick switch.
        validateBeginView.setOnClickListener(this);
        validateEndView.setOnClickListener(this);
        Button submit = findViewById(R.id.bt_submit);
        submit.setOnClickListener(this);
    }

    public void initData() {
        fillFromIntent();
    }

    private void fillFromIntent() {
        MyCouponEntity.CouponInfo.CouponInfoDataList couponInfo =
                (MyCouponEntity.CouponInfo.CouponInfoDataList) getIntent().getSerializableExtra("couponData");
        if (couponInfo != null) {
            state = couponInfo.getState();
            couponId = couponInfo.getId();
            // Any state other than "3", including a null state, turns the screen into a read-only
            // view.
            if (!TextUtils.equals("3", state)) {
                couponName.setEnabled(false);
                couponName.setTextColor(Color.BLACK);
                faceValue.setEnabled(false);
                faceValue.setTextColor(Color.BLACK);
                consumeCashLimit.setEnabled(false);
                consumeCashLimit.setTextColor(Color.BLACK);
                limitCount.setEnabled(false);
                limitCount.setTextColor(Color.BLACK);
                notice.setEnabled(false);
                // Dropping the listeners keeps the date pickers from opening, since a TextView
                // cannot be disabled the way the EditTexts are.
                validateBeginView.setOnClickListener(null);
                validateEndView.setOnClickListener(null);
                findViewById(R.id.bt_submit).setVisibility(View.GONE);
                addStatusView(state, null);
                setTitleText("查看优惠券");
            } else {
                setTitleText("编辑优惠券");
                // Only the editable case asks the server for a rejection reason. Its banner
                // appears once the response arrives.
                loadRefuseMessage();
            }
            // Each field is written only when the coupon supplies a non-empty value, so empty
            // values leave the layout's own text or hint in place.
            if (!TextUtils.isEmpty(couponInfo.getCouponName())) {
                couponName.setText(couponInfo.getCouponName());
            }
            if (!TextUtils.isEmpty(couponInfo.getFaceValue())) {
                faceValue.setText(couponInfo.getFaceValue());
            }
            if (!TextUtils.isEmpty(couponInfo.getConsumeCashLimit())) {
                consumeCashLimit.setText(couponInfo.getConsumeCashLimit());
            }
            if (!TextUtils.isEmpty(couponInfo.getLimitCount())) {
                limitCount.setText(couponInfo.getLimitCount());
            }
            if (!TextUtils.isEmpty(couponInfo.getNotice())) {
                notice.setText(couponInfo.getNotice());
            }
            if (!TextUtils.isEmpty(couponInfo.getValidateBegin())) {
                validateBeginView.setText(couponInfo.getValidateBegin());
            }
            if (!TextUtils.isEmpty(couponInfo.getValidateEnd())) {
                validateEndView.setText(couponInfo.getValidateEnd());
            }
        } else {
            setTitleText("新建优惠券");
        }
    }

    /**
     * Builds the status banner: a title for state "3", and as the reason either the server message
     * or a label mapped from the state code. The banner is inserted at the top of the main layout
     * after two seconds, and LayoutTransition animates both its arrival and its removal.
     */
    private void addStatusView(String state, String msg) {
        mainLayout = findViewById(R.id.ll_add_main);
        LayoutTransition layoutTransition = new LayoutTransition();
        mainLayout.setLayoutTransition(layoutTransition);
        final View statusView = View.inflate(context, R.layout.coupon_status_layout, null);
        TextView status = statusView.findViewById(R.id.tv_status);
        TextView reason = statusView.findViewById(R.id.tv_reason);
        if (TextUtils.equals(state, "3")) {
            status.setText("请修改后提交");
        }
        if (TextUtils.isEmpty(msg)) {
            String stateText = null;
            // String.valueOf turns a null state into "null", which matches no case instead of
            // making the switch throw. Unlisted codes such as "3" leave the reason text as it was
            // inflated.
            switch (String.valueOf(state)) {
                case "1":
                    stateText = "待审核";
                    break;
                case "2":
                    stateText = "审核中";
                    break;
                case "4":
                    stateText = "等待再审核";
                    break;
                case "5":
                    stateText = "已上线";
                    break;
                case "6":
                    stateText = "已下线";
                    break;
            }
            if (!TextUtils.isEmpty(stateText)) {
                reason.setText(stateText);
            }
        } else {
            reason.setText(msg);
        }
        statusView.findViewById(R.id.tv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainLayout.removeView(statusView);
            }
        });
        // The Handler is bound to the looper of the thread creating it, here the UI thread, so
        // addView runs on that thread 2000 ms later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mainLayout.addView(statusView, 0);
            }
        }, 2 * 1000);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tv_validateBegin:
                showDatePicker(validateBeginView);
                break;
            case R.id.tv_validateEnd:
                showDatePicker(validateEndView);
                break;
            case R.id.bt_submit:
                submit();
                break;
        }
    }

    /**
     * Each check stops at the first failure with a toast, in this order: name, begin date, end
     * date, face value, spending threshold, amount comparison, date range. Limit count and notice
     * are not required.
     */
    private void submit() {
        if (TextUtils.isEmpty(couponName.getText())) {
            ToastUtils.showToast(context, "请输入优惠券名称");
        } else if (TextUtils.isEmpty(validateBeginView.getText())) {
            ToastUtils.showToast(context, "请选择开始时间");
        } else if (TextUtils.isEmpty(validateEndView.getText())) {
            ToastUtils.showToast(context, "请选择结束时间");
        } else if (TextUtils.isEmpty(faceValue.getText())) {
            ToastUtils.showToast(context, "请输入面值金额");
        } else if (TextUtils.isEmpty(consumeCashLimit.getText())) {
            ToastUtils.showToast(context, "请输入单笔消费金额");
        } else if (Integer.parseInt(faceValue.getText().toString()) >= Integer.parseInt(consumeCashLimit.getText().toString())) {
            ToastUtils.showToast(context, "面值金额必须小于单笔消费金额");
        } else if (isDateRangeInvalid()) {
            ToastUtils.showToast(context, "优惠券结束时间应该大于开始时间");
        } else {
            requestSubmit();
        }
    }

    /**
     * State "3" sends the coupon id to bsCouponEdit. Every other case sends the store's bsId to
     * addBsCoupon. Read-only states never get here because their submit button is hidden.
     */
    private void requestSubmit() {
        Map<String, String> bodyValues = new LinkedHashMap<>();
        String urlAction;
        if (TextUtils.equals("3", state)) {
            bodyValues.put("id", couponId);
            urlAction = "/BsETicketService/bsCouponEdit";
        } else {
            bodyValues.put("bsId", UserPrefs.getInstance().getBsId());
            urlAction = "/BsETicketService/addBsCoupon";
        }
        bodyValues.put("couponName", couponName.getText().toString());
        // The begin date is padded to the start of its day and the end date to the end of its day,
        // so both whole days fall inside the range. isDateRangeInvalid uses the same padding.
        bodyValues.put("validateBegin", validateBeginView.getText().toString() + " 00:00:00");
        bodyValues.put("validateEnd", validateEndView.getText().toString() + " 23:59:59");
        bodyValues.put("faceValue", faceValue.getText().toString());
        bodyValues.put("consumeCashLimit", consumeCashLimit.getText().toString());
        bodyValues.put("limitCount", limitCount.getText().toString());
        // An empty notice is sent as null rather than as an empty string, and operationUid below
        // follows the same rule.
        bodyValues.put("notice", TextUtils.isEmpty(notice.getText().toString()) ? null : notice.getText().toString());

        bodyValues.put("operationUid", !TextUtils.isEmpty(UserPrefs.getInstance().getEmployeesId()) ?
                UserPrefs.getInstance().getEmployeesId() : null);
        HttpClient.request(context, "post", "https://service.shop.example/stores/stores", urlAction,
                bodyValues, BaseEntity.class, new ResponseCallback() {
                    @Override
                    public void onResponse(Object o) {
                        if (o != null) {
                            BaseEntity bean = (BaseEntity) o;
                            String status = bean.getStatus();
                            if (TextUtils.equals("1", status)) {
                                // Result code 5 tells the calling list screen to reload. No result
                                // data is attached.
                                setResult(5);
                                finish();
                            } else if (ErrorCodeChecker.isTokenError(status)) {
                                // After the token is renewed, reRequest runs requestSubmit again,
                                // which reads the current form values afresh.
                                new AccessTimeOut(context) {
                                    @Override
                                    public void reRequest() {
                                        requestSubmit();
                                    }

                                    @Override
                                    public void reLoginError() {

                                    }
                                }.loginToken(0);
                            } else {
                                ToastUtils.showToast(context, bean.getMsg());
                            }
                        }
                    }
                }, new ErrorCallback() {
                    @Override
                    public void error(String errorMsg) {

                    }
                });
    }

    /**
     * GET request keyed by coupon id and store id. The reply is parsed as OrderEntity, and its
     * data string becomes the banner reason.
     */
    private void loadRefuseMessage() {
        Map<String, String> bodyValues = new LinkedHashMap<>();
        bodyValues.put("bsCouponId", couponId);
        bodyValues.put("bsId", UserPrefs.getInstance().getBsId());
        HttpClient.request(context, "get", "https://service.shop.example/stores/stores", "/BsETicketService/getRefuseMessage",
                bodyValues, OrderEntity.class, new ResponseCallback() {
                    @Override
                    public void onResponse(Object t) {
                        if (t != null) {
                            OrderEntity bean = (OrderEntity) t;
                            String status = bean.getStatus();
                            if (TextUtils.equals("1", status)) {
                                addStatusView(state, bean.getData());
                            } else if (ErrorCodeChecker.isTokenError(status)) {
                                new AccessTimeOut(context) {
                                    @Override
                                    public void reRequest() {
                                        loadRefuseMessage();
                                    }

                                    @Override
                                    public void reLoginError() {

                                    }
                                }.loginToken(0);
                            } else {
                                ToastUtils.showToast(context, bean.getMsg());
                            }
                        }
                    }
                }, new ErrorCallback() {
                    @Override
                    public void error(String errorMsg) {

                    }
                });
    }

    /**
     * The listener only dismisses the dialog. Nothing here writes the chosen date, so the dialog's
     * constructor, which receives the target TextView, is the only path by which a date can reach
     * the field.
     */
    private void showDatePicker(final TextView view) {
        final com.dordera.yunniunet.store.common.utils.DatePickerDialog dialog = new com.dordera.yunniunet.store.common.utils.DatePickerDialog(context, view);
        dialog.setOnDateSelectedListener(new com.dordera.yunniunet.store.common.utils.DatePickerDialog.OnDateSelectedListener() {
            @Override
            public void onDateSelected() {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * 判断时间区间是否有效
     *
     * @return true 无效 false 有效
     */
    private boolean isDateRangeInvalid() {
        // Both strings need the field text in yyyy-MM-dd form to parse. When begin and end are the
        // same day, the comparison is 00:00:00 against 23:59:59, so a one-day range is valid. An
        // end before the begin returns true.
        String dateBegin = validateBeginView.getText().toString() + " 00:00:00";
        String dateEnd = validateEndView.getText().toString() + " 23:59:59";
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        Date d1;
        Date d2;
        try {
            d1 = sdf.parse(dateBegin);
            d2 = sdf.parse(dateEnd);
            if (d1.getTime() >= d2.getTime()) {
                return true;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return false;
    }
}
