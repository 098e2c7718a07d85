/*
 * Tabbed list host for coupons, meal coupons or commodities, chosen by the int extra "meal_coupon"
 * (0, 1 or 2). setupPages fills the pager with state-filtered fragments, and the "添加" button opens
 * the matching add screen for a result. On result 5 it jumps to the first tab and reloads page 1
 * of the "all" and "pending" fragments. The total-count header is replaced by String events
 * arriving through EventBus.
 */
package com.dordera.yunniunet.store.Submenu.menu.coupon;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dordera.yunniunet.store.R;
import com.dordera.yunniunet.store.Submenu.menu.commodity.AddAndEditCommodityActivity;
import com.dordera.yunniunet.store.Submenu.menu.commodity.CommodityFragment;
import com.dordera.yunniunet.store.Submenu.menu.dmoneymanager.MFragmentPagerAdapter;
import com.dordera.yunniunet.store.base.EventBusActivity;

import org.greenrobot.eventbus.Subscribe;

public class CouponManagerActivity extends EventBusActivity {
    private Context context;
    private TextView totalCountView;
    private TextView couponNumView;
    private ViewPager viewPager;
    /**
     * These constants match the values of the "meal_coupon" extra.
     */
    private final int typeMealCoupon = 1;
    private final int typeCoupon = 0;
    private final int typeCommodity = 2;
    /**
     * A missing extra gives -1, which matches no case: no pages are added and the add button does
     * nothing.
     */
    private int type;
    /**
     * The "all" and "pending" fragments are kept as fields because onActivityResult reloads them.
     * The online and offline pages are locals and are not refreshed after an add.
     */
    private MyCouponFragment allCouponFragment;
    private MyCouponFragment pendingCouponFragment;
    private MyMealCouponFragment allMealCouponFragment;
    private MyMealCouponFragment pendingMealCouponFragment;
    private CommodityFragment allCommodityFragment;
    private CommodityFragment pendingCommodityFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coupon_manager);
        setStatusBarColor(this, R.color.orange);
        initView();
        initListeners();
    }

    public void initView() {
        context = this;
        // Must be read before setupPages, which switches on it.
        type = getIntent().getIntExtra("meal_coupon", -1);
        couponNumView = findViewById(R.id.coupon_num);
        RelativeLayout headLayout = findViewById(R.id.rl_head);
        headLayout.setBackgroundColor(getResources().getColor(R.color.orange));
        totalCountView = findViewById(R.id.tv_coupon_sum);
        setRightText("添加").setOnClickListener(this);
        TabLayout tabLayout = findViewById(R.id.tbl_mycoupon);
        viewPager = findViewById(R.id.vp_mycoupon);
        MFragmentPagerAdapter adapter = new MFragmentPagerAdapter(getSupportFragmentManager());
        setupPages(adapter);
        viewPager.setAdapter(adapter);
        // A limit of 3 keeps every page of the four-tab layouts alive, so switching tabs does not
        // rebuild them.
        viewPager.setOffscreenPageLimit(3);
        tabLayout.setupWithViewPager(viewPager);
    }

    private void setupPages(MFragmentPagerAdapter adapter) {
        switch (type) {
            case typeCoupon:
                // The state strings are passed to the fragments unchanged as their list filters.
                // The pending tab uses "1_2_3_4" for every type.
                allCouponFragment = new MyCouponFragment().setState("-110");
                pendingCouponFragment = new MyCouponFragment().setState("1_2_3_4");
                MyCouponFragment onlineFragment = new MyCouponFragment().setState("5");
                MyCouponFragment offlineFragment = new MyCouponFragment().setState("6");
                adapter.addFragment(allCouponFragment, "全部");
                adapter.addFragment(onlineFragment, "已上线");
                adapter.addFragment(pendingCouponFragment, "待上线");
                adapter.addFragment(offlineFragment, "已下线");
                setTitleText("我的优惠券");
                break;
            // Commodities get three tabs and no offline page, and they are reloaded through
            // loadData instead of load.
            case typeCommodity:
                setTitleText("商品管理");
                couponNumView.setText("商品总数");
                allCommodityFragment = new CommodityFragment().setState("1_2_3_4_5");
                pendingCommodityFragment = new CommodityFragment().setState("1_2_3_4");
                CommodityFragment onlineCommodityFragment = new CommodityFragment().setState("5");
                adapter.addFragment(allCommodityFragment, "全部");
                adapter.addFragment(onlineCommodityFragment, "已上线");
                adapter.addFragment(pendingCommodityFragment, "待上线");
                break;
            case typeMealCoupon:
                setTitleText("我的套餐券");
                couponNumView.setText("套餐券总数");
                allMealCouponFragment = new MyMealCouponFragment().setState("-110");
                pendingMealCouponFragment = new MyMealCouponFragment().setState("1_2_3_4");
                MyMealCouponFragment onlineMealCouponFragment = new MyMealCouponFragment().setState("5");
                MyMealCouponFragment offlineMealCouponFragment = new MyMealCouponFragment().setState("6");
                adapter.addFragment(allMealCouponFragment, "全部");
                adapter.addFragment(onlineMealCouponFragment, "已上线");
                adapter.addFragment(pendingMealCouponFragment, "待上线");
                adapter.addFragment(offlineMealCouponFragment, "已下线");

                break;
        }
    }

    public void initListeners() {

    }


    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            // Each type opens its own editor with request code 1. The code is not checked when the
            // result comes back, only the result code.
            case R.id.add_bank:
                if (type == typeMealCoupon) {
                    Intent intent = new Intent(this, AddAndEditMealCouponActivity.class);
                    startActivityForResult(intent, 1);
                } else if (type == typeCoupon) {
                    Intent intent = new Intent(this, AddAndEditCouponActivity.class);
                    startActivityForResult(intent, 1);
                } else if (type == typeCommodity) {
                    Intent intent = new Intent(this, AddAndEditCommodityActivity.class);
                    startActivityForResult(intent, 1);
                }
                break;

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 5 is the success result that AddAndEditCouponActivity sets before finishing.
        if (resultCode == 5) {//新建成功
            viewPager.setCurrentItem(0);
            if (type == typeMealCoupon) {
                // These fields stay null for types whose case did not run. Only the branch
                // matching type touches them.
                allMealCouponFragment.load(1);
                pendingMealCouponFragment.load(1);
            } else if (type == typeCoupon) {
                allCouponFragment.load(1);
                pendingCouponFragment.load(1);
            } else if (type == typeCommodity) {
                allCommodityFragment.loadData(1);
                pendingCommodityFragment.loadData(1);
            }
        }
    }

    /**
     * Every String posted to EventBus while this activity is registered replaces the total-count
     * text, whatever sent it.
     */
    @Subscribe
    public void onMessageEvent(String event) {
        Log.d("string", event);
        totalCountView.setText(event);
    }
}
