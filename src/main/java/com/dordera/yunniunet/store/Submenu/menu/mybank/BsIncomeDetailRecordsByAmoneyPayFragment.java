/*
 * Shows a paged list of income records for one bsId, fetched ten at a time. The first load and the
 * network-error retry go through loadData with modeLoad, and pull-to-refresh goes through it with
 * modeRefresh. Both reset pageNo to 1. Scrolling to the last item while idle then raises pageNo
 * and fetches the next page with loadRecords. The records list is shared with the adapter:
 * responses clear it for page 1, append to it otherwise, then notify the adapter. Each successful
 * response also updates totalPages, which limits how far paging goes.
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

public class BsIncomeDetailRecordsByAmoneyPayFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener
{
    /**
     * One-based page number of the latest request; loadData resets it, scrolling raises it, and a
     * failed later page lowers it again.
     */
    private int pageNo;

    /**
     * Taken from the last successful response and 0 until one arrives, so no paging happens before
     * the first page returns (1 < 0 is false).
     */
    private int totalPages;

    private final int modeLoad = 1;

    private SwipeRefreshLayout refreshLayout;

    private ListView listView;

    private RelativeLayout noDataLayout;

    private LinearLayout networkErrorLayout;

    private View rootView;

    /**
     * Index of the last adapter item, set in onScroll as totalItemCount - 1; with 10 records it is
     * 9.
     */
    private int lastVisibleItem;

    /**
     * Read when scrolling stops to decide whether pull-to-refresh is allowed.
     */
    private int firstVisibleItem;

    private Context context;

    /**
     * Owned by the adapter as well, so it is changed in place and never replaced; a new list would
     * not reach the adapter.
     */
    private List<BsIncomeDetailRecordsEntity.PageInfo.DetailRecords> records;

    private IncomeDetailAdapter adapter;

    private String bsId;

    private final int modeRefresh = 2;//加载模式：1 为普通加载，2 为下拉刷新


    public BsIncomeDetailRecordsByAmoneyPayFragment()
    {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The inflated view is kept across onCreateView calls, but initViews and initData still
        // run each time, so listeners are rebound and data reloads from page 1.
        if(rootView == null)
        {
            rootView = inflater.inflate(R.layout.fragment_bs_income_detail_record, container, false);
        }
        initViews();
        initData();
        return rootView;
    }

    public void initViews()
    {
        context = getContext();
        // Arguments must be set before the view is created, since this line and resolveBsId call
        // getArguments() without a null check.
        Log.d("bsId", getArguments().getString("bsId", ""));
        networkErrorLayout = (LinearLayout) rootView.findViewById(R.id.ll_notnetwork);
        noDataLayout = (RelativeLayout) rootView.findViewById(R.id.nodata_layout);
        // Tapping the network-error layout reaches onClick, which retries the load.
        networkErrorLayout.setOnClickListener(this);
        listView = (ListView) rootView.findViewById(R.id.lv_id);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.srl_id);
        refreshLayout.setOnRefreshListener(this);
    }

    public void initData()
    {
        bsId = resolveBsId();

        records = new ArrayList<>();
        adapter = new IncomeDetailAdapter(context, records, true);
        listView.setAdapter(adapter);
        // The scroll callbacks drive both paging and enabling pull-to-refresh.
        listView.setOnScrollListener(this);

        loadData(modeLoad);
    }


    /**
     * A non-empty "bsId" argument wins; otherwise the stored one is used. When the activity passes
     * a null extra, getString returns the "" default, so UserPrefs supplies the id.
     */
    private String resolveBsId() {

        if (!TextUtils.isEmpty(getArguments().getString("bsId", "")))
        {
            return getArguments().getString("bsId", "");
        }
        else
        {
            return UserPrefs.getInstance().getBsId();
        }
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.ll_notnetwork:
            {
                // The retry starts again from page 1.
                loadData(modeLoad);
            }
            break;
        }
    }

    @Override
    public void onRefresh()
    {
        loadData(modeRefresh);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState)
    {
        // Checking only when scrolling stops runs the paging test once per gesture instead of on
        // every scroll frame.
        if (scrollState == SCROLL_STATE_IDLE)
        {
            // The last visible position matches the last item index, so the list is at its bottom;
            // with 10 records position 9 is showing.
            if (listView.getLastVisiblePosition() == lastVisibleItem)
            {
                // With totalPages 3, pages 2 and 3 are fetched in turn; at pageNo 3 nothing more
                // is requested.
                if (pageNo < totalPages)
                {
                    // pageNo is raised before the request so loadRecords sends the next page
                    // number.
                    pageNo ++;
                    loadRecords();
                }
            }
            // Pull-to-refresh is turned on only when the first item is at the top, so a downward
            // drag lower in the list scrolls it instead.
            if(firstVisibleItem == 0)
            {
                refreshLayout.setEnabled(true);
            }
            else
            {
                refreshLayout.setEnabled(false);
            }
        }

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {
        // Only records positions; the decisions are made in onScrollStateChanged.
        this.firstVisibleItem = firstVisibleItem;
        lastVisibleItem = totalItemCount - 1;
    }


    /**
     * Same request as loadRecords, but made through requestForRefresh. It manages the spinner, and
     * any other status is shown as a toast. It is reached only from loadData, so pageNo is always
     * 1 here.
     */
    private void refreshRecords()
    {
        // Turned on before the request and turned off in both callbacks.
        refreshLayout.setRefreshing(true);

        Map<String, String> params = new LinkedHashMap<>();
        params.put("pageNo", pageNo + "");
        params.put("pageSize", "10");
        params.put("bsId", bsId);

        HttpClient.requestForRefresh(context, "get", "https://api.store-service.example/stores/stores", "/ETicketService/getBsIncomeDetailRecordsByAmoneyPay", params, BsIncomeDetailRecordsEntity.class, new ResponseCallback()
        {

            @Override
            public void onResponse(Object response)
            {
                if (response != null)
                {
                    BsIncomeDetailRecordsEntity entity = (BsIncomeDetailRecordsEntity) response;
                    String code = entity.getStatus();
                    if ("1".equals(code))
                    {
                        // The total page count comes as a string, and each success overwrites the
                        // limit used by onScrollStateChanged.
                        totalPages = Integer.parseInt(entity.getData().getTotalPage());
                        // Page 1 replaces the list, and later pages add to it.
                        if (pageNo == 1)
                        {
                            records.clear();
                        }

                        records.addAll(entity.getData().getDataList());
                        // The empty view depends on the whole merged list, not on this page alone.
                        if(records.size() == 0)
                        {
                            noDataLayout.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            noDataLayout.setVisibility(View.GONE);
                        }
                        adapter.notifyDataSetChanged();
                    }
                    else if (ErrorCodeChecker.isTokenError(code))
                    {
                        new AccessTimeOut(context)
                        {
                            @Override
                            public void reRequest()
                            {
                                // The retry after token handling goes through loadRecords with the
                                // current pageNo.
                                loadRecords();
                            }

                            @Override
                            public void reLoginError()
                            {

                            }
                        }.loginToken(0);
                    }
                    else
                    {
                        ToastUtils.showToast(context, entity.getMsg());
                    }
                }
                // The spinner is cleared after every response, including a null one.
                refreshLayout.setRefreshing(false);
            }
        }, new ErrorCallback()
        {

            @Override
            public void error(String error)
            {
                refreshLayout.setRefreshing(false);
                ToastUtils.showToast(context, error);
            }
        });
    }

    /**
     * Serves the first load, retries and every later page. When a later page is refused or comes
     * back null, it lowers pageNo so the page can be asked for again.
     */
    private void loadRecords()
    {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("pageNo", pageNo + "");
        params.put("pageSize", "10");
        params.put("bsId", bsId);

        HttpClient.request(context, "get", "https://api.store-service.example/stores/stores", "/ETicketService/getBsIncomeDetailRecordsByAmoneyPay", params, BsIncomeDetailRecordsEntity.class, new ResponseCallback()
        {

            @Override
            public void onResponse(Object response)
            {
                if (response != null)
                {
                    BsIncomeDetailRecordsEntity entity = (BsIncomeDetailRecordsEntity) response;
                    String code = entity.getStatus();
                    if ("1".equals(code))
                    {
                        // Same merge rules as refreshRecords: page 1 clears, later pages append,
                        // then the empty view is updated.
                        totalPages = Integer.parseInt(entity.getData().getTotalPage());
                        if (pageNo == 1)
                        {
                            records.clear();
                        }

                        records.addAll(entity.getData().getDataList());
                        if(records.size() == 0)
                        {
                            noDataLayout.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            noDataLayout.setVisibility(View.GONE);
                        }
                        adapter.notifyDataSetChanged();
                    }
                    else if (ErrorCodeChecker.isTokenError(code))
                    {
                        new AccessTimeOut(context)
                        {
                            @Override
                            public void reRequest()
                            {
                                // Repeats the same page after the token handling.
                                loadRecords();
                            }

                            @Override
                            public void reLoginError()
                            {

                            }
                        }.loginToken(0);
                    }
                    else if (pageNo > 1)
                    {
                        // A refused later page is undone too, e.g. 3 back to 2; page 1 is never
                        // lowered, so pageNo stays at least 1.
                        pageNo--;
                    }
                }
                else if (pageNo > 1)
                {
                    // A next page that failed is asked for again on the next scroll.
                    pageNo--;
                }
            }
        }, new ErrorCallback()
        {

            @Override
            public void error(String error)
            {
                // Transport errors are only reported as a toast.
                ToastUtils.showToast(context, error);
            }
        });
    }

    /**
     * Single entry point for both modes. Without a network it shows the error layout and hides the
     * empty view instead of requesting.
     */
    private void loadData(int mode)
    {
        if (!AppHelper.isNetworkAvailable(context))
        {
            // Stops a spinner a pull gesture may have started, since no callback will clear it.
            refreshLayout.setRefreshing(false);
            noDataLayout.setVisibility(View.GONE);
            networkErrorLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            // Every load or refresh restarts at page 1, so its response replaces the list.
            pageNo = 1;
            networkErrorLayout.setVisibility(View.GONE);

            // onRefresh passes 2 and uses refreshRecords; initData and the retry pass 1 and use
            // loadRecords.
            if (modeRefresh == mode)
            {
                refreshRecords();
            }
            else
            {
                loadRecords();
            }
        }
    }
}
