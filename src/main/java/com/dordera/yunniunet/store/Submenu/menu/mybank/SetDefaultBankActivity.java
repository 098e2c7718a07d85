/*
 * Lists the user's bank cards page by page and returns the card the user taps to the caller.
 * onCreate builds the views, then initData sets page 1 and loadBankData checks the network before
 * choosing either the plain request or the swipe-refresh request. Both requests write into
 * bankInfos, the same list the adapter displays, and then notify the adapter. The scroll callbacks
 * record the last item index and the first visible row, and when scrolling stops the list asks for
 * the next page while pageNo is below totalPages. A tap sends the chosen card back with result
 * code 5 and closes the screen.
 */
package com.dordera.yunniunet.store.Submenu.menu.mybank;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dordera.yunniunet.store.R;
import com.dordera.yunniunet.store.Submenu.menu.mybank.entity.BankInfoEntity;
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

//设置默认银行卡
public class SetDefaultBankActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

    private Context context;

    /**
     * These two constants are the only values loadBankData accepts; any other value makes it throw
     * IllegalArgumentException.
     */
    private final int LOAD_TYPE_PAGE = 1;
    private final int LOAD_TYPE_REFRESH = 2;

    private TextView titleView;

    private ListView lvBankInfo;

    /**
     * This is the adapter's backing list. It is changed in place so the adapter always sees it,
     * and it is cleared only when a page-1 response succeeds.
     */
    private List<BankInfoEntity.BankPage.BankInfo> bankInfos;

    private SetDefaultBankAdapter adapter;

    private String userId;
    /**
     * The page number is 1-based and is sent as the pageNo parameter. It is raised before a
     * next-page request and lowered again when that request gets no result or a non-success
     * status.
     */
    private int pageNo;
    private SwipeRefreshLayout refreshLayout;
    private RelativeLayout noDataLayout;
    private LinearLayout llNotNetwork;

    /**
     * totalPages stays 0 until a successful response supplies it, so no next page can be requested
     * before the first page arrives.
     */
    private int totalPages;
    /**
     * onScroll keeps this value and firstVisibleItem current, and onScrollStateChanged reads them,
     * because only onScroll is given the item counts.
     */
    private int lastItemPosition;
    private int firstVisibleItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_default_bank);
        initViews();
        initData();
    }

    public void initViews() {
        context = this;
        // The user id is read once here and sent as the uId parameter of every page request.
        userId = UserPrefs.getInstance().getUserId();
        titleView = (TextView) findViewById(R.id.title_textview);
        titleView.setText("我的银行卡");
        findViewById(R.id.back_button).setOnClickListener(this);//返回


        bankInfos = new ArrayList<>();
        // The adapter is given the same list instance, so the requests only need to change
        // bankInfos and call notifyDataSetChanged.
        adapter = new SetDefaultBankAdapter(context, bankInfos);
        lvBankInfo = (ListView) findViewById(R.id.lv_setd_mybank);
        llNotNetwork = (LinearLayout) findViewById(R.id.ll_notnetwork);
        lvBankInfo.setOnItemClickListener(this);
        lvBankInfo.setOnScrollListener(this);
        lvBankInfo.setAdapter(adapter);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.srl_mybank);
        refreshLayout.setOnRefreshListener(this);
        noDataLayout = (RelativeLayout) findViewById(R.id.nodata_layout);
    }

    public void initData() {
        pageNo = 1;
        loadBankData(LOAD_TYPE_PAGE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_button:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        switch (scrollState) {
            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                // Example: with 10 rows per page, the first page makes totalCount 10 and
                // lastItemPosition 9. If the last visible row is 9, pageNo is 1 and totalPages is
                // 3, then pageNo becomes 2 and page 2 is requested. This check runs only when
                // scrolling stops, so each stop triggers at most one request.
                if (lvBankInfo.getLastVisiblePosition() == lastItemPosition && pageNo < totalPages) {
                    pageNo = pageNo + 1;
                    requestBankPage();
                }
                // Pull-to-refresh is enabled only while row 0 is the first visible row, so
                // dragging down from the middle of the list scrolls the list instead of refreshing
                // it.
                if (0 == firstVisibleItem) {
                    refreshLayout.setEnabled(true);
                } else {
                    refreshLayout.setEnabled(false);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisible, int visibleCount, int totalCount) {
        // totalCount - 1 is the index of the last loaded item, not of the last visible one.
        lastItemPosition = totalCount - 1;
        firstVisibleItem = firstVisible;
    }

    private void requestBankPage() {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("pageNo", pageNo + "");
        // The page size is fixed at 10 rows, which is what the next-page check in
        // onScrollStateChanged relies on.
        params.put("pageSize", "10");
        params.put("uId", userId);
        HttpClient.request(context, "get", "https://service.shop.example/stores/stores", "/ETicketService/getUserBankCardList",
                params, BankInfoEntity.class, new ResponseCallback() {
                    @Override
                    public void onResponse(Object response) {
                        if (response != null) {
                            BankInfoEntity infoEntity = (BankInfoEntity) response;
                            String code = infoEntity.getStatus();
                            if ("1".equals(code)) {
                                // Page 1 replaces the list and later pages append to it, which is
                                // why loadBankData resets pageNo to 1.
                                if (pageNo == 1) {
                                    bankInfos.clear();
                                }
                                String total = infoEntity.getData().getTotalPage();
                                // An empty total keeps the previous totalPages. A value that is
                                // not a number makes parseInt throw.
                                if (!TextUtils.isEmpty(total)) {
                                    totalPages = Integer.parseInt(total);
                                }
                                bankInfos.addAll(infoEntity.getData().getDataList());
                                // The no-data layout depends on the whole accumulated list, not
                                // only on the page just received.
                                if (bankInfos.size() == 0) {
                                    noDataLayout.setVisibility(View.VISIBLE);
                                } else {
                                    noDataLayout.setVisibility(View.GONE);
                                }
                                adapter.notifyDataSetChanged();
                            } else if (ErrorCodeChecker.isTokenError(code)) {
                                // On a token error, reRequest asks for the same pageNo again and
                                // reLoginError closes the screen.
                                new AccessTimeOut(context) {
                                    @Override
                                    public void reRequest() {
                                        requestBankPage();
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
                            // A next page that failed is asked for again on the next scroll.
                            pageNo--;
                        }
                    }
                }, new ErrorCallback() {
                    @Override
                    public void error(String msg) {
                        // A transport error only shows the message; pageNo is not lowered on this
                        // path.
                        ToastUtils.showToast(context, msg);
                    }
                });
    }

    private void requestBankPageRefresh() {
        // The spinner is switched on here and switched off in both callbacks, so it stops after
        // any response or error.
        refreshLayout.setRefreshing(true);
        Map<String, String> params = new LinkedHashMap<>();
        params.put("pageNo", pageNo + "");
        params.put("pageSize", "10");
        params.put("uId", userId);
        HttpClient.requestForRefresh(context, "get", "https://service.shop.example/stores/stores", "/ETicketService/getUserBankCardList",
                params, BankInfoEntity.class, new ResponseCallback() {
                    @Override
                    public void onResponse(Object response) {
                        if (response != null) {
                            BankInfoEntity infoEntity = (BankInfoEntity) response;
                            String code = infoEntity.getStatus();
                            if ("1".equals(code)) {
                                if (pageNo == 1) {
                                    bankInfos.clear();
                                }
                                String total = infoEntity.getData().getTotalPage();
                                if (!TextUtils.isEmpty(total)) {
                                    totalPages = Integer.parseInt(total);
                                }
                                bankInfos.addAll(infoEntity.getData().getDataList());
                                if (bankInfos.size() == 0) {
                                    noDataLayout.setVisibility(View.VISIBLE);
                                } else {
                                    noDataLayout.setVisibility(View.GONE);
                                }
                                adapter.notifyDataSetChanged();
                            } else if (ErrorCodeChecker.isTokenError(code)) {
                                new AccessTimeOut(context) {
                                    @Override
                                    public void reRequest() {
                                        // A retry after a token error goes through
                                        // requestBankPage, so that request does not touch the
                                        // refresh spinner.
                                        requestBankPage();
                                    }

                                    @Override
                                    public void reLoginError() {
                                        finish();
                                    }
                                }.loginToken(0);
                            }
                        }
                        // The spinner stops for every response, including a null one or one with a
                        // non-success status.
                        refreshLayout.setRefreshing(false);
                    }
                }, new ErrorCallback() {
                    @Override
                    public void error(String msg) {
                        ToastUtils.showToast(context, msg);
                        refreshLayout.setRefreshing(false);
                    }
                });
    }

    private void loadBankData(int type) {
        if (AppHelper.isNetworkAvailable(context)) {
            // Both load types reset pageNo to 1, so any full load replaces the list instead of
            // appending to it.
            pageNo = 1;
            llNotNetwork.setVisibility(View.GONE);
            if (LOAD_TYPE_REFRESH == type) {
                requestBankPageRefresh();
            } else if (LOAD_TYPE_PAGE == type) {
                requestBankPage();
            } else {
                throw new IllegalArgumentException("传入参数错误");
            }
        } else {
            // When offline, the list is left as it is; only the no-data view, the spinner and the
            // offline view change.
            noDataLayout.setVisibility(View.GONE);
            refreshLayout.setRefreshing(false);
            ToastUtils.showToast(context, R.string.net_conn_failed);
            llNotNetwork.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onRefresh() {
        loadBankData(LOAD_TYPE_REFRESH);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row position indexes bankInfos directly, which relies on the list having no header
        // rows.
        BankInfoEntity.BankPage.BankInfo bankInfo = bankInfos.get(position);
        Intent intent = new Intent();
        // WithdrawActivity reads this extra with getSerializableExtra under the key "bankInfo", so
        // that key and the card's Serializable type must stay as they are.
        intent.putExtra("bankInfo", bankInfo);
        // Result code 5 is the value WithdrawActivity.onActivityResult checks for when a card is
        // picked from this screen.
        setResult(5, intent);
        finish();
    }
}
