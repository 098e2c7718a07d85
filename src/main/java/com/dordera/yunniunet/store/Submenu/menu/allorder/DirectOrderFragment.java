/*
 * Shows a paged, searchable list of a store's direct-receipt orders, with pull-to-refresh and
 * load-more on scroll. loadOrders resets to page 1 after a network check, and requestOrders sends
 * the page with the store id and the search text. Its callback replaces the list on page 1 and
 * appends on later pages. The scroll callbacks track the list position so that reaching the bottom
 * asks for page pageNo+1 while pages remain. pageNo, totalPage and the shared orders list tie
 * these steps together, and every path ends by stopping the refresh spinner.
 */
package com.dordera.yunniunet.store.Submenu.menu.allorder;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dordera.yunniunet.store.R;
import com.dordera.yunniunet.store.Submenu.menu.allorder.entity.AmoneyPayOrdersEntity;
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
import java.util.List;
import java.util.Map;

/**
 * 直接收单: money the store took directly from users (云牛券支付流水), using AmoneyPayOrderAdapter.
 */
public class DirectOrderFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener,
        AbsListView.OnScrollListener, TextView.OnEditorActionListener {
    private Context context;
    private View rootView;
    private LinearLayout networkErrorLayout;
    private ListView listView;
    private RelativeLayout noDataLayout;
    private SwipeRefreshLayout refreshLayout;
    private EditText searchEdit;
    private AmoneyPayOrderAdapter adapter;
    private List<AmoneyPayOrdersEntity.AmoneyInfo.AmoneyPayOrders> orders;
    /**
     * Set by onScroll and read on scroll idle to decide whether pull-to-refresh may start.
     */
    private int firstVisibleItem;
    /**
     * Index of the last row the adapter holds, totalItemCount - 1; with 10 rows loaded it is 9.
     */
    private int lastItemIndex;
    /**
     * One-based page last requested; loadOrders resets it to 1 and the error callback steps it
     * back.
     */
    private int pageNo;
    /**
     * Page count from the latest reply; load-more stops once pageNo reaches it.
     */
    private int totalPage;
    private String storeId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getContext();
        // The inflated view is kept and reused on later calls, but views and data are wired again
        // each time.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_verification_order, container, false);
        }
        initViews();
        initData();
        return rootView;
    }

    public void initViews() {
        listView = (ListView) rootView.findViewById(R.id.lv_orderlist);
        noDataLayout = (RelativeLayout) rootView.findViewById(R.id.nodata_layout);
        networkErrorLayout = (LinearLayout) rootView.findViewById(R.id.ll_notnetwork);
        networkErrorLayout.setOnClickListener(this);
        listView.setOnScrollListener(this);
        searchEdit = (EditText) rootView.findViewById(R.id.et_orderlist_searchcontent);
        searchEdit.setOnEditorActionListener(this);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.srl_orderlist);
        refreshLayout.setOnRefreshListener(this);
    }

    public void initData() {
        // Store id sent as "bsId" with every page request.
        storeId = UserPrefs.getInstance().getBsId();
        orders = new ArrayList<>();
        adapter = new AmoneyPayOrderAdapter(context, orders);
        listView.setAdapter(adapter);
        // The first load is not a pull refresh, so the spinner is not forced on.
        loadOrders(false);
    }

    @Override
    public void onClick(View v) {
        // The network-error layout acts as a retry button and reloads from page 1.
        if (v.getId() == R.id.ll_notnetwork) {
            loadOrders(false);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == SCROLL_STATE_IDLE) {
            // Load-more trigger: with 10 rows, lastItemIndex is 9. If row 9 is visible at idle and
            // pageNo 1 < totalPage 3, pageNo becomes 2 and the next page is requested.
            if (listView.getLastVisiblePosition() == lastItemIndex && pageNo < totalPage) {
                pageNo++;
                requestOrders(false);
            }
            // Pull-to-refresh is allowed only when the list is scrolled fully to the top: first
            // row at position 0 with its top edge at 0, or no rows at all.
            refreshLayout.setEnabled(firstVisibleItem == 0
                    && (listView.getChildCount() == 0 || listView.getChildAt(0).getTop() == 0));
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        this.firstVisibleItem = firstVisibleItem;
        lastItemIndex = totalItemCount - 1;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Any editor action reruns the search from page 1 with the current text; returning false
        // lets the keyboard's default action also run.
        loadOrders(false);
        return false;
    }

    @Override
    public void onRefresh() {
        loadOrders(true);
    }

    private void loadOrders(boolean refresh) {
        if (AppHelper.isNetworkAvailable(context)) {
            networkErrorLayout.setVisibility(View.GONE);
            // Every reload, search or refresh starts again at page 1, so the reply callback clears
            // the old rows.
            pageNo = 1;
            requestOrders(refresh);
        } else {
            ToastUtils.showToast(context, R.string.net_conn_failed);
            refreshLayout.setRefreshing(false);
            // With no network, the no-data layout is hidden so only the network-error layout
            // shows.
            noDataLayout.setVisibility(View.GONE);
            networkErrorLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 收单流水，携带搜索条件；refresh为下拉刷新（不显示进度框）
     */
    private void requestOrders(final boolean refresh) {
        Map<String, String> map = new LinkedHashMap<>();
        map.put("pageNo", pageNo + "");
        map.put("pageSize", "10");
        map.put("bsId", storeId);
        // When the search box is empty, a fixed placeholder value is sent as "uTel" instead of
        // text.
        map.put("uTel", !TextUtils.isEmpty(searchEdit.getText()) ? searchEdit.getText().toString() : "-110");
        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onResponse(Object result) {
                if (result != null) {
                    AmoneyPayOrdersEntity entity = (AmoneyPayOrdersEntity) result;
                    String status = entity.getStatus();
                    if ("1".equals(status)) {
                        // Page 1 replaces the rows and later pages append. A search therefore
                        // swaps the list instead of adding to it.
                        if (pageNo == 1) {
                            orders.clear();
                        }
                        // totalPage must be a decimal integer string; Integer.parseInt throws
                        // NumberFormatException on null or other text.
                        totalPage = Integer.parseInt(entity.getData().getTotalPage());
                        orders.addAll(entity.getData().getDataList());
                        // The empty view follows the merged list, so it shows only when page 1
                        // itself had no rows.
                        noDataLayout.setVisibility(orders.size() == 0 ? View.VISIBLE : View.GONE);
                        adapter.notifyDataSetChanged();
                    } else if (ErrorCodeChecker.isTokenError(status)) {
                        // On a token error status, reRequest repeats the same page request with
                        // the current pageNo and no spinner; reLoginError does nothing.
                        new AccessTimeOut(context) {
                            @Override
                            public void reRequest() {
                                requestOrders(false);
                            }

                            @Override
                            public void reLoginError() {
                            }
                        }.loginToken(0);
                    } else {
                        ToastUtils.showToast(context, entity.getMsg());
                    }
                }
                // Runs for every reply, including a null result or an error status, so the spinner
                // never stays on after a response.
                refreshLayout.setRefreshing(false);
            }
        };
        ErrorCallback errorCallback = new ErrorCallback() {
            @Override
            public void error(String errMsg) {
                ToastUtils.showToast(context, errMsg);
                if (pageNo > 1) {
                    // A failed later page steps pageNo back. For example, a failed page 3 returns
                    // pageNo to 2, and the next scroll to the bottom asks for page 3 again.
                    pageNo--;
                }
                refreshLayout.setRefreshing(false);
            }
        };
        String url = "https://service.store.example/stores/stores";
        String path = "/UsersActivityDmoneyService/getBsAmoneyPayOrders";
        if (refresh) {
            // For a pull refresh, the spinner is switched on before the call, and the response or
            // error callback switches it off.
            refreshLayout.setRefreshing(true);
            HttpClient.requestForRefresh(context, "get", url, path, map, AmoneyPayOrdersEntity.class, callback, errorCallback);
        } else {
            HttpClient.request(context, "get", url, path, map, AmoneyPayOrdersEntity.class, callback, errorCallback);
        }
    }
}
