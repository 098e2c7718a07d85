/*
 * Simpler two-way version of the coupon list host. The "type" extra set to 1 shows meal coupons,
 * and any other value, including a missing extra, shows regular coupons. Both use four
 * state-filtered tabs. The add button opens the matching editor, and a result of 5 jumps to the
 * first tab, reloads page 1 of the "all" and "pending" lists, and passes result 5 on to this
 * activity's own caller.
 */
package com.dordera.yunniunet.store.Submenu.menu.coupon;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.dordera.yunniunet.store.R;
import com.dordera.yunniunet.store.Submenu.menu.dmoneymanager.MFragmentPagerAdapter;
import com.dordera.yunniunet.store.base.BaseActivity;

public class MyCouponActivity extends BaseActivity {

    private ViewPager viewPager;
    /**
     * Set inside setupPages, so onClick and onActivityResult depend on initView having run first.
     */
    private int type;
    private MyCouponFragment allCouponFragment;
    private MyCouponFragment pendingCouponFragment;
    private MyMealCouponFragment allMealCouponFragment;
    private MyMealCouponFragment pendingMealCouponFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_coupon);
        initView();
        initListeners();
    }

    public void initView() {
        setRightText("添加").setOnClickListener(this);
        TabLayout tabLayout = findViewById(R.id.tbl_mycoupon);
        viewPager = findViewById(R.id.vp_mycoupon);
        MFragmentPagerAdapter adapter = new MFragmentPagerAdapter(getSupportFragmentManager());
        setupPages(adapter);
        viewPager.setAdapter(adapter);
        // With four tabs, a limit of 3 keeps every page alive.
        viewPager.setOffscreenPageLimit(3);
        tabLayout.setupWithViewPager(viewPager);
    }


    private void setupPages(MFragmentPagerAdapter adapter) {
        // Only 1 selects meal coupons, and every other value falls to the coupon branch, so unlike
        // the manager screen there is always a populated pager.
        type = getIntent().getIntExtra("type", -1);
        if (type == 1) {
            setTitleText("我的套餐券");
            allMealCouponFragment = new MyMealCouponFragment().setState("-110");
            pendingMealCouponFragment = new MyMealCouponFragment().setState("1_2_3_4");
            MyMealCouponFragment onlineMealCouponFragment = new MyMealCouponFragment().setState("5");
            MyMealCouponFragment offlineMealCouponFragment = new MyMealCouponFragment().setState("6");
            adapter.addFragment(allMealCouponFragment, "全部");
            adapter.addFragment(onlineMealCouponFragment, "已上线");
            adapter.addFragment(pendingMealCouponFragment, "待上线");
            adapter.addFragment(offlineMealCouponFragment, "已下线");
        } else {
            allCouponFragment = new MyCouponFragment().setState("-110");
            pendingCouponFragment = new MyCouponFragment().setState("1_2_3_4");
            MyCouponFragment onlineFragment = new MyCouponFragment().setState("5");
            MyCouponFragment offlineFragment = new MyCouponFragment().setState("6");
            adapter.addFragment(allCouponFragment, "全部");
            adapter.addFragment(onlineFragment, "已上线");
            adapter.addFragment(pendingCouponFragment, "待上线");
            adapter.addFragment(offlineFragment, "已下线");
            setTitleText("我的优惠券");
        }

    }

    public void initListeners() {

    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.add_bank:
                // The same type test as setupPages, so the editor opened always matches the tabs
                // shown.
                if (type == 1) {
                    Intent intent = new Intent(this, AddAndEditMealCouponActivity.class);
                    startActivityForResult(intent, 1);
                } else {
                    Intent intent = new Intent(this, AddAndEditCouponActivity.class);
                    startActivityForResult(intent, 1);
                }
                break;

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 5 is the code that AddAndEditCouponActivity sets on a successful submit.
        if (resultCode == 5) {//新建成功
            viewPager.setCurrentItem(0);
            if (type == 1) {
                allMealCouponFragment.load(1);
                pendingMealCouponFragment.load(1);
            } else {
                allCouponFragment.load(1);
                pendingCouponFragment.load(1);
            }
            // Forwards the success upward so the screen that opened this list can refresh as well.
            setResult(5);
        }
    }
}
