/*
 * Shows one product-coupon order and lets store staff redeem it. The launching intent supplies an
 * order id, a voucher number, or both, and each one present fetches the order detail from its own
 * endpoint. showOrder renders the header fields and one row per food item. showOrderInfo also
 * stores the server's voucher number and sets the receive button's label and enabled state from
 * the order state. Tapping that button posts the voucher to the verify endpoint, and success locks
 * the button as received. On a token error, every request re-logs in through AccessTimeOut and
 * then repeats itself.
 */
package com.dordera.yunniunet.store.Submenu.menu.allorder;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dordera.yunniunet.store.R;
import com.dordera.yunniunet.store.Submenu.menu.allorder.entity.FoodDetailOrderEntity;
import com.dordera.yunniunet.store.Submenu.menu.allorder.entity.FoodOrderEntity;
import com.dordera.yunniunet.store.base.BaseActivity;
import com.dordera.yunniunet.store.base.BaseEntity;
import com.dordera.yunniunet.store.common.utils.DialogUtils;
import com.dordera.yunniunet.store.common.utils.StringUtils;
import com.dordera.yunniunet.store.common.utils.ToastUtils;
import com.dordera.yunniunet.store.common.utils.UserPrefs;
import com.dordera.yunniunet.store.common.utils.views.CircleImageView;
import com.dordera.yunniunet.store.http.ErrorCallback;
import com.dordera.yunniunet.store.http.HttpClient;
import com.dordera.yunniunet.store.http.ResponseCallback;
import com.dordera.yunniunet.store.http.status.ErrorCodeChecker;
import com.dordera.yunniunet.store.http.token.AccessTimeOut;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 商品券订单详情
 */
public class FoodCouponDetailActivity extends BaseActivity {

    /**
     * Holds the activity itself, set in initView. It is the Context passed to every HTTP call,
     * toast, dialog and inflation here.
     */
    private Context context;
    /**
     * Read from the "id" extra. When non-empty it triggers loadOrderById, and in state 0 it
     * selects the "未收券" label.
     */
    private String orderId;
    /**
     * Assigned only in showOrderInfo, so it stays null until an order has been shown. Its click
     * listener is attached at the same moment, so verifyCoupon cannot run before that.
     */
    private Button receiveButton;
    /**
     * Starts as the "voucherNo" extra and is overwritten with the server's value in showOrderInfo.
     * verifyCoupon always posts whatever value is held here at click time.
     */
    private String voucherNo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_food_coupon_detail);
        // initView must run first because initData decides which lookups to make from the orderId
        // and voucherNo that initView reads from the intent.
        initView();
        initData();
    }

    public void initView() {
        setTitleText("商品券详情");
        context = FoodCouponDetailActivity.this;
        orderId = getIntent().getStringExtra("id");
        voucherNo = getIntent().getStringExtra("voucherNo");
    }

    /**
     * Both lookups are independent. If both extras are present, two requests go out and the order
     * from whichever response arrives last is the one rendered. If neither is present, nothing is
     * loaded and the layout defaults remain.
     */
    public void initData() {
        if (!TextUtils.isEmpty(orderId)) {
            loadOrderById();
        }
        if (!TextUtils.isEmpty(voucherNo)) {
            loadOrderByVoucherNo();
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            // Reached only after showOrderInfo has attached this activity as the button's
            // listener.
            case R.id.tv_receive:
                verifyCoupon();
                break;
            default:
                break;
        }
    }

    /**
     * 根据订单id查询订单
     */
    private void loadOrderById() {
        // LinkedHashMap keeps the parameters in insertion order when HttpClient builds the
        // request.
        Map<String, String> paramsMap = new LinkedHashMap<>();
        paramsMap.put("orderId", orderId);
        HttpClient.request(
                context,
                "get",
                "https://service.store.example/stores/stores",
                "/BsFoodService/getFoodOrder",
                paramsMap,
                FoodDetailOrderEntity.class,
                new ResponseCallback() {
                    @Override
                    public void onResponse(Object response) {
                        if (response != null) {
                            FoodDetailOrderEntity foodDetailOrderEntity = (FoodDetailOrderEntity) response;
                            String result = foodDetailOrderEntity.getStatus();
                            // A status of "1" means success. A token-error status goes through
                            // re-login, and any other status shows the server message as a toast
                            // while the screen stays unfilled.
                            if (TextUtils.equals("1", result)) {
                                showOrder(foodDetailOrderEntity);
                            } else if (ErrorCodeChecker.isTokenError(result)) {
                                // AccessTimeOut refreshes the login and then calls reRequest,
                                // which repeats this same lookup. reLoginError is empty, so a
                                // failed re-login leaves the screen unchanged.
                                new AccessTimeOut(context) {
                                    @Override
                                    public void reRequest() {
                                        loadOrderById();
                                    }

                                    @Override
                                    public void reLoginError() {
                                    }
                                }.loginToken(0);
                            } else {
                                ToastUtils.showToast(context, foodDetailOrderEntity.getMsg());
                            }
                        }
                    }
                },
                new ErrorCallback() {
                    // Transport errors are dropped silently, with no toast and no change to the
                    // screen.
                    @Override
                    public void error(String msg) {

                    }
                }
        );
    }

    /**
     * 根据券码获取订单信息
     */
    private void loadOrderByVoucherNo() {
        Map<String, String> paramsMap = new LinkedHashMap<>();
        // A lookup by voucher is scoped to the current store, so the stored bsId is sent along
        // with the voucher number.
        paramsMap.put("bsId", UserPrefs.getInstance().getBsId());
        paramsMap.put("voucherNo", voucherNo);
        HttpClient.request(
                context,
                "get",
                "https://service.store.example/stores/stores",
                "/BsFoodService/getFoodOrderByVoucherNo",
                paramsMap,
                FoodDetailOrderEntity.class,
                new ResponseCallback() {
                    @Override
                    public void onResponse(Object response) {
                        if (response != null) {
                            FoodDetailOrderEntity foodDetailOrderEntity = (FoodDetailOrderEntity) response;
                            String result = foodDetailOrderEntity.getStatus();
                            if (TextUtils.equals("1", result)) {
                                showOrder(foodDetailOrderEntity);
                            } else if (ErrorCodeChecker.isTokenError(result)) {
                                new AccessTimeOut(context) {
                                    @Override
                                    public void reRequest() {
                                        loadOrderByVoucherNo();
                                    }

                                    @Override
                                    public void reLoginError() {
                                    }
                                }.loginToken(0);
                            } else {
                                // Unlike the id lookup, a rejected voucher shows a dialog with the
                                // server message and a single "知道了" button. That button finishes
                                // the activity, returning the user to the previous screen.
                                DialogUtils.showAlertDialog(foodDetailOrderEntity.getMsg(), "", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                }, context, "知道了", "");
                            }
                        }
                    }
                },
                new ErrorCallback() {
                    // As with the id lookup, transport errors are ignored.
                    @Override
                    public void error(String msg) {
                    }
                }
        );
    }

    private void showOrder(FoodDetailOrderEntity detailOrderEntity) {
        // On a success status the data object is used without a null check. The header is filled
        // before the item rows.
        FoodDetailOrderEntity.FoodDetailOrder data = detailOrderEntity.getData();
        List<FoodDetailOrderEntity.FoodDetailOrder.FoodOrderDetailList> foodOrderDetailList = data.getFoodOrderDetailList();
        showOrderInfo(data);
        showFoodItems(foodOrderDetailList);
    }

    private void showFoodItems(List<FoodDetailOrderEntity.FoodDetailOrder.FoodOrderDetailList> foodList) {
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.ll_meal_context);
        // Clearing first keeps a second successful load, such as when both lookups fire, from
        // stacking duplicate item rows.
        linearLayout.removeAllViews();
        for (FoodDetailOrderEntity.FoodDetailOrder.FoodOrderDetailList foodItem : foodList) {
            // One coupon_context_item row is inflated per item. Any empty field keeps the row
            // layout's default text.
            View view = View.inflate(context, R.layout.coupon_context_item, null);
            TextView name = (TextView) view.findViewById(R.id.coupon_context_name);
            TextView num = (TextView) view.findViewById(R.id.coupon_context_num);
            TextView amoney = (TextView) view.findViewById(R.id.coupon_context_amoney);
            if (!TextUtils.isEmpty(foodItem.getFoodName())) {
                name.setText(foodItem.getFoodName());
            }
            if (!TextUtils.isEmpty(foodItem.getFoodNum())) {
                // A quantity of "2" is shown as "x2".
                num.setText("x" + foodItem.getFoodNum());
            }
            if (!TextUtils.isEmpty(foodItem.getFoodAmoney())) {
                // An amount of "15" is shown as "15元".
                amoney.setText(foodItem.getFoodAmoney() + "元");
            }
            linearLayout.addView(view);
        }
    }

    private void showOrderInfo(FoodDetailOrderEntity.FoodDetailOrder data) {
        FoodOrderEntity foodOrderEx = data.getFoodOrderEx();
        CircleImageView iv_photo = (CircleImageView) findViewById(R.id.iv_photo);
        // fullImageUrl turns the stored bsImage value into the address that ImageLoader fetches
        // asynchronously into the round photo view.
        String bsImage = StringUtils.fullImageUrl(data.getBsImage());
        ImageLoader.getInstance().displayImage(bsImage, iv_photo);
        TextView tv_time_info = (TextView) findViewById(R.id.tv_time_info);
        TextView tv_shopName = (TextView) findViewById(R.id.tv_shopName);
        TextView tv_faceValue = (TextView) findViewById(R.id.tv_faceValue);
        TextView tv_startTime = (TextView) findViewById(R.id.tv_startTime);
        TextView tv_time_to = (TextView) findViewById(R.id.tv_time_to);
        receiveButton = (Button) findViewById(R.id.tv_receive);
        receiveButton.setOnClickListener(this);
        // The "to" time view is hidden and the label is changed to 兑换时间, so only the single order
        // time is shown.
        tv_time_to.setVisibility(View.GONE);
        tv_time_info.setText("兑换时间");
        receiveButton.setOnClickListener(this);
        if (!TextUtils.isEmpty(foodOrderEx.getOrderAmoney())) {
            // An order amount of "20" is shown as "20商城券".
            tv_faceValue.setText(data.getFoodOrderEx().getOrderAmoney() + "商城券");
        }
        if (!TextUtils.isEmpty(foodOrderEx.getBsName())) {
            String bsName = foodOrderEx.getBsName();
            tv_shopName.setText(bsName);
        }
        if (!TextUtils.isEmpty(foodOrderEx.getOrderTime())) {
            String time = foodOrderEx.getOrderTime();
            // Keeps only the text before the first space. For example, "A B" is shown as "A",
            // dropping whatever follows the space.
            tv_startTime.setText(time.substring(0, time.indexOf(" ")));
        }
        // Taking the voucher number from the order means a screen opened by id alone can still
        // verify the coupon.
        voucherNo = foodOrderEx.getVoucherNo();
        // The state is converted with String.valueOf so the string cases match. Only states 0 to 3
        // change the button.
        switch (String.valueOf(foodOrderEx.getState())) {
            case "0":
                // When opened by id the label becomes 未收券. If the order then carries a voucher
                // number, the next check overrides it with 结算 and enables the button. An order
                // with state 0 and voucher "V1" therefore always ends as an enabled 结算 button.
                if (!TextUtils.isEmpty(orderId)) {
                    receiveButton.setText("未收券");
                }
                if (!TextUtils.isEmpty(voucherNo)) {
                    receiveButton.setText("结算");
                    receiveButton.setEnabled(true);
                }
                break;                                                                                                      //0 未收券
            case "1":
                receiveButton.setText("已收券");
                receiveButton.setEnabled(false);
                break;                                                                                                      //1 已收券
            case "2":
                receiveButton.setText("已退单");
                receiveButton.setEnabled(false);
                break;                                                                                                      //2 已退单
            case "3":
                receiveButton.setText("已过期");
                receiveButton.setEnabled(false);
                break;                                                                                                      //3 已过期
            // Any other state leaves the button's label and enabled flag as the layout or an
            // earlier load set them.
            default:
        }
    }

    private void verifyCoupon() {
        Map<String, String> paramsMap = new LinkedHashMap<>();
        paramsMap.put("voucherNo", voucherNo);
        paramsMap.put("bsId", UserPrefs.getInstance().getBsId());
        // The operator id is the stored employee id when one exists and null otherwise.
        paramsMap.put("verifyOperatorId", !TextUtils.isEmpty(UserPrefs.getInstance().getEmployeesId()) ? UserPrefs.getInstance().getEmployeesId() : null);

        // The response is parsed only into BaseEntity, so just status and msg are read.
        HttpClient.request(
                context,
                "post",
                "https://service.store.example/stores/stores",
                "/BsFoodService/verifyFoodVoucherNo",
                paramsMap,
                BaseEntity.class,
                new ResponseCallback() {
                    @Override
                    public void onResponse(Object response) {
                        if (response != null) {
                            BaseEntity entity = (BaseEntity) response;
                            String result = entity.getStatus();
                            // Success mirrors how state 1 is rendered: the label becomes 已收券 and
                            // the button is disabled, without reloading the order.
                            if (TextUtils.equals("1", result)){
                                receiveButton.setText("已收券");
                                receiveButton.setEnabled(false);
                            }else if (ErrorCodeChecker.isTokenError(result)) {
                                // After re-login, verifyCoupon runs again and posts the voucherNo
                                // held at that moment.
                                new AccessTimeOut(context) {
                                    @Override
                                    public void reRequest() {
                                        verifyCoupon();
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
                },
                new ErrorCallback() {
                    // Network failures are ignored, and the button stays enabled so it can be
                    // tapped again.
                    @Override
                    public void error(String msg) {
                    }
                }
        );
    }
}
