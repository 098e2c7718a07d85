/*
 * Shows the branch-store menu with the current number of branches and routes taps to the branch
 * list, the add-branch screen or the income screen. The count comes from the first page of the
 * branch-list request, and its totalRecord is the only value used. A receiver registered in
 * initData and removed in onDestroy reloads the count whenever a "mybrach" broadcast arrives, so
 * other screens can ask this one to refresh.
 */
package com.dordera.yunniunet.store.Submenu.menu.branchesmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.dordera.yunniunet.store.R;
import com.dordera.yunniunet.store.Submenu.menu.branchesmanager.entity.BranchInfoEntity;
import com.dordera.yunniunet.store.base.BaseActivity;
import com.dordera.yunniunet.store.common.utils.ToastUtils;
import com.dordera.yunniunet.store.common.utils.UserPrefs;
import com.dordera.yunniunet.store.http.ErrorCallback;
import com.dordera.yunniunet.store.http.HttpClient;
import com.dordera.yunniunet.store.http.ResponseCallback;
import com.dordera.yunniunet.store.http.status.ErrorCodeChecker;
import com.dordera.yunniunet.store.http.token.AccessTimeOut;

import java.util.LinkedHashMap;
import java.util.Map;

public class BranchmanagerActivity extends BaseActivity {

    private TextView titleView;
    private Context context;
    /**
     * Holds the totalRecord text from the last successful response; it stays null until then.
     */
    private String branchCount;
    private TextView branchNumberView;
    private TextView branchSumView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_branchmanager);
        initViews();
        initData();
    }

    public void initViews() {
        context = this;
        titleView = (TextView) findViewById(R.id.title_textview);
        branchNumberView = (TextView) findViewById(R.id.tv_branch_number);
        branchSumView = (TextView) findViewById(R.id.tv_branch_sum);
        titleView.setText("子店管理");
        findViewById(R.id.back_button).setOnClickListener(this);
        findViewById(R.id.rl_mybranch).setOnClickListener(this);
        findViewById(R.id.rl_branch_profit).setOnClickListener(this);
    }

    public void initData() {
        // The action string must match exactly what senders broadcast; the receiver stays
        // registered until onDestroy.
        IntentFilter intentFilter = new IntentFilter("mybrach");
        registerReceiver(branchReceiver, intentFilter);
        loadBranchList();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in initData; without it, the receiver would outlive
        // the activity.
        unregisterReceiver(branchReceiver);
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;
        switch (v.getId()) {
            case R.id.rl_mybranch://我的子店
                // Only an exact "0" opens the add screen. Before the count has loaded, branchCount
                // is null, so the branch list opens instead.
                if (TextUtils.equals("0", branchCount)) {
                    intent = new Intent(this, AddBranchActivity.class);
                } else {
                    intent = new Intent(this, MyBranchActivity.class);
                }
                break;
            case R.id.rl_branch_profit://子店收益
                intent = new Intent(this, BranchIncomingActivity.class);
                break;
            case R.id.back_button:
                finish();
                break;
        }
        // Back leaves intent null, so nothing is started after finish().
        if (intent != null){
            startActivity(intent);
        }
    }



    /**
     * 加载子店列表
     */
    private void loadBranchList() {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("bsId", UserPrefs.getInstance().getBsId());
        // Only the total is read, so asking for page 1 with size 10 is enough; the returned rows
        // are ignored.
        params.put("pageNo", 1 + "");
        params.put("pageSize", 10 + "");
        HttpClient.request(context, "get", "https://service.shop.example/stores/stores", "/BsStoreBranchService/getBranchList", params, BranchInfoEntity.class, new ResponseCallback() {
            @Override
            public void onResponse(Object data) {
                if (data != null) {
                    BranchInfoEntity entity = (BranchInfoEntity) data;
                    String status = entity.getStatus();
                    if ("1".equals(status)) {
                        branchCount = entity.getData().getTotalRecord();
                        branchSumView.setText(branchCount);
                        // With zero branches the number row invites the user to add one, while the
                        // sum view still shows "0".
                        if (TextUtils.equals("0",branchCount)){
                            branchNumberView.setText("去添加");
                        }else {
                            branchNumberView.setText(branchCount);
                        }
                    } else if (ErrorCodeChecker.isTokenError(status)) {
                        // On a token error, a new login is attempted; on success the count is
                        // requested again, and if the new login fails this screen closes.
                        new AccessTimeOut(context) {
                            @Override
                            public void reRequest() {
                                loadBranchList();
                            }

                            @Override
                            public void reLoginError() {
                                BranchmanagerActivity.this.finish();
                            }
                        }.loginToken(0);
                    }
                }
            }

        }, new ErrorCallback() {
            @Override
            public void error(String error) {
                ToastUtils.showToast(context, error);
            }
        });
    }

    /**
     * Created with the activity itself, so it already exists when initData registers it; each
     * broadcast simply repeats the count request.
     */
    private BroadcastReceiver branchReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadBranchList();
        }
    };


}
