/*
 * Lists the store's branches page by page, with pull-to-refresh, load-more on scroll, an empty
 * view and a network-error view that retries on tap. requestBranches starts every fresh load: it
 * checks connectivity, resets pageNo to 1, then calls fetchPage or, for a swipe, refreshList.
 * onScrollStateChanged loads later pages by bumping pageNo and calling fetchPage. Page 1 responses
 * replace the shared list and later pages append, then the adapter is notified. Row taps open the
 * check or edit screen, and a return with result code 5 reloads from page 1.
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

public class MyBranchActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener, BranchInfoAdapter.OnBranchActionListener {
    private ListView branchListView;
    private RelativeLayout emptyLayout;
    private SwipeRefreshLayout refreshLayout;
    private BranchInfoAdapter adapter;
    /**
     * Shared with the adapter by reference; only the response handlers change it, and they notify
     * the adapter after each change.
     */
    private List<BranchInfoEntity.DataInfo.BranchInfo> branches;
    private LinearLayout networkErrorLayout;
    /**
     * Sent as bsId in every list request; read in initData before the first request.
     */
    private String storeId;
    private Context context;
    private TextView addBranchButton;
    private TextView titleView;
    /**
     * pageNo is the last page asked for, starting at 1. totalPage comes from the latest successful
     * response and stays 0 until one arrives, so no load-more happens before then.
     */
    private int pageNo;
    private int totalPage;
    /**
     * Both are written by onScroll and read when scrolling stops.
     */
    private int lastItemIndex;
    private int firstVisibleItem;
    /**
     * Modes passed to requestBranches: a plain load (first open, retry, return from another
     * screen) or a pull-to-refresh.
     */
    private final int modeLoad = 1;
    private final int modeRefresh = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_branch);
        // initView must run first, because the request started by initData uses the context, list,
        // adapter and layouts that initView sets up.
        initView();
        initData();
    }

    public void initView() {
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.srl_wr);
        refreshLayout.setOnRefreshListener(this);
        networkErrorLayout = (LinearLayout) findViewById(R.id.ll_notnetwork);
        emptyLayout = (RelativeLayout) findViewById(R.id.nodata_layout);
        // Tapping the network-error view retries the load through onClick.
        networkErrorLayout.setOnClickListener(this);
        context = this;
        branches = new ArrayList<>();
        addBranchButton = (TextView) findViewById(R.id.add_bank);
        addBranchButton.setText("添加子店");
        addBranchButton.setVisibility(View.VISIBLE);
        addBranchButton.setOnClickListener(this);
        titleView = (TextView) findViewById(R.id.title_textview);
        titleView.setText("我的子店");
        findViewById(R.id.back_button).setOnClickListener(this);
        branchListView = (ListView) findViewById(R.id.lv_mybranch);
        adapter = new BranchInfoAdapter(context, branches);
        adapter.setListener(this);
        branchListView.setAdapter(adapter);
        branchListView.setOnScrollListener(this);
    }

    public void initData() {
        storeId = UserPrefs.getInstance().getBsId();
        requestBranches(modeLoad);
    }

    @Override
    public void onClick(View v) {
        // Back closes the screen, the error view retries from page 1, and add opens
        // AddBranchActivity for a result so that a result code 5 on return triggers a reload in
        // onActivityResult.
        switch (v.getId()) {
            case R.id.back_button:
                finish();
                break;
            case R.id.add_bank:
                startActivityForResult(new Intent(MyBranchActivity.this, AddBranchActivity.class), 1);
                break;
            case R.id.ll_notnetwork:
                requestBranches(modeLoad);
                break;
        }
    }

    @Override
    public void onRefresh() {
        requestBranches(modeRefresh);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            // Example: with 10 rows loaded, onScroll set lastItemIndex to 9. When scrolling stops
            // with row 9 visible and pageNo 1 of totalPage 3, pageNo becomes 2 and page 2 is
            // requested and appended.
            if (branchListView.getLastVisiblePosition() == lastItemIndex) {
                if (pageNo < totalPage) {
                    pageNo++;
                    fetchPage();
                }
            }
            // Pull-to-refresh is enabled only when the first row is at the top, so a downward drag
            // in mid-list scrolls the list instead of reloading it.
            if (firstVisibleItem == 0) {
                refreshLayout.setEnabled(true);
            } else {
                refreshLayout.setEnabled(false);
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        this.firstVisibleItem = firstVisibleItem;
        // Index of the last row in the list, compared with the last visible position to detect
        // reaching the end.
        lastItemIndex = totalItemCount - 1;
    }

    private void requestBranches(int mode) {
        if (AppHelper.isNetworkAvailable(context)) {
            networkErrorLayout.setVisibility(View.GONE);
            // Every fresh load starts over at page 1, which makes the response handler clear the
            // list instead of appending.
            pageNo = 1;
            if (modeLoad == mode) {
                fetchPage();
            } else if (modeRefresh == mode) {
                refreshList();
            } else {
                // Only modeLoad and modeRefresh are accepted.
                throw new IllegalArgumentException("传入参数错误");
            }
        } else {
            // When offline, the empty view and the spinner are hidden, so only the network-error
            // view and a toast remain.
            emptyLayout.setVisibility(View.GONE);
            refreshLayout.setRefreshing(false);
            ToastUtils.showToast(context, R.string.net_conn_failed);
            networkErrorLayout.setVisibility(View.VISIBLE);
        }
    }


    private void fetchPage() {
        Map<String, String> paramMap = new LinkedHashMap<>();
        paramMap.put("bsId", storeId);
        paramMap.put("pageNo", pageNo + "");
        // Pages hold 10 rows each; pageNo selects which page.
        paramMap.put("pageSize", "10");
        HttpClient.request(context, "get", "https://service.store-app.example/stores/stores", "/BsStoreBranchService/getBranchList", paramMap, BranchInfoEntity.class, new ResponseCallback() {
            @Override
            public void onResponse(Object response) {
                if (response != null) {
                    BranchInfoEntity infoEntity = (BranchInfoEntity) response;
                    String status = infoEntity.getStatus();
                    if ("1".equals(status)) {
                        // Page 1 replaces the list (fresh load or retry); later pages append to
                        // it.
                        if (pageNo == 1) {
                            branches.clear();
                        }
                        branches.addAll(infoEntity.getData().getDataList());
                        if (branches.size() == 0) {
                            emptyLayout.setVisibility(View.VISIBLE);
                        } else {
                            emptyLayout.setVisibility(View.GONE);
                        }
                        String page = infoEntity.getData().getTotalPage();
                        // A response without a total page count keeps the previous totalPage.
                        if (!TextUtils.isEmpty(page)) {
                            totalPage = Integer.parseInt(page);
                        }
                        adapter.notifyDataSetChanged();
                    } else if (ErrorCodeChecker.isTokenError(status)) {
                        // AccessTimeOut.loginToken handles a token error; its reRequest callback
                        // fetches the same page again, and reLoginError closes the screen.
                        new AccessTimeOut(context) {
                            @Override
                            public void reRequest() {
                                fetchPage();
                            }

                            @Override
                            public void reLoginError() {
                                MyBranchActivity.this.finish();
                            }
                        }.loginToken(0);
                    } else if (pageNo > 1) {
                        // Example: if page 3 returns another status, pageNo drops back to 2, so
                        // pageNo < totalPage still holds and reaching the end again asks for page
                        // 3.
                        pageNo--;
                    }
                } else if (pageNo > 1) {
                    // A next page that failed is asked for again on the next scroll.
                    pageNo--;
                }
            }
        }, new ErrorCallback() {
            @Override
            public void error(String msg) {
                ToastUtils.showToast(context, msg);
            }
        });
    }

    private void refreshList() {
        // The spinner stays on for the whole request and is turned off in both the response and
        // the error callbacks.
        refreshLayout.setRefreshing(true);
        Map<String, String> paramMap = new LinkedHashMap<>();
        paramMap.put("bsId", storeId);
        paramMap.put("pageNo", pageNo + "");
        paramMap.put("pageSize", "10");
        HttpClient.requestForRefresh(context, "get", "https://service.store-app.example/stores/stores", "/BsStoreBranchService/getBranchList", paramMap, BranchInfoEntity.class, new ResponseCallback() {
            @Override
            public void onResponse(Object data) {
                if (data != null) {
                    BranchInfoEntity infoEntity = (BranchInfoEntity) data;
                    String status = infoEntity.getStatus();
                    if ("1".equals(status)) {
                        // pageNo is 1 here because requestBranches reset it, so a refresh replaces
                        // the list.
                        if (pageNo == 1) {
                            branches.clear();
                        }
                        branches.addAll(infoEntity.getData().getDataList());
                        if (branches.size() == 0) {
                            emptyLayout.setVisibility(View.VISIBLE);
                        } else {
                            emptyLayout.setVisibility(View.GONE);
                        }
                        String page = infoEntity.getData().getTotalPage();
                        if (!TextUtils.isEmpty(page)) {
                            totalPage = Integer.parseInt(page);
                        }
                        adapter.notifyDataSetChanged();
                    } else if (ErrorCodeChecker.isTokenError(status)) {
                        new AccessTimeOut(context) {
                            @Override
                            public void reRequest() {
                                refreshList();
                            }

                            @Override
                            public void reLoginError() {
                                MyBranchActivity.this.finish();
                            }
                        }.loginToken(0);
                    }
                }
                // Reached for every response, including null and non-success statuses, so the
                // spinner does not stay on.
                refreshLayout.setRefreshing(false);
            }
        }, new ErrorCallback() {
            @Override
            public void error(String msg) {
                refreshLayout.setRefreshing(false);
                ToastUtils.showToast(context, msg);
            }
        });
    }

    @Override
    public void onCheck(BranchInfoEntity.DataInfo.BranchInfo branchInfo) {
        Intent intent = new Intent(context, BranchEditandCheckActivity.class);
        // Check and edit both pass the branch's bsId and state with request code 1; edit also sets
        // the edit flag.
        intent.putExtra("bsId", branchInfo.getBsId());
        intent.putExtra("state", branchInfo.getState());
        startActivityForResult(intent, 1);
    }

    @Override
    public void onEdit(BranchInfoEntity.DataInfo.BranchInfo branchInfo) {
        Intent intent = new Intent(context, BranchEditandCheckActivity.class);
        intent.putExtra("bsId", branchInfo.getBsId());
        intent.putExtra("state", branchInfo.getState());
        intent.putExtra("edit", true);
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code is not checked: a result code 5 from the add screen or the check/edit
        // screen reloads from page 1, and any other result leaves the list as it is.
        if (resultCode == 5) {
            requestBranches(modeLoad);
        }
    }
}
