/*
 * Shows a fixed confirmation screen after a recharge: it sets the title text, loads no data, and
 * closes when the back button is tapped.
 */
package com.dordera.yunniunet.store.Submenu.menu.dmoneymanager;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dordera.yunniunet.store.R;
import com.dordera.yunniunet.store.base.BaseActivity;

public class RechargeSuccessActivity extends BaseActivity {
    private TextView titleView;//标题
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recharge_success);
        initView();
        initData();
    }

    @Override
    public void initView() {
        titleView= findViewById(R.id.title_textview);
        titleView.setText("操作提示");
        // The activity is its own click listener. onClick handles only the back button and
        // finishes the activity, returning to the previous screen.
        findViewById(R.id.back_button).setOnClickListener(this);
    }

    @Override
    public void initData() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.back_button:
                finish();
                break;
        }
    }
}
