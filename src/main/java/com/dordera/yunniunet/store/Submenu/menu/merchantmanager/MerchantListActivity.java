/*
 * Shows the merchant's goods as a paged, searchable list. initViews wires the list, search box and
 * pull-to-refresh, and initData reads the bsId and fetches page 1. Further pages load when the
 * list comes to rest on its last row. loadRecords and refreshRecords send the same query and
 * differ only in the HttpClient call they use and in driving the refresh spinner. Both replace
 * goodsList on page 1, append to it for later pages, and then notify the shared adapter.
 * currentPage, totalPage and keyword are shared by the scroll listener, the search action and the
 * request callbacks.
 */
package com.dordera.yunniunet.store.Submenu.menu.merchantmanager;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dordera.yunniunet.store.R;
import com.dordera.yunniunet.store.Submenu.menu.merchantmanager.entity.GoodsEntity;
import com.dordera.yunniunet.store.base.BaseActivity;
import com.dordera.yunniunet.store.common.utils.ToastUtils;
import com.dordera.yunniunet.store.common.utils.UserPrefs;
import com.dordera.yunniunet.store.common.utils.AppHelper;
import com.dordera.yunniunet.store.http.HttpClient;
import com.dordera.yunniunet.store.http.ErrorCallback;
import com.dordera.yunniunet.store.http.ResponseCallback;
import com.dordera.yunniunet.store.http.status.ErrorCodeChecker;
import com.dordera.yunniunet.store.http.token.AccessTimeOut;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MerchantListActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, TextView.OnEditorActionListener {

    /**
     * Selects which request path loadData uses; any other value makes loadData throw
     * IllegalArgumentException.
     */
    private final int MODE_LOAD = 1;
    private final int MODE_REFRESH = 2;

    private Context context;
    private ListView listView;
    private RelativeLayout noDataLayout;
    private EditText searchEdit;
    private TextView titleView;

    private SwipeRefreshLayout refreshLayout;
    private LinearLayout networkErrorLayout;

    private List<GoodsEntity.GoodsData.GoodsItem> goodsList;
    private GoodsAdapter adapter;
    private String bsId;

    /**
     * Page last requested, starting at 1. The scroll listener advances it before sending a
     * request, and the error callbacks step it back.
     */
    private int currentPage;
    /**
     * Total page count as text from the latest successful response. While it is null or empty, the
     * scroll listener requests no further pages.
     */
    private String totalPage;
    /**
     * Search text from the last editor action, null until a search is made. Paging and refresh
     * reuse it, so later pages keep the same filter.
     */
    private String keyword;
    /**
     * Copied in onScroll because onScrollStateChanged receives no positions but needs to know
     * whether the last row and the first row are visible.
     */
    private int totalItemCount;
    private int firstVisibleItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_list);
        initViews();
        initData();
    }

    @Override
    public void initViews() {
        findViewById(R.id.back_button).setOnClickListener(this);
        titleView = findViewById(R.id.title_textview);
        titleView.setText("商品列表");

        refreshLayout = findViewById(R.id.srl_goodlist);
        refreshLayout.setOnRefreshListener(this);
        networkErrorLayout = findViewById(R.id.ll_notnetwork);
        noDataLayout = findViewById(R.id.nodata_layout);
        networkErrorLayout.setOnClickListener(this);

        context = this;
        listView = findViewById(R.id.lv_good_list);
        searchEdit = findViewById(R.id.et_goodslist_searchcontent);
        searchEdit.setOnEditorActionListener(this);
        goodsList = new ArrayList<>();
        adapter = new GoodsAdapter(context, goodsList);
        listView.setAdapter(adapter);
        findViewById(R.id.iv_goodslist_search).setOnClickListener(this);

        currentPage = 1;//默认显示第一页

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    case SCROLL_STATE_IDLE:
                        // The next page loads only when the list stops on the last row and a page
                        // count is known. With totalPage "3" and currentPage 2, idling on the last
                        // row raises currentPage to 3 and requests page 3; once at 3, nothing more
                        // is requested.
                        if (listView.getLastVisiblePosition() == (totalItemCount - 1) && !TextUtils.isEmpty(totalPage)) {//加载下一页数据
                            int total = Integer.parseInt(totalPage);
                            if (currentPage < total) {
                                currentPage += 1;
                                loadRecords(currentPage+"", keyword);
                            }
                        }
                        // Pull-to-refresh is enabled only while the first row is at the top, so a
                        // downward swipe in mid-list scrolls the list instead of starting a
                        // refresh.
                        if (firstVisibleItem == 0) {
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
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                MerchantListActivity.this.totalItemCount = totalItemCount;
                MerchantListActivity.this.firstVisibleItem = firstVisibleItem;
            }
        });
    }

    @Override
    public void initData() {
        // bsId must be read before the first request, because every query sends it.
        bsId = UserPrefs.getInstance().getBsId();
        loadData(MODE_LOAD);//刚进入此界面立即提交网络请求
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_button:
                finish();
                break;
            case R.id.ll_notnetwork:
                loadData(MODE_LOAD);
                break;
            case R.id.iv_goodslist_search:
                // The search icon goes through the same path as the keyboard action, so both read
                // the search box the same way.
                onEditorAction(searchEdit, 0, null);
                break;
        }
    }

    /**
     * Builds the query for one page of ten goods. The states value and the name fallback are both
     * sent as the fixed text "-110". On a token error, AccessTimeOut retries this same page with
     * the same text after login, or closes the activity if login fails.
     */
    private void loadRecords(String pageNo, String content) {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("bsId", bsId);
        params.put("eTicketName", normalizeName(content));
        params.put("states", "-110");
        params.put("pageNo", pageNo);
        params.put("pageSize", "10");

        HttpClient.request(context, "get", "https://service.shop.example/stores/stores", "/ETicketService/getETicketRecords", params, GoodsEntity.class, new ResponseCallback() {
            @Override
            public void onResponse(Object obj) {
                if (obj != null) {
                    GoodsEntity entity = (GoodsEntity) obj;
                    String status = entity.getStatus();
                    // Only status "1" updates the list. Other statuses that are not token errors
                    // are dropped without a message.
                    if ("1".equals(status)) {
                        totalPage = entity.getData().getTotalPage();
                        // Page 1 replaces the list, as after a search or refresh, while later
                        // pages append to it. The empty-state layout shows only when the combined
                        // list has no items.
                        if ("1".equals(pageNo)) {
                            goodsList.clear();
                        }
                        goodsList.addAll(entity.getData().getDataList());
                        if (goodsList.size() == 0) {
                            noDataLayout.setVisibility(View.VISIBLE);
                        } else {
                            noDataLayout.setVisibility(View.GONE);
                        }
                        adapter.notifyDataSetChanged();
                    } else if (ErrorCodeChecker.isTokenError(status)) {
                        new AccessTimeOut(context) {

                            @Override
                            public void reRequest() {
                                MerchantListActivity.this.loadRecords(pageNo, content);
                            }

                            @Override
                            public void reLoginError() {
                                MerchantListActivity.this.finish();
                            }
                        }.loginToken(0);
                    }
                }
            }
        }, new ErrorCallback() {

            @Override
            public void error(String msg) {
                // Undoes the page advance made before the request, so the next idle stop on the
                // last row asks for the same page again. Page 1 is never decremented.
                if (currentPage > 1) {
                    currentPage--;
                }
                ToastUtils.showToast(context,msg);
            }
        });

    }

    /**
     * Same query and result handling as loadRecords, but sent through requestForRefresh with the
     * refresh spinner turned on first. The spinner is turned off in both the response and error
     * callbacks, even when the response is null or its status is not "1".
     */
    private void refreshRecords(String pageNo, String content) {
        refreshLayout.setRefreshing(true);
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("bsId", bsId);
        params.put("eTicketName", normalizeName(content));
        params.put("states", "-110");
        params.put("pageNo", pageNo);
        params.put("pageSize", "10");

        HttpClient.requestForRefresh(context, "get", "https://service.shop.example/stores/stores", "/ETicketService/getETicketRecords", params, GoodsEntity.class, new ResponseCallback() {
            @Override
            public void onResponse(Object obj) {
                if (obj != null) {
                    GoodsEntity entity = (GoodsEntity) obj;
                    String status = entity.getStatus();
                    if ("1".equals(status)) {
                        totalPage = entity.getData().getTotalPage();
                        if ("1".equals(pageNo)) {
                            goodsList.clear();
                        }
                        goodsList.addAll(entity.getData().getDataList());
                        if (goodsList.size() == 0) {
                            noDataLayout.setVisibility(View.VISIBLE);
                        } else {
                            noDataLayout.setVisibility(View.GONE);
                        }
                        adapter.notifyDataSetChanged();
                    } else if (ErrorCodeChecker.isTokenError(status)) {
                        new AccessTimeOut(context) {

                            @Override
                            public void reRequest() {
                                MerchantListActivity.this.refreshRecords(pageNo, content);
                            }

                            @Override
                            public void reLoginError() {
                                MerchantListActivity.this.finish();
                            }
                        }.loginToken(0);
                    }
                }

                refreshLayout.setRefreshing(false);
            }
        }, new ErrorCallback() {

            @Override
            public void error(String msg) {
                if (currentPage > 1) {
                    currentPage--;
                }
                refreshLayout.setRefreshing(false);
                ToastUtils.showToast(context,msg);
            }
        });

    }

    /**
     * An empty or null name is sent as the text "-110" rather than as an empty parameter.
     */
    private String normalizeName(String data){
        return TextUtils.isEmpty(data) ? "-110" : data;
    }

    /**
     * With the network available, it resets to page 1 and dispatches by mode. Otherwise it stops
     * any refresh spinner, hides the empty state and shows the network error layout, and tapping
     * that layout calls this method again.
     */
    private void loadData(int mode) {
        if (AppHelper.isNetworkAvailable(context)) {
            networkErrorLayout.setVisibility(View.GONE);
            currentPage = 1;
            if (MODE_LOAD == mode) {
                loadRecords(currentPage+"", keyword);
            } else if (MODE_REFRESH == mode) {
                refreshRecords(currentPage+"", keyword);
            } else {
                throw new IllegalArgumentException("传入参数错误");
            }
        } else {
            refreshLayout.setRefreshing(false);
            noDataLayout.setVisibility(View.GONE);
            ToastUtils.showToast(context,R.string.net_conn_failed);
            networkErrorLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onRefresh() {//SwipeRefreshLayout.OnRefreshListener
        loadData(MODE_REFRESH);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // The keyword is stored before loading so later paging and refreshes keep the filter. An
        // empty box sends null here, and normalizeName turns that into "-110".
        keyword = searchEdit.getText().toString();
        currentPage = 1;
        if (TextUtils.isEmpty(keyword)) {
            loadRecords(currentPage+"",null);
        } else {
            currentPage = 1;
            loadRecords(currentPage+"", keyword);
        }
        // Returning false leaves the editor action unconsumed, so the default handling of the
        // action still runs.
        return false;
    }
}
