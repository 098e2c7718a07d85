/*
 * Lets the user choose a bank card or Alipay account, enter an amount and submit a withdrawal,
 * while showing the withdrawable total and how many accounts of each kind are bound. initData
 * registers a receiver for the "RefreshBankInfo" broadcast and starts loading the total and the
 * Alipay accounts; onCreate then loads the bank card count. A chosen account can arrive in three
 * ways: result codes 5, 10 and 11 in onActivityResult, or the static pending fields read in
 * onResume. Each of these sets selectedAccountId, the single id sent with the submission.
 * Submitting validates the input in yuan, converts the amount to fen and posts it. On success it
 * refreshes the total and opens the record list. onDestroy unregisters the receiver.
 */
package com.dordera.yunniunet.store.Submenu.menu.mybank;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dordera.yunniunet.store.R;
import com.dordera.yunniunet.store.Submenu.menu.mybank.entity.BankInfoEntity;
import com.dordera.yunniunet.store.Submenu.menu.mybank.entity.MyAlipayEntity;
import com.dordera.yunniunet.store.Submenu.menu.mybank.entity.WithdrawRecordEntity;
import com.dordera.yunniunet.store.base.BaseActivity;
import com.dordera.yunniunet.store.base.BaseEntity;
import com.dordera.yunniunet.store.common.utils.DecimalInputFilter;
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

public class WithdrawActivity extends BaseActivity {
    private Context context;
    private TextView balanceView;
    private TextView bankNumView;
    private TextView alipayNumView;

    private EditText moneyEdit;  //提现金额
    /**
     * drawMoney holds the typed text while it is validated, then the converted fen string that
     * submitWithdraw sends.
     */
    private String drawMoney;
    private String userId;
    private String bsId;
    /**
     * Holds the id of either a bank card or an Alipay account; both are sent under the same
     * userBankCardId parameter.
     */
    private String selectedAccountId; //支付账号id
    private TextView alipayNameView;
    private TextView bankNameView;
    private LinearLayout bankLayout; //银行卡布局
    private LinearLayout alipayLayout;//支付宝布局
    private RefreshReceiver refreshReceiver;
    private List<MyAlipayEntity.MyAlipayData> alipayList; //支付宝列表
    /**
     * totalBankCount is the total record count as a string and stays null until loadBankCards
     * succeeds. A tap on rl_bank before that opens the card list, not the add screen.
     */
    private String totalBankCount; //银行总数
    private ImageView alipayDefaultIcon;
    private ImageView bankDefaultIcon;
    /**
     * The flag is cleared only by result codes 10 and 11 and by the pending fields in onResume.
     * Result code 5 sets selectedAccountId but leaves this flag true.
     */
    private boolean noAccountSelected = true;//未选择账号
    /**
     * These static fields are read and cleared in onResume. Because they are static, whichever
     * instance resumes next takes the value, and it is applied only once.
     */
    public static BankInfoEntity.BankPage.BankInfo pendingBankInfo;   //待处理银行卡信息
    public static MyAlipayEntity.MyAlipayData pendingAlipayData; //待处理支付宝信息

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_withdraw_record);
        initViews();
        initData();
        loadBankCards();
    }

    public void initViews() {
        context = this;
        alipayList = new ArrayList<>();

        bankLayout = (LinearLayout) findViewById(R.id.ll_awr_bank);
        alipayLayout = (LinearLayout) findViewById(R.id.ll_awr_alipay);
        bankNameView = (TextView) findViewById(R.id.tv_awr_bankname);
        alipayNameView = (TextView) findViewById(R.id.tv_awr_alipayname);
        bankNumView = (TextView) findViewById(R.id.tv_banknum); //银行数量
        alipayNumView = (TextView) findViewById(R.id.tv_alipaynum); //支付宝账号数量
        InputFilter[] inputFilters = new InputFilter[]{new DecimalInputFilter()};
        balanceView = (TextView) findViewById(R.id.tv_wd_money);
        moneyEdit = (EditText) findViewById(R.id.et_wd_money);

        moneyEdit.setFilters(inputFilters);
        // The amount field uses the numeric keyboard with a decimal point, alongside the
        // DecimalInputFilter set above.
        moneyEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        TextView titleView = (TextView) findViewById(R.id.title_textview);
        TextView rightView = (TextView) findViewById(R.id.add_bank);
        // The title bar's right-hand text view is reused here as the link to the withdrawal
        // records.
        rightView.setVisibility(View.VISIBLE);//右上方隐藏文字
        rightView.setText("提现记录");
        titleView.setText("申请提现");
        findViewById(R.id.back_button).setOnClickListener(this);//返回
        rightView.setOnClickListener(this); //提现记录
        alipayDefaultIcon = (ImageView) findViewById(R.id.iv_default_alipay);
        bankDefaultIcon = (ImageView) findViewById(R.id.iv_default_bank);

        findViewById(R.id.bt_wd_submit).setOnClickListener(this);//提交

        findViewById(R.id.rl_bank).setOnClickListener(this);//银行

        findViewById(R.id.rl_alipay).setOnClickListener(this);//支付宝

    }

    public void initData() {
        // Registration here must stay paired with unregisterReceiver in onDestroy; unregistering a
        // receiver that was never registered throws IllegalArgumentException.
        refreshReceiver = new RefreshReceiver();
        IntentFilter intentFilter = new IntentFilter("RefreshBankInfo");
        registerReceiver(refreshReceiver, intentFilter);
        userId = UserPrefs.getInstance().getUserId();
        bsId = UserPrefs.getInstance().getBsId();
        loadTotalMoney(); //总提现记录
        loadAlipayAccounts();//我的支付宝
    }

    @Override
    public void onClick(View v) {
        // intent stays null for the back button, submit and the Alipay row. Only the records and
        // bank-row branches start an activity at the end, with request code 1.
        Intent intent = null;
        switch (v.getId()) {
            case R.id.back_button: //返回
                finish();
                break;
            case R.id.add_bank: //提现记录
                intent = new Intent(context, WithdrawRecordActivity.class);
                break;
            case R.id.bt_wd_submit: //立即提现
                // While no account has been chosen, the first tap on submit opens the Alipay
                // picker instead of validating the amount.
                if (noAccountSelected) {
                    openAccountSelect();
                    return;
                }
                validateAndSubmit();
                break;
            case R.id.rl_bank: //银行卡提现布局
                // TextUtils.equals accepts a null count, so this branch goes to the add-card
                // screen only after the server has reported exactly "0" cards.
                if (TextUtils.equals(totalBankCount,"0")) {
                    intent = new Intent(context,AddCradVerificationActivity.class);
                    intent.putExtra("notAdd",1);
                    intent.putExtra("id",2);

                } else {
                    intent = new Intent(context, MyBankActivity.class);
                    intent.putExtra("notAdd",1);
                }
                break;
            case R.id.rl_alipay:
                openAccountSelect();
                break;
            default:
                break;
        }
        if (intent != null) {
            // onActivityResult ignores the request code and acts only on the result code, so
            // request codes 0 and 1 are handled the same way.
            startActivityForResult(intent, 1);
        }
    }

    private void openAccountSelect() {
        Intent intent;
        // An empty list, which includes the time before loadAlipayAccounts returns, sends the user
        // to the add screen with id 3; otherwise the Alipay list opens with type 1.
        if (alipayList.size() == 0) {
            intent = new Intent(context, AddCradVerificationActivity.class);
            intent.putExtra("notAdd",1);
            intent.putExtra("id",3);
        } else {
            intent = new Intent(context, MyAlipayActivity.class);
            intent.putExtra("notAdd",1);
            intent.putExtra("type",1);
        }
        startActivityForResult(intent, 0);
    }

    private void loadTotalMoney() {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("bsId", bsId);
        params.put("pageNo", "1");  //显示页面
        // Only getTotalMoney is read from this response, so a single record is enough.
        params.put("pageSize", "1");
        HttpClient.request(context, "get", "https://service.shop.example/stores/stores", "/ETicketService/getWithdrawRecord",
                params, WithdrawRecordEntity.class, new ResponseCallback() {
                    @Override
                    public void onResponse(Object response) {
                        if (response != null) {
                            WithdrawRecordEntity recordEntity = (WithdrawRecordEntity) response;
                            String code = recordEntity.getStatus();
                            if ("1".equals(code)) {
                                // validateAndSubmit parses this view's text with
                                // Double.parseDouble, so the formatted total is the balance the
                                // typed amount is compared against.
                                balanceView.setText(MoneyUtils.formatYuan(recordEntity.getData().getTotalMoney()));
                            } else if (ErrorCodeChecker.isTokenError(code)) {
                                new AccessTimeOut(context) {
                                    @Override
                                    public void reRequest() {
                                        loadTotalMoney();
                                    }

                                    @Override
                                    public void reLoginError() {
                                        finish();
                                    }
                                }.loginToken(0);
                            }
                        }
                    }
                }, new ErrorCallback() {
                    @Override
                    public void error(String msg) {
                        ToastUtils.showToast(context, msg);
                    }
                });
    }

    //提现申请
    private void submitWithdraw() {
        Map<String, String> params = new LinkedHashMap<>();
        // The same key carries a bank card id or an Alipay id, depending on what was chosen last.
        params.put("userBankCardId", selectedAccountId);
        params.put("userId", userId);
        params.put("drawMoney", drawMoney);
        params.put("bsId", bsId);
        HttpClient.request(context, "post", "https://service.shop.example/stores/stores", "/ETicketService/withdraw",
                params, BaseEntity.class, new ResponseCallback() {
                    @Override
                    public void onResponse(Object response) {
                        if (response != null) {
                            BaseEntity entity = (BaseEntity) response;
                            String code = entity.getStatus();
                            if ("1".equals(code)) {
                                ToastUtils.showToast(context, "提现申请成功");
                                // After success the total is reloaded and the field is cleared.
                                // Result 6 is set for this screen's caller, and the record list
                                // opens on top while this screen stays open.
                                loadTotalMoney();
                                moneyEdit.setText("");
                                WithdrawActivity.this.setResult(6);
                                Intent intent = new Intent(context, WithdrawRecordActivity.class);
                                startActivity(intent);
                            } else if (ErrorCodeChecker.isTokenError(code)) {
                                new AccessTimeOut(context) {
                                    @Override
                                    public void reRequest() {
                                        submitWithdraw();
                                    }

                                    @Override
                                    public void reLoginError() {
                                        finish();
                                    }
                                }.loginToken(0);
                            } else if ("0421".equals(code)) {
                                ToastUtils.showToast(context, "提现提现金额不正确");
                            } else if ("0422".equals(code)) {
                                ToastUtils.showToast(context, "银行卡号信息不存在");
                            } else if ("0424".equals(code)) {
                                ToastUtils.showToast(context, "剩余可提现金额不足");
                            } else if ("0423".equals(code)) {
                                ToastUtils.showToast(context, "用户不存在");
                            }
                        }

                    }
                }, new ErrorCallback() {
                    @Override
                    public void error(String msg) {
                        ToastUtils.showToast(context, msg);
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result 2 from a child screen is passed on as result 5 to this activity's own caller.
        if (resultCode == 2) {
            WithdrawActivity.this.setResult(5);
        }
        // A card picked on SetDefaultBankActivity arrives with code 5. Its number is written into
        // bankNumView, the view that otherwise shows the card count. If no data comes back, both
        // layouts are hidden, the card count is reloaded and the selection is cleared.
        if (resultCode == 5) {
            if (data != null) {
                BankInfoEntity.BankPage.BankInfo bankInfo = (BankInfoEntity.BankPage.BankInfo) data.getSerializableExtra("bankInfo");
                bankNumView.setText(bankInfo.getBankCard());
                selectedAccountId = bankInfo.getId();
            } else {
                bankLayout.setVisibility(View.GONE);
                alipayLayout.setVisibility(View.GONE);
                loadBankCards();
                selectedAccountId = null;
            }

        }
        // Code 10 means an Alipay account was picked and code 11 means a bank card was picked.
        // Each one swaps the selected icons and which layout is shown.
        if (resultCode == 10) {
            if (data != null) {
                noAccountSelected = false;
                alipayDefaultIcon.setImageResource(R.mipmap.ic_withdraw_selected);
                bankDefaultIcon.setImageResource(R.mipmap.ic_withdraw_unselected);
                bankLayout.setVisibility(View.GONE);
                alipayLayout.setVisibility(View.VISIBLE);
                MyAlipayEntity.MyAlipayData pickedAlipay = (MyAlipayEntity.MyAlipayData) data.getSerializableExtra("data");
                alipayNameView.setText(pickedAlipay.getBankCard());
                selectedAccountId = pickedAlipay.getId();
            }
        }
        if (resultCode == 11) {
            if (data != null) {
                noAccountSelected = false;
                alipayDefaultIcon.setImageResource(R.mipmap.ic_withdraw_unselected);
                bankDefaultIcon.setImageResource(R.mipmap.ic_withdraw_selected);
                bankLayout.setVisibility(View.VISIBLE);
                alipayLayout.setVisibility(View.GONE);
                BankInfoEntity.BankPage.BankInfo pickedBank = (BankInfoEntity.BankPage.BankInfo) data.getSerializableExtra("data");
                bankNameView.setText(pickedBank.getBankCard());
                selectedAccountId = pickedBank.getId();
            }
        }
    }

    private void validateAndSubmit() {
        // Checks run in this order: account, empty text, zero, then balance. For example, with a
        // balance of "100.00", typing "150" fails the balance check because 100 < 150, and "0.00"
        // fails the zero check.
        drawMoney = moneyEdit.getText().toString();
        if (TextUtils.isEmpty(selectedAccountId)) {
            ToastUtils.showToast(context, "请选择支付类型");
        } else if (TextUtils.isEmpty(drawMoney)) {
            ToastUtils.showToast(context, "请输入提现金额");
        } else if (Double.parseDouble(moneyEdit.getText().toString()) == 0) {
            ToastUtils.showToast(context, "提现金额不能为0");
        } else if (Double.parseDouble(balanceView.getText().toString()) < Double.parseDouble(moneyEdit.getText().toString())) {
            ToastUtils.showToast(context, "提现金额大于账户余额");
        } else {
            // The conversion happens only after validation, so every comparison above is made in
            // yuan.
            drawMoney = MoneyUtils.yuanToFen(drawMoney);
            submitWithdraw();
        }
    }

    private void loadAlipayAccounts() {
        Map<String, String> params = new LinkedHashMap<>();
        // The user id is read from UserPrefs at call time here instead of using the cached userId
        // field.
        params.put("uId", UserPrefs.getInstance().getUserId());

        HttpClient.request(context, "get", "https://service.shop.example/stores/stores", "/ETicketService/getUserZhifubao",
                params, MyAlipayEntity.class, new ResponseCallback() {
                    @Override
                    public void onResponse(Object response) {
                        if (response != null) {
                            MyAlipayEntity entity = (MyAlipayEntity) response;
                            String status = entity.getStatus();
                            // On success the list is replaced as a whole, and the count view shows
                            // either the number of accounts or the unbound text.
                            if (TextUtils.equals("1", status)) {
                                alipayList.clear();
                                alipayList.addAll(entity.getData());
                                alipayNumView.setVisibility(View.VISIBLE);
                                if (alipayList.size() == 0) {
                                    alipayNumView.setText("未绑定");
                                } else {
                                    alipayNumView.setText(String.valueOf(alipayList.size()));
                                }
                            } else if (ErrorCodeChecker.isTokenError(status)) {
                                new AccessTimeOut(context) {
                                    @Override
                                    public void reRequest() {
                                        loadAlipayAccounts();
                                    }

                                    // reLoginError does nothing here, so a failed re-login leaves
                                    // the screen open, unlike the other loads, which finish.
                                    @Override
                                    public void reLoginError() {
                                    }
                                }.loginToken(0);
                            } else {
                                // Any other status shows the server's message.
                                ToastUtils.showToast(context, entity.getMsg());
                            }

                        }
                    }
                }, new ErrorCallback() {
                    @Override
                    public void error(String msg) {
                    }
                });
    }

    private void loadBankCards() {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("pageNo", "1");
        // Only getTotalRecord is read from this response, so one row per page is enough.
        params.put("pageSize", "1");
        params.put("uId", UserPrefs.getInstance().getUserId());
        HttpClient.request(context, "get", "https://service.shop.example/stores/stores", "/ETicketService/getUserBankCardList",
                params, BankInfoEntity.class, new ResponseCallback() {
                    @Override
                    public void onResponse(Object response) {
                        if (response != null) {
                            BankInfoEntity entity = (BankInfoEntity) response;
                            String status = entity.getStatus();
                            if ("1".equals(status)) {
                                // This count decides, in onClick, whether a tap on the bank row
                                // opens the add-card screen or the card list.
                                totalBankCount = entity.getData().getTotalRecord();
                                if ("0".equals(totalBankCount)) {
                                    bankNumView.setText("未绑定");
                                } else {
                                    bankNumView.setText(totalBankCount);
                                }
                            } else if (ErrorCodeChecker.isTokenError(status)) {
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
                    }
                }, new ErrorCallback() {
                    @Override
                    public void error(String msg) {
                        ToastUtils.showToast(context, msg);
                    }
                });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // If both pending fields are set, the Alipay account is applied second and becomes the
        // selection.
        if (pendingBankInfo != null) {
            bankLayout.setVisibility(View.VISIBLE);
            alipayLayout.setVisibility(View.GONE);
            bankNameView.setText(pendingBankInfo.getBankCard());
            selectedAccountId = pendingBankInfo.getId();
            noAccountSelected = false;
            pendingBankInfo = null;
        }
        if (pendingAlipayData != null) {
            bankLayout.setVisibility(View.GONE);
            alipayLayout.setVisibility(View.VISIBLE);
            alipayNameView.setText(pendingAlipayData.getBankCard());
            selectedAccountId = pendingAlipayData.getId();
            noAccountSelected = false;
            pendingAlipayData = null;
        }
    }

    /**
     * The broadcast reloads both account sources, so the counts and the empty-list checks in
     * onClick and openAccountSelect stay current.
     */
    private class RefreshReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadAlipayAccounts();//我的支付宝
            loadBankCards();

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This undoes the registerReceiver call in initData.
        unregisterReceiver(refreshReceiver);
    }
}
