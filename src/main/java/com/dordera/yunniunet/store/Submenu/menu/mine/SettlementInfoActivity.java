/*
 * Shows the details of one coupon collection, all taken from string extras on the starting intent:
 * store name, user phone, paid amount, income and order time. The back button closes the screen,
 * and nothing is loaded from the network.
 */
package com.dordera.yunniunet.store.Submenu.menu.mine;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.dordera.yunniunet.store.R;
import com.dordera.yunniunet.store.base.BaseActivity;

public class SettlementInfoActivity extends BaseActivity {

    private TextView titleView, shopNameView, amountView, userTelView, checkTimeView, incomeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settlement_info);
        initView();
        initData();
    }

    public void initView() {
        titleView = (TextView) findViewById(R.id.title_textview);
        titleView.setText("收券详情");
        findViewById(R.id.back_button).setOnClickListener(this);
        shopNameView = (TextView) findViewById(R.id.shopName_textView);
        amountView = (TextView) findViewById(R.id.tv_show_aMoney);
        userTelView = (TextView) findViewById(R.id.tv_user_tel);
        checkTimeView = (TextView) findViewById(R.id.tv_check_time);
        incomeView = (TextView) findViewById(R.id.tv_commodity_income);
        findViewById(R.id.back_button).setOnClickListener(this);
    }

    /**
     * Each extra is applied only when it is non-empty, so a missing or blank value leaves the
     * layout's default text. The amount gets the coupon unit label appended and the income gets
     * "元"; for example, an incoming extra of "30" is shown as "30元".
     */
    public void initData() {
        if (!TextUtils.isEmpty(getIntent().getStringExtra("bsName"))) {
            shopNameView.setText(getIntent().getStringExtra("bsName"));
        }
        if (!TextUtils.isEmpty(getIntent().getStringExtra("userTel"))) {
            userTelView.setText(getIntent().getStringExtra("userTel"));
        }
        if (!TextUtils.isEmpty(getIntent().getStringExtra("payAmoney"))) {
            amountView.setText(getIntent().getStringExtra("payAmoney") + "云牛券");
        }
        if (!TextUtils.isEmpty(getIntent().getStringExtra("incoming"))) {
            incomeView.setText(getIntent().getStringExtra("incoming") + "元");
        }
        if (!TextUtils.isEmpty(getIntent().getStringExtra("orderTime"))) {
            checkTimeView.setText(getIntent().getStringExtra("orderTime"));
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_button:
                finish();
                break;
        }
    }
}
