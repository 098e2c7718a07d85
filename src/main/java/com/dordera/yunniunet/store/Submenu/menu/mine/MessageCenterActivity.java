/*
 * Lists the store's payment records page by page, and keeps the unread-push counter in UserPrefs
 * at zero while the screen is open. A receiver registered in initData listens for the
 * "pushMessageNumber" broadcast; it zeroes the counter and reloads page 1, and onDestroy
 * unregisters it. loadPage resets currentPage to 1 and sends either the plain request or the
 * spinner-showing refresh request. Both requests fill messageList: page 1 replaces it and later
 * pages append. Scrolling to the last loaded row while currentPage is below totalPages fetches the
 * next page directly. Tapping a record computes the store's incoming amount and opens a detail
 * screen.
 */
package com.dordera.yunniunet.store.Submenu.menu.mine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import com.dordera.yunniunet.store.Submenu.menu.mine.entity.MessageCenterEntity;
import com.dordera.yunniunet.store.base.BaseActivity;
import com.dordera.yunniunet.store.common.utils.AppHelper;
import com.dordera.yunniunet.store.common.utils.ToastUtils;
import com.dordera.yunniunet.store.common.utils.UserPrefs;
import com.dordera.yunniunet.store.http.ErrorCallback;
import com.dordera.yunniunet.store.http.HttpClient;
import com.dordera.yunniunet.store.http.ResponseCallback;
import com.dordera.yunniunet.store.http.status.ErrorCodeChecker;
import com.dordera.yunniunet.store.http.token.AccessTimeOut;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class MessageCenterActivity extends BaseActivity
        implements
        SwipeRefreshLayout.OnRefreshListener,
        AbsListView.OnScrollListener,
        MessageCenterAdapter.OnMessageClickListener
{
    /** View */
    private Context context;
    private RelativeLayout noDataLayout;
    private LinearLayout networkErrorLayout;
    private TextView titleTextView;

    /** Adapter */
    private ListView listView;
    private MessageCenterAdapter adapter;
    /**
     * Shared with the adapter from initViews; responses clear it or append to it in place, so
     * notifyDataSetChanged shows the change.
     */
    private ArrayList<MessageCenterEntity.MessageCenter> messageList;

    /** 刷新控件 */
    private SwipeRefreshLayout refreshLayout;

    /** 第一个可见条目的位置 */
    private int firstVisiblePosition;

    /** 最后一条消息的位置 */
    private int lastVisiblePosition;

    /** work param */
    private String shopId;
    /**
     * The 1-based page last requested. The next-page path raises it before requesting, and lowers
     * it again when that request returns null or a non-success status.
     */
    private int currentPage;
    /**
     * Page count from the last successful response. It is 0 until then, which blocks scroll
     * paging.
     */
    private int totalPages;

    /**
     * Compile-time constants, so loadPage can use them as case labels.
     */
    private final int loadType = 1;
    private final int refreshType = 2;

    /** 推送消息的广播 */
    private BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every push received while the screen is open zeroes the stored count and reloads the
            // list from page 1.
            UserPrefs.getInstance().setMessageNumber(0);
            loadPage(loadType);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_center);

        // initViews creates messageList and the adapter before initData starts the first load.
        initViews();
        initData();
    }


    public void initViews() {
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.srl_message);
        refreshLayout.setOnRefreshListener(this);
        networkErrorLayout = (LinearLayout) findViewById(R.id.ll_notnetwork);
        noDataLayout = (RelativeLayout) findViewById(R.id.nodata_layout);
        networkErrorLayout.setOnClickListener(this);

        context = this;
        messageList = new ArrayList<>();

        titleTextView = (TextView) findViewById(R.id.title_textview);
        titleTextView.setText("收券助手");

        findViewById(R.id.back_button).setOnClickListener(this);

        listView = (ListView) findViewById(R.id.lv_message);
        adapter = new MessageCenterAdapter(context, messageList);
        adapter.setOnMessageClickListener(this);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(this);
    }

    public void initData() {
        // 注册推送监听
        IntentFilter filter = new IntentFilter("pushMessageNumber");
        registerReceiver(pushReceiver, filter);

        // Read once here; every later page request sends this value as bsId.
        shopId = UserPrefs.getInstance().getBsId();
        loadPage(loadType);
        // clearUnreadCount sends "pushMessageNumber", which the receiver registered just above
        // also receives, so the count is zeroed again and loadPage(loadType) runs a second time.
        clearUnreadCount();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_notnetwork:
                // Tapping the network-error panel retries from page 1.
                loadPage(loadType);
                break;
            case R.id.back_button:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh always reloads page 1 with the spinner-showing request.
        loadPage(refreshType);
    }

    @Override
    public void onMessageClick(MessageCenterEntity.MessageCenter message) {
        // An empty settle rate falls back to 80. For example, payAmoney "50" with no rate gives 80
        // * 50 / 100 = 40, shown as "40.00"; a rate of "90" gives "45.00".
        double rate = TextUtils.isEmpty(message.getSettleRate()) ? 80.0 : Double.parseDouble(message.getSettleRate());
        // payAmoney, and settleRate when it is not empty, must parse as numbers, or
        // Double.parseDouble throws NumberFormatException here.
        double payAmount = Double.parseDouble(message.getPayAmoney());
        // The pattern always shows two decimals and at least one integer digit, so 0.5 becomes
        // "0.50"; DecimalFormat rounds half-even by default.
        String incoming = new DecimalFormat("#####0.00").format(rate * payAmount / 100);

        Intent intent = new Intent(context, SettlementInfoActivity.class);
        intent.putExtra("incoming", incoming);
        intent.putExtra("orderTime", message.getOrderTime());
        intent.putExtra("userTel", message.getUserTel());
        intent.putExtra("payAmoney", message.getPayAmoney());
        intent.putExtra("bsName", message.getBsName());

        startActivity(intent);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            // With 20 rows loaded, lastVisiblePosition is 19. If row 19 is visible and currentPage
            // 2 is below totalPages 4, page 3 is requested and appended.
            if (listView.getLastVisiblePosition() == lastVisiblePosition) {
                if (currentPage < totalPages) {
                    currentPage++;
                    // Calls requestMessages directly, because going through loadPage would reset
                    // currentPage to 1.
                    requestMessages();
                }
            }

            // Pull-to-refresh is enabled only when the first row is at the top.
            if (this.firstVisiblePosition == 0) {
                refreshLayout.setEnabled(true);
            } else {
                refreshLayout.setEnabled(false);
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        this.firstVisiblePosition = firstVisibleItem;
        // Index of the last loaded row, or -1 for an empty list.
        this.lastVisiblePosition = totalItemCount - 1;
    }

    private void loadPage(int type) {
        if (AppHelper.isNetworkAvailable(context)) {
            networkErrorLayout.setVisibility(View.GONE);
            // Every loadPage call starts over at page 1, whichever request type follows.
            currentPage = 1;
            switch (type) {
                case loadType:
                    requestMessages();
                    break;
                case refreshType:
                    refreshMessages();
                    break;
                default:
                    // Only loadType and refreshType are accepted; any other value throws.
                    throw new IllegalArgumentException("传入参数错误");
            }
        } else {
            // Offline hides the empty panel so only the network-error panel shows, stops a running
            // spinner and shows a toast.
            noDataLayout.setVisibility(View.GONE);
            refreshLayout.setRefreshing(false);
            ToastUtils.showToast(context, R.string.net_conn_failed);
            networkErrorLayout.setVisibility(View.VISIBLE);
        }
    }

    private void requestMessages() {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("pageNo", "" + currentPage);
        params.put("pageSize", "10");
        params.put("bsId", shopId);
        HttpClient.request(context, "get", "https://api.shop.example/stores/stores", "/UsersActivityDmoneyService/getPayRecordListByBsId",
                params, MessageCenterEntity.class, new ResponseCallback() {
                    @Override
                    public void onResponse(Object object) {
                        if (object != null) {
                            MessageCenterEntity entity = (MessageCenterEntity) object;
                            String status = entity.getStatus();
                            if ("1".equals(status)) {
                                // Page 1 replaces the list and later pages append; totalPages is
                                // then updated from the same response.
                                if (currentPage == 1) {
                                    messageList.clear();
                                }
                                messageList.addAll(entity.getData().getDataList());
                                if (messageList.size() == 0) {
                                    noDataLayout.setVisibility(View.VISIBLE);
                                } else {
                                    noDataLayout.setVisibility(View.GONE);
                                }
                                totalPages = entity.getData().getTotalPage();
                                adapter.notifyDataSetChanged();
                            } else if (ErrorCodeChecker.isTokenError(status)) {
                                // After token renewal the same page is requested again; if
                                // re-login fails, the screen closes.
                                new AccessTimeOut(context) {
                                    @Override
                                    public void reRequest() {
                                        requestMessages();
                                    }

                                    @Override
                                    public void reLoginError() {
                                        finish();
                                    }
                                }.loginToken(0);
                            } else if (currentPage > 1) {
                                // Any other status rolls back the page that the scroll raised, so
                                // that page can be requested again.
                                currentPage--;
                            }
                        } else if (currentPage > 1) {
                            // A next page that failed is asked for again on the next scroll.
                            currentPage--;
                        }
                    }
                }, new ErrorCallback() {
                    @Override
                    public void error(String error) {
                        ToastUtils.showToast(context, error);
                    }
                });
    }

    private void refreshMessages() {
        // The spinner is turned on here, and both callbacks turn it off.
        refreshLayout.setRefreshing(true);
        Map<String, String> params = new LinkedHashMap<>();
        params.put("pageNo", "" + currentPage);
        params.put("pageSize", "10");
        params.put("bsId", shopId);

        HttpClient.requestForRefresh(context, "get", "https://api.shop.example/stores/stores", "/UsersActivityDmoneyService/getPayRecordListByBsId",
                params, MessageCenterEntity.class, new ResponseCallback() {
                    @Override
                    public void onResponse(Object object) {
                        if (object != null) {
                            MessageCenterEntity entity = (MessageCenterEntity) object;
                            String status = entity.getStatus();
                            if ("1".equals(status)) {
                                if (currentPage == 1) {
                                    messageList.clear();
                                }
                                messageList.addAll(entity.getData().getDataList());
                                if (messageList.size() == 0) {
                                    noDataLayout.setVisibility(View.VISIBLE);
                                } else {
                                    noDataLayout.setVisibility(View.GONE);
                                }
                                totalPages = entity.getData().getTotalPage();
                                adapter.notifyDataSetChanged();
                            } else if (ErrorCodeChecker.isTokenError(status)) {
                                new AccessTimeOut(context) {
                                    @Override
                                    public void reRequest() {
                                        // After token renewal the refresh request is repeated; a
                                        // failed re-login closes the screen.
                                        refreshMessages();
                                    }

                                    @Override
                                    public void reLoginError() {
                                        finish();
                                    }
                                }.loginToken(0);
                            }
                        }
                        // Stops the spinner for every response, including null and non-success
                        // statuses.
                        refreshLayout.setRefreshing(false);
                    }
                }, new ErrorCallback() {
                    @Override
                    public void error(String error) {
                        refreshLayout.setRefreshing(false);
                        ToastUtils.showToast(context, error);
                    }
                });
    }

    private void clearUnreadCount() {
        // 清空推送消息，计数归零
        UserPrefs.getInstance().setMessageNumber(0);
        // Announces the zeroed count through the same action this screen's receiver listens for.
        Intent intent = new Intent("pushMessageNumber");
        context.sendBroadcast(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in initData, so no further pushes reach this screen once it
        // is destroyed.
        unregisterReceiver(pushReceiver);
    }
}
