/*
 * Shows the store's customer lists as two swipeable pages under two tab labels, and closes itself
 * when the back button is pressed. onCreate first runs initViews, which looks up the views and
 * creates both fragments, and then initViewPager, which places those fragments in the pager. Pager
 * position 0 is the dmoney fragment and position 1 is the qrcode fragment; onClick and
 * onPageSelected both depend on this order. Tapping a tab only moves the pager, and the tab colors
 * change in onPageSelected.
 */
package com.dordera.yunniunet.store.Submenu.menu.customer;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.dordera.yunniunet.store.R;
import com.dordera.yunniunet.store.Submenu.menu.dmoneymanager.MFragmentPagerAdapter;
import com.dordera.yunniunet.store.base.BaseActivity;

import java.util.ArrayList;

/**
 * 类描述：店铺的客户信息
 */
public class CustomerInfoActivity extends BaseActivity implements ViewPager.OnPageChangeListener{
    private TextView titleTextView;//标题
    private TextView qrcodeTab;//二维码激活标题
    private TextView dmoneyTab;//领取点米标题
    /**
     * Holds the two fragments through MFragmentPagerAdapter; the page index is the position in the
     * fragments list.
     */
    private ViewPager viewPager;
    private MFragmentPagerAdapter pagerAdapter;
    private ArrayList<Fragment> fragments;
    private FragmentManager fragmentManager;
    private QrcodeActivateCustomerFragment qrcodeFragment;
    private ReceiveDmoneyCustomerFragment dmoneyFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initViews must run before initViewPager, because initViewPager uses the fragments, the
        // fragmentManager and dmoneyTab that initViews creates.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_info);
        initViews();
        initViewPager();
    }

    /**
     * 初始化控件
     */
    public void initViews(){
        // Kept for the pager adapter; it is the support manager because the fragments are
        // support-library Fragments.
        fragmentManager = getSupportFragmentManager();
        titleTextView = findViewById(R.id.title_textview);
        titleTextView.setText("本店客户信息");

        // The activity itself is the click listener; onClick below handles the back button and
        // both tabs by view id.
        findViewById(R.id.back_button).setOnClickListener(this);

        viewPager = findViewById(R.id.vp_ic);
        qrcodeFragment = new QrcodeActivateCustomerFragment();
        dmoneyFragment = new ReceiveDmoneyCustomerFragment();
        qrcodeTab = findViewById(R.id.tv_ic_qrcode);
        dmoneyTab = findViewById(R.id.tv_ic_dmoney);

        qrcodeTab.setOnClickListener(this);
        dmoneyTab.setOnClickListener(this);
    }

    /**
     * 初始化ViewPager
     */
    public void initViewPager(){

        // The order of these adds sets the page indices: dmoney at 0 and qrcode at 1, which the
        // onClick ids and onPageSelected positions must match.
        fragments = new ArrayList<>();
        fragments.add(dmoneyFragment);
        fragments.add(qrcodeFragment);
        pagerAdapter = new MFragmentPagerAdapter(fragmentManager,fragments);
        viewPager.setAdapter(pagerAdapter);

        viewPager.addOnPageChangeListener(this);
        // The first highlight is applied directly on the next line instead of through
        // onPageSelected; qrcodeTab keeps whatever color the layout gives it until a page change.
        viewPager.setCurrentItem(0);//设置默认是第一项
        dmoneyTab.setTextColor(ContextCompat.getColor(this, R.color.theme_blue));
    }

    @Override
    public void onClick(View v) {
        // Tab taps only change the page; the colors are updated later by onPageSelected, so
        // tapping the current tab changes nothing visible.
        switch (v.getId()){
            case R.id.tv_ic_dmoney:
                viewPager.setCurrentItem(0);
                break;
            case R.id.tv_ic_qrcode:
                viewPager.setCurrentItem(1);
                break;
            case R.id.back_button:
                finish();
                break;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // One tab becomes theme_blue and the other mybank_gray; a position other than 0 or 1
        // leaves both colors unchanged.
        if(position == 0){
            dmoneyTab.setTextColor(ContextCompat.getColor(this, R.color.theme_blue));
            qrcodeTab.setTextColor(ContextCompat.getColor(this, R.color.mybank_gray));
        }
        if(position == 1){
            qrcodeTab.setTextColor(ContextCompat.getColor(this, R.color.theme_blue));
            dmoneyTab.setTextColor(ContextCompat.getColor(this, R.color.mybank_gray));
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
