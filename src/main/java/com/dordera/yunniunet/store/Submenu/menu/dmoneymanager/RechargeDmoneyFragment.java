/*
 * Shows a store's recharge history in a paged list with pull-to-refresh and load-more on scroll.
 * It is backed by a record list shared with MoneyRecordAdapter. loadData resets to page 1, checks
 * connectivity, and then either shows the no-network panel or starts a request. loadRecords and
 * refreshRecords send the same paged query; they differ only in the HttpClient method used and in
 * whether they drive the refresh spinner. A reply for page 1 replaces the list and later pages
 * append, while totalPages from each reply limits how far scrolling can advance currentPage.
 */
package com.dordera.yunniunet.store.Submenu.menu.dmoneymanager;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.dordera.yunniunet.store.R;
import com.dordera.yunniunet.store.Submenu.menu.dmoneymanager.entity.MoneyRecordEntity;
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

public class RechargeDmoneyFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener,AbsListView.OnScrollListener {
    private View rootView;
    private ListView recordList;
    private Context context;
    private LinearLayout notNetworkLayout;//无网络处理
    private RelativeLayout noDataLayout;//没有数据处理
    private SwipeRefreshLayout refreshLayout;
    private List<MoneyRecordEntity.PageInfo.MoneyRecords> records;
    private MoneyRecordAdapter adapter;//适配器
    /**
     * 1-based page number sent as pageNo. loadData resets it to 1, each load-more raises it by
     * one, and a failed request lowers it again.
     */
    private int currentPage;//页数
    /**
     * Index of the first visible row, cached from onScroll; zero means the list is at its top.
     */
    private int firstVisibleItem;
    /**
     * Adapter position of the last item (totalItemCount minus one), cached from onScroll to detect
     * that the bottom was reached.
     */
    private int lastVisibleIndex;
    /**
     * Page count from the last successful reply. It stays 0 until a reply arrives, which blocks
     * load-more.
     */
    private int totalPages;
    private final int TYPE_LOAD=1;//加载
    private final int TYPE_REFRESH=2;//刷新
    private String bsId;//商家id
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept across calls, but initViews and initData still run each time,
        // so page 1 is requested again whenever the view is recreated.
        if (rootView==null) {
            rootView = inflater.inflate(R.layout.fragment_recharge_dmoney, container, false);
        }
        initViews();
        initData();
        return rootView;
    }

    @Override
    public void initViews() {
        context=getActivity();
        recordList= rootView.findViewById(R.id.lv_gmr);
        notNetworkLayout= rootView.findViewById(R.id.ll_notnetwork);
        // The no-network panel also serves as a retry button, handled in onClick.
        notNetworkLayout.setOnClickListener(this);
        noDataLayout= rootView.findViewById(R.id.nodata_layout);
        refreshLayout= rootView.findViewById(R.id.srl_gmr);
        refreshLayout.setOnRefreshListener(this);
        recordList.setOnScrollListener(this);
    }

    @Override
    public void initData() {
        // The list is created before the adapter because the adapter keeps this same instance,
        // which the response handlers change and then notify. bsId is read before the first load
        // because every request sends it.
        records=new ArrayList<>();
        adapter=new MoneyRecordAdapter(context,records);
        recordList.setAdapter(adapter);
        bsId= UserPrefs.getInstance().getBsId();
        loadData(TYPE_LOAD);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.ll_notnetwork:
                loadData(TYPE_LOAD);
                break;
        }
    }
    /**
     * 加载数据
     */
    private void loadRecords() {
        Map<String,String> data= new LinkedHashMap<>();
        data.put("bsId",bsId);
        data.put("pageNo", currentPage + "");
        data.put("pageSize","10");
        HttpClient.request(context, "get", "https://service.shop-backend.example/stores/stores", "/BsStoresDmoneyService/getBsRechargeRecords", data
                , MoneyRecordEntity.class, new ResponseCallback() {
                    @Override
                    public void onResponse(Object response) {
                        if(null!=response){
                            MoneyRecordEntity entity= (MoneyRecordEntity) response;
                            String status=entity.getStatus();
                            if("1".equals(status)){
                                // Page 1 replaces existing rows so a reload does not duplicate
                                // them; later pages append. For example, a totalPage of "3" sets
                                // totalPages to 3, and two later scrolls to the bottom fetch pages
                                // 2 and 3.
                                if(currentPage==1){
                                    records.clear();
                                }
                                totalPages=Integer.parseInt(entity.getData().getTotalPage());
                                records.addAll(entity.getData().getDataList());
                                // The empty panel depends on the whole accumulated list, so it
                                // appears only when no records have gathered.
                                if(records.size()==0){
                                    noDataLayout.setVisibility(View.VISIBLE);
                                }else{
                                    noDataLayout.setVisibility(View.GONE);
                                }
                                adapter.notifyDataSetChanged();
                            }else
                            if (ErrorCodeChecker.isTokenError(status)) {
                                // On a token error, AccessTimeOut logs in again and calls
                                // reRequest, which repeats this same page request. The re-login
                                // failure handler does nothing here.
                                new AccessTimeOut(context) {
                                    @Override
                                    public void reRequest() {
                                        loadRecords();
                                    }

                                    @Override
                                    public void reLoginError() {

                                    }
                                }.loginToken(0);
                            }
                        }
                    }
                }, new ErrorCallback() {
                    @Override
                    public void error(String error) {
                        // Undoing the increment made in onScrollStateChanged lets the next scroll
                        // to the bottom request the failed page again. The page number is never
                        // lowered below 1.
                        if(currentPage>1){
                            currentPage--;
                        }
                        ToastUtils.showToast(context,error);
                    }
                });
    }

    /**
     * 刷新充值记录
     */
    private void refreshRecords() {
        // The spinner is cleared when any reply or a request error arrives.
        refreshLayout.setRefreshing(true);
        Map<String,String> data= new LinkedHashMap<>();
        data.put("bsId",bsId);
        data.put("pageNo", currentPage + "");
        data.put("pageSize","10");
        // Same query as loadRecords, sent through requestForRefresh. The handlers match
        // loadRecords apart from stopping the spinner.
        HttpClient.requestForRefresh(context, "get", "https://service.shop-backend.example/stores/stores", "/BsStoresDmoneyService/getBsRechargeRecords", data
                , MoneyRecordEntity.class, new ResponseCallback() {
                    @Override
                    public void onResponse(Object response) {
                        if(null!=response){
                            MoneyRecordEntity entity= (MoneyRecordEntity) response;
                            String status=entity.getStatus();
                            if("1".equals(status)){
                                if(currentPage==1){
                                    records.clear();
                                }
                                totalPages=Integer.parseInt(entity.getData().getTotalPage());
                                records.addAll(entity.getData().getDataList());
                                if(records.size()==0){
                                    noDataLayout.setVisibility(View.VISIBLE);
                                }else{
                                    noDataLayout.setVisibility(View.GONE);
                                }
                                adapter.notifyDataSetChanged();
                            }else
                            if (ErrorCodeChecker.isTokenError(status)) {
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
                            }
                        }
                        refreshLayout.setRefreshing(false);
                    }
                }, new ErrorCallback() {
                    @Override
                    public void error(String error) {
                        if(currentPage>1){
                            currentPage--;
                        }
                        refreshLayout.setRefreshing(false);
                        ToastUtils.showToast(context,error);
                    }
                });
    }
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Decisions are made only when scrolling comes to rest, not on every scroll event.
        if (scrollState==SCROLL_STATE_IDLE) {
            // Load-more starts when the last adapter item is on screen and pages remain. For
            // example, with 10 rows loaded, position 9 must be visible and currentPage 1 must be
            // below totalPages.
            if (recordList.getLastVisiblePosition() == lastVisibleIndex && currentPage < totalPages) {
                currentPage++;
                loadRecords();//加载更多
            }
            // Pull-to-refresh is enabled only while the first row is at the top, so the refresh
            // gesture is unavailable when scrolled down.
            if (firstVisibleItem == 0) {
                refreshLayout.setEnabled(true);
            } else {
                refreshLayout.setEnabled(false);
            }
        }
    }
    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        this.firstVisibleItem = firstVisibleItem;
        this.lastVisibleIndex = totalItemCount - 1;
    }
    /***
     * 检查网络后加载或刷新数据
     */

    private void loadData(int type) {
        // Every load or refresh restarts from page 1, so the first reply clears the list.
        currentPage=1;
        // Without a connection nothing is requested: the spinner stops, the empty panel is hidden,
        // and the no-network panel is shown for tap-to-retry.
        if(!AppHelper.isNetworkAvailable(context)){
            ToastUtils.showToast(context,R.string.net_conn_failed);
            refreshLayout.setRefreshing(false);
            noDataLayout.setVisibility(View.GONE);
            notNetworkLayout.setVisibility(View.VISIBLE);
        }else{
            notNetworkLayout.setVisibility(View.GONE);
            //刷新或加载充值记录
            if(TYPE_REFRESH==type){
                refreshRecords();
            }
            if(TYPE_LOAD==type){
                loadRecords();
            }
        }
    }

    @Override
    public void onRefresh() {
        // Called by the swipe gesture. It goes through loadData, so a refresh also resets to page
        // 1 and checks connectivity.
        loadData(TYPE_REFRESH);
    }
}
