/*
 * A menu screen with three order rows; tapping a row opens OrderListActivity with that row's
 * number as the "type" int extra. initView wires the rows, onClick maps each row id to 0, 1 or 2,
 * and openOrderList builds and starts the intent.
 */
package com.dordera.yunniunet.store.Submenu.menu.allorder;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dordera.yunniunet.store.R;
import com.dordera.yunniunet.store.base.BaseActivity;

/**
 * 所有订单: opens OrderListActivity with type 0 (验证消费券), 1 (直接收单) or 2 (验证商品券).
 */
public class AllOrderActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_order);
        initView();
    }

    public void initView() {
        setTitleText("所有订单");
        // The activity itself is the listener for all three rows, so onClick below handles every
        // tap.
        findViewById(R.id.tv_verification_order).setOnClickListener(this);
        findViewById(R.id.tv_direct_order).setOnClickListener(this);
        findViewById(R.id.tv_food_order).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // BaseActivity's own click handling runs first; ids other than the three rows fall through
        // the switch and do nothing here.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tv_verification_order:
                openOrderList(0);
                break;
            case R.id.tv_direct_order:
                openOrderList(1);
                break;
            case R.id.tv_food_order:
                openOrderList(2);
                break;
        }
    }

    private void openOrderList(int type) {
        Intent intent = new Intent(this, OrderListActivity.class);
        // OrderListActivity gets the choice only through this "type" int extra.
        intent.putExtra("type", type);
        startActivity(intent);
    }
}
