/*
 * Runs the "my customers" screen: a header that shows two counts loaded from the server, and a
 * two-page pager of customer lists. onCreate builds all views, including the pager, and then calls
 * loadData, which reads the store id and starts two separate GET requests. Each request writes its
 * result into its own TextView. When the token has expired, the request goes through AccessTimeOut
 * and is sent again once, through reRequest. Clicks either switch pages, close the screen, or open
 * CustomerInfoActivity or SearchPayRecordActivity. Tab styling is kept in updateTabStyle, which
 * both the initial setup and page changes call.
 */
package com.dordera.yunniunet.store.Submenu.menu.customer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dordera.yunniunet.store.R;
import com.dordera.yunniunet.store.Submenu.menu.allorder.entity.OrderEntity;
import com.dordera.yunniunet.store.Submenu.menu.dmoneymanager.MFragmentPagerAdapter;
import com.dordera.yunniunet.store.base.BaseActivity;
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
 * 类描述：我的客户
 */
public class CustomerManagerActivity extends BaseActivity implements ViewPager.OnPageChangeListener{
    private TextView titleTextView;//标题
    private TextView qrcodeTab;//二维码激活标题
    private TextView dmoneyTab;//领取点米标题
    private ViewPager viewPager;
    private MFragmentPagerAdapter pagerAdapter;
    private ArrayList<Fragment> fragments;
    private FragmentManager fragmentManager;
    private QrcodeActivateCustomerFragment qrcodeFragment;
    private ReceiveDmoneyCustomerFragment dmoneyFragment;
    private RelativeLayout headLayout;
    /**
     * Holds this activity so the anonymous HTTP and AccessTimeOut callbacks can use it as their
     * Context.
     */
    private Context context;
    /**
     * Set in loadData and sent as bsId by both count requests; it is null until loadData runs.
     */
    private String storeId;
    private TextView totalCustomersText;
    private TextView todayTransferText;
    private ImageView searchIcon;//搜索

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_manager);
        // Sets the status bar to orange to match the header background set in initViews.
        setStatusBarColor(this, R.color.orange);
        // Must run before loadData, since the response callbacks write into totalCustomersText and
        // todayTransferText and the requests use context, all of which are assigned in initViews.
        initViews();
        loadData();
    }

    /**
     * 初始化控件
     */
    public void initViews(){
        searchIcon = findViewById(R.id.head_search);
        searchIcon.setVisibility(View.VISIBLE);
        searchIcon.setOnClickListener(this);

        fragmentManager = getSupportFragmentManager();
        // Assigned before any request is made; loadData relies on it being set here.
        context = this;
        titleTextView = findViewById(R.id.title_textview);
        titleTextView.setText("我的客户");
        findViewById(R.id.back_button).setOnClickListener(this);

        headLayout = findViewById(R.id.rl_head);
        headLayout.setBackgroundColor(getResources().getColor(R.color.orange));

        findViewById(R.id.back_button).setOnClickListener(this);

        totalCustomersText = findViewById(R.id.tv_customer_all);
        todayTransferText = findViewById(R.id.tv_customer_used);
        // The whole customer row opens CustomerInfoActivity through onClick.
        findViewById(R.id.rl_customer).setOnClickListener(this);

        //设置ViewPager
        initViewPager();
    }

    /**
     * 初始化ViewPager
     */
    public void initViewPager(){
        viewPager = findViewById(R.id.vp_ic);
        qrcodeFragment = new QrcodeActivateCustomerFragment();
        dmoneyFragment = new ReceiveDmoneyCustomerFragment();
        qrcodeTab = findViewById(R.id.tv_ic_qrcode);
        dmoneyTab = findViewById(R.id.tv_ic_dmoney);
        qrcodeTab.setOnClickListener(this);
        dmoneyTab.setOnClickListener(this);

        fragments = new ArrayList<>();
        // Page 0 is dmoney and page 1 is qrcode, matching the onClick tab ids and the
        // updateTabStyle positions.
        fragments.add(dmoneyFragment);
        fragments.add(qrcodeFragment);
        pagerAdapter = new MFragmentPagerAdapter(fragmentManager,fragments);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(this);
        viewPager.setCurrentItem(0);//设置默认是第一项
        // Applies the first tab style directly instead of waiting for onPageSelected.
        updateTabStyle(0);
    }

    /**
     * 加载数据
     */
    public void loadData(){
        // The store id is read once per loadData call and shared by both requests; the two
        // requests run independently, so either count can fail while the other still shows.
        storeId = UserPrefs.getInstance().getBsId();
        loadTotalCustomers();
        loadTodayTransfers();
    }

    @Override
    public void onClick(View v) {
        // Only the rl_customer and head_search cases set an intent; the tab and back cases leave
        // it null, so nothing is started for them.
        Intent intent = null;
        switch (v.getId()){
            case R.id.tv_ic_dmoney:
                viewPager.setCurrentItem(0);
                break;
            case R.id.tv_ic_qrcode:
                viewPager.setCurrentItem(1);
                break;
            case R.id.rl_customer:
                intent = new Intent(context,CustomerInfoActivity.class);
                break;
            case R.id.back_button:
                finish();
                break;
            case R.id.head_search:
                intent = new Intent(context,SearchPayRecordActivity.class);
                break;
        }
        if(intent != null){
            startActivity(intent);
        }
    }

    /**
     * 加载客户总数
     */
    private void loadTotalCustomers(){
        // LinkedHashMap keeps the parameters in insertion order; bsId is the only parameter.
        Map<String, String> params = new LinkedHashMap<>();
        params.put("bsId", storeId);
        // The response is parsed into OrderEntity and its data value is shown as the total number
        // of customers.
        HttpClient.request(context, "get", "https://service.example/stores/stores","/BsStoresDmoneyService/getTotalCustomersNum", params, OrderEntity.class, new ResponseCallback() {
            @Override
            public void onResponse(Object response) {
                // A null response is ignored without any message, so the TextView keeps its
                // previous text.
                if (response != null) {
                    final OrderEntity result = (OrderEntity) response;
                    String status = result.getStatus();
                    if ("1".equals(status)) {
                        totalCustomersText.setText(result.getData());
                    } else if (ErrorCodeChecker.isTokenError(status)) {//访问令牌超时
                        // On a token error, AccessTimeOut handles the login token and reRequest
                        // calls this method again; reLoginError is empty, so if that fails the
                        // count is simply left as it was.
                        new AccessTimeOut(context) {
                            @Override
                            public void reRequest() {
                                loadTotalCustomers();
                            }

                            @Override
                            public void reLoginError() {

                            }
                        }.loginToken(0);
                    } else {
                        // Any other status shows the server's message as a toast, and the count is
                        // not changed.
                        ToastUtils.showToast(context, result.getMsg());
                    }
                }
            }
        }, new ErrorCallback() {
            @Override
            public void error(String error) {
                // Transport failures only show the error text; the request is not retried.
                ToastUtils.showToast(context, error);
            }
        });
    }

    /**
     * 加载今日转账数量
     */
    private void loadTodayTransfers(){
        Map<String, String> params = new LinkedHashMap<>();
        params.put("bsId", storeId);
        // Follows the same status handling as loadTotalCustomers, but writes today's transfer
        // count into todayTransferText.
        HttpClient.request(context, "get", "https://service.example/stores/stores","/BsStoresDmoneyService/getTodayTransferToUserRecordsNum", params, OrderEntity.class, new ResponseCallback() {
            @Override
            public void onResponse(Object response) {
                if (response != null) {
                    final OrderEntity result = (OrderEntity) response;
                    String status = result.getStatus();
                    if ("1".equals(status)) {
                        todayTransferText.setText(result.getData());
                    } else if (ErrorCodeChecker.isTokenError(status)) {//访问令牌超时
                        new AccessTimeOut(context) {
                            @Override
                            public void reRequest() {
                                loadTodayTransfers();
                            }

                            @Override
                            public void reLoginError() {

                            }
                        }.loginToken(0);
                    } else {
                        ToastUtils.showToast(context, result.getMsg());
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

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Keeps the tab style in step with swipes as well as with tab taps.
        updateTabStyle(position);
    }

    /**
     * The selected tab turns orange and bold, through fake bold on its Paint, and the other turns
     * mybank_gray and normal; any position other than 0 or 1 leaves both tabs unchanged.
     */
    private void updateTabStyle(int position){
        if(position == 0){
            dmoneyTab.setTextColor(ContextCompat.getColor(this, R.color.orange));
            dmoneyTab.getPaint().setFakeBoldText(true);

            qrcodeTab.setTextColor(ContextCompat.getColor(this, R.color.mybank_gray));
            qrcodeTab.getPaint().setFakeBoldText(false);
        }else if(position == 1){
            qrcodeTab.setTextColor(ContextCompat.getColor(this, R.color.orange));
            dmoneyTab.setTextColor(ContextCompat.getColor(this, R.color.mybank_gray));

            qrcodeTab.getPaint().setFakeBoldText(true);
            dmoneyTab.getPaint().setFakeBoldText(false);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
