package com.dordera.yunniunet.store.Submenu.menu.customer;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dordera.yunniunet.store.R;
import com.dordera.yunniunet.store.Submenu.menu.customer.entity.DmoneyTransferToUserRecordsEntity;
import com.dordera.yunniunet.store.base.BaseFragment;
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
import java.util.Map;

/**
 * Shows a store's paged list of customer records fetched from a remote service, ten per request,
 * keyed by the store id read from UserPrefs. Page 1 loads when the view is created or the
 * no-network panel is tapped. A pull gesture reloads page 1 through refreshPage with the spinner
 * shown, and stopping a scroll on the last row requests the next page and appends it. pageNo,
 * totalPage and loadingMore are shared by the scroll listener and both reply handlers, and records
 * is the same list the adapter draws, so each change is followed by notifyDataSetChanged. Token
 * errors trigger a re-login that repeats the same request.
 */
public class ReceiveDmoneyCustomerFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener,
        AbsListView.OnScrollListener, TextView.OnEditorActionListener {
    private Context activityContext;

    private View rootView;

    private ArrayList<DmoneyTransferToUserRecordsEntity.PageInfo.ReceiveDmoneyCustomer> records;
    private SwipeRefreshLayout refreshLayout;
    private ListView listView;
    private LinearLayout noNetworkLayout;
    private RelativeLayout noDataLayout;

    private int pageNo;
    private int firstVisibleItem; // 当前第一个可见的item的位置
    private int lastItemIndex;// 当前ListView中最后一个Item的索引，上拉加载的时候使用
    /**
     * Request modes passed to loadData: loadMode goes through loadPage, and refreshMode goes
     * through refreshPage with the refresh spinner.
     */
    private final int loadMode = 1;
    private final int refreshMode = 2;

    private ReceiveDmoneyCustomerAdapter adapter;

    /**
     * Set from each successful reply and stays 0 until the first page arrives, so no scroll can
     * ask for page 2 before then.
     */
    private int totalPage;

    /** True from a scroll's next-page request until its reply, so a second stop asks for no page. */
    private boolean loadingMore;

    private String bsId;

    public ReceiveDmoneyCustomerFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // The root view is inflated once and reused if the fragment's view is created again, but
        // initViews and initData still run each time, so the list and adapter are rebuilt and page
        // 1 is fetched anew.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_receive_dmoney, container,
                    false);
        }
        activityContext = getActivity();
        initViews();
        initData();
        return rootView;
    }

    public void initViews() {
        listView = rootView.findViewById(R.id.lv_frd);
        listView.setOnScrollListener(this);
        refreshLayout = rootView.findViewById(R.id.srl_frd);
        refreshLayout.setOnRefreshListener(this);
        noNetworkLayout = rootView.findViewById(R.id.ll_notnetwork);
        noDataLayout = rootView.findViewById(R.id.nodata_layout);
        noNetworkLayout.setOnClickListener(this);
    }

    public void initData() {
        // The adapter keeps this exact list, so the reply handlers mutate it in place instead of
        // replacing it.
        records = new ArrayList<>();
        adapter = new ReceiveDmoneyCustomerAdapter(activityContext, records);
        listView.setAdapter(adapter);
        bsId = UserPrefs.getInstance().getBsId();
        loadData(loadMode);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Tapping the no-network panel retries from page 1.
            case R.id.ll_notnetwork:
                loadData(loadMode);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Restarts from page 1; returning false leaves the editor action unconsumed for the
        // system's default handling.
        loadData(loadMode);
        return false;
    }

    @Override
    public void onRefresh() {
        loadData(refreshMode);
    }

    private void loadPage() {

        // pageNo is sent as its current value, which the scroll listener has already incremented
        // for a next-page request.
        Map params = new LinkedHashMap<>();
        params.put("pageNo", pageNo + "");
        params.put("pageSize", "10");
        params.put("bsId", bsId);
        HttpClient.request(activityContext, "get",
                "https://service.shopcloud.example/stores/stores",
                "/UsersActivityDmoneyService/getImportUserPayRecordsByBsId",
                params, DmoneyTransferToUserRecordsEntity.class, new ResponseCallback() {
                    @Override
                    public void onResponse(Object response) {
                        // Cleared on any reply, whatever its status, so the next stop at the
                        // bottom may request again.
                        loadingMore = false;
                        if (null != response) {
                            DmoneyTransferToUserRecordsEntity entity = (DmoneyTransferToUserRecordsEntity) response;
                            String status = entity.getStatus();
                            if ("1".equals(status)) {
                                // Page 1 replaces the list and other pages append to it: after a
                                // reload resets pageNo to 1, old rows are dropped before the new
                                // ones are added.
                                if (pageNo == 1){
                                    records.clear();
                                }
                                totalPage = Integer.parseInt(entity.getData().getTotalPage());

                                records.addAll(entity.getData().getDataList());
                                // The empty panel shows only when the whole list, not just this
                                // page, has no rows.
                                if (records.size() == 0){
                                    noDataLayout.setVisibility(View.VISIBLE);
                                } else {
                                    noDataLayout.setVisibility(View.GONE);
                                }
                                adapter.notifyDataSetChanged();
                            } else {
                                if (ErrorCodeChecker.isTokenError(status)) {
                                    // On a token error a re-login runs, and reRequest repeats
                                    // loadPage with the unchanged pageNo so the same page is
                                    // fetched again; reLoginError does nothing.
                                    new AccessTimeOut(activityContext) {
                                        @Override
                                        public void reRequest() {
                                            loadPage();
                                        }

                                        @Override
                                        public void reLoginError() {

                                        }
                                    }.loginToken(0);
                                }else {
                                    ToastUtils.showToast(activityContext, entity.getMsg());
                                }
                            }
                        }
                    }

                }, new ErrorCallback() {
                    @Override
                    public void error(String message) {
                        // Undo the scroll's increment so the failed page is asked for again next
                        // time; for example, pageNo 3 fails and drops to 2, and the next bottom
                        // stop requests 3. Page 1 never goes below 1.
                        if (pageNo>1){
                            pageNo--;
                        }
                        ToastUtils.showToast(activityContext, message);
                    }

                });
    }

    private void refreshPage() {
        refreshLayout.setRefreshing(true);
        Map params = new LinkedHashMap<>();
        params.put("pageNo", pageNo + "");
        params.put("pageSize", "10");
        params.put("bsId", bsId);
        // Same query as loadPage but sent through requestForRefresh; unlike loadPage, a non-token
        // failure shows no toast, and loadingMore is left untouched.
        HttpClient.requestForRefresh(activityContext, "get",
                "https://service.shopcloud.example/stores/stores",
                "/UsersActivityDmoneyService/getImportUserPayRecordsByBsId",
                params, DmoneyTransferToUserRecordsEntity.class, new ResponseCallback() {
                    @Override
                    public void onResponse(Object response) {
                        if (null != response) {
                            DmoneyTransferToUserRecordsEntity entity = (DmoneyTransferToUserRecordsEntity) response;
                            String status = entity.getStatus();
                            if ("1".equals(status)) {
                                if (pageNo == 1){
                                    records.clear();
                                }
                                totalPage = Integer.parseInt(entity.getData().getTotalPage());

                                records.addAll(entity.getData().getDataList());
                                if (records.size() == 0){
                                    noDataLayout.setVisibility(View.VISIBLE);
                                } else {
                                    noDataLayout.setVisibility(View.GONE);
                                }
                                adapter.notifyDataSetChanged();
                            } else {
                                if (ErrorCodeChecker.isTokenError(status)) {
                                    new AccessTimeOut(activityContext) {
                                        @Override
                                        public void reRequest() {
                                            refreshPage();
                                        }

                                        @Override
                                        public void reLoginError() {

                                        }
                                    }.loginToken(0);
                                }
                            }
                        }
                        // Runs after every reply, null or not, so the spinner stops whatever the
                        // status.
                        refreshLayout.setRefreshing(false);
                    }

                }, new ErrorCallback() {
                    @Override
                    public void error(String message) {
                        if (pageNo>1){
                            pageNo--;
                        }
                        ToastUtils.showToast(activityContext, message);
                        refreshLayout.setRefreshing(false);
                    }
                });
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Act only once scrolling has stopped, not on every frame.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            // Load the next page when no request is pending, the last row is on screen and pages
            // remain. For example, with totalPage 3 and pageNo 2, stopping at the bottom sets
            // pageNo to 3 and loads it; after that pageNo < totalPage fails and no more requests
            // go out.
            if (!loadingMore && listView.getLastVisiblePosition() == lastItemIndex && pageNo < totalPage) {
                loadingMore = true;
                pageNo++;
                loadPage();
            }

            if (firstVisibleItem == 0) {
                refreshLayout.setEnabled(true);
            } else {
                refreshLayout.setEnabled(false); // 只有当ListView滚动到顶部的时候才可以下拉刷新
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {
        this.firstVisibleItem = firstVisibleItem;
        // Index of the last adapter row, compared with getLastVisiblePosition to tell when the
        // list is scrolled to its end.
        this.lastItemIndex = totalItemCount - 1;
    }

    private void loadData(int requestMode) {
        // Reset before the network check, so every entry through here, online or not, starts from
        // page 1.
        pageNo = 1;
        if (!AppHelper.isNetworkAvailable(activityContext)) {
            // When offline, stop any spinner started by the pull gesture and show the no-network
            // panel in place of the empty panel.
            ToastUtils.showToast(activityContext, R.string.net_conn_failed);
            refreshLayout.setRefreshing(false);
            noDataLayout.setVisibility(View.GONE);
            noNetworkLayout.setVisibility(View.VISIBLE);
        } else {
            noNetworkLayout.setVisibility(View.GONE);
            // The two modes are exclusive; a value other than loadMode or refreshMode sends no
            // request.
            if (refreshMode == requestMode) {
                refreshPage();
            }
            if (loadMode == requestMode) {
                loadPage();
            }
        }
    }

}
