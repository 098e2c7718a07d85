/*
 * Hosts exactly one order-list fragment in a ViewPager, chosen by the "type" int extra: 0 for
 * VerificationOrderFragment, 1 for DirectOrderFragment and 2 for FoodOrderFragment, each with its
 * matching title. The back button finishes the activity.
 */
package com.dordera.yunniunet.store.Submenu.menu.allorder;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.dordera.yunniunet.store.R;
import com.dordera.yunniunet.store.Submenu.menu.dmoneymanager.MFragmentPagerAdapter;
import com.dordera.yunniunet.store.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 订单列表
 */

public class OrderListActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myorder_list);
        initView();
        initData();
    }

    public void initView() {
        findViewById(R.id.back_button).setOnClickListener(this);
        ViewPager vp_di = (ViewPager) findViewById(R.id.vp_di);
        List<Fragment> fragmentList = new ArrayList<>();
        FragmentManager fm = getSupportFragmentManager();
        String title = "";
        // A missing extra reads as -1. That, or any unmatched value, leaves the fragment list
        // empty and the title blank, so the pager shows nothing.
        if (getIntent().getIntExtra("type", -1) == 0) {
            //验证消费券片段
            fragmentList.add(new VerificationOrderFragment());
            title = "验证消费券";
        } else if (getIntent().getIntExtra("type", -1) == 1) {
            //直接收单片段
            fragmentList.add(new DirectOrderFragment());
            title = "直接收单";
        } else if (getIntent().getIntExtra("type", -1) == 2) {
            fragmentList.add(new FoodOrderFragment());
            title = "验证商品券";
        }
        setTitleText(title);
        // The pager adapter gets the support FragmentManager and the list, which holds at most one
        // fragment here.
        MFragmentPagerAdapter adapter = new MFragmentPagerAdapter(fm, fragmentList);
        vp_di.setAdapter(adapter);
    }

    public void initData() {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_button:
                finish();
                break;
        }
    }
}
