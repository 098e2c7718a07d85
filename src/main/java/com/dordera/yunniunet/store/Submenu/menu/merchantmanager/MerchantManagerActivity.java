/*
 * Shows the goods management menu. It reads the bsId and requests the first page of goods only to
 * display the total record count, and it opens the add or list screen on tap. Both screens are
 * started for result with request code 1. A result code of 5 on return triggers a fresh count, so
 * a child screen that changes goods must finish with that code for the total to update.
 */
package com.dordera.yunniunet.store.Submenu.menu.merchantmanager;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.dordera.yunniunet.store.R;
import com.dordera.yunniunet.store.Submenu.menu.merchantmanager.entity.GoodsEntity;
import com.dordera.yunniunet.store.base.BaseActivity;
import com.dordera.yunniunet.store.common.utils.ToastUtils;
import com.dordera.yunniunet.store.common.utils.UserPrefs;
import com.dordera.yunniunet.store.http.HttpClient;
import com.dordera.yunniunet.store.http.ErrorCallback;
import com.dordera.yunniunet.store.http.ResponseCallback;
import com.dordera.yunniunet.store.http.status.ErrorCodeChecker;
import com.dordera.yunniunet.store.http.token.AccessTimeOut;

import java.util.LinkedHashMap;
import java.util.Map;

//商品管理
public class MerchantManagerActivity extends BaseActivity{

    private Context context;
    private TextView totalView;
    private TextView titleView;

    /**
     * Sent with each count request; it is read in initData before loadTotalCount runs.
     */
    private String bsId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_merchant_manager);
        initViews();
        initData();
    }

    @Override
    public void initViews() {
        findViewById(R.id.rl_merchant_add).setOnClickListener(this);
        findViewById(R.id.rl_merchant_list).setOnClickListener(this);
        findViewById(R.id.back_button).setOnClickListener(this);

        titleView = findViewById(R.id.title_textview);
        totalView = findViewById(R.id.tv_goods_sum);

    }

    @Override
    public void initData() {
        bsId = UserPrefs.getInstance().getBsId();
        // context is assigned here rather than in initViews. It must be set before loadTotalCount,
        // because the request and its callbacks use it.
        context = this;
        titleView.setText("商品管理");

        loadTotalCount();
    }

    @Override
    public void onClick(View v) {
        // intent stays null for the back button, so only the two menu rows start a screen.
        Intent intent = null;
        switch(v.getId()){
            case R.id.rl_merchant_add:
                intent = new Intent(this,AddMerchantActivity.class);
                break;
            case R.id.rl_merchant_list:
                intent = new Intent(this,MerchantListActivity.class);
                break;
            case R.id.back_button:
                finish();
                break;
        }

        if(intent != null){
            startActivityForResult(intent, 1);
        }
    }

    /**
     * Requests page 1 with the same "-110" text for name and states that MerchantListActivity
     * sends when its search box is empty, and reads only totalRecord from the reply. An empty
     * total leaves the previous text in place. A token error retries after login through
     * AccessTimeOut or closes the screen if login fails, and a request error clears the count and
     * shows the message.
     */
    private void loadTotalCount(){
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("bsId",bsId);
        params.put("eTicketName","-110");
        params.put("states","-110");
        params.put("pageNo","1");
        params.put("pageSize","10");

        HttpClient.request(context,"get","https://service.shop.example/stores/stores","/ETicketService/getETicketRecords",params,GoodsEntity.class,new ResponseCallback() {
            @Override
            public void onResponse(Object obj) {
                if (obj != null) {
                    GoodsEntity entity = (GoodsEntity) obj;
                    String status = entity.getStatus();
                    if ("1".equals(status)) {
                        if (!TextUtils.isEmpty(entity.getData().getTotalRecord())) {
                            totalView.setText(entity.getData().getTotalRecord());
                        }
                    } else if (ErrorCodeChecker.isTokenError(status)) {
                        new AccessTimeOut(context) {
                            @Override
                            public void reRequest() {
                                MerchantManagerActivity.this.loadTotalCount();
                            }

                            @Override
                            public void reLoginError() {
                                MerchantManagerActivity.this.finish();
                            }
                        }.loginToken(0);
                    }
                }
            }
        }, new ErrorCallback() {
            @Override
            public void error(String msg) {
                ToastUtils.showToast(context, msg);
                totalView.setText("");
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // requestCode is not checked, so any child returning result code 5 refreshes the count.
        if(resultCode == 5){
            loadTotalCount();
        }
    }
}
