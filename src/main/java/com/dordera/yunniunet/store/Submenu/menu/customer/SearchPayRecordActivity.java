package com.dordera.yunniunet.store.Submenu.menu.customer;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dordera.yunniunet.store.R;
import com.dordera.yunniunet.store.Submenu.menu.customer.entity.SearchPayRecordEntity;
import com.dordera.yunniunet.store.base.BaseActivity;
import com.dordera.yunniunet.store.common.utils.ToastUtils;
import com.dordera.yunniunet.store.common.utils.UserPrefs;
import com.dordera.yunniunet.store.common.utils.AppHelper;
import com.dordera.yunniunet.store.http.ErrorCallback;
import com.dordera.yunniunet.store.http.HttpClient;
import com.dordera.yunniunet.store.http.ResponseCallback;
import com.dordera.yunniunet.store.http.token.AccessTimeOut;
import com.dordera.yunniunet.store.http.status.ErrorCodeChecker;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Looks up one customer's payment records at the current store by phone number and shows two
 * totals above a list of entries. The search icon, the keyboard's search action and a tap on the
 * no-network panel all go through searchWithNetCheck, which calls searchPayRecord only when a
 * network is available. searchPayRecord checks the input length and sends the store id and number.
 * On success it fills the totals and replaces the contents of records, the list the adapter draws,
 * before calling notifyDataSetChanged.
 */
public class SearchPayRecordActivity extends BaseActivity implements TextView.OnEditorActionListener{
    private Context activityContext;

    private TextView titleView;
    private TextView countView;
    private TextView dmoneyView;

    private LinearLayout noNetworkLayout;
    private RelativeLayout noDataLayout;

    /**
     * Owned here and handed to the adapter; it is refilled in place on each successful search.
     */
    private List<SearchPayRecordEntity.SearchPayRecordData.PayRecord> records;
    private ListView listView;
    private EditText searchEdit;

    private SearchPayRecordAdapter adapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_pay_record);
        initViews();
        initData();
    }

    public void initViews() {
        // Set before initData builds the adapter and passes this context to it, so onCreate must
        // call initViews first.
        activityContext = SearchPayRecordActivity.this;

        countView = findViewById(R.id.tv_pay_record_count);
        dmoneyView = findViewById(R.id.tv_pay_record_dmoney);
        listView = findViewById(R.id.lv_fqa);
        searchEdit = findViewById(R.id.et_search);

        titleView = findViewById(R.id.title_textview);
        titleView.setText("查询");
        noNetworkLayout = findViewById(R.id.ll_notnetwork);
        noDataLayout = findViewById(R.id.nodata_layout);

        noNetworkLayout.setOnClickListener(this);

        findViewById(R.id.back_button).setOnClickListener(this);
        // The edit box registers this listener, but onClick has no case for it, so tapping it
        // falls to default and does nothing.
        searchEdit.setOnClickListener(this);
        findViewById(R.id.iv_search).setOnClickListener(this);
        searchEdit.setOnEditorActionListener(this);
    }

    public void initData() {
        records = new ArrayList<>();
        adapter = new SearchPayRecordAdapter(activityContext, records);
        listView.setAdapter(adapter);
    }

    private void searchWithNetCheck(){
        if (AppHelper.isNetworkAvailable(activityContext)){
            noNetworkLayout.setVisibility(View.GONE);
            searchPayRecord();
        } else {
            // When offline, the panel is shown but earlier results stay on screen.
            noNetworkLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_button:
                finish();
                break;
            case R.id.iv_search:
                searchWithNetCheck();
                break;

            case R.id.ll_notnetwork:
                searchWithNetCheck();
                break;

            default:
        }
    }

    private void searchPayRecord(){
        // Only the length is checked: any 11-character input is sent, and anything else stops here
        // with a toast and no request.
        if (searchEdit.getText().toString().length() != 11){
            ToastUtils.showToast(activityContext, "请输入正确的手机号");
            return;
        }

        Map params = new LinkedHashMap<>();
        // The store id comes from UserPrefs, and the number is read from the edit box here, so a
        // retry after re-login uses whatever is typed at that time.
        params.put("bsId", UserPrefs.getInstance().getBsId());
        params.put("userTel", searchEdit.getText().toString());
        HttpClient.request(activityContext, "get",
                "https://service.shopcloud.example/stores/stores",
                "/UsersActivityDmoneyService/getUserPayInfoByTel",
                params, SearchPayRecordEntity.class, new ResponseCallback() {
                    @Override
                    public void onResponse(Object response) {
                        if (null != response) {
                            SearchPayRecordEntity entity = (SearchPayRecordEntity) response;
                            String status = entity.getStatus();
                            if (TextUtils.equals("1", status)) {
                                SearchPayRecordEntity.SearchPayRecordData data = entity.getData();

                                // A total is written only when non-empty; an empty value leaves
                                // the previous search's text in place.
                                if (!TextUtils.isEmpty(data.getCount())) {
                                    countView.setText("本店消费通次数: " + data.getCount());
                                }
                                if (!TextUtils.isEmpty(data.getSumAmoney())){
                                    dmoneyView.setText("本店累积消费乐享券: " + data.getSumAmoney());
                                }
                                // A non-null list, even an empty one, hides the empty panel and
                                // replaces the old rows; a null list clears the rows and both
                                // totals and shows the empty panel.
                                if (data.getPayRecords() != null) {
                                    noDataLayout.setVisibility(View.GONE);
                                    records.clear();
                                    records.addAll(data.getPayRecords());
                                } else {
                                    noDataLayout.setVisibility(View.VISIBLE);
                                    countView.setText("");
                                    dmoneyView.setText("");
                                    records.clear();
                                }
                                adapter.notifyDataSetChanged();
                            } else {
                                if (ErrorCodeChecker.isTokenError(status)) {
                                    // On a token error a re-login runs and searchPayRecord is
                                    // repeated; reLoginError does nothing.
                                    new AccessTimeOut(activityContext) {
                                        @Override
                                        public void reRequest() {
                                            searchPayRecord();
                                        }

                                        @Override
                                        public void reLoginError() {

                                        }
                                    }.loginToken(0);
                                }else {
                                    ToastUtils.showToast(activityContext, entity.getMsg());
                                }
                            }
                        }
                    }

                }, new ErrorCallback() {
                    // Transport failures change nothing on screen, so prior results and totals
                    // remain.
                    @Override
                    public void error(String message) {
                    }

                });
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the search action triggers a lookup; returning false leaves the event unconsumed
        // either way.
        if (EditorInfo.IME_ACTION_SEARCH == actionId) {
            searchWithNetCheck();
        }
        return false;
    }

}
