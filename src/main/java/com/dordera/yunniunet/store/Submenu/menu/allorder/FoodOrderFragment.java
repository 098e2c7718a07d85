/*
 * Lists the store's product-coupon orders in pages of 10, filtered by the phone number in the
 * search box, with pull-to-refresh and loading on scroll. loadOrders resets pageNo to 1 and then
 * calls either loadNextPage (a plain request) or refreshList (a refresh request that shows the
 * spinner). Both paths post the same parameters and handle the response the same way: page 1
 * clears orderList, each page's rows are appended, and totalPage is recorded. When the list stops
 * at its last row, pageNo advances and the next page is fetched. A failed request steps pageNo
 * back. Tapping a row opens FoodCouponDetailActivity for that order's id.
 */
package com.dordera.yunniunet.store.Submenu.menu.allorder;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dordera.yunniunet.store.R;
import com.dordera.yunniunet.store.Submenu.menu.allorder.entity.FoodDetailEntity;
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
 * 验证订单列表
 */

public class FoodOrderFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener
        , AbsListView.OnScrollListener, TextView.OnEditorActionListener {

    /**
     * Cached across onCreateView calls, so the inflated layout is reused if the fragment's view is
     * created again.
     */
    private View rootView;
    private Context context;
    private EditText searchEdit;
    private ListView listView;
    private LinearLayout networkErrorLayout;
    private RelativeLayout noDataLayout;
    private SwipeRefreshLayout refreshLayout;
    private String bsId;
    /**
     * The adapter holds this same list object, so it is only cleared and appended in place and
     * then followed by notifyDataSetChanged. Assigning a new list would leave the adapter showing
     * stale data.
     */
    private List<FoodDetailEntity.FoodDetail.FoodDetailList> orderList;
    private FoodDetailAdapter adapter;
    /**
     * Updated in onScroll and read in onScrollStateChanged to decide whether the list is at its
     * top.
     */
    private int firstVisible;
    /**
     * The index of the last row in the adapter, not the last row on screen. It is compared with
     * getLastVisiblePosition to detect that the bottom has been reached.
     */
    private int lastVisible;
    /**
     * A 1-based page index, sent as pageNo. loadOrders resets it to 1, scrolling increments it,
     * and errors decrement it.
     */
    private int pageNo;
    /**
     * The page count reported by the server. It stays 0 until the first success, which blocks
     * scroll paging until then.
     */
    private int totalPage;
    /**
     * Passed to loadOrders to choose loadNextPage without the spinner, versus refreshType for
     * refreshList with the spinner.
     */
    private final int loadType = 1;
    private final int refreshType = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getContext();
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_verification_order, container, false);
        }
        // These run on every view creation, so listeners are re-bound, a new list and adapter
        // replace the old ones, and a fresh first-page load starts.
        initViews();
        initList();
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

    public void initList() {
        bsId = UserPrefs.getInstance().getBsId();
        orderList = new ArrayList<>();

        adapter = new FoodDetailAdapter(context, orderList);
        listView.setAdapter(adapter);
        // The first load goes through loadOrders, so a missing network shows the retry layout
        // instead of sending a request.
        loadOrders(loadType);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(context, FoodCouponDetailActivity.class);
                // The clicked row's order id goes in the "id" extra, which
                // FoodCouponDetailActivity uses to look the order up.
                intent.putExtra("id", orderList.get(position).getFoodOrderEx().getOrderId());
                startActivityForResult(intent, 1);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_notnetwork:
                // Tapping the network-error layout retries the first page.
                loadOrders(loadType);
                break;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == SCROLL_STATE_IDLE) {
            // For example, with 10 rows loaded, lastVisible is 9. When scrolling stops with row 9
            // visible, pageNo is 1 and totalPage is 3, pageNo becomes 2 and page 2 is appended.
            if (listView.getLastVisiblePosition() == lastVisible && pageNo < totalPage) {
                pageNo++;
                loadNextPage();
            }
            // Pull-to-refresh is enabled only when the first row is flush with the top, so a
            // downward drag in the middle of the list scrolls instead of refreshing.
            if (firstVisible == 0 && (listView.getChildCount() == 0 || listView.getChildAt(0).getTop() == 0)) {
                refreshLayout.setEnabled(true);
            } else {
                refreshLayout.setEnabled(false);
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        this.firstVisible = firstVisibleItem;
        this.lastVisible = totalItemCount - 1;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Any editor action reloads from page 1 with the current keyword. Returning false leaves
        // the default action handling in place.
        loadOrders(loadType);
        return false;
    }

    @Override
    public void onRefresh() {
        loadOrders(refreshType);
    }

    /**
     * Any type other than loadType or refreshType throws IllegalArgumentException. Without
     * network, the method toasts, stops the spinner, hides the empty view and shows the retry
     * layout.
     */
    private void loadOrders(int type) {
        if (AppHelper.isNetworkAvailable(context)) {
            networkErrorLayout.setVisibility(View.GONE);
            // Resetting to 1 makes the response handler clear the old rows before adding the new
            // ones.
            pageNo = 1;
            if (loadType == type) {
                loadNextPage();
            } else if (refreshType == type) {
                refreshList();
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
     * 更新列表
     */

    private void refreshList() {
        // The spinner is shown here and cleared in both the response and the error callback.
        refreshLayout.setRefreshing(true);
        Map<String, String> paramsMap = new LinkedHashMap<>();
        paramsMap.put("bsId", bsId);
        // The tel filter is null when the search box is empty.
        paramsMap.put("tel", getSearchKeyword());
        paramsMap.put("pageNo", pageNo + "");
        paramsMap.put("pageSize", "10");

        HttpClient.requestForRefresh(
                context,
                "post",
                "https://service.store.example/stores/stores",
                "/BsFoodService/getFoodOrderList",
                paramsMap,
                FoodDetailEntity.class,
                new ResponseCallback() {
                    @Override
                    public void onResponse(Object response) {
                        if (response != null) {
                            FoodDetailEntity foodDetailEntity = (FoodDetailEntity) response;
                            String result = foodDetailEntity.getStatus();
                            if ("1".equals(result)) {
                                if (pageNo == 1) {
                                    orderList.clear();
                                }
                                // totalPage arrives as a string and is parsed, and the current
                                // page's rows are then appended.
                                totalPage = Integer.parseInt(foodDetailEntity.getData().getTotalPage());
                                orderList.addAll(foodDetailEntity.getData().getDataList());
                                // The empty view depends on the whole accumulated list, not just
                                // the latest page.
                                if (orderList.size() == 0) {
                                    noDataLayout.setVisibility(View.VISIBLE);
                                } else {
                                    noDataLayout.setVisibility(View.GONE);
                                }
                                adapter.notifyDataSetChanged();
                            } else if (ErrorCodeChecker.isTokenError(result)) {
                                new AccessTimeOut(context) {
                                    @Override
                                    public void reRequest() {
                                        loadNextPage();
                                    }

                                    @Override
                                    public void reLoginError() {

                                    }
                                }.loginToken(0);
                            } else {
                                ToastUtils.showToast(context, foodDetailEntity.getMsg());
                            }
                        }
                        // Outside the status checks, so the spinner stops even for a null or
                        // failed-status response.
                        refreshLayout.setRefreshing(false);
                    }
                },
                new ErrorCallback() {
                    @Override
                    public void error(String msg) {
                        ToastUtils.showToast(context, msg);
                        // Stepping the page back lets the next scroll to the bottom request the
                        // same page again. Page 1 is never decremented.
                        if (pageNo > 1) {
                            pageNo--;
                        }
                        refreshLayout.setRefreshing(false);
                    }
                });
    }

    /**
     * 加载订单页
     */
    private void loadNextPage() {
        // Also used for the first page and for scroll paging. It shows no spinner, so nothing
        // needs resetting in its callbacks.
        Map<String, String> paramsMap = new LinkedHashMap<>();
        paramsMap.put("bsId", bsId);
        paramsMap.put("tel", getSearchKeyword());
        paramsMap.put("pageNo", pageNo + "");
        paramsMap.put("pageSize", "10");
        HttpClient.request(
                context,
                "post",
                "https://service.store.example/stores/stores",
                "/BsFoodService/getFoodOrderList",
                paramsMap,
                FoodDetailEntity.class,
                new ResponseCallback() {
                    @Override
                    public void onResponse(Object response) {
                        if (response != null) {
                            FoodDetailEntity foodDetailEntity = (FoodDetailEntity) response;
                            String result = foodDetailEntity.getStatus();
                            if ("1".equals(result)) {
                                if (pageNo == 1) {
                                    orderList.clear();
                                }
                                totalPage = Integer.parseInt(foodDetailEntity.getData().getTotalPage());
                                orderList.addAll(foodDetailEntity.getData().getDataList());
                                if (orderList.size() == 0) {
                                    noDataLayout.setVisibility(View.VISIBLE);
                                } else {
                                    noDataLayout.setVisibility(View.GONE);
                                }
                                adapter.notifyDataSetChanged();
                            } else if (ErrorCodeChecker.isTokenError(result)) {
                                new AccessTimeOut(context) {
                                    @Override
                                    public void reRequest() {
                                        loadNextPage();
                                    }

                                    @Override
                                    public void reLoginError() {

                                    }
                                }.loginToken(0);
                            } else {
                                ToastUtils.showToast(context, foodDetailEntity.getMsg());
                            }
                        }
                    }
                },
                new ErrorCallback() {
                    @Override
                    public void error(String msg) {
                        if (pageNo > 1) {
                            pageNo--;
                        }
                        // pageNo is rolled back before the toast, matching refreshList, so a retry
                        // re-fetches the page that failed.
                        ToastUtils.showToast(context, msg);
                    }
                }
        );
    }


    /**
     * The keyword is null for an empty box.
     */
    private String getSearchKeyword() {
        return !TextUtils.isEmpty(searchEdit.getText()) ? searchEdit.getText().toString() : null;
    }

}
