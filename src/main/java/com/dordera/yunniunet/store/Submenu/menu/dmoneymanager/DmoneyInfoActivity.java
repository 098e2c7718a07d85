/*
 * Shows two pages in a ViewPager, a GiveDmoneyFragment and a RechargeDmoneyFragment, with two tab
 * labels above them. Tapping a label only moves the pager. The page-change callback then recolours
 * the labels, so taps and swipes end in the same highlight state. initViews runs before initData
 * in onCreate because it binds every view and builds the pager.
 */
package com.dordera.yunniunet.store.Submenu.menu.dmoneymanager;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.dordera.yunniunet.store.R;
import com.dordera.yunniunet.store.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 *说明：明细
 */
public class DmoneyInfoActivity extends BaseActivity implements ViewPager.OnPageChangeListener{
	private ViewPager viewPager;
	private Context context;
	private TextView titleView;
	private TextView tvGive;
	private TextView tvRecharge;

	/**
	 * Order matters: index 0 is the give page and index 1 the recharge page, and both onClick and
	 * onPageSelected rely on these positions.
	 */
	private List<Fragment> fragments;
	private FragmentManager fragmentManager;

	private int currentPage=0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dmoney_info);
		initViews();
		initData();
	}

	public void initViews() {
		context=DmoneyInfoActivity.this;
		titleView=findViewById(R.id.title_textview);
		titleView.setText("明细");
		findViewById(R.id.back_button).setOnClickListener(this);
		
		tvRecharge=findViewById(R.id.tv_di_recharge);
		tvGive=findViewById(R.id.tv_di_give);

		tvRecharge.setOnClickListener(this);
		tvGive.setOnClickListener(this);

		viewPager=findViewById(R.id.vp_di);

		fragments=new ArrayList<>();
		fragments.add(new GiveDmoneyFragment());
		fragments.add(new RechargeDmoneyFragment());

		fragmentManager=getSupportFragmentManager();
		viewPager.setAdapter(new MFragmentPagerAdapter(fragmentManager,fragments));

		// The page listener is added only a few steps later, so this initial selection never
		// reaches onPageSelected. For that reason the give label is coloured by hand just below.
		viewPager.setCurrentItem(0);

		tvGive.setTextColor(getResources().getColor(R.color.theme_blue));

		viewPager.addOnPageChangeListener(this);
	}



	public void initData() {

	}

	/**
	 * Label taps just change the pager position; the colour change happens afterwards in
	 * onPageSelected. The back button closes the screen without setting a result.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_di_give:
			viewPager.setCurrentItem(0);
			break;
			case R.id.tv_di_recharge:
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

	/**
	 * Reached from both swipes and label taps. Positions other than 0 and 1 would leave the
	 * colours unchanged, but with two fragments only those two occur.
	 */
	@Override
	public void onPageSelected(int position) {
		switch (position){
			case 0:
				tvGive.setTextColor(getResources().getColor(R.color.theme_blue));
				tvRecharge.setTextColor(getResources().getColor(R.color.mybank_gray));
				break;
			case 1:
				tvGive.setTextColor(getResources().getColor(R.color.mybank_gray));
				tvRecharge.setTextColor(getResources().getColor(R.color.theme_blue));
				break;
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}
}
