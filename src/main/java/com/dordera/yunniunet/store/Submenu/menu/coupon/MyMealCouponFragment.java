/*
 * Shows one store's meal coupons as a paged list with pull-to-refresh, reusing the
 * fragment_my_coupon layout. Requests go to the TcETicketService list endpoint with eTicketMode
 * "1", the store id from UserPrefs, the state given to setState, pageNo and a page size of 10.
 * fetchMoreCoupons handles the first load, the no-network retry and further pages, while
 * requestCoupons handles pull-to-refresh and drives the spinner. Both clear mealCouponList on page
 * 1 and append otherwise. Tapping a row opens AddAndEditMealCouponActivity with only that row's
 * e-ticket id, for request code 2.
 */
package com.dordera.yunniunet.store.Submenu.menu.coupon;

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
import com.dordera.yunniunet.store.Submenu.menu.coupon.entity.MyMealCouponEntity;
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

public class MyMealCouponFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener {
    /**
     * Kept after the first inflation, but initViews and initData still rerun on each onCreateView,
     * so the list is rebuilt and page 1 reloaded.
     */
    private View rootView;
    private Context context;
    private ListView listView;
    private RelativeLayout noDataLayout;
    private LinearLayout notNetworkLayout;
    private SwipeRefreshLayout refreshLayout;

    /**
     * Page last requested, starting at 1: reset by load, raised by the bottom-scroll check and
     * lowered by a failed request.
     */
    private int pageNo;
    /**
     * Must be set through setState before the view is created, since every request sends it;
     * "-110" also makes fetchMoreCoupons post the total record count.
     */
    private String state;
    private String bsId;
    private int firstVisibleItem;
    /**
     * Holds totalCount-1 from onScroll, the index of the last adapter row rather than the last
     * visible one; a 30-row list stores 29.
     */
    private int lastVisibleItem;
    /**
     * Zero until a response succeeds, which blocks paging until then.
     */
    private int totalPage;
    private MealCouponAdapter adapter;
    private List<MyMealCouponEntity.CouponInfo.MealCouponInfo> mealCouponList;
    private final int LOAD_MODE = 1;
    private final int REFRESH_MODE = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_my_coupon, container, false);
        }
        initViews();
        initData();
        return rootView;
    }

    /**
     * Chainable setter that returns this.
     */
    public MyMealCouponFragment setState(String state) {
        this.state = state;
        return this;
    }

    public void initViews(){
        context = getContext();
        listView = rootView.findViewById(R.id.lv_list);
        noDataLayout = rootView.findViewById(R.id.nodata_layout);
        notNetworkLayout = rootView.findViewById(R.id.ll_notnetwork);
        // A tap on the no-network panel lands in onClick and retries page 1.
        notNetworkLayout.setOnClickListener(this);
        listView.setOnScrollListener(this);
        refreshLayout = rootView.findViewById(R.id.srl_list);
        refreshLayout.setOnRefreshListener(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(context, AddAndEditMealCouponActivity.class);
                // Only the row's e-ticket id is sent, under the key "id".
                intent.putExtra("id", mealCouponList.get(position).geteTicketId());
                startActivityForResult(intent, 2);
            }
        });
    }

    public void initData(){
        bsId = UserPrefs.getInstance().getBsId();
        mealCouponList = new ArrayList<>();
        load(LOAD_MODE);
        // Shares the mealCouponList instance with the callbacks, so their appends show after
        // notifyDataSetChanged.
        adapter = new MealCouponAdapter(context, mealCouponList);
        listView.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.ll_notnetwork:
                load(LOAD_MODE);
                break;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
            // Evaluated once scrolling settles: resting on row 9 of a 10-row first page with
            // totalPage 2 gives pageNo 2 and fetches the second page; when pageNo equals totalPage
            // the check fails.
            if((listView.getLastVisiblePosition() == lastVisibleItem) && (pageNo < totalPage)){
                // 滑动到底部,加载更多
                pageNo++;
                fetchMoreCoupons();
            }
            // Refresh is enabled only when the first row sits flush at the top (or there is no
            // row), so a swipe mid-list scrolls instead.
            if(firstVisibleItem == 0 && (listView.getChildCount() == 0 || listView.getChildAt(0).getTop() == 0)){
                // 滑动到顶部,刷新
                refreshLayout.setEnabled(true);
            }else {
                refreshLayout.setEnabled(false);
            }
        }
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisible, int visibleCount, int totalCount) {
        firstVisibleItem = firstVisible;
        lastVisibleItem = totalCount-1;
    }

    @Override
    public void onRefresh() {
        // 刷新
        load(REFRESH_MODE);
    }

    /**
     * FUN 加载数据
     * @param loadMode 数据加载类型，1-加载，2-刷新数据
     */
    public void load(int loadMode){
        // Offline, the method leaves pageNo and the rows untouched, stops any spinner and shows
        // the no-network panel instead of the no-data view.
        if(!AppHelper.isNetworkAvailable(context)){
            ToastUtils.showToast(context, R.string.net_conn_failed);
            refreshLayout.setRefreshing(false);
            noDataLayout.setVisibility(View.GONE);
            notNetworkLayout.setVisibility(View.VISIBLE);
            return;
        }else {
            notNetworkLayout.setVisibility(View.GONE);
        }
        // Page 1 means the reply replaces the rows instead of appending.
        pageNo = 1;
        // Values other than LOAD_MODE and REFRESH_MODE throw IllegalArgumentException.
        if(LOAD_MODE == loadMode){
            fetchMoreCoupons();
        }else if(REFRESH_MODE == loadMode){
            requestCoupons();
        }else {
            throw new IllegalArgumentException("传入参数错误");
        }
    }

    public void requestCoupons() {
        Log.d("state",state);
        refreshLayout.setRefreshing(true);
        Map<String , String > map = new LinkedHashMap<String ,String>();
        // The same five parameters, with eTicketMode fixed at "1", also go out from
        // fetchMoreCoupons.
        map.put("eTicketMode", "1");
        map.put("bsId", bsId);
        map.put("state", state);
        map.put("pageNo", pageNo + "");
        map.put("pageSize", "10");
        HttpClient.requestForRefresh(context, "get", "https://service.store.example/stores/stores", "/TcETicketService/getETicketList",
                map, MyMealCouponEntity.class, new ResponseCallback() {
                    @Override
                    public void onResponse(Object object) {
                        if(object != null) {
                            MyMealCouponEntity entity = (MyMealCouponEntity) object;
                            String status = entity.getStatus();
                            if("1".equals(status)) {
                                if(pageNo == 1){
                                    mealCouponList.clear();
                                }
                                // totalPage arrives as a string; a null or non-numeric value makes
                                // parseInt throw.
                                totalPage = Integer.parseInt(entity.getData().getTotalPage());
                                mealCouponList.addAll(entity.getData().getDataList());
                                // Checked over the whole list after appending, so the no-data view
                                // shows only when the list has no rows.
                                if(mealCouponList.size() == 0){
                                    noDataLayout.setVisibility(View.VISIBLE);
                                }else {
                                    noDataLayout.setVisibility(View.GONE);
                                }
                                adapter.notifyDataSetChanged();
                            }else if(ErrorCodeChecker.isTokenError(status)){
                                new AccessTimeOut(context){
                                    @Override
                                    public void reRequest() {
                                        requestCoupons();
                                    }

                                    @Override
                                    public void reLoginError() {

                                    }
                                }.loginToken(0);
                            }else {
                                // Other statuses only show the server message, leaving the rows as
                                // they were.
                                ToastUtils.showToast(context, entity.getMsg());
                            }
                        }
                        // Runs after success, a failure status or a null object alike, so any
                        // reply ends the spinner.
                        refreshLayout.setRefreshing(false);
                    }
                }, new ErrorCallback() {
                    @Override
                    public void error(String errorMsg) {
                        ToastUtils.showToast(context, errorMsg);
                        // Undoes the page step so the same page is asked for next time, e.g. a
                        // failed page 2 returns pageNo to 1.
                        if(pageNo>1) {
                            pageNo--;
                        }
                        refreshLayout.setRefreshing(false);
                    }
                });
    }

    /**
     * Path for the first load, the retry and each next page; it does not touch the spinner.
     */
    public void fetchMoreCoupons() {
        Map<String , String > map = new LinkedHashMap<>();
        map.put("eTicketMode", "1");
        map.put("bsId", bsId);
        map.put("state", state);
        map.put("pageNo", pageNo + "");
        map.put("pageSize", "10");
        HttpClient.request(context, "get", "https://service.store.example/stores/stores", "/TcETicketService/getETicketList",
                map, MyMealCouponEntity.class, new ResponseCallback() {
                    @Override
                    public void onResponse(Object object) {
                        if(object != null) {
                            MyMealCouponEntity entity = (MyMealCouponEntity) object;
                            String status = entity.getStatus();
                            if("1".equals(status)) {
                                if(pageNo == 1){
                                    mealCouponList.clear();
                                }
                                totalPage = Integer.parseInt(entity.getData().getTotalPage());
                                mealCouponList.addAll(entity.getData().getDataList());
                                if(mealCouponList.size() == 0){
                                    noDataLayout.setVisibility(View.VISIBLE);
                                }else {
                                    noDataLayout.setVisibility(View.GONE);
                                }
                                // Only for state "-110" and only on this path, the total record
                                // count is posted to the default EventBus after each successful
                                // page.
                                if(TextUtils.equals("-110",state)){
                                    EventBus.getDefault().post(entity.getData().getTotalRecord());
                                }
                                adapter.notifyDataSetChanged();
                            }else if(ErrorCodeChecker.isTokenError(status)){
                                new AccessTimeOut(context){
                                    @Override
                                    public void reRequest() {
                                        // Retries this method, not the refresh one, at the current
                                        // pageNo.
                                        fetchMoreCoupons();
                                    }

                                    @Override
                                    public void reLoginError() {

                                    }
                                }.loginToken(0);
                            }else {
                                ToastUtils.showToast(context, entity.getMsg());
                            }
                        }
                    }
                }, new ErrorCallback() {
                    @Override
                    public void error(String errorMsg) {
                        // Same rollback as the refresh path; a failed first page leaves pageNo at
                        // 1.
                        if(pageNo>1) {
                            pageNo--;
                        }
                        ToastUtils.showToast(context, errorMsg);
                    }
                });
    }
}
