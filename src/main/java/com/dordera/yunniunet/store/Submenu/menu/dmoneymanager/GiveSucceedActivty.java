/*
 * Shows a fixed confirmation screen with a set title and message, and its only action is the back
 * button, which closes the activity. The layout must be set before initViews, because initViews
 * looks up its views in that layout.
 */
package com.dordera.yunniunet.store.Submenu.menu.dmoneymanager;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dordera.yunniunet.store.R;
import com.dordera.yunniunet.store.base.BaseActivity;

public class GiveSucceedActivty extends BaseActivity{
    private TextView titleView;
    private TextView messageView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_operate_succeed);
        initViews();
        initData();
    }

    @Override
    public void initViews() {
        titleView = findViewById(R.id.title_textview);
        titleView.setText("操作提示");
        findViewById(R.id.back_button).setOnClickListener(this);
        messageView = findViewById(R.id.tv_op_info);
        messageView.setText("恭喜您，您的云票送出成功");
        findViewById(R.id.back_button).setOnClickListener(this);
    }

    @Override
    public void initData() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.back_button:
                // Finishing returns the user to whichever screen started this activity.
                finish();
                break;
        }
    }
}
