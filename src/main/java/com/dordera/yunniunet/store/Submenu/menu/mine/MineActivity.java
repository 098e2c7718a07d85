/*
 * Shows the store name and a menu of store-settings entries that each open their own screen, plus
 * a logout button guarded by a confirmation dialog. One PromptDialog is created in initViews, and
 * this activity acts as both its yes and no listener. Choosing yes clears the stored session
 * values in UserPrefs, cancels notifications and restarts at WelcomeActivity in a fresh task.
 */
package com.dordera.yunniunet.store.Submenu.menu.mine;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dordera.yunniunet.store.R;
import com.dordera.yunniunet.store.base.BaseActivity;
import com.dordera.yunniunet.store.common.utils.AppHelper;
import com.dordera.yunniunet.store.common.utils.PromptDialog;
import com.dordera.yunniunet.store.common.utils.UserPrefs;
import com.dordera.yunniunet.store.login.WelcomeActivity;

/**
 * 个人中心界面
 */
public class MineActivity extends BaseActivity implements
        PromptDialog.OnNoClickListener,
        PromptDialog.OnYesClickListener
{
    /** View */
    private Context context;
    private TextView titleTextView;
    private TextView nameTextView;
    private RelativeLayout employeesEntry;
    private RelativeLayout modifyPasswordEntry;

    /**
     * Created once in initViews and reused; its message is set each time the exit button is
     * pressed.
     */
    private PromptDialog logoutDialog;

    /** String */
    private String shopName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mine);
        initViews();
        initData();
    }

    public void initViews() {
        context = this;
        logoutDialog = new PromptDialog(this);
        logoutDialog.setNoListener(this);
        logoutDialog.setYesListener(this);

        titleTextView = (TextView) findViewById(R.id.title_textview);
        titleTextView.setText("店铺信息");

        findViewById(R.id.back_button).setOnClickListener(this);
        findViewById(R.id.bt_main_exit).setOnClickListener(this);
        findViewById(R.id.rl_mine_modifypassword).setOnClickListener(this);
        findViewById(R.id.rl_mine_photo).setOnClickListener(this);
        findViewById(R.id.rl_mine_introduce).setOnClickListener(this);
        findViewById(R.id.rl_mine_tel).setOnClickListener(this);
        findViewById(R.id.rl_mine_contacts).setOnClickListener(this);
        findViewById(R.id.rl_mine_employees).setOnClickListener(this);

        employeesEntry = (RelativeLayout) findViewById(R.id.rl_mine_employees);
        modifyPasswordEntry = (RelativeLayout) findViewById(R.id.rl_mine_modifypassword);

        nameTextView = (TextView) findViewById(R.id.tv_mine_name);
    }

    /**
     * 控制可见
     */
    public void initData() {
        // When an employees id is stored, the employee-management and change-password entries are
        // hidden; otherwise both stay as laid out.
        if (!TextUtils.isEmpty(UserPrefs.getInstance().getEmployeesId())) {
            employeesEntry.setVisibility(View.GONE);
            modifyPasswordEntry.setVisibility(View.GONE);
        }
        shopName = UserPrefs.getInstance().getStoreName();
        // The name is read from UserPrefs, not fetched from the server.
        nameTextView.setText(shopName);
    }

    @Override
    public void onClick(View v) {
        // Stays null for back, exit and unknown ids, so only the menu entries start a screen.
        Intent intent = null;
        switch (v.getId()) {
            case R.id.back_button:
                finish();
                break;
            case R.id.rl_mine_photo:
                intent = new Intent(this, ShopPhotoActivity.class);
                break;
            case R.id.rl_mine_introduce:
                intent = new Intent(this, ShopIntroduceActivity.class);
                break;
            case R.id.rl_mine_tel:
                intent = new Intent(this, ShopTelActivity.class);
                break;
            case R.id.rl_mine_contacts:
                intent = new Intent(this, ContactsActivity.class);
                break;
            case R.id.rl_mine_employees:
                intent = new Intent(this, EmployeesActivity.class);
                break;
            case R.id.rl_mine_modifypassword:
                intent = new Intent(this, ModifyPasswordActivity.class);
                break;
            case R.id.bt_main_exit:
                logoutDialog.setMessage("确认退出？");
                logoutDialog.show();
                break;
            default:
                break;
        }

        if (intent != null)
            startActivity(intent);
    }

    @Override
    public void onNoClicked() {
        logoutDialog.dismiss();
    }

    /** 退出登录 */
    @Override
    public void onYesClicked() {
        // Each stored session value is overwritten one by one, including the push counter that
        // MessageCenterActivity also zeroes.
        UserPrefs.getInstance().setBsId("");
        UserPrefs.getInstance().setUserId("");
        UserPrefs.getInstance().setUserTel("");
        UserPrefs.getInstance().setAccessToken("");
        UserPrefs.getInstance().setRefreshToken("");
        UserPrefs.getInstance().setAlias(false);
        UserPrefs.getInstance().setEmployeesId("");
        UserPrefs.getInstance().setMessageNumber(0);

        AppHelper.cancelAllNotifications(context);

        // CLEAR_TASK combined with NEW_TASK empties the current task, so Back cannot return to
        // this or any earlier screen after logout.
        Intent login = new Intent(context, WelcomeActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_NEW_TASK);

        // The dialog is dismissed before finish so its window does not outlive the activity.
        logoutDialog.dismiss();
        startActivity(login);
        finish();
    }
}
