/*
 * Shows this store's withdrawal records in a paged list with pull-to-refresh. onCreate binds the
 * views and an adapter that shares the records list, then initData reads the store id and calls
 * loadData. loadData checks the network, resets pageNo to 1 and runs loadRecords or
 * refreshRecords. Both requests clear the list on page 1 and append other pages before notifying
 * the adapter. Scrolling to the bottom while idle increments pageNo and loads the next page. The
 * scroll callbacks also enable pull-to-refresh only when the list is at the top.
 */
package com.dordera.yunniunet.store.Submenu.menu.mybank;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dordera.yunniunet.store.R;
import com.dordera.yunniunet.store.Submenu.menu.mybank.entity.WithdrawRecordEntity;
import com.dordera.yunniunet.store.base.BaseActivity;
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

public class WithdrawRecordActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener {
    /**
     * The same list instance is given to the adapter. It is changed in place and followed by
     * notifyDataSetChanged, never replaced.
     */
    private List<WithdrawRecordEntity.WithdrawRecordTotal.PageInfo.WithdrawRecord> records;
    private Context context;
    private ListView listView;
    private LinearLayout notNetworkLayout;
    private RelativeLayout noDataLayout;
    private TextView titleTextView;
    private WithdrawRecordAdapter adapter;
    private String bsId;
    // 提现记录总页数
    private int totalPage;
    // 当前ListView 第一个显示的item position
    private int firstVisiblePosition;
    // 当前页
    private int pageNo;
    // 列表最后一个item的position
    private int lastVisibleItem;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Selectors passed to loadData: loadType takes the normal request path and refreshType the
     * pull-to-refresh path.
     */
    private final int loadType = 1;
    private final int refreshType = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_withdraw_record2);
        initViews();
        initData();
    }

    public void initViews() {
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.srl_wr);
        refreshLayout.setOnRefreshListener(this);
        notNetworkLayout = (LinearLayout) findViewById(R.id.ll_notnetwork);
        noDataLayout = (RelativeLayout) findViewById(R.id.nodata_layout);
        notNetworkLayout.setOnClickListener(this);

        // context must be assigned before the adapter is built and before any request uses it.
        context = this;
        records = new ArrayList<>();
        titleTextView = (TextView) findViewById(R.id.title_textview);
        titleTextView.setText("提现记录");
        findViewById(R.id.back_button).setOnClickListener(this);
        listView = (ListView) findViewById(R.id.lv_wr_record);
        adapter = new WithdrawRecordAdapter(context,records);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(this);
    }

    public void initData() {
        // The store id is read once here and sent with every later page request.
        bsId = UserPrefs.getInstance().getBsId();
        loadData(loadType);
    }


    /**
     * 获取提现记录
     */
    private void loadRecords() {
        Map<String, String> map = new LinkedHashMap<>();
        // pageNo is sent as text; loading page 2 sends pageNo "2" with pageSize "10".
        map.put("bsId", bsId);
        map.put("pageNo", pageNo + "");
        // 每页显示10条记录
        map.put("pageSize", "10");
        HttpClient.request(context, "get", "https://api.shop.example/stores/stores", "/ETicketService/getWithdrawRecord", map, WithdrawRecordEntity.class, new ResponseCallback() {
            @Override
            public void onResponse(Object response) {
                // A null response, or a status that is neither "1" nor a token error, leaves the
                // list unchanged and shows no message. A next page that failed so is stepped back,
                // and the next scroll asks for it again.
                if (null != response) {
                    WithdrawRecordEntity entity = (WithdrawRecordEntity) response;
                    String statusCode = entity.getStatus();
                    if ("1".equals(statusCode)) {
                        // Page 1 replaces the list, and any later page appends to it, so a reload
                        // does not duplicate rows.
                        if (pageNo  == 1) {
                            records.clear();
                        }
                        records.addAll(entity.getData().getPage().getDataList());
                        if (records.size() == 0) {
                            noDataLayout.setVisibility(View.VISIBLE);
                        } else {
                            noDataLayout.setVisibility(View.GONE);
                        }
                        String total = entity.getData().getPage().getTotalPage();
                        if (!TextUtils.isEmpty(total)) {
                            // An empty total keeps the previous totalPage, while a non-numeric one
                            // makes Integer.parseInt throw NumberFormatException.
                            totalPage = Integer.parseInt(total);
                        }
                        adapter.notifyDataSetChanged();
                    } else if (ErrorCodeChecker.isTokenError(statusCode)) {
                        // On a token error, reRequest reruns loadRecords with the same pageNo, and
                        // reLoginError closes the activity.
                        new AccessTimeOut(context) {
                            @Override
                            public void reRequest() {
                                loadRecords();
                            }

                            @Override
                            public void reLoginError() {
                                finish();
                            }
                        }.loginToken(0);
                    } else if (pageNo > 1) {
                        pageNo--;
                    }
                } else if (pageNo > 1) {
                    pageNo--;
                }
            }
        }, new ErrorCallback() {
            @Override
            public void error(String errorMessage) {
                // Only shows the message, and pageNo is not stepped back here.
                ToastUtils.showToast(context, errorMessage);
            }
        });
    }

    /**
     * 下拉刷新提现记录
     */
    private void refreshRecords() {
        // The spinner is shown before the request starts. It is cleared after any response, or in
        // the error callback.
        refreshLayout.setRefreshing(true);
        Map<String, String> map = new LinkedHashMap<>();
        map.put("bsId", bsId);
        map.put("pageNo", pageNo + "");
        // 每页显示10条记录
        map.put("pageSize", "10");
        HttpClient.requestForRefresh(context, "get", "https://api.shop.example/stores/stores", "/ETicketService/getWithdrawRecord", map, WithdrawRecordEntity.class, new ResponseCallback() {
            @Override
            public void onResponse(Object response) {
                if (null != response) {
                    WithdrawRecordEntity entity = (WithdrawRecordEntity) response;
                    String statusCode = entity.getStatus();
                    // Refresh always runs with pageNo 1 set by loadData, so there is no page to
                    // step back on failure.
                    if ("1".equals(statusCode)) {
                        if (pageNo == 1) {
                            records.clear();
                        }
                        records.addAll(entity.getData().getPage().getDataList());
                        if (records.size() == 0) {
                            noDataLayout.setVisibility(View.VISIBLE);
                        } else {
                            noDataLayout.setVisibility(View.GONE);
                        }
                        String total = entity.getData().getPage().getTotalPage();
                        if (!TextUtils.isEmpty(total)) {
                            totalPage = Integer.parseInt(total);
                        }
                        adapter.notifyDataSetChanged();
                    } else if (ErrorCodeChecker.isTokenError(statusCode)) {
                        new AccessTimeOut(context) {
                            @Override
                            public void reRequest() {
                                // The retry after a token error uses loadRecords, the non-refresh
                                // request path.
                                loadRecords();
                            }

                            @Override
                            public void reLoginError() {
                                finish();
                            }
                        }.loginToken(0);
                    }
                }
                refreshLayout.setRefreshing(false);
            }
        }, new ErrorCallback() {
            @Override
            public void error(String errorMessage) {
                refreshLayout.setRefreshing(false);
                ToastUtils.showToast(context, errorMessage);
            }
        });

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_button:
                finish();
                break;
            case R.id.ll_notnetwork:
                loadData(loadType);
                break;
            default:
                break;
        }
    }


     //AbsListView 滑动监听
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            // Example: 10 rows loaded give lastVisibleItem 9. If the list goes idle with position
            // 9 visible and pageNo 1 < totalPage 3, pageNo becomes 2.
            if (listView.getLastVisiblePosition() == lastVisibleItem && pageNo < totalPage) {
                // 滑到底部且还有下一页时，当前页加1
                pageNo++;
                // 加载下一页数据
                loadRecords();
            }
            // Pull-to-refresh is enabled only at the top of the list, so a pull in mid-list does
            // not reload page 1.
            if (this.firstVisiblePosition == 0) {
                refreshLayout.setEnabled(true);
            } else {
                refreshLayout.setEnabled(false);
            }
        }
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItemPos, int visibleItemCount, int totalItemCount) {
        // Fires repeatedly while scrolling; onScrollStateChanged reads these values once the list
        // goes idle.
        this.firstVisiblePosition = firstVisibleItemPos;
        this.lastVisibleItem = totalItemCount-1;
    }

    private void loadData(int type) {
        // Offline: the no-data layout is hidden, and the spinner is stopped so that a pull does
        // not keep spinning. A toast is shown and the tappable no-network layout retries through
        // onClick.
        if (AppHelper.isNetworkAvailable(context)) {
            notNetworkLayout.setVisibility(View.GONE);
            // Both load types restart from the first page, which is why the responses clear the
            // list.
            pageNo = 1;
            if (loadType == type) {
                loadRecords();
            } else if (refreshType == type) {
                refreshRecords();
            } else {
                // Any value other than the two type constants is rejected with
                // IllegalArgumentException.
                throw new IllegalArgumentException("传入参数错误");
            }
        } else {
            noDataLayout.setVisibility(View.GONE);
            refreshLayout.setRefreshing(false);
            ToastUtils.showToast(context, R.string.net_conn_failed);
            notNetworkLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onRefresh() {
        // A pull gesture takes the refresh path, which is enabled only while the list is at the
        // top.
        loadData(refreshType);
    }
}
