/*
 * Lists a store's income detail records ten per page in a ListView, with swipe-to-refresh and
 * load-more when scrolling stops at the bottom. The store id comes from the "bsId" argument or,
 * when that is blank, from UserPrefs. loadPage resets pageNo to 1 and picks a request variant:
 * loadRecordsWithProgress shows the refresh spinner, loadRecords does not. Both share records,
 * pageNo and totalPages: page 1 replaces the list, later pages append, and the totalPages from
 * each response bounds the load-more trigger. When no network is reported a no-network layout
 * appears, and tapping it retries from page 1.
 */
package com.dordera.yunniunet.store.Submenu.menu.mybank;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.dordera.yunniunet.store.R;
import com.dordera.yunniunet.store.Submenu.menu.mybank.entity.BsIncomeDetailRecordsEntity;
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

public class BsIncomeDetailRecordFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener {

    private LinearLayout notNetworkLayout;
    private RelativeLayout emptyLayout;
    private View rootView;
    //更多数据相关
    private int pageNo;
    /**
     * Index of the last adapter item, taken as totalItemCount - 1 in onScroll, so -1 while the
     * list is empty.
     */
    private int lastItemIndex;
    private int firstVisibleItem;
    /**
     * Stays 0 until the first successful response, so before then pageNo 1 < 0 is false and no
     * load-more can start.
     */
    private int totalPages;
    private Context context;

    /**
     * Default loads run without the spinner; refresh loads show it while the request is in flight.
     */
    private final int loadTypeDefault = 1;
    private final int loadTypeRefresh = 2;

    private SwipeRefreshLayout refreshLayout;
    private ListView listView;
    private IncomeDetailAdapter adapter;
    private List<BsIncomeDetailRecordsEntity.PageInfo.DetailRecords> records;
    private String bsId;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept and reused, but initViews and setupList still run on every
        // onCreateView, so the list and adapter are rebuilt and page 1 is loaded again each time.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_bs_income_detail_record, container, false);
        }
        initViews();
        setupList();
        return rootView;
    }

    public void initViews() {
        // getArguments() is dereferenced directly here and in resolveBsId, so the fragment must be
        // created with an arguments bundle.
        Log.d("bsId",getArguments().getString("bsId", ""));
        context = getContext();
        notNetworkLayout = (LinearLayout) rootView.findViewById(R.id.ll_notnetwork);
        emptyLayout = (RelativeLayout) rootView.findViewById(R.id.nodata_layout);
        notNetworkLayout.setOnClickListener(this);
        listView = (ListView) rootView.findViewById(R.id.lv_id);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.srl_id);
        refreshLayout.setOnRefreshListener(this);
    }

    public void setupList() {
        // Resolved before loadPage because both request methods read the bsId field.
        bsId = resolveBsId();
        records = new ArrayList<>();
        adapter = new IncomeDetailAdapter(context, records);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(this);
        //加载默认数据
        loadPage(loadTypeDefault);
    }

    /**
     * A missing or empty "bsId" argument falls back to the signed-in store's id in UserPrefs.
     */
    private String resolveBsId() {
        String fromArgs = getArguments().getString("bsId", "");
        if (!TextUtils.isEmpty(fromArgs)) {
            return fromArgs;
        }
        return UserPrefs.getInstance().getBsId();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_notnetwork:
                loadPage(loadTypeDefault);
                return;
            default:
                break;
        }
    }

    // 下拉刷新
    @Override
    public void onRefresh() {
        loadPage(loadTypeRefresh);
    }


    /**
     * Example: with 10 items loaded and totalPages 3, stopping with position 9 visible moves
     * pageNo from 1 to 2 and requests page 2; once pageNo reaches 3 no further request is made.
     * Swipe refresh is enabled only when the first item is at the top, so pulling down mid-list
     * scrolls instead of refreshing.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // 滚动到底部，加载更多
        if (scrollState == SCROLL_STATE_IDLE) {
            if (listView.getLastVisiblePosition() == lastItemIndex && pageNo < totalPages) {
                pageNo += 1;
                loadRecords();
            }
            if (firstVisibleItem == 0) {
                refreshLayout.setEnabled(true);
            } else {
                refreshLayout.setEnabled(false);
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // this is needed because the parameter shadows the field; the stored values are read later
        // in onScrollStateChanged.
        this.firstVisibleItem = firstVisibleItem;
        this.lastItemIndex = totalItemCount - 1;
    }

    private void loadRecordsWithProgress() {
        // The spinner starts before the request and is stopped on every outcome, including a null
        // response and a network error.
        refreshLayout.setRefreshing(true);
        Map<String, String> paramsMap = new LinkedHashMap<>();
        paramsMap.put("pageNo", "" + pageNo);
        paramsMap.put("pageSize", "10");
        paramsMap.put("bsId", bsId);

        HttpClient.requestForRefresh(context, "get", "https://api.store.example/stores/stores", "/ETicketService/getBsIncomeDetailRecords",
                paramsMap, BsIncomeDetailRecordsEntity.class,
                new ResponseCallback() {
                    @Override
                    public void onResponse(Object response) {
                        if (response != null) {
                            BsIncomeDetailRecordsEntity bsIncomeDetailRecordsEntity = (BsIncomeDetailRecordsEntity) response;
                            String status = bsIncomeDetailRecordsEntity.getStatus();
                            if ("1".equals(status)) {
                                //成功
                                totalPages = Integer.parseInt(bsIncomeDetailRecordsEntity.getData().getTotalPage());
                                // Page 1 clears the old records so a refresh replaces the list
                                // instead of appending duplicates.
                                if (pageNo == 1) {
                                    records.clear();
                                }
                                records.addAll(bsIncomeDetailRecordsEntity.getData().getDataList());
                                // The empty layout reflects the whole merged list, so it shows
                                // only when no records exist at all.
                                if (records.size() == 0) {
                                    emptyLayout.setVisibility(View.VISIBLE);
                                } else {
                                    emptyLayout.setVisibility(View.GONE);
                                }
                                adapter.notifyDataSetChanged();
                            } else if (ErrorCodeChecker.isTokenError(status)) {
                                new AccessTimeOut(context) {
                                    @Override
                                    public void reRequest() {
                                        // The token retry goes through loadRecords, so it runs
                                        // without the spinner.
                                        loadRecords();
                                    }

                                    @Override
                                    public void reLoginError() {

                                    }
                                }.loginToken(0);
                            } else {
                                ToastUtils.showToast(context, bsIncomeDetailRecordsEntity.getMsg());
                            }
                        }
                        refreshLayout.setRefreshing(false);
                    }
                },
                new ErrorCallback() {
                    @Override
                    public void error(String message) {
                        refreshLayout.setRefreshing(false);
                        ToastUtils.showToast(context, message);
                    }
                });
    }

    //加载数据，不显示下拉刷新进度
    private void loadRecords() {
        Map<String, String> paramsMap = new LinkedHashMap<>();
        paramsMap.put("pageNo", "" + pageNo);
        paramsMap.put("pageSize", "10");
        paramsMap.put("bsId", bsId);

        HttpClient.request(context, "get", "https://api.store.example/stores/stores", "/ETicketService/getBsIncomeDetailRecords",
                paramsMap, BsIncomeDetailRecordsEntity.class,
                new ResponseCallback() {
                    @Override
                    public void onResponse(Object response) {
                        if (response != null) {
                            BsIncomeDetailRecordsEntity bsIncomeDetailRecordsEntity = (BsIncomeDetailRecordsEntity) response;
                            String status = bsIncomeDetailRecordsEntity.getStatus();
                            if ("1".equals(status)) {
                                //成功
                                totalPages = Integer.parseInt(bsIncomeDetailRecordsEntity.getData().getTotalPage());
                                if (pageNo == 1) {
                                    records.clear();
                                }
                                records.addAll(bsIncomeDetailRecordsEntity.getData().getDataList());
                                if (records.size() == 0) {
                                    emptyLayout.setVisibility(View.VISIBLE);
                                } else {
                                    emptyLayout.setVisibility(View.GONE);
                                }
                                adapter.notifyDataSetChanged();
                            } else if (ErrorCodeChecker.isTokenError(status)) {
                                new AccessTimeOut(context) {
                                    @Override
                                    public void reRequest() {
                                        loadRecords();
                                    }

                                    @Override
                                    public void reLoginError() {

                                    }
                                }.loginToken(0);
                            } else if (pageNo > 1) {
                                // Example: if page 3 returns a failure status, pageNo drops back
                                // to 2 and the next idle scroll at the bottom asks for page 3
                                // again; page 1 is never rolled below 1.
                                pageNo--;
                            }
                        } else if (pageNo > 1) {
                            // A next page that failed is asked for again on the next scroll.
                            pageNo--;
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

    //有网络时从第一页加载，否则显示无网络布局
    private void loadPage(int loadType) {
        // With no network, the spinner a pull may have started is stopped and the empty layout is
        // hidden so it never overlaps the no-network layout.
        if (!AppHelper.isNetworkAvailable(context)) {
            refreshLayout.setRefreshing(false);
            emptyLayout.setVisibility(View.GONE);
            notNetworkLayout.setVisibility(View.VISIBLE);
        } else {
            // Reset before either request, since both read pageNo and page 1 is what makes them
            // clear the old records.
            pageNo = 1;
            notNetworkLayout.setVisibility(View.GONE);
            if (loadTypeRefresh == loadType) {//进度条控制刷新
                loadRecordsWithProgress();
            } else {
                loadRecords();
            }
        }
    }
}
