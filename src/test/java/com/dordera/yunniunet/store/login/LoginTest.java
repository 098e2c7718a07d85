/*
 * Drives the store app's sign-in flows end to end against an in-process stub backend: password
 * log-in, store choice, employee log-in, WeChat authorisation and phone binding, password reset,
 * token refresh and the dashboard's entries. Each test works real activities through the helpers
 * inherited from AppTestCase (launch, type, tap, settle), then checks the next started intent, the
 * last toast, the UserPrefs singleton and the stub's tables. Steps inside a test build on each
 * other: a later log-in screen reads what an earlier one kept in UserPrefs. Started intents are
 * also taken from one queue in order, so an extra start between steps shifts what later nextIntent
 * calls return.
 */
package com.dordera.yunniunet.store.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dordera.yunniunet.store.AppTestCase;
import com.dordera.yunniunet.store.MainActivity;
import com.dordera.yunniunet.store.R;
import com.dordera.yunniunet.store.common.utils.UserPrefs;
import com.dordera.yunniunet.store.shopregister.PhoneRegisterActivity;
import com.dordera.yunniunet.store.shopregister.RegisterShopActivity;
import com.dordera.yunniunet.store.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import stubserver.AuthApi;
import stubserver.Backend;
import stubserver.MineApi;
import stubserver.WalletApi;

public class LoginTest extends AppTestCase {

    /**
     * Holds the log-in screen most recently launched by logInWith or openNewPasswordDialog, so
     * tests can check its finishing state and fields after the helper returns.
     */
    private WelcomeActivity welcome;

    /**
     * Launches a fresh log-in screen on every call, so one test can log in several times, each on
     * its own screen; the result is read afterwards from the started intents, toasts or dialogs.
     */
    private void logInWith(String phone, String password) {
        welcome = launch(WelcomeActivity.class);
        type(welcome, R.id.et_login_phone, phone);
        type(welcome, R.id.et_login_password, password);
        tap(welcome, R.id.bt_login);
    }

    /**
     * Builds an insertion-ordered map from alternating key and value arguments; for example
     * row("bsId", "10002", "uid", u) gives {bsId=10002, uid=u}. Keys must be strings, and an odd
     * argument count throws ArrayIndexOutOfBoundsException when the loop reads past the last key.
     */
    private static Map<String, Object> row(Object... keyValues) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            row.put((String) keyValues[i], keyValues[i + 1]);
        }
        return row;
    }

    /** The WeChat app answering an auth request: WXEntryActivity started with the SDK's reply. */
    private void weChatReplies(int errCode, String code) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        Bundle bundle = new Bundle();
        // Serialises the response fields into the bundle, so the entry activity reads back the
        // same errCode and code.
        resp.toBundle(bundle);
        String content = "weixin://sendresp";
        // The extras reproduce the message the WeChat app sends. The checksum is computed from the
        // same content string, SDK version and package that are passed alongside it, so those
        // three values must stay in step.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WXEntryActivity.class).putExtras(bundle)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_content", content)
                .putExtra("_mmessage_sdkVersion", Build.SDK_INT)
                .putExtra("_mmessage_appPackage", "com.tencent.mm")
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(content, Build.SDK_INT, "com.tencent.mm"));
        // Starting the entry activity with this intent plays the part of the WeChat app returning
        // to this app.
        launch(WXEntryActivity.class, intent);
    }

    /**
     * WeChat log-in goes on asynchronously after the entry activity handles the reply, so this
     * polls until the application records a started activity. Peeking leaves that start queued for
     * the caller's nextIntent.
     */
    private void awaitNextScreen() {
        waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
    }

    @Test
    public void passwordLogInKeepsTheAccountAndOpensTheDashboard() {
        logInWith(OWNER_TEL, OWNER_PASSWORD);
        Intent main = nextIntent();
        // The flag is tested with a bit mask because other flags may be set on the same intent.
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(welcome.isFinishing());
        UserPrefs prefs = UserPrefs.getInstance();
        // For the owner, bsId and userId both equal OWNER_UID and employeesId stays empty; an
        // employee session differs in that id.
        assertEquals(OWNER_UID, prefs.getBsId());
        assertEquals(OWNER_UID, prefs.getUserId());
        assertEquals("", prefs.getEmployeesId());
        assertEquals("云牛小店", prefs.getStoreName());
        assertEquals(OWNER_TEL, prefs.getUserName());
        // The token's value comes from the stub and is not predictable, so only its presence is
        // asserted.
        assertFalse(prefs.getAccessToken().isEmpty());
        // the next log-in screen offers the kept account
        WelcomeActivity again = launch(WelcomeActivity.class);
        // Both fields are prefilled from what the successful log-in kept in UserPrefs.
        assertEquals(OWNER_TEL, text(again, R.id.et_login_phone));
        assertEquals(OWNER_PASSWORD, text(again, R.id.et_login_password));
        tap(again, R.id.tv_register);
        assertEquals(PhoneRegisterActivity.class.getName(), nextIntent().getComponent().getClassName());
    }

    @Test
    public void wrongPasswordShowsTheServersMessageAndStays() {
        logInWith(OWNER_TEL, "abc99999");
        // The toast repeats the message text the stub returns for a bad password; no screen opens
        // and no token is stored.
        assertEquals("手机号或密码错误", lastToast());
        assertNull(nextIntent());
        assertFalse(welcome.isFinishing());
        assertEquals("", UserPrefs.getInstance().getAccessToken());
    }

    @Test
    public void storeChoiceAfterLogIn() {
        // a second store of the owner, still in review: several stores open the choice dialog
        backend.db.insert("stores", null, row("bsId", "10002", "uid", OWNER_UID, "storeName", "二号店", "state", "3"));
        // Paired with the stores row above, so the owner now has two stores; state "3" is the
        // value this test expects to route to the review screen.
        backend.db.insert("accounts", null, row("uid", OWNER_UID, "bsId", "10002", "employeesId", "", "loginState", "1"));
        logInWith(OWNER_TEL, OWNER_PASSWORD);
        // With more than one store the log-in stops at a choice dialog; items keep insert order,
        // so the seeded store is item 0 and the new one item 1.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView stores = dialog.getListView();
        assertEquals("云牛小店", stores.getAdapter().getItem(0));
        assertEquals("二号店", stores.getAdapter().getItem(1));
        // Picking position 1 only selects the second store; the positive button confirms the
        // choice.
        stores.performItemClick(stores, 1, 1);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        Intent review = nextIntent();
        assertEquals(WaitCheckActivity.class.getName(), review.getComponent().getClassName());
        assertEquals("10002", review.getStringExtra("bsId"));
        // Going to review does not enter the store, so no bsId is stored even though the log-in
        // succeeded.
        assertEquals("", UserPrefs.getInstance().getBsId());

        // a user without any store goes to open one
        backend.db.insert("users", "uid", row("uTel", "13900000001", "password", "xyz12345"));
        logInWith("13900000001", "xyz12345");
        Intent open = nextIntent();
        assertEquals(RegisterShopActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("13900000001", open.getStringExtra("utel"));
        assertEquals(backend.db.find("users", "uTel", "13900000001").get("uid"), open.getStringExtra("uid"));
    }

    @Test
    public void employeeLogInShowsTheEmployeeAndNoBranches() {
        // The employee is attached to the owner's store, so the employee session carries the
        // owner's bsId.
        MineApi.addEmployee(backend, backend.db.find("stores", "bsId", OWNER_UID), "cashier01", "收银员小李同学", "pass1234");
        logInWith("cashier01", "pass1234");
        Activity main = next();
        assertEquals(OWNER_UID, UserPrefs.getInstance().getBsId());
        // The dashboard shows the employee's own name here, where an owner sees the store name.
        assertEquals("收银员小李同学", text(main, R.id.member_name));
        // Besides being invisible, the branch entry starts nothing when clicked, which the null
        // intent below confirms.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.layout_branch_manager).getVisibility());
        main.findViewById(R.id.layout_branch_manager).performClick();
        assertNull(nextIntent());
    }

    @Test
    public void weChatLogInBindsAnUnknownAccountAndEntersABoundOne() {
        welcome = launch(WelcomeActivity.class);
        // The button only sends the auth request; the reply arrives through weChatReplies.
        tap(welcome, R.id.bt_wechat_login);
        // errCode 0 is the SDK's success code; wechatAuthorize registers this profile with the
        // stub and returns the code the app exchanges.
        weChatReplies(0, AuthApi.wechatAuthorize(backend, "union-1", "微信用户", "http://img.example/head.png"));
        awaitNextScreen();
        // An unbound union id leads to the bind screen, and the profile is passed along in extras
        // for the binding call.
        Intent bind = nextIntent();
        assertEquals(BindWechatActivity.class.getName(), bind.getComponent().getClassName());
        assertEquals("union-1", bind.getStringExtra("unionId"));
        assertEquals("微信用户", bind.getStringExtra("nickName"));
        assertEquals("http://img.example/head.png", bind.getStringExtra("headImageUrl"));

        // a cancelled authorisation reaches the screen too
        weChatReplies(-2, null);
        assertEquals("微信授权失败", lastToast());

        // Binding union-1 to the owner's user row makes the same authorisation log straight in; an
        // empty head image URL is accepted.
        backend.db.find("users", "uid", OWNER_UID).put("unionId", "union-1");
        weChatReplies(0, AuthApi.wechatAuthorize(backend, "union-1", "微信用户", ""));
        awaitNextScreen();
        assertEquals(MainActivity.class.getName(), nextIntent().getComponent().getClassName());
        assertEquals(OWNER_UID, UserPrefs.getInstance().getBsId());
        assertEquals(OWNER_TEL, UserPrefs.getInstance().getUserName());
    }

    /**
     * Opens the bind screen as the WeChat flow would, with a union id that no user row holds yet.
     */
    private BindWechatActivity openBindScreen() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BindWechatActivity.class)
                .putExtra("unionId", "union-2").putExtra("nickName", "小王").putExtra("headImageUrl", "");
        return launch(BindWechatActivity.class, intent);
    }

    @Test
    public void bindingAPhoneLogsInToTheStore() {
        BindWechatActivity bind = openBindScreen();
        type(bind, R.id.et_pr_phone, OWNER_TEL);
        // Requesting a code disables the button and shows a countdown label, so the code cannot be
        // asked for again at once.
        tap(bind, R.id.bt_pr_obtaincode);
        assertEquals("验证码已发送", lastToast());
        assertFalse(bind.findViewById(R.id.bt_pr_obtaincode).isEnabled());
        assertTrue(text(bind, R.id.bt_pr_obtaincode).endsWith("秒后重发"));
        // lastSmsCode returns the code the stub issued for this phone, standing in for reading the
        // SMS.
        type(bind, R.id.et_pr_code, backend.lastSmsCode(OWNER_TEL));
        tap(bind, R.id.bt_pr_next);
        assertEquals(MainActivity.class.getName(), nextIntent().getComponent().getClassName());
        // Binding writes the union id and nickname from the screen's extras onto the owner's user
        // row, then logs in to the owner's store.
        Map<String, Object> owner = backend.db.find("users", "uid", OWNER_UID);
        assertEquals("union-2", owner.get("unionId"));
        assertEquals("小王", owner.get("nickName"));
        assertEquals(OWNER_UID, UserPrefs.getInstance().getBsId());
        assertEquals(OWNER_TEL, UserPrefs.getInstance().getUserName());
    }

    @Test
    public void anEmptyStoreListOffersNoStoreToEnter() {
        // Replaces the store-list endpoint for the rest of the test, so both the bind route and
        // the password route get an empty list and show a dialog instead of entering a store.
        backend.on("/BsStoresAccountsService/getStoreListByUid", call -> Backend.ok(new ArrayList<>()));
        BindWechatActivity bind = openBindScreen();
        type(bind, R.id.et_pr_phone, OWNER_TEL);
        tap(bind, R.id.bt_pr_obtaincode);
        type(bind, R.id.et_pr_code, backend.lastSmsCode(OWNER_TEL));
        tap(bind, R.id.bt_pr_next);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        logInWith(OWNER_TEL, OWNER_PASSWORD);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        // Confirming the empty-list dialog starts nothing, and no store id is kept from either
        // route.
        assertNull(nextIntent());
        assertEquals("", UserPrefs.getInstance().getBsId());
    }

    @Test
    public void emptyBindFormSendsNothing() {
        BindWechatActivity bind = openBindScreen();
        // Neither field is filled; then with only the phone typed the same check refuses, so both
        // fields are required.
        tap(bind, R.id.bt_pr_next);
        assertEquals("手机号码或验证码不能为空", lastToast());
        type(bind, R.id.et_pr_phone, OWNER_TEL);
        tap(bind, R.id.bt_pr_next);
        assertEquals("手机号码或验证码不能为空", lastToast());
        assertNull(nextIntent());
        // No binding reached the stub: no user row carries the union id.
        assertNull(backend.db.find("users", "unionId", "union-2"));
    }

    /** From the log-in screen: forgot password, SMS code, and the new-password dialog. */
    private AlertDialog openNewPasswordDialog() {
        // Walks from the log-in screen through the phone step and the SMS code step to the
        // new-password dialog; welcome stays set to this log-in screen so callers can check it
        // afterwards.
        welcome = launch(WelcomeActivity.class);
        type(welcome, R.id.et_login_phone, OWNER_TEL);
        tap(welcome, R.id.tv_forget_password);
        ShadowDialog.getLatestDialog().findViewById(R.id.next).performClick();
        AlertDialog codeDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The code dialog shows the phone typed on the log-in screen, which is where the reset
        // takes its number from.
        assertEquals(OWNER_TEL, ((TextView) codeDialog.findViewById(R.id.phone_number)).getText().toString());
        codeDialog.findViewById(R.id.verif_login_getcode_bnt).performClick();
        // Lets the code request finish, so lastSmsCode has a code for this phone before it is
        // typed.
        settle();
        ((EditText) codeDialog.findViewById(R.id.verif_login_getcode_edittext)).setText(backend.lastSmsCode(OWNER_TEL));
        codeDialog.findViewById(R.id.next).performClick();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void resetPasswordThenLogInWithIt() {
        AlertDialog dialog = openNewPasswordDialog();
        ((EditText) dialog.findViewById(R.id.password_et)).setText("new2024pwd");
        // After the new password is saved, the stub's user row holds it and the log-in screen
        // field is refilled with it, so one tap logs in.
        dialog.findViewById(R.id.next).performClick();
        settle();
        assertEquals("new2024pwd", backend.db.find("users", "uid", OWNER_UID).get("password"));
        assertEquals("new2024pwd", text(welcome, R.id.et_login_password));
        tap(welcome, R.id.bt_login);
        assertEquals(MainActivity.class.getName(), nextIntent().getComponent().getClassName());
    }

    @Test
    public void weakNewPasswordIsRefusedAndTheEyeShowsIt() {
        AlertDialog dialog = openNewPasswordDialog();
        EditText password = dialog.findViewById(R.id.password_et);
        // The eye button switches the field to a visible-password variation; masking with
        // TYPE_MASK_VARIATION keeps only the variation bits, leaving out the class bits.
        dialog.findViewById(R.id.pwd_visible_button).performClick();
        assertEquals(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
                password.getInputType() & InputType.TYPE_MASK_VARIATION);
        // Eight digits meet the 8-16 length but contain only one kind of character, so the rule
        // requiring at least two kinds refuses it.
        password.setText("12345678");
        dialog.findViewById(R.id.next).performClick();
        settle();
        assertEquals("密码必须包含数字、字母、符号中至少2种元素,密码长度必须8-16位", lastToast());
        // The dialog stays open and the stored password is unchanged, so a refused password never
        // reaches the stub.
        assertTrue(dialog.isShowing());
        assertEquals(OWNER_PASSWORD, backend.db.find("users", "uid", OWNER_UID).get("password"));
    }

    @Test
    public void staleTokenIsRefreshedAndARejectedRefreshLogsOut() {
        logInAsOwner();
        MainActivity main = launch(MainActivity.class);
        String oldToken = UserPrefs.getInstance().getAccessToken();
        // Expired access tokens force the next call to refresh; the raised balance makes the
        // reload visible.
        backend.expireAccessTokens();
        backend.db.find("stores", "bsId", OWNER_UID).put("dmoney", "90000");
        // back from D-money management, which reports a change: the balance reloads
        tap(main, R.id.layout_jifen_manage);
        // The D-money entry is started for a result; nextIntent then takes the same start off the
        // queue, so the only intent left later is the log-in screen.
        Intent dmoney = shadowOf(main).getNextStartedActivityForResult().intent;
        nextIntent();
        // Result code 5 is the code this test sends as the screen reporting a change, which
        // triggers the balance reload.
        shadowOf(main).receiveResult(dmoney, 5, null);
        settle();
        assertEquals("90000", text(main, R.id.tv_jifen_balance));
        // The reload refreshed the session, so a new access token replaced the old one.
        assertNotEquals(oldToken, UserPrefs.getInstance().getAccessToken());

        backend.expireAccessTokens();
        // With the refresh token rejected too, the app signs out: ids and token are cleared and
        // the log-in screen opens in a cleared task.
        backend.expireRefreshTokens();
        shadowOf(main).receiveResult(dmoney, 5, null);
        settle();
        Intent login = nextIntent();
        assertEquals(WelcomeActivity.class.getName(), login.getComponent().getClassName());
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        UserPrefs prefs = UserPrefs.getInstance();
        assertEquals("", prefs.getUserId());
        assertEquals("", prefs.getBsId());
        assertEquals("", prefs.getAccessToken());
        // The user name survives sign-out, so the log-in screen can still prefill the phone.
        assertEquals(OWNER_TEL, prefs.getUserName());
    }

    @Test
    public void dashboardOpenedWithAStaleTokenRefreshesOnceAndStays() {
        logInAsOwner();
        // The token expires before the dashboard launches, so its first requests need the refresh
        // to succeed.
        backend.expireAccessTokens();
        MainActivity main = launch(MainActivity.class);
        settle();
        assertEquals("100000", text(main, R.id.tv_jifen_balance));
        // With no income recorded today the total shows 0.00; no log-in screen is started and the
        // store id stays.
        assertEquals("0.00", text(main, R.id.tv_today_order_balance));
        assertNull(nextIntent());
        assertEquals(OWNER_UID, UserPrefs.getInstance().getBsId());
    }

    @Test
    public void dashboardShowsTheStoreAndOpensEachEntry() {
        logInAsOwner();
        // Amounts are in hundredths: 1250 + 300 = 1550, shown as 15.50 below.
        WalletApi.addIncome(backend, OWNER_UID, "eTicket", "午餐券", "1250");
        WalletApi.addIncome(backend, OWNER_UID, "amoneyPay", "扫码付", "300");
        MainActivity main = launch(MainActivity.class);
        assertEquals("云牛小店", text(main, R.id.member_name));
        assertEquals("100000", text(main, R.id.tv_jifen_balance));
        assertEquals("15.50", text(main, R.id.tv_today_order_balance));
        // The badge is hidden while the unread count is zero.
        assertEquals(View.GONE, main.findViewById(R.id.tv_messageNumber).getVisibility());

        // each push notification raises the message badge
        Intent push = new Intent("cn.jpush.android.intent.NOTIFICATION_RECEIVED").addCategory(main.getPackageName());
        // Each broadcast is delivered by idling the main looper; counts 1 to 9 show as digits and
        // the tenth shows 9+.
        for (int i = 1; i <= 10; i++) {
            RuntimeEnvironment.getApplication().sendBroadcast(push);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(i > 9 ? "9+" : String.valueOf(i), text(main, R.id.tv_messageNumber));
        }
        assertEquals(View.VISIBLE, main.findViewById(R.id.tv_messageNumber).getVisibility());

        // entries and screens are parallel arrays: entries[i] must open screens[i], named relative
        // to the Submenu.menu package.
        int[] entries = {R.id.layout_name, R.id.ll_scanning, R.id.layout_ecode, R.id.layout_my_wallet,
                R.id.layout_all_order, R.id.layout_check, R.id.ll_commodity_manager, R.id.layout_coupon_manage,
                R.id.layout_meal_coupon, R.id.layout_customs, R.id.layout_jifen_manage, R.id.layout_branch_manager,
                R.id.iv_message};
        String[] screens = {"mine.MineActivity", "scanqrcode.ScanningActivity", "qrcode.ShopQrcodeActivity",
                "mybank.BankManageActivity", "allorder.AllOrderActivity", "consumptionverification.VerificationActivity",
                "coupon.CouponManagerActivity", "coupon.CouponManagerActivity", "coupon.CouponManagerActivity",
                "customer.CustomerManagerActivity", "dmoneymanager.DmoneyManagerActivity",
                "branchesmanager.BranchmanagerActivity", "mine.MessageCenterActivity"};
        for (int i = 0; i < entries.length; i++) {
            main.findViewById(entries[i]).performClick();
            // Every entry starts its screen for a result, so each click queues one request read
            // here.
            Intent opened = shadowOf(main).getNextStartedActivityForResult().intent;
            assertEquals("com.dordera.yunniunet.store.Submenu.menu." + screens[i], opened.getComponent().getClassName());
            // Indices 6 to 8 all open the coupon manager, told apart by the meal_coupon extra: 2,
            // 0 and 1. The default -1 makes a missing extra fail the check.
            if (i >= 6 && i <= 8) {
                assertEquals(new int[] {2, 0, 1}[i - 6], opened.getIntExtra("meal_coupon", -1));
            }
        }

        // The first back press only warns with a toast; the second one finishes the dashboard.
        main.onBackPressed();
        assertEquals("再按一次关闭程序", lastToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
