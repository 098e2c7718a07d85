package com.dordera.yunniunet.store;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.dordera.yunniunet.store.Submenu.menu.allorder.AllOrderActivity;
import com.dordera.yunniunet.store.Submenu.menu.branchesmanager.BranchmanagerActivity;
import com.dordera.yunniunet.store.Submenu.menu.consumptionverification.VerificationActivity;
import com.dordera.yunniunet.store.Submenu.menu.coupon.CouponManagerActivity;
import com.dordera.yunniunet.store.Submenu.menu.customer.CustomerManagerActivity;
import com.dordera.yunniunet.store.Submenu.menu.dmoneymanager.DmoneyManagerActivity;
import com.dordera.yunniunet.store.Submenu.menu.mine.MessageCenterActivity;
import com.dordera.yunniunet.store.Submenu.menu.mine.MineActivity;
import com.dordera.yunniunet.store.Submenu.menu.mine.entity.EmployeeInfoEntity;
import com.dordera.yunniunet.store.Submenu.menu.mybank.BankManageActivity;
import com.dordera.yunniunet.store.Submenu.menu.qrcode.ShopQrcodeActivity;
import com.dordera.yunniunet.store.Submenu.menu.scanqrcode.ScanningActivity;
import com.dordera.yunniunet.store.base.BaseActivity;
import com.dordera.yunniunet.store.common.utils.ToastUtils;
import com.dordera.yunniunet.store.common.utils.UserPrefs;
import com.dordera.yunniunet.store.http.status.ErrorCodeChecker;
import com.dordera.yunniunet.store.http.HttpClient;
import com.dordera.yunniunet.store.http.ErrorCallback;
import com.dordera.yunniunet.store.http.ResponseCallback;
import com.dordera.yunniunet.store.http.token.AccessTimeOut;
import com.dordera.yunniunet.store.mainentity.BsUDmoneyEntity;
import com.dordera.yunniunet.store.mainentity.GetTodayOrderEntity;

import java.text.DecimalFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class MainActivity extends BaseActivity {

    private String logTag = "alias";//推送别名相关的日志标签

    private Context appContext;//上下文对象
    private TextView messageNumberView;//消息数量布局
    private TextView jifenBalanceView;//我的余额布局
    private TextView todayOrderBalanceView;//今日订单布局
    private TextView memberNameView;//店家或店员的名称布局
    private LinearLayout branchManagerLayout;//分店管理
    private String bsId;//商家id

    private String employeeName;

    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshMessageBadge();
        }
    };
    private long currentBackPressTime;
    private long lastBackPressTime;
    private boolean exitPending;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initViews();
        initData();
    }

    /**
     * 初始化页面控件
     */
    public void initViews() {
        appContext = this;
        messageNumberView = (TextView) findViewById(R.id.tv_messageNumber);

        jifenBalanceView = (TextView) findViewById(R.id.tv_jifen_balance);
        todayOrderBalanceView = (TextView) findViewById(R.id.tv_today_order_balance);
        memberNameView = (TextView) findViewById(R.id.member_name);

        findViewById(R.id.layout_name).setOnClickListener(this);
        findViewById(R.id.layout_ecode).setOnClickListener(this);
        findViewById(R.id.layout_check).setOnClickListener(this);
        findViewById(R.id.layout_all_order).setOnClickListener(this);
        findViewById(R.id.layout_customs).setOnClickListener(this);
        findViewById(R.id.ll_scanning).setOnClickListener(this);
        findViewById(R.id.layout_my_wallet).setOnClickListener(this);
        findViewById(R.id.layout_jifen_manage).setOnClickListener(this);
        findViewById(R.id.layout_coupon_manage).setOnClickListener(this);
        findViewById(R.id.layout_meal_coupon).setOnClickListener(this);
        findViewById(R.id.iv_message).setOnClickListener(this);
        findViewById(R.id.ll_commodity_manager).setOnClickListener(this);
        branchManagerLayout = (LinearLayout) findViewById(R.id.layout_branch_manager);
        String employeesId = UserPrefs.getInstance().getEmployeesId();
        if (!TextUtils.isEmpty(employeesId)) {
            // 不是店长
            branchManagerLayout.setVisibility(View.INVISIBLE);
        } else {
            findViewById(R.id.layout_branch_manager).setOnClickListener(this);
        }
    }

    /**
     * 初始化数据逻辑
     */
    public void initData() {
        IntentFilter intentFilter = new IntentFilter("pushMessageNumber");//监听推送消息接收情况
        registerReceiver(messageReceiver, intentFilter);

        bsId = UserPrefs.getInstance().getBsId();
        sendAliasMessage();
        //加载用户基本信息
        loadDisplayName();
        // 加载用户余额
        loadDmoneyBalance();
        loadTodayIncome();

        refreshMessageBadge();
    }

    private final Handler mainHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1001:
                    Log.d(logTag, "Set alias in handler.");
                    JPushInterface.setAliasAndTags(getApplicationContext(), (String) msg.obj, null,
                            aliasCallback);
                    break;
                default:
                    Log.i(logTag, "Unhandled msg - " + msg.what);
            }
        }
    };

    private final TagAliasCallback aliasCallback = new TagAliasCallback() {
        @Override
        public void gotResult(int code, String alias, Set<String> tags) {
            String logs;
            switch (code) {
                case 0:
                    Log.e(logTag, "Set tag and alias success");
                    UserPrefs.getInstance().setAlias(true);
                    break;
                case 6002:
                    Log.i(logTag, "Failed to set alias and tags due to timeout. Try again after 60s.");
                    mainHandler.sendMessageDelayed(
                            mainHandler.obtainMessage(1001, alias), 1000 * 60);
                    break;
                default:
                    logs = "Failed with errorCode = " + code;
                    Log.e(logTag, logs);
            }
        }
    };

    /**
     * 布局的点击事件
     *
     * @param view view
     */

    @Override
    public void onClick(View view) {
        Intent intent = null;
        switch (view.getId()) {
            // 查看个人信息
            case R.id.layout_name:
                intent = new Intent(appContext, MineActivity.class);
                break;
            // 扫描
            case R.id.ll_scanning:
                intent = new Intent(appContext, ScanningActivity.class);
                break;
            // 生成二维码
            case R.id.layout_ecode:
                intent = new Intent(appContext, ShopQrcodeActivity.class);
                break;
            // 我的银钱
            case R.id.layout_my_wallet:
                intent = new Intent(appContext, BankManageActivity.class);
                break;
            // 所有订单
            case R.id.layout_all_order:
                intent = new Intent(appContext, AllOrderActivity.class);
                break;
            case R.id.layout_check:
                intent = new Intent(appContext, VerificationActivity.class);
                break;
            // 优惠券管理
            case R.id.ll_commodity_manager:
                intent = new Intent(appContext, CouponManagerActivity.class);
                intent.putExtra("meal_coupon", 2);
                break;
            case R.id.layout_coupon_manage:
                intent = new Intent(appContext, CouponManagerActivity.class);
                intent.putExtra("meal_coupon", 0);
                break;
            case R.id.layout_meal_coupon:
                intent = new Intent(appContext, CouponManagerActivity.class);
                intent.putExtra("meal_coupon", 1);
                break;
            // 会员管理
            case R.id.layout_customs:
                intent = new Intent(appContext, CustomerManagerActivity.class);
                break;
            // 积分管理
            case R.id.layout_jifen_manage:
                intent = new Intent(appContext, DmoneyManagerActivity.class);
                break;
            // 点击分店管理
            case R.id.layout_branch_manager:
                intent = new Intent(appContext, BranchmanagerActivity.class);
                break;

            case R.id.iv_message:
                intent = new Intent(appContext, MessageCenterActivity.class);
                break;
            default:
                break;
        }
        if (intent != null)
            startActivityForResult(intent, 1);
    }

    /**
     * 加载今日收入 从服务器获取值
     */

    private void loadTodayIncome() {
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("bsId", bsId);
        HttpClient.request(appContext, "get", "https://service.store-backend.example/stores/stores",
                "/ETicketService/getTotalIncome", params, GetTodayOrderEntity.class,
                new ResponseCallback() {

                    @Override
                    public void onResponse(Object response) {
                        if (response != null) {
                            GetTodayOrderEntity resultTodayOrder = (GetTodayOrderEntity) response;
                            String status = resultTodayOrder.getStatus();
                            if ("1".equals(status)) {
                                DecimalFormat df = new DecimalFormat("#####0.00");
                                todayOrderBalanceView.setText(""
                                        + df.format(Double.parseDouble(resultTodayOrder
                                        .getData()) / 100));
                            } else if (ErrorCodeChecker.isTokenError(status)) {
                                AccessTimeOut accessTimeOut = new AccessTimeOut(appContext) {

                                    @Override
                                    public void reRequest() {
                                        loadTodayIncome();
                                    }

                                    @Override
                                    public void reLoginError() {
                                    }
                                };
                                accessTimeOut.loginToken(0);
                            } else {
                                ToastUtils.showToast(appContext, resultTodayOrder.getMsg());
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
     * 加载坞币余额
     */
    private void loadDmoneyBalance() {
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("bsId", bsId);
        HttpClient.request(appContext, "get", "https://service.store-backend.example/stores/stores",
                "/BsStoresInfosService/getBsUDmoney", params, BsUDmoneyEntity.class,
                new ResponseCallback() {
                    @Override
                    public void onResponse(Object response) {
                        if (response != null) {
                            BsUDmoneyEntity result = (BsUDmoneyEntity) response;
                            String status = result.getStatus();
                            if (status.equals("1")) {
                                jifenBalanceView.setText(result.getData());
                            } else if (ErrorCodeChecker.isTokenError(status)) {
                                AccessTimeOut accessTimeOut = new AccessTimeOut(appContext) {
                                    @Override
                                    public void reRequest() {
                                        loadDmoneyBalance();
                                    }

                                    @Override
                                    public void reLoginError() {
                                        finish();
                                    }
                                };
                                accessTimeOut.loginToken(0);
                            }
                        }
                    }
                }, new ErrorCallback() {
                    @Override
                    public void error(String errorMsg) {
                        ToastUtils.showToast(appContext, errorMsg);
                    }
                });
    }

    private void loadEmployeeInfo(final String employeeId) {
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("employeeId", employeeId);
        HttpClient.request(appContext, "get", "https://service.store-backend.example/stores/stores",
                "/BsStoresEmployeesService/selectEmployeeById", params, EmployeeInfoEntity.class,
                new ResponseCallback() {

                    @Override
                    public void onResponse(Object response) {
                        if (response != null) {
                            EmployeeInfoEntity employeeInfoEntity = (EmployeeInfoEntity) response;
                            String status = employeeInfoEntity.getStatus();
                            if (TextUtils.equals("1", status)) {
                                employeeName = employeeInfoEntity.getData().getEmployeeName();
                                // 店长：显示店长名称。店员：显示店员真实姓名
                                showDisplayName();
                            } else if (ErrorCodeChecker.isTokenError(status)) {
                                new AccessTimeOut(appContext) {
                                    @Override
                                    public void reRequest() {
                                        loadEmployeeInfo(employeeId);
                                    }

                                    @Override
                                    public void reLoginError() {

                                    }
                                }.loginToken(0);
                            }
                        }
                    }
                }, new ErrorCallback() {

                    @Override
                    public void error(String errorMsg) {
                    }
                });
    }

    private void loadDisplayName() {
        String employeesId = UserPrefs.getInstance().getEmployeesId();
        // 非空：店员
        if (!TextUtils.isEmpty(employeesId)) {
            loadEmployeeInfo(employeesId);
        } else {
            // 空：店长
            employeeName = UserPrefs.getInstance().getStoreName();
            showDisplayName();
        }
    }

    private void showDisplayName() {
        // 名称达到8个字，减小字号
        if (employeeName.length() >= 8) {
            memberNameView.setTextSize(14);
        }
        memberNameView.setText(employeeName);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 5) {
            loadDmoneyBalance();
        }
    }

    @Override
    public void onBackPressed() {
        //response to two times back hit with 3 seconds interval, then exit
        if (exitPending) {
            currentBackPressTime = System.currentTimeMillis();
            Log.d("end", currentBackPressTime + "");
            if (currentBackPressTime - lastBackPressTime < 3 * 1000 && currentBackPressTime != 0) {
                finish();
            } else {
                ToastUtils.showToast(appContext, "再按一次关闭程序");
                lastBackPressTime = System.currentTimeMillis();
                exitPending = true;
            }
        } else {
            ToastUtils.showToast(appContext, "再按一次关闭程序");
            lastBackPressTime = System.currentTimeMillis();
            exitPending = true;
        }
    }

    /**
     * 设置推送别名
     */
    private void sendAliasMessage() {

        String alias = bsId.replaceAll("-", "@");

        if (!TextUtils.isEmpty(alias)) {
            Log.e("bsid", alias);
            // 调用JPush API设置Alias
            mainHandler.sendMessage(mainHandler.obtainMessage(1001, alias));

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(messageReceiver);
    }

    /**
     * 消息数量
     */
    private void refreshMessageBadge() {

        int pushMessageNumber = UserPrefs.getInstance().getMessageNumber();

        if (pushMessageNumber == 0) {
            messageNumberView.setVisibility(View.GONE);
        } else {
            messageNumberView.setVisibility(View.VISIBLE);
            if (pushMessageNumber > 9) {
                messageNumberView.setText("9+");
            } else {
                messageNumberView.setText(pushMessageNumber + "");
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshMessageBadge();
    }

}
