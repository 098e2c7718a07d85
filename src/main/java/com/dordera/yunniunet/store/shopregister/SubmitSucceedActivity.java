/*
 * Shows a confirmation screen after a submission, and sends the user to the welcome screen from
 * both the on-screen back button and the system back key.
 */
package com.dordera.yunniunet.store.shopregister;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dordera.yunniunet.store.R;
import com.dordera.yunniunet.store.base.BaseActivity;
import com.dordera.yunniunet.store.login.WelcomeActivity;

public class SubmitSucceedActivity extends BaseActivity {
	private TextView	titleView;
	private Intent		welcomeIntent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_submit_succeed);

		initViews();
		initData();

	}

	public void initViews() {
		titleView = (TextView) findViewById(R.id.title_textview);
		titleView.setText("操作提示");
		findViewById(R.id.back_button).setOnClickListener(this);
		// NEW_TASK with CLEAR_TASK clears the task the welcome screen starts into, so with the
		// default task affinity this screen and those before it are removed.
		welcomeIntent = new Intent(this, WelcomeActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);
	}

	public void initData() {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.back_button :
			startActivity(welcomeIntent);
			break;
			default :
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// super is not called, so back does not just finish this screen; it opens the welcome
		// screen.
		startActivity(welcomeIntent);
	}
}
