/*
 * Shows the store's earnings screen: withdraw totals, a bank-card count and an Alipay account
 * count, each fetched by its own GET request to the ETicketService endpoints using ids read from
 * UserPrefs. onCreate sets up the views, context and the "RefreshBankInfo" receiver before
 * loadData fires the three requests, so every callback finds its views and the account list ready.
 * Tapping a row opens an add-verification, list, withdraw or income screen for a result, and
 * result codes 5, 6 and 7 or the broadcast re-run only the matching requests. On a token error
 * status, each request builds an AccessTimeOut whose reRequest hook calls that same loader again.
 */
package com.dordera.yunniunet.store.Submenu.menu.mybank;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dordera.yunniunet.store.R;
import com.dordera.yunniunet.store.Submenu.menu.mybank.entity.BankInfoEntity;
import com.dordera.yunniunet.store.Submenu.menu.mybank.entity.MyAlipayEntity;
import com.dordera.yunniunet.store.Submenu.menu.mybank.entity.WithdrawRecordEntity;
import com.dordera.yunniunet.store.base.BaseActivity;
import com.dordera.yunniunet.store.common.utils.MoneyUtils;
import com.dordera.yunniunet.store.common.utils.ToastUtils;
import com.dordera.yunniunet.store.common.utils.UserPrefs;
import com.dordera.yunniunet.store.http.ErrorCallback;
import com.dordera.yunniunet.store.http.HttpClient;
import com.dordera.yunniunet.store.http.ResponseCallback;
import com.dordera.yunniunet.store.http.status.ErrorCodeChecker;
import com.dordera.yunniunet.store.http.token.AccessTimeOut;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BankManageActivity extends BaseActivity {

    private RelativeLayout headLayout;
    private RelativeLayout bankLayout;
    private TextView moneySumView;
    private TextView withdrawCashView;
    private TextView withdrawingView;
    private TextView titleView;
    private TextView bankTotalView;
    private TextView alipayView;
    private RelativeLayout alipayLayout;
    private RelativeLayout drawLayout;

    /**
     * Card count as the server's string, set only by a successful bank-card response; it stays
     * null until then, and onClick treats only the exact text "0" as having no cards.
     */
    private String bankTotal;
    private String bsId;
    private String uId;
    private Context context;
    /**
     * Accounts from the last successful Alipay response. It is created in initViews so onClick can
     * read its size even before any response has arrived.
     */
    private List<MyAlipayEntity.MyAlipayData> alipayAccounts;
    /**
     * Registered in initViews and unregistered in onDestroy; the two calls must stay paired, one
     * each per activity instance.
     */
    private RefreshReceiver refreshReceiver;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bank_manage);
        //设置状态栏颜色
        setStatusBarColor(this, R.color.orange);
        initViews();
        loadData();
    }


    /**
     * context is assigned first because onClick and all three loaders pass it to HttpClient,
     * AccessTimeOut and toasts. The receiver is registered here, so broadcasts can trigger reloads
     * while the activity lives.
     */
    public void initViews() {
        context = this;
        refreshReceiver=new RefreshReceiver();
        IntentFilter intentFilter =new IntentFilter("RefreshBankInfo");
        registerReceiver(refreshReceiver,intentFilter);
        alipayAccounts=new ArrayList<>();
        alipayView=(TextView)findViewById(R.id.tv_zhifubao);
        bankTotalView = (TextView) findViewById(R.id.tv_banktotal);
        moneySumView = (TextView) findViewById(R.id.tv_money_sum);
        withdrawCashView = (TextView) findViewById(R.id.tv_withdrawcash);
        withdrawingView = (TextView) findViewById(R.id.tv_withdrawcashing);
        findViewById(R.id.rl_mybank).setOnClickListener(this);
        findViewById(R.id.rl_check_incoming).setOnClickListener(this);
        findViewById(R.id.rl_draw).setOnClickListener(this);
        findViewById(R.id.rl_zhifubao).setOnClickListener(this);
        alipayLayout=(RelativeLayout) findViewById(R.id.rl_zhifubao);
        bankLayout=(RelativeLayout) findViewById(R.id.rl_mybank);
        drawLayout=(RelativeLayout) findViewById(R.id.rl_draw);
        headLayout = (RelativeLayout) findViewById(R.id.rl_head);
        titleView = (TextView) findViewById(R.id.title_textview);
        findViewById(R.id.back_button).setOnClickListener(this);
        headLayout.setBackgroundColor(getResources().getColor(R.color.orange));
        titleView.setText("我的收益");
    }

    /**
     * A stored employee id hides the Alipay, bank and withdraw rows, which leaves only the income
     * row reachable; all three requests still run either way. bsId and uId are set before the
     * loaders because the first two read these fields, while loadAlipayAccounts reads the user id
     * from UserPrefs itself.
     */
    public void loadData() {
        if(!TextUtils.isEmpty(UserPrefs.getInstance().getEmployeesId()))
        {
            alipayLayout.setVisibility(View.GONE);
            bankLayout.setVisibility(View.GONE);
            drawLayout.setVisibility(View.GONE);
        }
        bsId = UserPrefs.getInstance().getBsId();
        uId = UserPrefs.getInstance().getUserId();
        loadWithdrawRecord();
        loadBankCards();
        loadAlipayAccounts();
    }

    @Override
    public void onClick(View v) {
        // Every navigation uses request code 1, so onActivityResult tells results apart by
        // resultCode alone.
        Intent intent = null;
        switch (v.getId()) {
            case R.id.rl_zhifubao: {
                // An empty list, which is also the state before the first Alipay response, sends
                // the user to verification to bind an account; otherwise the account list opens.
                if(alipayAccounts.size()==0)
                {
                    intent =new Intent(context, AddCradVerificationActivity.class);
                    // Passes 3 here, where the bank-card row passes 2 to the same verification
                    // screen.
                    intent.putExtra("id", 3);
                }
                else
                {
                    intent =new Intent(context, MyAlipayActivity.class);
                }
            }break;
            case R.id.rl_mybank: {
                //没有持卡，跳转验证
                if ("0".equals(bankTotal)) {
                    intent = new Intent(context, AddCradVerificationActivity.class);
                    intent.putExtra("id", 2);
                } else {
                    //持卡了跳转银行卡列表页
                    intent = new Intent(context, MyBankActivity.class);
                }
            }break;

            case R.id.rl_draw: {
                intent = new Intent(context, WithdrawActivity.class);
            }break;

            case R.id.rl_check_incoming: {
                intent = new Intent(context, IncomeDetailActivity.class);
            }break;
            case R.id.back_button:
                finish();
            break;
        }
        // The back button leaves intent null, so only the four navigation rows start an activity.
        if (intent != null) {
            startActivityForResult(intent, 1);
        }
    }

    /**
     * Asks for page 1 with size 1 because only the three money totals in the response data are
     * used, not the record list.
     */
    private void loadWithdrawRecord() {
        Map<String, String> paramsMap = new LinkedHashMap<>();
        paramsMap.put("bsId", bsId);//商户id
        paramsMap.put("pageNo", "1");
        paramsMap.put("pageSize", "1");

        HttpClient.request(context, "get", "https://api.store.example/stores/stores", "/ETicketService/getWithdrawRecord",
                paramsMap, WithdrawRecordEntity.class,
                new ResponseCallback() {
                    @Override
                    public void onResponse(Object response) {
                        // A null response returns without touching the views, so the previous
                        // figures stay on screen.
                        if (response == null) return;
                        WithdrawRecordEntity withdrawRecordEntity = (WithdrawRecordEntity) response;
                        String status = withdrawRecordEntity.getStatus();
                        if ("1".equals(status)) {
                            moneySumView.setText(MoneyUtils.formatYuan(withdrawRecordEntity.getData().getTotalMoney()));
                            withdrawCashView.setText(MoneyUtils.formatYuan(withdrawRecordEntity.getData().getDrawnMoney()));
                            withdrawingView.setText(MoneyUtils.formatYuan(withdrawRecordEntity.getData().getDrawingMoney()));
                        } else if (ErrorCodeChecker.isTokenError(status)) {
                            // If re-login fails, reLoginError finishes the activity, closing the
                            // earnings screen.
                            new AccessTimeOut(context) {
                                @Override
                                public void reRequest() {
                                    loadWithdrawRecord();
                                }

                                @Override
                                public void reLoginError() {
                                    finish();
                                }
                            }.loginToken(0);
                        }
                    }
                },
                new ErrorCallback() {
                    @Override
                    public void error(String message) {
                        ToastUtils.showToast(context, message);
                    }
                });
    }

    //银行卡列表
    private void loadBankCards() {
        // Page size 1 is enough because only totalRecord from the response is used.
        Map<String, String> paramsMap = new LinkedHashMap<>();
        paramsMap.put("pageNo", "1");
        paramsMap.put("pageSize", "1");
        paramsMap.put("uId", uId);

        HttpClient.request(context, "get", "https://api.store.example/stores/stores", "/ETicketService/getUserBankCardList",
                paramsMap, BankInfoEntity.class,
                new ResponseCallback() {
                    @Override
                    public void onResponse(Object response) {
                        if (response == null) return;
                        BankInfoEntity bankInfoEntity = (BankInfoEntity) response;
                        String status = bankInfoEntity.getStatus();
                        if ("1".equals(status)) {
                            //获取到银行卡总数
                            bankTotal = bankInfoEntity.getData().getTotalRecord();
                            //没有持卡，展示去添加描述，否则显示银行卡数量
                            if ("0".equals(bankTotal)) {
                                bankTotalView.setText("去添加");
                            } else {
                                bankTotalView.setText(bankTotal);
                            }
                        } else if (ErrorCodeChecker.isTokenError(status)) {
                            // As with withdraw records, a failed re-login finishes the activity.
                            new AccessTimeOut(context) {
                                @Override
                                public void reRequest() {
                                    loadBankCards();
                                }

                                @Override
                                public void reLoginError() {
                                    finish();
                                }
                            }.loginToken(0);
                        }
                    }
                },
                new ErrorCallback() {
                    @Override
                    public void error(String message) {
                        ToastUtils.showToast(context, message);
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // requestCode is not checked, and the three ifs are independent, so exactly one loader
        // re-runs for codes 5, 6 or 7 and any other code reloads nothing.
        super.onActivityResult(requestCode, resultCode, data);
        //resultCode 5 刷新银行卡，6 刷新提现记录，7 刷新支付宝
        Log.d("resultCode", resultCode + "");
        if (resultCode == 5) {
            //新增银行卡成功后的操作
            loadBankCards();
        }
        if (resultCode == 6) {
            //提现申请成功后的操作
            loadWithdrawRecord();
        }
        if(resultCode==7)
        {
            //及时更新
            loadAlipayAccounts();
        }
    }

    //支付宝数量
    private void loadAlipayAccounts() {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("uId", UserPrefs.getInstance().getUserId());
        HttpClient.request(context,"get", "https://api.store.example/stores/stores","/ETicketService/getUserZhifubao",
                params, MyAlipayEntity.class, new ResponseCallback() {
                    @Override
                    public void onResponse(Object response) {
                        if (response != null) {
                            MyAlipayEntity myAlipayEntity = (MyAlipayEntity) response;
                            String status = myAlipayEntity.getStatus();
                            if (TextUtils.equals("1", status)) {
                                // Clearing before addAll makes each refresh replace the accounts
                                // rather than append to them, so the count shown and the size
                                // onClick checks match the latest response.
                                alipayAccounts.clear();
                                alipayAccounts.addAll(myAlipayEntity.getData());
                                // The label is made visible on every success and shows "未绑定" for
                                // zero accounts, otherwise the number, e.g. "2" for two accounts.
                                alipayView.setVisibility(View.VISIBLE);
                                if (alipayAccounts.size() == 0) {
                                    alipayView.setText("未绑定");
                                } else {
                                    alipayView.setText("" + alipayAccounts.size());

                                }
                            } else if (ErrorCodeChecker.isTokenError(status)) {
                                new AccessTimeOut(context) {
                                    @Override
                                    public void reRequest() {
                                        loadAlipayAccounts();
                                    }

                                    @Override
                                    public void reLoginError() {
                                    }
                                }.loginToken(0);

                            } else {
                                ToastUtils.showToast(context, myAlipayEntity.getMsg());
                            }
                        }
                    }
                }, new ErrorCallback() {
                    @Override
                    public void error(String message) {
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in initViews; the receiver is registered once per instance.
        unregisterReceiver(refreshReceiver);
    }

    /**
     * Handles the "RefreshBankInfo" broadcast by reloading the Alipay and bank-card counts only;
     * withdraw totals are refreshed only through result code 6.
     */
    private class RefreshReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            loadAlipayAccounts();
            loadBankCards();
        }
    }
}
