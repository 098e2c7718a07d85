/*
 * Shows a paged customer list for the current store, loaded from the server 10 rows at a time into
 * a ListView, with pull-to-refresh and load-more when scrolling reaches the end. reloadData always
 * resets to page 1 and then calls either loadPage, for the first load, a retry or an editor
 * action, or refreshPage, for a pull-down. Scrolling to the last row increases pageNo and calls
 * loadPage, which appends rows; page 1 replaces the list instead. Both request paths share pageNo,
 * totalPages, dataList and the empty and no-network views, and if a request fails they undo the
 * page increase.
 */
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
import com.dordera.yunniunet.store.Submenu.menu.customer.entity.QrcodeActivateCustomerEntity;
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
 * 类描述：二维码激活点米的用户信息
 */
public class QrcodeActivateCustomerFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener,
                                TextView.OnEditorActionListener {

    private Context context;
    private View rootView;
    private ListView listView;
    private LinearLayout noNetworkLayout;
    private RelativeLayout noDataLayout;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Written by onScroll; lastVisibleItem actually holds the index of the last item in the whole
     * list (totalItemCount - 1), not the last row on screen.
     */
    private int firstVisibleItem;
    private int lastVisibleItem;

    /**
     * 请求参数
     */
    private int pageNo;
    /**
     * Stays 0 until the first successful response, so scrolling cannot request more pages before
     * that.
     */
    private int totalPages;
    /**
     * The two modes passed to reloadData pick which request method runs.
     */
    private final int loadMode = 1;// 上拉加载
    private final int refreshMode = 2;// 下拉刷新

    private String storeId;
    private QrcodeActivateCustomerAdapter adapter;
    /**
     * The same list instance is given to the adapter, so changes made here are shown only after
     * notifyDataSetChanged.
     */
    private ArrayList<QrcodeActivateCustomerEntity.PageInfo.QrcodeActivateCustomer> dataList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is reused if the fragment's view is created again, but initViews and
        // setupAdapter still run each time, which gives a new list and adapter and a new request
        // for page 1.
        if(rootView == null){
            rootView = inflater.inflate(R.layout.fragment_qrcode_activate_customer,container,false);
        }
        initViews();
        setupAdapter();
        return rootView;
    }

    /**
     * 初始化控件
     */
    public void initViews(){
        context = getActivity();
        listView = rootView.findViewById(R.id.lv_fqa);
        listView.setOnScrollListener(this);
        refreshLayout = rootView.findViewById(R.id.srl_fqa);
        refreshLayout.setOnRefreshListener(this);
        noNetworkLayout = rootView.findViewById(R.id.ll_notnetwork);
        noDataLayout = rootView.findViewById(R.id.nodata_layout);

        // The no-network layout acts as a retry button; onClick reloads from page 1.
        noNetworkLayout.setOnClickListener(this);
    }

    /**
     * 设置适配器
     */
    public void setupAdapter(){
        // The list and adapter must exist before reloadData, because the response callbacks write
        // into dataList and notify the adapter.
        dataList = new ArrayList<>();
        adapter = new QrcodeActivateCustomerAdapter(context,dataList);
        listView.setAdapter(adapter);

        // storeId has to be read before reloadData, since both request methods send it as bsId.
        storeId = UserPrefs.getInstance().getBsId();
        reloadData(loadMode);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.ll_notnetwork:
                reloadData(loadMode);
                break;
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Reloads from page 1; it returns false, so the event is not consumed.
        reloadData(loadMode);
        return false;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

        /**
         * 上翻加载，下翻刷新
         */
        if(scrollState == SCROLL_STATE_IDLE) {
            if (listView.getLastVisiblePosition() == lastVisibleItem) { // 已经拖到最后一个
                if (pageNo < totalPages ) {// 加载页数不超过总页数
                    pageNo++;
                    loadPage();// 加载数据
                }
            }

            // Pull-to-refresh is enabled only when the first row is at the top, so dragging down
            // in the middle of the list scrolls it rather than refreshing.
            if (firstVisibleItem == 0) { // 已经拖到第一个
                refreshLayout.setEnabled(true);
            } else {
                refreshLayout.setEnabled(false);
            }
        }
    }
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // The parameter hides the field, so this. is needed to store it.
        this.firstVisibleItem = firstVisibleItem; // 第一个可见的位置
        this.lastVisibleItem = totalItemCount - 1; // 最后一项的位置
    }

    @Override
    public void onRefresh() {
        // Goes through reloadData, so a refresh always starts again from page 1.
        reloadData(refreshMode);
    }

    /**
     * 加载下一页数据
     */
    private void loadPage() {

        Map<String, String> params = new LinkedHashMap<>();
        // Sends the current page and a fixed page size of 10; both are sent as strings.
        params.put("pageNo", "" + pageNo);
        params.put("pageSize", "" + 10);
        params.put("bsId", storeId);

        HttpClient.request(context, "get", "https://service.example/stores/stores","/UsersActivityDmoneyService/getShareUserPayRecordsByBsId", params, QrcodeActivateCustomerEntity.class, new ResponseCallback() {

            @Override
            public void onResponse(Object response) {
                if(response != null) {
                    final QrcodeActivateCustomerEntity result = (QrcodeActivateCustomerEntity) response;
                    String status = result.getStatus();
                    if ("1".equals(status)) {

                        // Page 1 replaces the rows and later pages add to them; this is what makes
                        // a reload start with an empty list.
                        if (pageNo == 1) {
                            dataList.clear();
                        }

                        // totalPages is parsed from the string on each success; a missing data
                        // object, or a total that is null or not numeric, throws here.
                        totalPages = Integer.parseInt(result.getData().getTotalPage());
                        dataList.addAll(result.getData().getDataList());

                        // The empty view depends on the rows gathered so far, not only on this
                        // page.
                        if(dataList.size() == 0){
                            noDataLayout.setVisibility(View.VISIBLE);
                        }else{
                            noDataLayout.setVisibility(View.GONE);
                        }
                        adapter.notifyDataSetChanged();
                    } else if (ErrorCodeChecker.isTokenError(status)) {//访问令牌超时
                        // reRequest calls loadPage again with the same pageNo once the token has
                        // been handled.
                        new AccessTimeOut(context) {
                            @Override
                            public void reRequest() {
                                loadPage();
                            }

                            @Override
                            public void reLoginError() {

                            }
                        }.loginToken(0);

                    } else if("0211".equals(status)){
                        // On "0211" the empty view and message are shown but the rows already
                        // loaded stay; "0212" clears them as well. Any other status gives no
                        // feedback.
                        noDataLayout.setVisibility(View.VISIBLE);
                        ToastUtils.showToast(context,result.getMsg());
                    } else if("0212".equals(status)){
                        noDataLayout.setVisibility(View.VISIBLE);
                        dataList.clear();
                        adapter.notifyDataSetChanged();
                        ToastUtils.showToast(context,result.getMsg());
                    }
                }
            }
        }, new ErrorCallback() {
            @Override
            public void error(String error) {
                // Undoes the increase made by the scroll handler so the next scroll asks for the
                // same page again; pageNo never drops below 1.
                if(pageNo > 1) {
                    pageNo--;
                }
                ToastUtils.showToast(context,error);
            }
        });
    }

    /**
     * 下拉刷新时调用
     */
    private void refreshPage(){

        // Shows the spinner; this is also needed when refreshPage is called again by reRequest.
        refreshLayout.setRefreshing(true);

        Map<String, String> params = new LinkedHashMap<>();
        params.put("pageNo", "" + pageNo);
        params.put("pageSize", "" + 10);
        params.put("bsId", storeId);

        HttpClient.requestForRefresh(context, "get", "https://service.example/stores/stores","/UsersActivityDmoneyService/getShareUserPayRecordsByBsId", params, QrcodeActivateCustomerEntity.class, new ResponseCallback() {

            @Override
            public void onResponse(Object response) {
                if(response != null) {
                    final QrcodeActivateCustomerEntity result = (QrcodeActivateCustomerEntity) response;
                    String status = result.getStatus();
                    if ("1".equals(status)) {

                        // Normally true, because reloadData sets pageNo to 1 before calling this,
                        // so a refresh replaces the list.
                        if (pageNo == 1) {
                            dataList.clear();
                        }
                        totalPages = Integer.parseInt(result.getData().getTotalPage());
                        dataList.addAll(result.getData().getDataList());

                        if(dataList.size() == 0){
                            noDataLayout.setVisibility(View.VISIBLE);
                        }else{
                            noDataLayout.setVisibility(View.GONE);
                        }
                        adapter.notifyDataSetChanged();
                    } else if (ErrorCodeChecker.isTokenError(status)) {//访问令牌超时
                        new AccessTimeOut(context) {
                            @Override
                            public void reRequest() {
                                refreshPage();
                            }

                            @Override
                            public void reLoginError() {

                            }
                        }.loginToken(0);

                    } else if("0211".equals(status)){
                        // Unlike loadPage, "0211" here also clears the rows and notifies the
                        // adapter.
                        dataList.clear();
                        adapter.notifyDataSetChanged();
                        noDataLayout.setVisibility(View.VISIBLE);
                        ToastUtils.showToast(context,result.getMsg());
                    } else if("0212".equals(status)){
                        noDataLayout.setVisibility(View.VISIBLE);
                        dataList.clear();
                        adapter.notifyDataSetChanged();
                        ToastUtils.showToast(context,result.getMsg());
                    }
                }
                // The spinner stops after any response, including a null one; on a token error it
                // is stopped here and shown again when reRequest calls refreshPage.
                refreshLayout.setRefreshing(false);
            }
        }, new ErrorCallback() {
            @Override
            public void error(String error) {
                // Same rollback as in loadPage, and the spinner is also stopped because a failed
                // request never reaches the response callback.
                if(pageNo > 1) {
                    pageNo--;
                }
                ToastUtils.showToast(context,error);
                refreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * 从头加载
     */
    private void reloadData(int mode){
        // pageNo is reset before the network check, so it becomes 1 even when no request is sent.
        pageNo = 1;

        // When offline, no request is made: the spinner stops, the empty view is hidden and the
        // no-network layout is shown, and tapping it retries.
        if (!AppHelper.isNetworkAvailable(context)) {
            ToastUtils.showToast(context,R.string.net_conn_failed);
            refreshLayout.setRefreshing(false);
            noDataLayout.setVisibility(View.GONE);
            noNetworkLayout.setVisibility(View.VISIBLE);
        } else {
            noNetworkLayout.setVisibility(View.GONE);
            // Two separate ifs on different constants, so exactly one request runs for modes 1 and
            // 2 and none runs for any other value.
            if (refreshMode == mode) {
                refreshPage();
            }

            if (loadMode == mode) {
                loadPage();// 加载数据
            }
        }
    }
}
