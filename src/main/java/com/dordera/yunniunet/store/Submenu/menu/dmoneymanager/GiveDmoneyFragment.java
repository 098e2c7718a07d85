/*
 * Shows the records returned by the getGiveDMoneyRecords service as a searchable list, ten rows
 * per page, with pull-to-refresh and load-on-scroll. Every search, retry, refresh or keyboard
 * action goes through requestRecords, which resets pageNo to 1 and checks the network. It then
 * calls refreshRecords, which shows the spinner, or loadMoreRecords. When scrolling stops at the
 * bottom, pageNo is raised and loadMoreRecords is called directly. Both request methods share
 * records, pageNo and totalPage: a page-1 response replaces the list, a later page is appended,
 * and each response updates the totalPage bound for further paging.
 */
package com.dordera.yunniunet.store.Submenu.menu.dmoneymanager;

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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dordera.yunniunet.store.R;
import com.dordera.yunniunet.store.Submenu.menu.dmoneymanager.entity.DmoneyRecordEntity;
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
 * Serves as its own listener for pull-to-refresh, list scrolling, the search field's editor action
 * and, through BaseFragment, view clicks.
 */
public class GiveDmoneyFragment extends BaseFragment implements
        SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener, TextView.OnEditorActionListener {
    private SwipeRefreshLayout refreshLayout;
    private ListView listView;
    private EditText searchInput;
    private ImageView searchIcon;
    private LinearLayout networkErrorLayout;
    private RelativeLayout noDataLayout;

    private DmoneyRecordAdapter adapter;

    /**
     * The adapter is built on this same list object, so it is changed in place and then
     * notifyDataSetChanged is called; assigning a new list would leave the adapter showing the old
     * one.
     */
    private List<DmoneyRecordEntity.PageInfo.DmoneyRecords> records;

    // 定义 View
    private View rootView;

    // 定义当前页数和总页数
    private int pageNo, totalPage;

    // 定义列表首个可见项位置和最后一项位置
    private int firstVisibleItem, lastVisibleIndex;

    // 定义请求状态的常量（加载或刷新）
    private final int MODE_LOAD_MORE = 1, MODE_REFRESH = 2;
    private Context context;
    private String storeId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the inflation is cached. initViews and initData still run on every call, so views
        // are bound again, a new list and adapter are created, and page 1 is fetched again.
        if (null == rootView) {
            rootView = inflater.inflate(R.layout.fragment_give_dmoney, container, false);
        }
        initViews();
        initData();
        return rootView;
    }

    @Override
    public void initViews() {
        // The activity context is used for every request, toast and network check in this
        // fragment.
        context = getActivity();

        // 初始化无网络布局和无数据布局
        networkErrorLayout = rootView.findViewById(R.id.ll_notnetwork);
        noDataLayout = rootView.findViewById(R.id.nodata_layout);

        // 设置无网络布局的点击事件
        networkErrorLayout.setOnClickListener(this);

        // 初始化控件
        searchInput = rootView.findViewById(R.id.et_gdr_search);
        searchInput.setOnEditorActionListener(this);
        refreshLayout = rootView.findViewById(R.id.srl_gdr);
        listView = rootView.findViewById(R.id.lv_gdr);
        records = new ArrayList<>();
        adapter = new DmoneyRecordAdapter(context, records);

        refreshLayout.setOnRefreshListener(this);
        listView.setOnScrollListener(this);
        listView.setAdapter(adapter);
        searchIcon = rootView.findViewById(R.id.iv_gdr_search);
        searchIcon.setOnClickListener(this);

    }

    @Override
    public void initData() {
        // storeId must be set before the first request, since both request methods send it as
        // bsId.
        storeId = UserPrefs.getInstance().getBsId();
        requestRecords(MODE_LOAD_MORE);
    }

    @Override
    public void onClick(View v) {
        // The search icon and the network-error layout both restart from page 1 with whatever
        // keyword is currently typed.
        switch (v.getId()) {
            // 搜索
            case R.id.iv_gdr_search:
                requestRecords(MODE_LOAD_MORE);
                break;
            //网络异常布局的点击事件
            case R.id.ll_notnetwork:
                requestRecords(MODE_LOAD_MORE);
                break;
        }
    }

    private void loadMoreRecords(){
        Map<String, String> params = new LinkedHashMap<>();
        params.put("bsId", storeId);
        params.put("tel", getSearchKeyword());
        // The current page is sent as text; after two scroll loads pageNo is 3 and "3" is sent.
        params.put("pageNo", pageNo + "");
        params.put("pageSize", "10");
        HttpClient.request(context, "get", "https://service.shop.example/stores/stores",
                "/BsStoresDmoneyService/getGiveDMoneyRecords", params, DmoneyRecordEntity.class, new ResponseCallback() {
                    @Override
                    public void onResponse(Object object) {
                        if (null != object) {
                            DmoneyRecordEntity entity = (DmoneyRecordEntity) object;
                            String status = entity.getStatus();
                            if ("1".equals(status)) {
                                // Page 1 replaces the list and later pages append to it, so with
                                // ten rows per page the list holds 20 rows after page 2 arrives.
                                if (pageNo == 1) {
                                    records.clear();
                                }
                                // totalPage arrives as a string; onScrollStateChanged stops paging
                                // once pageNo reaches it.
                                totalPage = Integer.parseInt(entity.getData().getTotalPage());
                                records.addAll(entity.getData().getDataList());
                                // The empty layout depends on the merged list, not the page just
                                // received, so an empty later page keeps the earlier rows visible.
                                if (records.size() == 0) {
                                    noDataLayout.setVisibility(View.VISIBLE);
                                } else {
                                    noDataLayout.setVisibility(View.GONE);
                                }
                                adapter.notifyDataSetChanged();
                            } else if (ErrorCodeChecker.isTokenError(status)) {
                                // After the login token is renewed, reRequest repeats the same
                                // page, because pageNo has not changed.
                                new AccessTimeOut(context) {
                                    @Override
                                    public void reRequest() {
                                        loadMoreRecords();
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
                    public void error(String msg) {
                        // Undoes the increment made in onScrollStateChanged, so the next scroll to
                        // the bottom asks for the same page again; page 1 is never lowered.
                        if (pageNo > 1) {
                            pageNo--;
                        }
                        ToastUtils.showToast(context, msg);
                    }
                });

    }


    private void refreshRecords() {
        // Turned on explicitly here because this method is also re-run by the token retry, and
        // every exit below turns it off again.
        refreshLayout.setRefreshing(true);
        Map<String, String> params = new LinkedHashMap<>();
        params.put("bsId", storeId);
        params.put("tel", getSearchKeyword());
        params.put("pageNo", pageNo + "");
        params.put("pageSize", "10");

        HttpClient.requestForRefresh(context,
                "get", "https://service.shop.example/stores/stores",
                "/BsStoresDmoneyService/getGiveDMoneyRecords",
                params,
                DmoneyRecordEntity.class,
                new ResponseCallback() {
                    @Override
                    public void onResponse(Object object) {
                        if (null != object) {
                            DmoneyRecordEntity entity = (DmoneyRecordEntity) object;
                            String status = entity.getStatus();
                            if ("1".equals(status)) {
                                if (pageNo == 1) {
                                    records.clear();
                                }
                                totalPage = Integer.parseInt(entity.getData().getTotalPage());
                                records.addAll(entity.getData().getDataList());
                                if (records.size() == 0) {
                                    noDataLayout.setVisibility(View.VISIBLE);
                                } else {
                                    noDataLayout.setVisibility(View.GONE);
                                }
                                adapter.notifyDataSetChanged();
                            } else if (ErrorCodeChecker.isTokenError(status)) {
                                new AccessTimeOut(context) {
                                    @Override
                                    public void reRequest() {
                                        refreshRecords();
                                    }

                                    @Override
                                    public void reLoginError() {
                                        refreshLayout.setRefreshing(false);
                                    }
                                }.loginToken(0);
                            } else {
                                ToastUtils.showToast(context, entity.getMsg());
                            }
                        }
                        // Reached after every response, including a null body and the token-error
                        // branch, so the spinner never stays on after the server replies.
                        refreshLayout.setRefreshing(false);
                    }
                },
                new ErrorCallback() {
                    @Override
                    public void error(String msg) {
                        ToastUtils.showToast(context, msg);
                        refreshLayout.setRefreshing(false);
                    }
                });

    }

    /**
     * 监听下拉刷新
     */
    @Override
    public void onRefresh() {
        requestRecords(MODE_REFRESH);
    }

    /**
     * 监听滚动事件
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // 滚动停止时
        if (scrollState == SCROLL_STATE_IDLE) {
            // 当列表控件滚动到最底部且页面数小于总页数，继续加载下一页数据
            if (listView.getLastVisiblePosition() == lastVisibleIndex && pageNo < totalPage) {
                pageNo++;
                loadMoreRecords();
            }
            // 当列表控件滚到到顶端，设置刷新控件为允许，反之为禁用
            if (firstVisibleItem == 0) {
                refreshLayout.setEnabled(true);
            } else {
                refreshLayout.setEnabled(false);
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Cached on every scroll so onScrollStateChanged can use the latest positions when
        // scrolling goes idle.
        this.firstVisibleItem = firstVisibleItem;
        lastVisibleIndex = totalItemCount - 1;
    }

    /**
     * 获取搜索关键字，如果搜索框不为空，获取搜索框中的内容，否则设置为-110。
     */
    private String getSearchKeyword() {
        String keywords = "-110";
        if (!TextUtils.isEmpty(searchInput.getText())) {
            keywords = searchInput.getText().toString();
        }
        return keywords;
    }

    /**
     * 发送请求
     * @param requestMode 请求模式（加载/刷新）
     */
    private void requestRecords(int requestMode) {
        // 每次请求发送，将页面数设置为1
        pageNo = 1;
        // With no network, the page counter is already back at 1. Any spinner is stopped, and the
        // error layout replaces the empty-data layout so a tap on it can retry.
        if (!AppHelper.isNetworkAvailable(context)) { // 如果没有网络
            ToastUtils.showToast(context, R.string.net_conn_failed);
            refreshLayout.setRefreshing(false);
            noDataLayout.setVisibility(View.GONE);
            networkErrorLayout.setVisibility(View.VISIBLE);
        } else {
            networkErrorLayout.setVisibility(View.GONE);
            // Only the two mode constants trigger a request; any other value leaves the screen as
            // it is.
            if (MODE_REFRESH == requestMode) {
                refreshRecords();
            }
            if (MODE_LOAD_MORE == requestMode) {
                loadMoreRecords();
            }
        }
    }

    /**
     *  监听键盘操作
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Any editor action, for example the keyboard's search or done key, starts a new page-1
        // search. Returning false leaves the event to the default handling as well.
        requestRecords(MODE_LOAD_MORE);
        return false;

    }
}
