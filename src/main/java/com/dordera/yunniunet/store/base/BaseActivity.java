/*
 * Gives every screen the shared title bar behaviour: setContentView wires the back button once the
 * layout is inflated, and setTitleText and setRightText fill the bar. The class itself is the back
 * button's click listener, so a subclass that overrides onClick must call super to keep back
 * working. The other helpers stand alone, and the init methods are empty hooks.
 */
package com.dordera.yunniunet.store.base;

import android.app.Activity;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.dordera.yunniunet.store.R;

/**
 * Base of the app's screens. Each screen draws its own title bar (layout title_bar): back_button
 * finishes the screen, title_textview holds the title and add_bank is the right-hand action.
 */
public class BaseActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Looked up after the layout is set; a layout without back_button simply gets no back
        // handling.
        View back = findViewById(R.id.back_button);
        if (back != null) {
            back.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back_button) {
            finish();
        }
    }

    public void setTitleText(String title) {
        TextView titleView = findViewById(R.id.title_textview);
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Shows the title bar's right-hand item with the given text and returns it.
     */
    public View setRightText(String text) {
        TextView right = findViewById(R.id.add_bank);
        // The layout must contain add_bank, since the view is used unchecked.
        right.setText(text);
        right.setVisibility(View.VISIBLE);
        return right;
    }

    public void setStatusBarColor(Activity activity, int colorResId) {
        // On earlier versions the call is skipped and the bar keeps its colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().setStatusBarColor(ContextCompat.getColor(activity, colorResId));
        }
    }

    public String getStringById(int resId) {
        return getResources().getString(resId);
    }

    /**
     * Empty hooks; nothing in this class calls them.
     */
    public void initViews() {
    }

    public void initView() {
    }

    public void initData() {
    }
}
