/*
 * Shows a fixed success screen titled 操作提示 whose only action is the back button, which closes it;
 * initData does nothing.
 */
package com.dordera.yunniunet.store.Submenu.menu.consumptionverification;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dordera.yunniunet.store.R;
import com.dordera.yunniunet.store.base.BaseActivity;

/**
 * 操作成功
 */
public class OperateSucceedActivity extends BaseActivity {
    private TextView titleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_operate_succeed);
        initView();
        initData();
    }

    public void initView() {
        // Passing this as the listener only compiles if BaseActivity is a View.OnClickListener;
        // onClick below handles the back button.
        findViewById(R.id.back_button).setOnClickListener(this);
        titleView = (TextView) findViewById(R.id.title_textview);
        titleView.setText("操作提示");
    }

    public void initData() {

    }

    @Override
    public void onClick(View v) {
        // Only back_button is handled; clicks from any other id do nothing.
        switch (v.getId()){
            case R.id.back_button:
                finish();
                break;
        }
    }
}
