/*
 * Only sets activity_my_meal_coupon as its content view, and holds no state or logic beyond
 * BaseActivity.
 */
package com.dordera.yunniunet.store.Submenu.menu.coupon;

import android.os.Bundle;

import com.dordera.yunniunet.store.R;
import com.dordera.yunniunet.store.base.BaseActivity;

/**
 * 套餐卷页面
 */

public class MyMealCouponActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_meal_coupon);
    }
}
