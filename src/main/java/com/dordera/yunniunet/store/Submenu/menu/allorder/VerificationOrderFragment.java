/*
 * Shows the store's write-off records in a paged list backed by OrderRecordAdapter, using the
 * shared orders list that request callbacks fill. Loading starts through loadOrders, which resets
 * pageNo to 1 and then takes one of two paths: a plain request, or a refresh request that runs the
 * swipe spinner. Both requests send the same parameters, including the search box text as the
 * phone filter. Scrolling to the bottom at rest fetches the next page until totalPage is reached.
 * Swipe-refresh is enabled only while the list sits at its very top. A network-error layout
 * replaces the list when offline, and tapping it retries the load.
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
import com.dordera.yunniunet.store.Submenu.menu.allorder.entity.BsOrdersEntity;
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
 * 功能：核销流水列表，使用OrderRecordAdapter.
 */
public class VerificationOrderFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener,
        AbsListView.OnScrollListener, TextView.OnEditorActionListener {
    private Context context;

    /**
     * Type codes accepted by loadOrders. Any other value makes it throw.
     */
    private final int loadFirstPage = 0x01;
    private final int refreshPage = 0x02;

    private View rootView;
    private LinearLayout networkErrorLayout;
    private ListView listView;
    private RelativeLayout noDataLayout;
    private OrderRecordAdapter adapter;
    /**
     * The same list instance is handed to the adapter. Callbacks clear it or append to it and then
     * call notifyDataSetChanged.
     */
    private List<BsOrdersEntity.PageInfo.OrderRecords> orders;


    private SwipeRefreshLayout refreshLayout;


    //获取最后一条item的索引
    private int lastItemIndex;
    // 当前页码
    private int pageNo;
    private EditText searchEdit;

    /**
     * Updated by onScroll and read when scrolling stops, to decide whether swipe-refresh may
     * start.
     */
    private int firstVisibleItem;
    /**
     * Taken from the latest successful response. It starts at 0, so no next page is requested
     * before the first page arrives.
     */
    private int totalPage;
    private String storeId;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getContext();

         // rootView is inflated once and kept, but initViews and initData run on every
         // onCreateView. Each call builds a fresh list and adapter and reloads page 1.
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
        networkErrorLayout = rootView.findViewById(R.id.ll_notnetwork);
        networkErrorLayout.setOnClickListener(this);
        listView.setOnScrollListener(this);

        searchEdit = rootView.findViewById(R.id.et_orderlist_searchcontent);
        searchEdit.setOnEditorActionListener(this);

        refreshLayout = rootView.findViewById(R.id.srl_orderlist);
        refreshLayout.setOnRefreshListener(this);

    }

    public void initData() {
        // The store id read from UserPrefs is sent as bsId in every request.
        storeId = UserPrefs.getInstance().getBsId();

        orders = new ArrayList<>();
        adapter = new OrderRecordAdapter(context, orders);
        listView.setAdapter(adapter);

        loadOrders(loadFirstPage);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Tapping the network-error layout retries loading from page 1.
            case R.id.ll_notnetwork:
                loadOrders(loadFirstPage);
                break;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == SCROLL_STATE_IDLE) {
            // The bottom is reached when the last visible position equals the last index recorded
            // by onScroll. For example, with totalPage 3 and pageNo 1, pageNo becomes 2 and that
            // page is appended.
            if (listView.getLastVisiblePosition() == lastItemIndex) {//判断已经到了底部
                //加载下一页数据
                if (pageNo < totalPage) {
                    pageNo++;
                    requestOrders();
                }
            }

            // Pull-to-refresh is allowed only when the first item is at the top edge, or the list
            // is empty. Otherwise a downward drag scrolls the list instead of refreshing it.
            if (firstVisibleItem == 0 && (listView.getChildCount() == 0 || listView.getChildAt(0).getTop() == 0)) {
                refreshLayout.setEnabled(true);
            } else {
                refreshLayout.setEnabled(false);
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        this.firstVisibleItem = firstVisibleItem;
        // For an empty list this is -1.
        lastItemIndex = totalItemCount - 1;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Any editor action reloads page 1 with the current search text. Returning false lets the
        // default action handling continue.
        loadOrders(loadFirstPage);
        return false;
    }

    @Override
    public void onRefresh() {
        loadOrders(refreshPage);
    }

    private void loadOrders(int type) {
        if (AppHelper.isNetworkAvailable(context)) {
            networkErrorLayout.setVisibility(View.GONE);
            // Resetting to page 1 makes the response clear the list instead of appending to it.
            pageNo = 1;  // 先初始化当前页
            if (loadFirstPage == type) {
                requestOrders();
            } else if (refreshPage == type) {
                requestOrdersWithRefresh();
            } else {
                throw new IllegalArgumentException("传入参数错误");
            }
        } else {
            ToastUtils.showToast(context, R.string.net_conn_failed);
            refreshLayout.setRefreshing(false);
            noDataLayout.setVisibility(View.GONE);
            networkErrorLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 下拉刷新，携带搜索条件
     */
    private void requestOrdersWithRefresh() {
        // The spinner is turned on here and turned off in both callbacks.
        refreshLayout.setRefreshing(true);  // 刷新

        Map<String, String> map = new LinkedHashMap<>();
        // The page size is fixed at 10. uTel carries the search keyword, or a fixed value when the
        // box is empty.
        map.put("pageNo", pageNo + "");
        map.put("pageSize", "10");
        map.put("bsId", storeId);
        map.put("uTel", getSearchKeyword());
        HttpClient.requestForRefresh(context, "get", "https://service.storefront.example/stores/stores", "/ETicketService/getBsOrders",
                map, BsOrdersEntity.class, new ResponseCallback() {
            @Override
            public void onResponse(Object result) {
                if (result != null) {
                    BsOrdersEntity entity = (BsOrdersEntity) result;
                    String status = entity.getStatus();
                    if ("1".equals(status)) {
                        // Only page 1 replaces the list, and later pages are appended.
                        if (pageNo == 1) {
                            orders.clear();
                        }
                        // totalPage must be an integer string, or parseInt throws.
                        totalPage = Integer.parseInt(entity.getData().getTotalPage());   // 总页数
                        List<BsOrdersEntity.PageInfo.OrderRecords> list = entity.getData().getDataList();
                        orders.addAll(list);
                        // The empty view is shown only when the whole merged list is empty, not
                        // when a single later page is empty.
                        if (orders.size() == 0) {
                            noDataLayout.setVisibility(View.VISIBLE);
                        } else {
                            noDataLayout.setVisibility(View.GONE);
                        }
                        adapter.notifyDataSetChanged();
                    } else if (ErrorCodeChecker.isTokenError(status)) {
                        // On a token error, loginToken(0) is started, and reRequest repeats the
                        // load through requestOrders with the current pageNo.
                        new AccessTimeOut(context) {
                            @Override
                            public void reRequest() {
                                requestOrders();
                            }
                            @Override
                            public void reLoginError() {}
                        }.loginToken(0);
                    } else {
                        ToastUtils.showToast(context, entity.getMsg());
                    }
                }
                // Runs after every response, including a null result or a non-success status, so
                // the spinner always stops.
                refreshLayout.setRefreshing(false);
            }
        }, new ErrorCallback() {
            @Override
            public void error(String errMsg) {
                ToastUtils.showToast(context, errMsg);
                // A failed request rolls back the page counter so the next scroll to the bottom
                // asks for the same page again. It never drops below 1.
                if (pageNo > 1) {
                    pageNo--;
                }
                refreshLayout.setRefreshing(false);
            }
        });
    }


    /**
     * 上拉加载，普通请求列表
     */
    private void requestOrders() {
        Map<String, String> map = new LinkedHashMap<>();
        map.put("pageNo", pageNo + "");
        map.put("pageSize", "10");
        map.put("bsId", storeId);
        map.put("uTel", getSearchKeyword());
        // Same parameters and response handling as the refresh request, but no spinner is started
        // or stopped.
        HttpClient.request(context, "get", "https://service.storefront.example/stores/stores", "/ETicketService/getBsOrders",
                map, BsOrdersEntity.class, new ResponseCallback() {
            @Override
            public void onResponse(Object result) {
                if (result != null) {
                    BsOrdersEntity entity = (BsOrdersEntity) result;
                    String status = entity.getStatus();
                    if ("1".equals(status)) {
                        if (pageNo == 1) {
                            orders.clear();
                        }
                        totalPage = Integer.parseInt(entity.getData().getTotalPage());   // 总页数
                        List<BsOrdersEntity.PageInfo.OrderRecords> list = entity.getData().getDataList();
                        orders.addAll(list);
                        if (orders.size() == 0) {
                            noDataLayout.setVisibility(View.VISIBLE);
                        } else {
                            noDataLayout.setVisibility(View.GONE);
                        }
                        adapter.notifyDataSetChanged();
                    } else if (ErrorCodeChecker.isTokenError(status)) {
                        new AccessTimeOut(context) {
                            @Override
                            public void reRequest() {
                                requestOrders();
                            }
                            @Override
                            public void reLoginError() {}
                        }.loginToken(0);
                    } else {
                        ToastUtils.showToast(context, entity.getMsg());
                    }
                }
            }
        }, new ErrorCallback() {
            @Override
            public void error(String errMsg) {
                // Undoes the pageNo++ made before a next-page request, so that page can be
                // retried.
                if (pageNo > 1) {
                    pageNo--;
                }
                ToastUtils.showToast(context, errMsg);
            }
        });
    }

    private String getSearchKeyword() {
        // An empty search box sends "-110" as uTel instead of an empty string.
        return !TextUtils.isEmpty(searchEdit.getText()) ? searchEdit.getText().toString() : "-110";
    }

}
