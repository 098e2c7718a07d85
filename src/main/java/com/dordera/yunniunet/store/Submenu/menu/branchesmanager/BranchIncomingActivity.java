/*
 * Shows the branch-store income list, with pull-to-refresh and page-by-page loading as the user
 * scrolls to the end. onCreate wires the views first and then loads page 1. loadIncomeList and
 * refreshIncomeList both fill the same dataList that the adapter displays, so the list is always
 * changed in place and then followed by notifyDataSetChanged. pageNo and totalPage are shared
 * between the scroll listener and the response handlers: the listener advances pageNo, and the
 * handlers either keep it or roll it back. Tapping a row hands that row's bsId and store name to
 * IncomeDetailActivity.
 */
package com.dordera.yunniunet.store.Submenu.menu.branchesmanager;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dordera.yunniunet.store.R;
import com.dordera.yunniunet.store.Submenu.menu.branchesmanager.entity.BranchInfoEntity;
import com.dordera.yunniunet.store.Submenu.menu.mybank.IncomeDetailActivity;
import com.dordera.yunniunet.store.base.BaseActivity;
import com.dordera.yunniunet.store.common.utils.AppHelper;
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

public class BranchIncomingActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener, BranchIncomingAdapter.OnCheckClickListener {

    private TextView titleView;
    private Context context;
    private ListView listView;
    private SwipeRefreshLayout refreshLayout;
    private LinearLayout notNetworkLayout;
    private RelativeLayout noDataLayout;
    /**
     * Starts at 0, so no further page is requested until a response has supplied a non-empty
     * total.
     */
    private int totalPage;
    private int pageNo;
    /**
     * Index of the last adapter item, updated on every scroll; it is compared with the last
     * visible position to detect that the end of the list is on screen.
     */
    private int lastVisibleItem;
    private int firstVisibleItem;
    /**
     * Only these two modes are accepted by loadData; any other value throws
     * IllegalArgumentException.
     */
    private final int loadModeFirst = 1;
    private final int loadModeRefresh = 2;
    private BranchIncomingAdapter adapter;
    private String bsId;
    /**
     * The same list object is handed to the adapter, so it must never be replaced, only cleared
     * and added to.
     */
    private List<BranchInfoEntity.DataInfo.BranchInfo> dataList;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_branch);
        // initViews must run before initData, because loading reads the layouts, adapter and list
        // created there.
        initViews();
        initData();
    }

    public void initViews() {
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.srl_wr);
        refreshLayout.setOnRefreshListener(this);
        notNetworkLayout = (LinearLayout) findViewById(R.id.ll_notnetwork);
        noDataLayout = (RelativeLayout) findViewById(R.id.nodata_layout);
        // The offline banner doubles as a retry button that reloads page 1 through onClick.
        notNetworkLayout.setOnClickListener(this);
        context = this;
        dataList = new ArrayList<>();
        titleView = (TextView) findViewById(R.id.title_textview);
        titleView.setText("我的子店收益");
        findViewById(R.id.back_button).setOnClickListener(this);

        listView = (ListView) findViewById(R.id.lv_mybranch);
        adapter = new BranchIncomingAdapter(context, dataList);
        adapter.setCheckListener(this);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(this);
    }

    public void initData() {
        bsId = UserPrefs.getInstance().getBsId();
        loadData(loadModeFirst);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_button:
                finish();
                break;
            case R.id.add_bank:
                startActivityForResult(new Intent(this, AddBranchActivity.class), 1);
                break;
            case R.id.ll_notnetwork:
                loadData(loadModeFirst);
                break;
        }
    }

    @Override
    public void onRefresh() {
        loadData(loadModeRefresh);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Paging and the refresh toggle are only checked once scrolling stops. Example: with 10
        // rows loaded, onScroll set lastVisibleItem to 9; if row 9 is visible and pageNo 1 is
        // below totalPage 3, pageNo becomes 2 and that page is appended.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            if (listView.getLastVisiblePosition() == lastVisibleItem) {
                if (pageNo < totalPage) {
                    pageNo++;
                    loadIncomeList();
                }

            }
            // Pull-to-refresh is allowed only while the first row is at the top, so a downward
            // drag elsewhere scrolls the list instead of reloading it.
            if (firstVisibleItem == 0) {
                refreshLayout.setEnabled(true);
            } else {
                refreshLayout.setEnabled(false);
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {
        this.firstVisibleItem = firstVisibleItem;
        lastVisibleItem = totalItemCount - 1;
    }

    private void loadData(int loadMode) {
        if (AppHelper.isNetworkAvailable(context)) {
            notNetworkLayout.setVisibility(View.GONE);
            // Both modes start over from page 1, which makes the response handler clear the old
            // rows before adding new ones.
            pageNo = 1;
            if (loadModeFirst == loadMode) {
                loadIncomeList();
            } else if (loadModeRefresh == loadMode) {
                refreshIncomeList();
            } else {
                throw new IllegalArgumentException("传入参数错误");
            }
        } else {
            // When offline, this hides the empty-data view and stops any spinner, so only the
            // no-network banner remains.
            noDataLayout.setVisibility(View.GONE);
            refreshLayout.setRefreshing(false);
            ToastUtils.showToast(context, R.string.net_conn_failed);
            notNetworkLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 加载收益列表信息
     */
    private void loadIncomeList() {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("bsId", bsId);
        params.put("pageNo", pageNo + "");
        // Page size is fixed at 10 in both requests; the next-page check relies on the server's
        // totalPage for this size.
        params.put("pageSize", 10 + "");
        HttpClient.request(context, "get", "https://service.shop.example/stores/stores", "/BsStoreBranchService/getBranchIncomeList", params, BranchInfoEntity.class, new ResponseCallback() {
            @Override
            public void onResponse(Object data) {
                if (data != null) {
                    BranchInfoEntity entity = (BranchInfoEntity) data;
                    String status = entity.getStatus();
                    if ("1".equals(status)) {
                        // Only the first page replaces the list; later pages are appended after
                        // the rows already shown.
                        if (1 == pageNo) {
                            dataList.clear();
                        }
                        List<BranchInfoEntity.DataInfo.BranchInfo> branchList = entity.getData().getDataList();
                        dataList.addAll(branchList);
                        if (dataList.size() == 0) {
                            noDataLayout.setVisibility(View.VISIBLE);
                        } else {
                            noDataLayout.setVisibility(View.GONE);
                        }
                        String totalpage = entity.getData().getTotalPage();
                        // An empty total leaves the previous totalPage in place.
                        if(!TextUtils.isEmpty(totalpage)){
                            totalPage = Integer.parseInt(totalpage);
                        }
                        adapter.notifyDataSetChanged();
                    } else if (ErrorCodeChecker.isTokenError(status)) {
                        // On a token error, AccessTimeOut is asked to log in again. On success the
                        // same pageNo is requested again; if the new login fails, the screen
                        // closes.
                        new AccessTimeOut(context) {
                            @Override
                            public void reRequest() {
                                loadIncomeList();
                            }

                            @Override
                            public void reLoginError() {
                                BranchIncomingActivity.this.finish();
                            }
                        }.loginToken(0);
                    } else if (pageNo > 1) {
                        // Example: a failed status for page 3 sets pageNo back to 2, so reaching
                        // the end of the list again asks for page 3 once more.
                        pageNo--;
                    }
                } else if (pageNo > 1) {
                    // A next page that failed is asked for again on the next scroll.
                    pageNo--;
                }
            }

        }, new ErrorCallback() {
            @Override
            public void error(String error) {
                ToastUtils.showToast(context, error);
            }
        });
    }

    /**
     * 下拉刷新收益列表
     */
    private void refreshIncomeList() {
        // The spinner is set here because a refresh can also be started from loadData, not only by
        // the swipe gesture. It is hidden again after any response or error.
        refreshLayout.setRefreshing(true);
        Map<String, String> params = new LinkedHashMap<>();
        params.put("bsId", bsId);
        params.put("pageNo", pageNo + "");
        params.put("pageSize", 10 + "");
        HttpClient.requestForRefresh(context, "get", "https://service.shop.example/stores/stores", "/BsStoreBranchService/getBranchIncomeList", params, BranchInfoEntity.class, new ResponseCallback() {
            @Override
            public void onResponse(Object data) {
                if (data != null) {
                    BranchInfoEntity entity = (BranchInfoEntity) data;
                    String status = entity.getStatus();
                    if ("1".equals(status)) {
                        if (1 == pageNo) {
                            dataList.clear();
                        }
                        List<BranchInfoEntity.DataInfo.BranchInfo> branchList = entity.getData().getDataList();
                        dataList.addAll(branchList);
                        if (dataList.size() == 0) {
                            noDataLayout.setVisibility(View.VISIBLE);
                        } else {
                            noDataLayout.setVisibility(View.GONE);
                        }
                        String totalpage = entity.getData().getTotalPage();
                        if(!TextUtils.isEmpty(totalpage)){
                            totalPage = Integer.parseInt(totalpage);
                        }
                        adapter.notifyDataSetChanged();
                    } else if (ErrorCodeChecker.isTokenError(status)) {
                        new AccessTimeOut(context) {
                            @Override
                            public void reRequest() {
                                refreshIncomeList();
                            }

                            @Override
                            public void reLoginError() {
                                BranchIncomingActivity.this.finish();
                            }
                        }.loginToken(0);
                    }
                }
                // This runs after every response, including null data and failed or token-error
                // statuses, so a reply always clears the spinner.
                refreshLayout.setRefreshing(false);
            }

        }, new ErrorCallback() {
            @Override
            public void error(String error) {
                // A transport error also clears the spinner before showing the message.
                refreshLayout.setRefreshing(false);
                ToastUtils.showToast(context, error);
            }
        });
    }

    @Override
    public void onCheck(BranchInfoEntity.DataInfo.BranchInfo branchInfo) {
        // Both extras come from the tapped row, not from the signed-in store's bsId held in this
        // activity.
        Intent intent = new Intent(context, IncomeDetailActivity.class);
        intent.putExtra("bsId", branchInfo.getBsId());
        intent.putExtra("StoreName",branchInfo.getStoreName());
        startActivity(intent);
    }
}
