/*
 * Shows the photo-view layout with its title set, while its data and click hooks do nothing.
 * SelectPhotoActivity inflates the same layout for its preview popup.
 */
package com.dordera.yunniunet.store.shopregister;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dordera.yunniunet.store.R;
import com.dordera.yunniunet.store.base.BaseActivity;

public class ShowPhotoActivity extends BaseActivity {
	TextView	titleView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_photo);
		initViews();
		initData();
	}

	public void initViews() {
		titleView = (TextView) findViewById(R.id.title_textview);
		titleView.setText("选择图片");
	}

	public void initData() {}

	@Override
	public void onClick(View v) {}

}
