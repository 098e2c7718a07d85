/*
 * Shows a store's goods, filtered by the state string given to setState, as a paged list fetched
 * from the getBsFoodList service ten items at a time. onCreateView wires the views, then initData
 * creates the list shared with the adapter and loadData requests page 1. Scrolling to the last row
 * while idle requests the next page until pageNo reaches totalPages, and swipe-to-refresh reloads
 * from page 1 with the spinner shown. Both request methods share pageNo, totalPages and foodInfos:
 * a successful page 1 replaces the list, later pages append, and a failed request steps pageNo
 * back. A token error triggers a re-login and then repeats the same request.
 */
package com.dordera.yunniunet.store.Submenu.menu.commodity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.dordera.yunniunet.store.R;
import com.dordera.yunniunet.store.Submenu.menu.commodity.entity.BsFoodListEntity;
import com.dordera.yunniunet.store.base.BaseFragment;
import com.dordera.yunniunet.store.common.utils.AppHelper;
import com.dordera.yunniunet.store.common.utils.ToastUtils;
import com.dordera.yunniunet.store.common.utils.UserPrefs;
import com.dordera.yunniunet.store.http.ErrorCallback;
import com.dordera.yunniunet.store.http.HttpClient;
import com.dordera.yunniunet.store.http.ResponseCallback;
import com.dordera.yunniunet.store.http.status.ErrorCodeChecker;
import com.dordera.yunniunet.store.http.token.AccessTimeOut;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommodityFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener {
    private View rootView;
    private Context context;
    private String bsId;//门店编码

    private ListView listView;
    private RelativeLayout noDataLayout;
    private LinearLayout noNetworkLayout;
    private SwipeRefreshLayout refreshLayout;

    /**
     * One-based page last requested. loadData resets it to 1, reaching the bottom raises it, and a
     * failed request lowers it again.
     */
    private int pageNo;//加载的页码
    /**
     * Parsed from the server's totalPage. It stays 0 until a response carries a numeric value, and
     * while it is 0 no further pages are requested.
     */
    private int totalPages;//总页数
    private final int modeLoad = 1;
    private final int modeRefresh = 2;
    /**
     * Set in onScroll to the index of the last adapter item, not the last visible row.
     * onScrollStateChanged compares the two to tell when the bottom is reached.
     */
    private int lastVisibleIndex;//最后显示项的位置
    private int firstVisibleItem;//第一项显示项的位置

    private CommodityAdapter adapter;
    private List<BsFoodListEntity.FoodData.FoodInfo> foodInfos;

    public CommodityFragment() {

    }

    private String state;

    //接收参数，传入状态
    public CommodityFragment setState(String state) {
        this.state = state;
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is reused if onCreateView runs again. initViews and initData still run
        // every time, which builds a new list and adapter and requests page 1 again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_my_coupon, container, false);
        }
        initViews();
        initData();
        return rootView;
    }

    public void initViews() {
        context = getContext();
        listView = rootView.findViewById(R.id.lv_list);
        noDataLayout = rootView.findViewById(R.id.nodata_layout);
        noNetworkLayout = rootView.findViewById(R.id.ll_notnetwork);
        refreshLayout = rootView.findViewById(R.id.srl_list);

        noNetworkLayout.setOnClickListener(this);
        listView.setOnScrollListener(this);
        refreshLayout.setOnRefreshListener(this);

        //列表项点击事件
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position indexes foodInfos directly because the list has no header rows.
                // Request code 2 marks editing an existing item by its id.
                Intent intent = new Intent(context, AddAndEditCommodityActivity.class);
                intent.putExtra("foodId", foodInfos.get(position).getId());
                startActivityForResult(intent, 2);
            }
        });
    }

    public void initData() {
        bsId = UserPrefs.getInstance().getBsId();
        // The adapter gets this same list object. The request callbacks clear and fill it in place
        // and then call notifyDataSetChanged.
        foodInfos = new ArrayList<>();
        adapter = new CommodityAdapter(context, foodInfos);
        listView.setAdapter(adapter);

        loadData(modeLoad);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Tapping the no-network placeholder retries loading from page 1.
            case R.id.ll_notnetwork:
                loadData(modeLoad);
                break;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            // Example: with 30 items loaded, lastVisibleIndex is 29. If the last visible position
            // is 29, pageNo is 3 and totalPages is 5, then pageNo becomes 4 and page 4 is
            // requested and appended.
            if (listView.getLastVisiblePosition() == lastVisibleIndex) {
                // 如果滚动到最后一行
                if (pageNo < totalPages) {
                    pageNo++;
                    requestFoodList();
                }
            }
            // Refresh is allowed only when the top row is flush with the top edge (or there is no
            // row), so a downward drag elsewhere scrolls the list instead of refreshing.
            if (firstVisibleItem == 0 && (listView.getChildCount() == 0 || listView.getChildAt(0).getTop() == 0)) {
                //列表的第一行已经在屏幕最上方，可以刷新
                refreshLayout.setEnabled(true);
            } else {
                //禁用刷新功能
                refreshLayout.setEnabled(false);
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Cached only for onScrollStateChanged, which receives no position data of its own.
        this.firstVisibleItem = firstVisibleItem;
        lastVisibleIndex = totalItemCount - 1;
    }

    @Override
    public void onRefresh() {
        loadData(modeRefresh);
    }

    public void loadData(int mode) {
        if (AppHelper.isNetworkAvailable(context)) {
            noNetworkLayout.setVisibility(View.GONE);
            // Resetting to page 1 makes the success handler clear the old rows before adding the
            // new ones.
            pageNo = 1;
            if (modeLoad == mode) {
                requestFoodList();
            } else if (modeRefresh == mode) {
                requestFoodListWithRefresh();
            } else {
                // Only modeLoad and modeRefresh are accepted.
                throw new IllegalArgumentException("传入参数错误");
            }
        } else {
            // Offline: the spinner is stopped and the empty view is swapped for the no-network
            // view. pageNo is left unchanged.
            ToastUtils.showToast(context, R.string.net_conn_failed);
            refreshLayout.setRefreshing(false);
            noDataLayout.setVisibility(View.GONE);
            noNetworkLayout.setVisibility(View.VISIBLE);
        }
    }

    public void requestFoodListWithRefresh() {
        Log.d("state", state);
        // The spinner is shown for programmatic calls too, such as the retry after a token
        // re-login.
        refreshLayout.setRefreshing(true);
        Map<String, String> map = new LinkedHashMap<>();
        map.put("bsId", bsId);
        map.put("state", state);
        map.put("pageNo", pageNo + "");
        // The page size is fixed at 10, and totalPages from the server is counted in pages of this
        // size.
        map.put("pageSize", "10");
        HttpClient.requestForRefresh(context,
                "post",
                "https://service.shop.example/stores/stores",
                "/BsFoodService/getBsFoodList",
                map,
                BsFoodListEntity.class,
                new ResponseCallback() {
                    @Override
                    public void onResponse(Object result) {
                        if (result != null) {
                            BsFoodListEntity response = (BsFoodListEntity) result;
                            String status = response.getStatus();
                            if ("1".equals(status)) {
                                // Only a page-1 response clears the list, so a refresh replaces
                                // the rows while later pages append to them.
                                if (pageNo == 1) {
                                    foodInfos.clear();
                                }
                                String totalPage = response.getData().getTotalPage();
                                // Guarded as in requestFoodList: the previous value stays for an
                                // empty or non-numeric one.
                                if (!TextUtils.isEmpty(totalPage) && TextUtils.isDigitsOnly(totalPage)) {
                                    totalPages = Integer.parseInt(totalPage);
                                }
                                foodInfos.addAll(response.getData().getDataList());
                                // The empty view depends on the whole accumulated list, not on
                                // this page alone.
                                if (foodInfos.size() == 0) {
                                    noDataLayout.setVisibility(View.VISIBLE);
                                } else {
                                    noDataLayout.setVisibility(View.GONE);
                                }
                                adapter.notifyDataSetChanged();
                            } else if (ErrorCodeChecker.isTokenError(status)) {
                                // After a successful re-login, reRequest repeats this refresh with
                                // the current pageNo.
                                new AccessTimeOut(context) {
                                    @Override
                                    public void reRequest() {
                                        requestFoodListWithRefresh();
                                    }

                                    @Override
                                    public void reLoginError() {
                                    }
                                }.loginToken(0);
                            } else {
                                ToastUtils.showToast(context, response.getMsg());
                            }
                        }
                        // Runs on every response, including a null result or a non-success status,
                        // so the spinner never stays on after a reply.
                        refreshLayout.setRefreshing(false);
                    }
                }, new ErrorCallback() {
                    @Override
                    public void error(String error) {
                        ToastUtils.showToast(context, error);
                        // Steps back so the same page is requested again on the next bottom
                        // scroll. Example: a failed page 4 sets pageNo back to 3, and page 1 never
                        // goes below 1.
                        if (pageNo > 1) {
                            pageNo--;
                        }
                        refreshLayout.setRefreshing(false);
                    }
                });
    }

    /**
     * Same request and list handling as the refresh variant, but without the spinner, and it also
     * posts the total record count.
     */
    public void requestFoodList() {
        Map<String, String> map = new LinkedHashMap<>();
        map.put("bsId", bsId);
        map.put("state", state);
        map.put("pageNo", pageNo + "");
        map.put("pageSize", "10");
        HttpClient.request(context,
                "post",
                "https://service.shop.example/stores/stores",
                "/BsFoodService/getBsFoodList",
                map,
                BsFoodListEntity.class,
                new ResponseCallback() {
                    @Override
                    public void onResponse(Object result) {
                        if (result != null) {
                            BsFoodListEntity response = (BsFoodListEntity) result;
                            String status = response.getStatus();
                            if ("1".equals(status)) {
                                if (pageNo == 1) {
                                    foodInfos.clear();
                                }
                                String totalPage = response.getData().getTotalPage();
                                // Example: "5" sets totalPages to 5. An empty or non-numeric value
                                // keeps the previous count.
                                if (!TextUtils.isEmpty(totalPage) && TextUtils.isDigitsOnly(totalPage)) {
                                    totalPages = Integer.parseInt(totalPage);
                                }
                                foodInfos.addAll(response.getData().getDataList());
                                if (foodInfos.size() == 0) {
                                    noDataLayout.setVisibility(View.VISIBLE);
                                } else {
                                    noDataLayout.setVisibility(View.GONE);
                                }
                                //发送商品总数
                                if (TextUtils.equals("1_2_3_4_5", state)) {
                                    EventBus.getDefault().post(response.getData().getTotalRecord());
                                }
                                adapter.notifyDataSetChanged();
                            } else if (ErrorCodeChecker.isTokenError(status)) {
                                new AccessTimeOut(context) {
                                    @Override
                                    public void reRequest() {
                                        requestFoodList();
                                    }

                                    @Override
                                    public void reLoginError() {
                                    }
                                }.loginToken(0);
                            } else {
                                ToastUtils.showToast(context, response.getMsg());
                            }
                        }
                    }
                }, new ErrorCallback() {
                    @Override
                    public void error(String error) {
                        // The failed page is stepped back, as in the refresh variant, so the next
                        // bottom scroll asks for it again.
                        if (pageNo > 1) {
                            pageNo--;
                        }
                        ToastUtils.showToast(context, error);
                    }
                });
    }

}
