/*
 * Shows a store's income in two tabs inside a ViewPager: the e-ticket record fragment and the
 * amoney-pay record fragment. Both fragments get the same bsId argument. Tapping a tab selects its
 * page, and onPageSelected recolours the tabs, so tap and swipe stay in step. Separately, two
 * totals are fetched from two endpoints and formatted into the header views. When the bsId extra
 * is empty, the stored bsId is used instead.
 */
package com.dordera.yunniunet.store.Submenu.menu.mybank;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.dordera.yunniunet.store.R;
import com.dordera.yunniunet.store.Submenu.menu.allorder.entity.OrderEntity;
import com.dordera.yunniunet.store.Submenu.menu.dmoneymanager.MFragmentPagerAdapter;
import com.dordera.yunniunet.store.base.BaseActivity;
import com.dordera.yunniunet.store.common.utils.MoneyUtils;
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

public class IncomeDetailActivity extends BaseActivity implements ViewPager.OnPageChangeListener {

    private TextView eTicketTab;

    private TextView amoneyPayTab;

    private Context context;

    private TextView eTicketIncomeView;

    private TextView amoneyPayIncomeView;

    private BsIncomeDetailRecordFragment recordFragment;

    private BsIncomeDetailRecordsByAmoneyPayFragment amoneyPayFragment;

    /**
     * The order of this list sets the page index: 0 for e-ticket records, 1 for amoney-pay
     * records.
     */
    private List<Fragment> fragments;

    private FragmentManager fragmentManager;

    private ViewPager viewPager;

    private TextView titleView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_income_detail);
        setStatusBarColor(this, R.color.orange);
        initViews();
        loadTotals();
    }

    public void initViews()
    {
        context = this;
        eTicketIncomeView = (TextView) findViewById(R.id.tv_customer_used);
        amoneyPayIncomeView = (TextView) findViewById(R.id.tv_customer_all);
        findViewById(R.id.rl_head).setBackgroundResource(R.color.orange);
        titleView = (TextView) findViewById(R.id.title_textview);
        // The store name extra is used as the title when given; otherwise a fixed title is shown.
        if (!TextUtils.isEmpty(getIntent().getStringExtra("StoreName")))
        {
            titleView.setText(getIntent().getStringExtra("StoreName"));
        }
        else
        {
            titleView.setText("收入明细");
        }
        findViewById(R.id.back_button).setOnClickListener(this);
        eTicketTab = (TextView) findViewById(R.id.tv_di_give);
        amoneyPayTab = (TextView) findViewById(R.id.tv_di_recharge);
        eTicketTab.setOnClickListener(this);
        amoneyPayTab.setOnClickListener(this);

        viewPager = (ViewPager) findViewById(R.id.vp_di);
        fragmentManager = getSupportFragmentManager();
        fragments = new ArrayList<>();
        // One bundle is shared by both fragments, and each reads only "bsId" from it.
        Bundle bundle = new Bundle();
        // A missing extra is stored as null; the amoney-pay fragment then falls back to the stored
        // bsId in resolveBsId.
        bundle.putString("bsId", getIntent().getStringExtra("bsId"));
        recordFragment = new BsIncomeDetailRecordFragment();
        amoneyPayFragment = new BsIncomeDetailRecordsByAmoneyPayFragment();
        recordFragment.setArguments(bundle);
        amoneyPayFragment.setArguments(bundle);
        fragments.add(recordFragment);
        fragments.add(amoneyPayFragment);
        viewPager.setAdapter(new MFragmentPagerAdapter(fragmentManager, fragments));
        viewPager.addOnPageChangeListener(this);
        viewPager.setCurrentItem(0);
        // The starting tab colours are set directly to match page 0.
        eTicketTab.setTextColor(getResources().getColor(R.color.orange));
        amoneyPayTab.setTextColor(getResources().getColor(R.color.gray));
    }

    /**
     * The two requests run independently and each writes only its own view, so the order they
     * finish in does not matter.
     */
    public void loadTotals()
    {
        loadTotal("/ETicketService/getTotalIncomeByETicket", eTicketIncomeView);
        loadTotal("/ETicketService/getTotalIncomeByAmoneyPay", amoneyPayIncomeView);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.tv_di_give:
                viewPager.setCurrentItem(0);
                break;
            case R.id.tv_di_recharge:
                viewPager.setCurrentItem(1);
                break;
            case R.id.back_button:
                finish();
                break;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Called for both tab taps and swipes, so the colours always follow the current page.
     */
    @Override
    public void onPageSelected(int position) {
        switch (position)
        {
            case 0:
                eTicketTab.setTextColor(getResources().getColor(R.color.orange));
                amoneyPayTab.setTextColor(getResources().getColor(R.color.gray));
                break;
            case 1:
                eTicketTab.setTextColor(getResources().getColor(R.color.gray));
                amoneyPayTab.setTextColor(getResources().getColor(R.color.orange));
                break;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * The path chooses which total is fetched. The response is read as an OrderEntity, whose data
     * is formatted by MoneyUtils.formatYuan. The final parameters let the token retry call this
     * method again for the same path and view.
     */
    private void loadTotal(final String path, final TextView totalView) {
        Map<String, String> params = new LinkedHashMap<>();
        // Same bsId rule as the fragments: an empty or missing extra falls back to UserPrefs.
        params.put("bsId", TextUtils.isEmpty(getIntent().getStringExtra("bsId")) ? UserPrefs.getInstance().getBsId() : getIntent().getStringExtra("bsId"));

        HttpClient.request(context, "get", "https://api.store-service.example/stores/stores", path, params, OrderEntity.class, new ResponseCallback() {
            @Override
            public void onResponse(Object response) {
                if (response != null)
                {
                    OrderEntity entity = (OrderEntity) response;
                    String code = entity.getStatus();
                    if (TextUtils.equals("1", code))
                    {
                        totalView.setText(MoneyUtils.formatYuan(entity.getData()));

                    }
                    else if (ErrorCodeChecker.isTokenError(code))
                    {
                        new AccessTimeOut(context)
                        {
                            @Override
                            public void reRequest()
                            {
                                loadTotal(path, totalView);
                            }

                            @Override
                            public void reLoginError()
                            {

                            }
                        }.loginToken(0);
                    }
                    else
                    {
                        // Any other status shows the server's message.
                        ToastUtils.showToast(context, entity.getMsg());
                    }
                }
            }
        }, new ErrorCallback() {
            // Transport errors show nothing, and the header keeps whatever text it had.
            @Override
            public void error(String error) {

            }
        });
    }
}
