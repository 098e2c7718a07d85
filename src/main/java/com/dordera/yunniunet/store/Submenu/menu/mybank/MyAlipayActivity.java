/*
 * Lists the current user's Alipay withdrawal accounts, deletes one after a confirmation dialog,
 * and opens the add-account screen. When started with the "notAdd" extra equal to 1, it acts as a
 * picker: tapping a row hands that entry back to the caller and finishes, and the add button keeps
 * its layout visibility. loadAccounts fills the shared alipayList that the adapter renders. Every
 * change goes back through loadAccounts instead of editing the list locally: a delete, a
 * successful add, or a resume while needRefresh is set. Token errors from either request go to
 * AccessTimeOut, whose reRequest repeats the same call.
 */
package com.dordera.yunniunet.store.Submenu.menu.mybank;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dordera.yunniunet.store.R;
import com.dordera.yunniunet.store.Submenu.menu.mybank.entity.MyAlipayEntity;
import com.dordera.yunniunet.store.base.BaseActivity;
import com.dordera.yunniunet.store.base.BaseEntity;
import com.dordera.yunniunet.store.common.utils.PromptDialog;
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

/**
 * 功能:我的支付宝
 */
public class MyAlipayActivity extends BaseActivity implements
        MyAlipayAdapter.OnAlipayDeleteListener {
    /**
     * Static flag read in onResume; any code that sets it to true makes this screen reload its
     * accounts the next time it resumes.
     */
    public static boolean needRefresh = false;

    public RelativeLayout noDataLayout;
    private Context context;
    /**
     * Owned by this activity and shared by reference with the adapter, so it is changed in place
     * (clear/addAll) and followed by notifyDataSetChanged; replacing the reference would leave the
     * adapter showing the old list.
     */
    private List<MyAlipayEntity.MyAlipayData> alipayList;
    private TextView titleTextView;
    private TextView addBankTextView;
    private ListView listView;
    private MyAlipayAdapter adapter;

    /**
     * Value of the "notAdd" intent extra that switches the screen into picker mode.
     */
    private final int pickModeFlag = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_alipay);
        initViews();
        initData();
    }

    public void initViews() {
        // context must be assigned before the adapter and the request callbacks use it.
        context = this;
        alipayList = new ArrayList<>();
        findViewById(R.id.back_button).setOnClickListener(this);
        titleTextView = (TextView) findViewById(R.id.title_textview);
        titleTextView.setText("我的支付宝");
        noDataLayout = (RelativeLayout) findViewById(R.id.nodata_layout);
        listView = (ListView) findViewById(R.id.lv_ama);

        addBankTextView = (TextView) findViewById(R.id.add_bank);
        // The "type" extra, default 0, is passed straight to the adapter.
        int type = getIntent().getIntExtra("type", 0);
        adapter = new MyAlipayAdapter(context, alipayList, type);
        adapter.setOnDeleteListener(this);

        int notAdd = getIntent().getIntExtra("notAdd", 0);
        if (notAdd == pickModeFlag) {
            // In picker mode the chosen entry goes back two ways, as the "data" extra with result
            // code 10 and through the static WithdrawActivity.pendingAlipayData, and then the
            // screen closes.
            adapter.setOnItemClickListener(new MyAlipayAdapter.OnAlipayItemClickListener() {
                @Override
                public void onItemClick(MyAlipayEntity.MyAlipayData data) {
                    Intent intent = new Intent();
                    intent.putExtra("data", data);
                    WithdrawActivity.pendingAlipayData = data;
                    setResult(10, intent);
                    finish();
                }
            });
        } else {
            // Only non-picker mode reveals the add button; its text and click listener are set in
            // both modes below.
            addBankTextView.setVisibility(View.VISIBLE);
        }

        addBankTextView.setText("添加支付宝账号");
        addBankTextView.setOnClickListener(this);
        listView.setAdapter(adapter);
    }

    public void initData() {
        loadAccounts();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_button: //标题栏返回上一个界面
                finish();
                break;
            case R.id.add_bank: //添加支付宝账号
                // Opens the add flow with id 3 and type 1 on request code 1; onActivityResult
                // reloads when that screen returns result code 5.
                Intent intent = new Intent(context, AddCradVerificationActivity.class);
                intent.putExtra("id", 3);
                intent.putExtra("type", 1);
                startActivityForResult(intent, 1);
                break;
        }
    }

    /**
     * 加载提现账号
     */
    private void loadAccounts() {
        Map<String, Object> map = new LinkedHashMap<>();
        String userId = UserPrefs.getInstance().getUserId();
        map.put("uId", userId);
        // Null responses and transport errors are ignored here, so after a failure the list and
        // the empty-state view keep their previous state.
        HttpClient.request(context, "get",
                "https://service.example/stores/stores", "/ETicketService/getUserZhifubao",
                map, MyAlipayEntity.class,
                new ResponseCallback() {
                    @Override
                    public void onResponse(Object response) {
                        if (response != null) {
                            MyAlipayEntity entity = (MyAlipayEntity) response;
                            String status = entity.getStatus();
                            if (TextUtils.equals("1", status)) {
                                // A successful response replaces the whole list rather than
                                // appending, so repeated loads never duplicate entries.
                                alipayList.clear();
                                alipayList.addAll(entity.getData());
                                // The empty-state layout is shown exactly when the server returns
                                // zero accounts.
                                if (alipayList.size() == 0) {
                                    noDataLayout.setVisibility(View.VISIBLE);
                                } else {
                                    noDataLayout.setVisibility(View.GONE);
                                }
                                adapter.notifyDataSetChanged();
                            } else if (ErrorCodeChecker.isTokenError(status)) {
                                // On an expired token, AccessTimeOut logs in again and its
                                // reRequest calls loadAccounts once more; reLoginError does
                                // nothing, leaving the screen as it is.
                                new AccessTimeOut(context) {
                                    @Override
                                    public void reRequest() {
                                        loadAccounts();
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
                    public void error(String errorMsg) {

                    }
                });
    }

    /**
     * 删除账号
     */
    private void deleteAccount(final String accountId) {
        // Sends only the account id, to the same delete endpoint the bank card screen uses;
        // accountId is final so the token-retry callback can resend the same id.
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", accountId);
        HttpClient.request(context, "get", "https://service.example/stores/stores",
                "/ETicketService/deleteUserBankCard", map, BaseEntity.class,
                new ResponseCallback() {
                    @Override
                    public void onResponse(Object response) {
                        if (response != null) {
                            BaseEntity entity = (BaseEntity) response;
                            String status = entity.getStatus();
                            if (TextUtils.equals("1", status)) {
                                // After a delete, the caller receives result code 7 and the list
                                // is reloaded from the server instead of the row being removed
                                // locally.
                                setResult(7);
                                loadAccounts();
                                ToastUtils.showToast(context, "删除成功");
                            } else if (ErrorCodeChecker.isTokenError(status)) {
                                new AccessTimeOut(context) {
                                    @Override
                                    public void reRequest() {
                                        deleteAccount(accountId);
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
                    public void error(String errorMsg) {

                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 5 from the add flow triggers a reload and, as after a delete, sets result
        // code 7 for this screen's caller.
        if (resultCode == 5) {
            loadAccounts();
            setResult(7);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // needRefresh is only read here and is not cleared, so while it stays true every resume
        // triggers another load.
        if (MyAlipayActivity.needRefresh) {
            loadAccounts();
        }
    }

    @Override
    public void onDelete(final String accountId) {
        // The adapter calls this for a row's delete action; nothing is sent until the user
        // confirms in the dialog.
        PromptDialog dialog = new PromptDialog(context);
        dialog.setMessage("确定删除支付宝账号?");
        dialog.setYesListener(new PromptDialog.OnYesClickListener() {
            @Override
            public void onYesClicked() {
                deleteAccount(accountId);
            }
        });
        dialog.show();
    }
}
