/*
 * Shows the user's bank cards as a list with pull-to-refresh, scroll-to-end paging, and edit,
 * delete and set-default actions. Pages of 10 are fetched into bankList, which the adapter
 * renders; totalPages from each response and the scroll-driven currentPage decide whether reaching
 * the bottom requests another page. loadData starts over: it checks connectivity, resets
 * currentPage to 1 and picks loadBanks or refreshBanks by mode. Delete and set-default update
 * bankList in place on success, and token errors go to AccessTimeOut for a re-login and retry.
 * With "notAdd" equal to 1 the screen returns the tapped card.
 */
package com.dordera.yunniunet.store.Submenu.menu.mybank;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dordera.yunniunet.store.R;
import com.dordera.yunniunet.store.Submenu.menu.mybank.entity.BankInfoEntity;
import com.dordera.yunniunet.store.base.BaseActivity;
import com.dordera.yunniunet.store.base.BaseEntity;
import com.dordera.yunniunet.store.common.utils.AppHelper;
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
 * 功能:我的银行卡
 */
public class MyBankActivity extends BaseActivity implements
        SwipeRefreshLayout.OnRefreshListener, BankInfoAdapter.OnBankItemClickListener {

    /**
     * Static flag checked and cleared in onResume; setting it from elsewhere forces one reload
     * from page 1 on the next resume.
     */
    public static boolean needRefresh = false;
    private Context context;
    private TextView titleTextView;
    private TextView addBankTextView;
    /**
     * Owned here and shared with the adapter, so it is only changed in place and each change is
     * followed by notifyDataSetChanged.
     */
    private List<BankInfoEntity.BankPage.BankInfo> bankList;
    private String userId;
    private SwipeRefreshLayout refreshLayout;
    private ListView listView;
    private BankInfoAdapter adapter;
    private RelativeLayout noDataLayout;
    private LinearLayout networkErrorLayout;

    /**
     * Mode values accepted by loadData; any other value makes it throw IllegalArgumentException.
     */
    private final int loadMode = 1;
    private final int refreshMode = 2;

    /**
     * Index of the last adapter item, recorded by onScroll as totalItemCount - 1; it is compared
     * with the last visible row to detect the bottom of the list.
     */
    private int lastVisiblePosition;
    /**
     * First visible row, recorded by onScroll; pull-to-refresh is enabled only while it is 0.
     */
    private int firstVisiblePosition;
    /**
     * 1-based page number sent as pageNo; loadData resets it to 1, and scrolling to the bottom
     * increments it.
     */
    private int currentPage;
    /**
     * Total page count from the latest successful list response; paging stops once currentPage
     * reaches it.
     */
    private int totalPages;

    /**
     * Position the user confirmed for deletion; the delete success handler removes the row at this
     * index.
     */
    private int pendingDeletePosition;
    /**
     * Kept as a field so that deleteBank's error callback and setDefaultBank's status-1703 branch
     * can dismiss it.
     */
    private PromptDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_bank);
        initViews();
        initData();
    }

    public void initViews() {
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.srl_mybank);
        networkErrorLayout = (LinearLayout) findViewById(R.id.ll_notnetwork);
        networkErrorLayout.setOnClickListener(this);
        context = this;
        refreshLayout.setOnRefreshListener(this);
        titleTextView = (TextView) findViewById(R.id.title_textview);
        titleTextView.setText("我的银行卡");
        findViewById(R.id.back_button).setOnClickListener(this);
        addBankTextView = (TextView) findViewById(R.id.add_bank);
        addBankTextView.setOnClickListener(this);
        bankList = new ArrayList<>();
        listView = (ListView) findViewById(R.id.lv_mybank);
        noDataLayout = (RelativeLayout) findViewById(R.id.nodata_layout);
        int notAdd = getIntent().getIntExtra("notAdd", 0);
        // Normal mode shows the "添加银行卡" action through setRightText and uses the two-argument
        // adapter. Picker mode passes the extra argument 1 to the adapter and returns the tapped
        // card.
        if (notAdd != 1) {
            setRightText("添加银行卡");
            adapter = new BankInfoAdapter(context, bankList);
        } else {
            adapter = new BankInfoAdapter(context, bankList, 1);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The chosen card goes back two ways, in the "data" extra with result code 11
                    // and through the static WithdrawActivity.pendingBankInfo, and then the screen
                    // closes.
                    Intent intent = new Intent();
                    intent.putExtra("data", bankList.get(position));
                    WithdrawActivity.pendingBankInfo = bankList.get(position);
                    setResult(11, intent);
                    finish();
                }
            });
        }
        adapter.setOnItemClickListener(this);
        listView.setAdapter(adapter);
        /**
         * 监听滚动加载刷新数据
         */
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // The checks run only when scrolling stops, so one fling triggers at most one page
                // request.
                if (scrollState == SCROLL_STATE_IDLE) {
                    // Example: with totalPages 3 and page 1 holding 10 rows, lastVisiblePosition
                    // is 9. When row 9 is visible and the list goes idle, currentPage becomes 2
                    // and loadBanks appends the next rows. On page 3 the condition fails and
                    // nothing is sent.
                    if (listView.getLastVisiblePosition() == lastVisiblePosition
                            && currentPage < totalPages) {
                        currentPage++;
                        loadBanks();
                    }
                    // Disabling the refresh layout away from the top keeps an upward scroll from
                    // being taken as a pull-to-refresh.
                    if (firstVisiblePosition == 0) {
                        refreshLayout.setEnabled(true);
                    } else {
                        refreshLayout.setEnabled(false);
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // Updated on every scroll callback, so both values are current when
                // onScrollStateChanged reads them.
                lastVisiblePosition = totalItemCount - 1;
                MyBankActivity.this.firstVisiblePosition = firstVisibleItem;
            }
        });
    }

    public void initData() {
        int flag = getIntent().getIntExtra("flag", 0);
        if (flag == 1) {
        }
        // userId must be read before loadData, because every list request sends it as uId.
        userId = UserPrefs.getInstance().getUserId();
        loadData(loadMode);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_button:
                finish();
                break;
            case R.id.add_bank:
                // Add flow with id 2 and type 1 on request code 1; onActivityResult reloads from
                // page 1 when that screen returns result code 2.
                Intent intent = new Intent(context, AddCradVerificationActivity.class);
                intent.putExtra("id", 2);
                intent.putExtra("type", 1);
                startActivityForResult(intent, 1);
                break;
            case R.id.ll_notnetwork: //无网络点击刷新数据
                // Retrying from the no-network view goes through loadData, so connectivity is
                // checked again and paging restarts at page 1.
                loadData(loadMode);
                break;
        }
    }

    /**
     * 加载银行卡
     */
    private void loadBanks() {
        Map<String, Object> map = new LinkedHashMap<>();
        // Parameters are sent as strings, and the page size is fixed at 10.
        map.put("pageNo", "" + currentPage);
        map.put("pageSize", "10");
        map.put("uId", userId);
        HttpClient.request(context, "get",
                "https://service.example/stores/stores", "/ETicketService/getUserBankCardList",
                map, BankInfoEntity.class,
                new ResponseCallback() {
                    @Override
                    public void onResponse(Object response) {
                        if (response != null) {
                            BankInfoEntity entity = (BankInfoEntity) response;
                            String status = entity.getStatus();
                            if ("1".equals(status)) {
                                totalPages = Integer.parseInt(entity.getData().getTotalPage());
                                // Page 1 replaces the list and later pages append, so a reload
                                // started by loadData never duplicates rows.
                                if (currentPage == 1) {
                                    bankList.clear();
                                }
                                bankList.addAll(entity.getData().getDataList());
                                // The empty-state view depends on the size of the whole list, not
                                // on the page just received.
                                if (bankList.size() == 0) {
                                    noDataLayout.setVisibility(View.VISIBLE);
                                } else {
                                    noDataLayout.setVisibility(View.GONE);
                                }
                                adapter.notifyDataSetChanged();
                            } else if (ErrorCodeChecker.isTokenError(status)) {
                                // On an expired token, AccessTimeOut logs in again and reruns
                                // loadBanks with the same currentPage; if that login fails, the
                                // screen closes. Other non-success statuses are dropped without a
                                // message.
                                new AccessTimeOut(context) {
                                    @Override
                                    public void reRequest() {
                                        loadBanks();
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
                    public void error(String errorMsg) {
                        // A failed page request undoes the increment made by the scroll listener,
                        // so the next scroll to the bottom asks for the same page again; page 1 is
                        // never decremented.
                        if (currentPage != 1) {
                            currentPage--;
                        }
                        ToastUtils.showToast(context, errorMsg);
                    }
                });
    }

    /**
     * 刷新银行卡
     */
    private void refreshBanks() {
        // Shows the spinner at once; the null, non-null and error paths below all turn it off
        // again.
        refreshLayout.setRefreshing(true);
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("pageNo", "" + currentPage);
        map.put("pageSize", "10");
        map.put("uId", userId);
        // Same parameters and list handling as loadBanks, but sent through requestForRefresh; its
        // token retry reruns loadBanks.
        HttpClient.requestForRefresh(context, "get",
                "https://service.example/stores/stores", "/ETicketService/getUserBankCardList",
                map, BankInfoEntity.class,
                new ResponseCallback() {
                    @Override
                    public void onResponse(Object response) {
                        if (response == null) {
                            refreshLayout.setRefreshing(false);
                        } else {
                            BankInfoEntity entity = (BankInfoEntity) response;
                            String status = entity.getStatus();
                            if ("1".equals(status)) {
                                totalPages = Integer.parseInt(entity.getData().getTotalPage());
                                if (currentPage == 1) {
                                    bankList.clear();
                                }
                                bankList.addAll(entity.getData().getDataList());
                                if (bankList.size() == 0) {
                                    noDataLayout.setVisibility(View.VISIBLE);
                                } else {
                                    noDataLayout.setVisibility(View.GONE);
                                }
                                adapter.notifyDataSetChanged();
                            } else if (ErrorCodeChecker.isTokenError(status)) {
                                new AccessTimeOut(context) {
                                    @Override
                                    public void reRequest() {
                                        loadBanks();
                                    }

                                    @Override
                                    public void reLoginError() {
                                        finish();
                                    }
                                }.loginToken(0);
                            }
                            // Runs after any non-null response, whatever its status.
                            refreshLayout.setRefreshing(false);
                        }
                    }
                }, new ErrorCallback() {
                    @Override
                    public void error(String errorMsg) {
                        if (currentPage != 1) {
                            currentPage--;
                        }
                        ToastUtils.showToast(context, errorMsg);
                        refreshLayout.setRefreshing(false);
                    }
                });
    }

    /**
     * 删除操作
     *
     * @param id 银行卡ID
     */
    private void deleteBank(final String id) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", id);
        HttpClient.request(context, "get",
                "https://service.example/stores/stores", "/ETicketService/deleteUserBankCard",
                map, BaseEntity.class,
                new ResponseCallback() {
                    @Override
                    public void onResponse(Object response) {
                        if (response != null) {
                            BaseEntity entity = (BaseEntity) response;
                            String status = entity.getStatus();
                            if ("1".equals(status)) { //请求成功
                                // Removes the row locally at pendingDeletePosition instead of
                                // refetching; the server id was read from the same position when
                                // the user confirmed.
                                bankList.remove(pendingDeletePosition);
                                if (bankList.size() == 0) {
                                    noDataLayout.setVisibility(View.VISIBLE);
                                } else {
                                    noDataLayout.setVisibility(View.GONE);
                                }
                                adapter.notifyDataSetChanged();
                                // Result code 5 tells the caller the card list changed; the add
                                // and edit results set the same code.
                                setResult(5);
                                ToastUtils.showToast(context, "删除成功");
                            } else if (ErrorCodeChecker.isTokenError(status)) {
                                new AccessTimeOut(context) {
                                    @Override
                                    public void reRequest() {
                                        deleteBank(id);
                                    }

                                    @Override
                                    public void reLoginError() {
                                        finish();
                                    }
                                }.loginToken(0);
                            } else if ("1703".equals(status)) {
                                ToastUtils.showToast(context, "用户银行卡号信息不存在");
                                loadBanks();
                            }
                        }
                    }
                }, new ErrorCallback() {
                    @Override
                    public void error(String errorMsg) {
                        // dialog is always set here, because deleteBank is reached only through
                        // onDelete's confirmation or its token retry.
                        dialog.dismiss();
                        ToastUtils.showToast(context, errorMsg);
                    }
                });
    }

    /**
     * 设置默认操作
     */
    private void setDefaultBank(final String id, final int position) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", id);
        HttpClient.request(context, "get",
                "https://service.example/stores/stores", "/ETicketService/setUserBankCardDefault",
                map, BaseEntity.class,
                new ResponseCallback() {
                    @Override
                    public void onResponse(Object response) {
                        if (response != null) {
                            BaseEntity entity = (BaseEntity) response;
                            String status = entity.getStatus();
                            if ("1".equals(status)) { //请求成功
                                // Success clears the default flag on every loaded card and then
                                // sets it on the chosen one, so at most one loaded card shows as
                                // default; position must still point at the same card.
                                for (BankInfoEntity.BankPage.BankInfo info : bankList) {
                                    info.setIsDefault("0");
                                }
                                bankList.get(position).setIsDefault("1");
                                adapter.notifyDataSetChanged();
                                ToastUtils.showToast(context, "设置默认成功");
                            } else if (ErrorCodeChecker.isTokenError(status)) {
                                new AccessTimeOut(context) {
                                    @Override
                                    public void reRequest() {
                                        setDefaultBank(id, position);
                                    }

                                    @Override
                                    public void reLoginError() {
                                        finish();
                                    }
                                }.loginToken(0);
                            } else if ("1703".equals(status)) {
                                ToastUtils.showToast(context, "用户银行卡号信息不存在");
                                if (dialog != null) {
                                    dialog.dismiss();
                                }
                                loadBanks();
                            }
                        }
                    }
                }, new ErrorCallback() {
                    @Override
                    public void error(String errorMsg) {
                        if (currentPage != 1) {
                            ToastUtils.showToast(context, errorMsg);
                        }
                    }
                });
    }

    /**
     * 编辑银行卡操作
     *
     * @param position 银行卡的位置
     */
    @Override
    public void onEdit(int position) {
        // Editing reuses the add screen with id 1 and passes the card as "bankInfo", on request
        // code 3.
        Intent intent = new Intent(context, AddCradVerificationActivity.class);
        intent.putExtra("id", 1);
        intent.putExtra("bankInfo", bankList.get(position));
        startActivityForResult(intent, 3);
    }

    /**
     * 删除银行卡操作
     *
     * @param position 银行卡的位置
     */
    @Override
    public void onDelete(final int position) {
        // A new dialog is created for each delete and stored in the field so the request callbacks
        // can dismiss it.
        dialog = new PromptDialog(context);
        dialog.setMessage("确定删除银行卡?");
        dialog.setYesListener(new PromptDialog.OnYesClickListener() {
            @Override
            public void onYesClicked() {
                dialog.dismiss();
                // The card id is read when the user confirms, and the position is stored for the
                // success handler that removes the row.
                deleteBank(bankList.get(position).getId());
                pendingDeletePosition = position;
            }
        });
        dialog.setNoListener(new PromptDialog.OnNoClickListener() {
            @Override
            public void onNoClicked() {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * 设置默认操作
     *
     * @param position 银行卡的位置
     */
    @Override
    public void onSetDefault(int position) {
        // Passes both the server id and the list position; on success the position marks which row
        // becomes default.
        setDefaultBank(bankList.get(position).getId(), position);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 2 from any started screen, or 3 from the edit request, reloads from page 1
        // and reports result 5 to this screen's caller.
        if (resultCode == 2) {
            loadData(loadMode);
            setResult(5);
        }
        if (requestCode == 3 && resultCode == 3) {
            loadData(loadMode);
            setResult(5);
        }
    }

    /**
     * @description 加载和刷新数据
     */
    private void loadData(int mode) {
        // Without network nothing is requested: the empty-state view is hidden, the spinner
        // stopped, and the clickable no-network view shown so the user can retry.
        if (AppHelper.isNetworkAvailable(context)) {
            networkErrorLayout.setVisibility(View.GONE);
            // Both modes start again from page 1, so the list response replaces bankList rather
            // than appending to it.
            currentPage = 1;
            if (loadMode == mode) {
                loadBanks();
            } else if (refreshMode == mode) {
                refreshBanks();
            } else {
                throw new IllegalArgumentException("传入参数错误");
            }
        } else {
            noDataLayout.setVisibility(View.GONE);
            refreshLayout.setRefreshing(false);
            ToastUtils.showToast(context, R.string.net_conn_failed);
            networkErrorLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh uses refresh mode, so the spinner is handled by refreshBanks.
        loadData(refreshMode);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (MyBankActivity.needRefresh) {
            // Cleared before loading, so each time the flag is set it causes only one reload.
            needRefresh = false;
            loadData(loadMode);
        }
    }

}
