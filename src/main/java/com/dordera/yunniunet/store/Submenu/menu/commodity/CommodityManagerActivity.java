/*
 * Hosts the goods management screen: an orange status bar and header, the title, an "添加" action in
 * the header, and a TabLayout bound to a ViewPager that uses MFragmentPagerAdapter. A click on the
 * add view opens the editor in add mode.
 */
package com.dordera.yunniunet.store.Submenu.menu.commodity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dordera.yunniunet.store.R;
import com.dordera.yunniunet.store.Submenu.menu.dmoneymanager.MFragmentPagerAdapter;
import com.dordera.yunniunet.store.base.EventBusActivity;

public class CommodityManagerActivity extends EventBusActivity {
    private Context context;
    private ViewPager viewPager;
    private TextView couponSumView;
    private TextView couponNumView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_commodity_manager);
        setStatusBarColor(CommodityManagerActivity.this, R.color.orange);
        initViews();
        initData();
    }


    public void initViews() {
        context = this;
        couponNumView = findViewById(R.id.coupon_num);
        RelativeLayout head = findViewById(R.id.rl_head);
        head.setBackgroundColor(getResources().getColor(R.color.orange));
        couponSumView = findViewById(R.id.tv_coupon_sum);
        setRightText("添加").setOnClickListener(this);

        TabLayout tabLayout = findViewById(R.id.tbl_mycoupon);
        viewPager = findViewById(R.id.vp_mycoupon);
        MFragmentPagerAdapter adapter = new MFragmentPagerAdapter(getSupportFragmentManager());
        setupAdapter(adapter);
        viewPager.setAdapter(adapter);
        // Keeps up to three pages on each side of the current one alive, so switching to a nearby
        // tab does not rebuild its fragment view and run its first request again.
        viewPager.setOffscreenPageLimit(3);
        tabLayout.setupWithViewPager(viewPager);



    }

    private void setupAdapter(MFragmentPagerAdapter adapter) {
        setTitleText("商品管理");
    }

    public void initData() {
    }

    @Override
    public void onClick(View v) {
        // The base class handles its own clicks first. Then the add view opens
        // AddAndEditCommodityActivity with no foodId extra, and request code 1 sets it apart from
        // the fragment's edit code 2.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.add_bank:
                startActivityForResult(new Intent(this, AddAndEditCommodityActivity.class), 1);
                break;
        }
    }

}
