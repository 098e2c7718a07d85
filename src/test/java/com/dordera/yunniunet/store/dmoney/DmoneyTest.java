/*
 * Drives the D-money screens against the test backend as the owner: the manager's balance and
 * links, giving to a phone, recharging through WeChat Pay, and the records of gifts and recharges.
 * Balances and rows are read and changed directly in backend.db (stores, users, dmoneyTransfers,
 * dmoneyRecharges), while the screens run through launch, tap, type and settle. installWeChat
 * registers a package the OpenSDK accepts. weChatAnswers starts WXPayEntryActivity with a PayResp,
 * as the WeChat app does, and DmoneyApi.weChatPaid delivers the payment notice to the backend.
 * Screens hand back result code 5 after a change, and their callers reload the balance on it.
 */
package com.dordera.yunniunet.store.dmoney;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dordera.yunniunet.store.AppTestCase;
import com.dordera.yunniunet.store.MainActivity;
import com.dordera.yunniunet.store.R;
import com.dordera.yunniunet.store.Submenu.menu.dmoneymanager.DmoneyInfoActivity;
import com.dordera.yunniunet.store.Submenu.menu.dmoneymanager.DmoneyManagerActivity;
import com.dordera.yunniunet.store.Submenu.menu.dmoneymanager.GiveDmoneyActivity;
import com.dordera.yunniunet.store.Submenu.menu.dmoneymanager.GiveSucceedActivty;
import com.dordera.yunniunet.store.Submenu.menu.dmoneymanager.RechargeActivity;
import com.dordera.yunniunet.store.Submenu.menu.dmoneymanager.RechargeSuccessActivity;
import com.dordera.yunniunet.store.common.utils.PromptDialog;
import com.dordera.yunniunet.store.common.utils.UserPrefs;
import com.dordera.yunniunet.store.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubserver.DmoneyApi;
import stubserver.OrdersApi;

public class DmoneyTest extends AppTestCase {

    @Before
    public void logIn() {
        logInAsOwner();
    }

    /**
     * The owner's store row; its dmoney value is the balance the screens show, and tests read it
     * or change it in place.
     */
    private Map<String, Object> store() {
        return backend.db.find("stores", "bsId", OWNER_UID);
    }

    /**
     * Builds a fresh row view from the adapter, so rows outside the visible area can be read too.
     */
    private String cell(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    /** A gift the stand-in already holds (as an earlier give leaves it). */
    private void gift(String tel, String count, String time) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("bsId", OWNER_UID);
        // Always adds a new customer, so each phone is given only once across these tests.
        row.put("uid", OrdersApi.addCustomer(backend, tel, "0"));
        row.put("userTel", tel);
        row.put("transferDmoney", count);
        row.put("transferTime", time);
        backend.db.insert("dmoneyTransfers", "id", row);
    }

    /** Makes the WeChat app visible on the device: signed as the OpenSDK checks, naming its pay screen. */
    private void installWeChat() throws Exception {
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        weChat.applicationInfo = new ApplicationInfo();
        weChat.applicationInfo.packageName = "com.tencent.mm";
        weChat.applicationInfo.metaData = new Bundle();
        weChat.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.pay.PayEntryActivity");
        // The signature is the one the SDK keeps in WXApiImplComm.WX_APP_SIGNATURE, read by
        // reflection, so the SDK's check on the installed package matches.
        weChat.signatures = new Signature[]{new Signature((String) ReflectionHelpers.getStaticField(
                Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm"), "WX_APP_SIGNATURE"))};
        // Registers the package with Robolectric's package manager; before this the app reports
        // WeChat as not installed.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weChat);
    }

    /** The WeChat app answering a pay request: WXPayEntryActivity started with the SDK's PayResp. */
    private void weChatAnswers(int errCode, String prepayId) {
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        resp.prepayId = prepayId;
        Bundle bundle = new Bundle();
        // The PayResp writes its fields into the bundle, which becomes the intent's extras.
        resp.toBundle(bundle);
        String content = "weixin://sendresp";
        // The extras next to the bundle name com.tencent.mm as the sender of a reply message; the
        // checksum extra is built from the same content, SDK version and package given in the
        // others.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WXPayEntryActivity.class).putExtras(bundle)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_content", content)
                .putExtra("_mmessage_sdkVersion", Build.SDK_INT)
                .putExtra("_mmessage_appPackage", "com.tencent.mm")
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(content, Build.SDK_INT, "com.tencent.mm"));
        // The callers assert right after this launch, with no settle in between.
        launch(WXPayEntryActivity.class, intent);
    }

    @Test
    public void balanceIsShownAndReloadedAfterAChangeBelow() {
        MainActivity main = launch(MainActivity.class);
        // The main screen starts the manager for a result; that intent is launched by hand so main
        // can later be handed the manager's result.
        tap(main, R.id.layout_jifen_manage);
        Intent opened = shadowOf(main).getNextStartedActivityForResult().intent;
        DmoneyManagerActivity manager = launch(DmoneyManagerActivity.class, opened);
        assertEquals("云票管理", text(manager, R.id.title_textview));
        // 100000 is the owner's balance at the start; the give and recharge sums in the other
        // tests are worked from it too.
        assertEquals("100000", text(manager, R.id.tv_diamond_sum));
        assertEquals(View.VISIBLE, manager.findViewById(R.id.rl_diamond_give).getVisibility());

        tap(manager, R.id.rl_diamond_give);
        // Give, recharge and records each open their screen for a result; give's intent is kept so
        // the result can be answered below.
        ShadowActivity.IntentForResult give = shadowOf(manager).getNextStartedActivityForResult();
        assertEquals(GiveDmoneyActivity.class.getName(), give.intent.getComponent().getClassName());
        tap(manager, R.id.rl_diamond_add);
        assertEquals(RechargeActivity.class.getName(), shadowOf(manager).getNextStartedActivityForResult().intent.getComponent().getClassName());
        tap(manager, R.id.rl_check_itemized);
        assertEquals(DmoneyInfoActivity.class.getName(), shadowOf(manager).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // The balance is changed in the backend directly, as a finished give leaves it.
        store().put("dmoney", "99000");
        // A 5 from the give screen makes the manager reload its balance and pass 5 on as its own
        // result.
        shadowOf(manager).receiveResult(give.intent, 5, null);
        settle();
        assertEquals("99000", text(manager, R.id.tv_diamond_sum));
        assertEquals(5, shadowOf(manager).getResultCode());
        // Main reloads its balance the same way when the manager answers 5.
        shadowOf(main).receiveResult(opened, 5, null);
        settle();
        assertEquals("99000", text(main, R.id.tv_jifen_balance));

        // an employee sees the balance but can't give
        UserPrefs.getInstance().setEmployeesId("7");
        DmoneyManagerActivity employees = launch(DmoneyManagerActivity.class);
        assertEquals("99000", text(employees, R.id.tv_diamond_sum));
        // The employee's screen still reads the balance, 99000, but hides the give row.
        assertEquals(View.GONE, employees.findViewById(R.id.rl_diamond_give).getVisibility());
    }

    @Test
    public void giveChecksItsInputsAndRefusesMoreThanTheBalance() {
        GiveDmoneyActivity give = launch(GiveDmoneyActivity.class);
        assertEquals("100000", text(give, R.id.tv_gd_dmoney));
        // Checks run in order and stop at the first failure: empty phone, a ten-digit phone, empty
        // count, then a count above the balance.
        tap(give, R.id.bt_gd_submit);
        assertEquals("请输手机号", lastToast());
        type(give, R.id.et_gd_phone, "1390000000");
        tap(give, R.id.bt_gd_submit);
        assertEquals("请输入正确的手机号", lastToast());
        type(give, R.id.et_gd_phone, "13900000001");
        tap(give, R.id.bt_gd_submit);
        assertEquals("请输入送出云票数", lastToast());
        // 100001 is one more than the 100000 balance.
        type(give, R.id.et_gd_num, "100001");
        tap(give, R.id.bt_gd_submit);
        assertEquals("您送出的云票超限，请重新填写", lastToast());
        // A refused give opens no confirm dialog and leaves the backend untouched: balance,
        // transfers and users.
        assertFalse(ShadowDialog.getLatestDialog() instanceof PromptDialog);
        assertEquals("100000", store().get("dmoney"));
        assertTrue(backend.db.table("dmoneyTransfers").isEmpty());
        assertNull(backend.db.find("users", "uTel", "13900000001"));
    }

    @Test
    public void giveToANewUserAndToAUser() {
        GiveDmoneyActivity give = launch(GiveDmoneyActivity.class);
        type(give, R.id.et_gd_phone, "13900000001");
        type(give, R.id.et_gd_num, "300");
        tap(give, R.id.bt_gd_submit);
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        // The confirm dialog shows the count, and the owner's phone as its title.
        assertEquals("送出300云票", ((TextView) dialog.findViewById(R.id.deldialog_message)).getText().toString());
        assertEquals(OWNER_TEL, ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        dialog.findViewById(R.id.deldialog_yes).performClick();
        settle();
        // not a user yet (0113): signed up for the store (0131), then given
        assertEquals(5, shadowOf(give).getResultCode());
        assertTrue(give.isFinishing());
        Activity done = next();
        assertTrue(done instanceof GiveSucceedActivty);
        assertEquals("恭喜您，您的云票送出成功", text(done, R.id.tv_op_info));
        // 100000 - 300 = 99700; the new user holds the 300 and is recorded as registered by the
        // owner's store.
        assertEquals("99700", store().get("dmoney"));
        Map<String, Object> user = backend.db.find("users", "uTel", "13900000001");
        assertEquals("300", user.get("dmoney"));
        assertEquals(OWNER_UID, user.get("registeredBy"));

        // already a user (0141): given straight away
        OrdersApi.addCustomer(backend, "13900000002", "0");
        GiveDmoneyActivity again = launch(GiveDmoneyActivity.class);
        // A new give screen reads the lowered balance.
        assertEquals("99700", text(again, R.id.tv_gd_dmoney));
        type(again, R.id.et_gd_phone, "13900000002");
        type(again, R.id.et_gd_num, "200");
        tap(again, R.id.bt_gd_submit);
        ShadowDialog.getLatestDialog().findViewById(R.id.deldialog_yes).performClick();
        settle();
        assertTrue(next() instanceof GiveSucceedActivty);
        // 99700 - 200 = 99500, and a second transfer row is kept.
        assertEquals("99500", store().get("dmoney"));
        assertEquals(2, backend.db.table("dmoneyTransfers").size());
        assertEquals("200", backend.db.find("users", "uTel", "13900000002").get("dmoney"));
    }

    @Test
    public void rechargeIsPaidWithWeChatAndCreditedOnlyWhenPaid() throws Exception {
        RechargeActivity recharge = launch(RechargeActivity.class);
        // An empty amount is refused before any order is made, since only two orders exist after
        // the two later submits.
        tap(recharge, R.id.bt_r_submit);
        assertEquals("请填写充值金额", lastToast());
        type(recharge, R.id.et_r_dmoney, "20");
        // The typed amount is money: 20 shows as 100 D-money, five per unit, matching the order
        // row below (20.00 money, 100 D-money).
        assertEquals("100", text(recharge, R.id.tv_r_money));

        // WeChat is not on the device
        tap(recharge, R.id.bt_r_submit);
        // This submit still leaves an order in the backend; only the jump into WeChat is refused.
        assertEquals("您尚未安装微信客户端", lastToast());

        installWeChat();
        tap(recharge, R.id.bt_r_submit);
        assertEquals("正在跳转微信客户端", lastToast());
        // The pay request goes to the WeChat package and carries the prepay id the backend issued.
        Intent toWeChat = nextIntent();
        assertEquals("com.tencent.mm", toWeChat.getComponent().getPackageName());
        String prepayId = toWeChat.getStringExtra("_wxapi_payreq_prepayid");
        List<Map<String, Object>> orders = backend.db.where("dmoneyRecharges", "bsId", OWNER_UID);
        // One order per submit with an amount; get(0) is the latest, since its prepay id is the
        // one just sent.
        assertEquals(2, orders.size());
        assertEquals(prepayId, orders.get(0).get("prepayId"));
        assertEquals("100", orders.get(0).get("rechargeDmoney"));
        assertEquals("20.00", orders.get(0).get("rechargeMoney"));

        // the user cancels in WeChat: nothing is credited and the screen stays
        weChatAnswers(BaseResp.ErrCode.ERR_USER_CANCEL, prepayId);
        assertEquals("支付已取消", lastToast());
        assertFalse(recharge.isFinishing());
        assertEquals("100000", store().get("dmoney"));

        // the user pays: WeChat Pay tells the backend, the WeChat app answers the app
        assertTrue(DmoneyApi.weChatPaid(backend, prepayId));
        weChatAnswers(BaseResp.ErrCode.ERR_OK, prepayId);
        // 100000 + 100 = 100100.
        assertEquals("100100", store().get("dmoney"));
        assertEquals(5, shadowOf(recharge).getResultCode());
        assertTrue(recharge.isFinishing());
        assertEquals(RechargeSuccessActivity.class.getName(), nextIntent().getComponent().getClassName());
        // Only the paid order is marked 1; the one left by the submit before WeChat was installed
        // stays 0.
        assertEquals("1", orders.get(0).get("rechargeState"));
        assertEquals("0", orders.get(1).get("rechargeState"));
    }

    @Test
    public void aFailedGiftPageIsAskedForAgainAndAFailedPullSaysWhy() throws Exception {
        // Twelve gifts with counts 10 to 21, so page 2 holds two rows.
        for (int i = 10; i < 22; i++) {
            gift("139000000" + i, String.valueOf(i), "2020-01-01 10:00:" + i);
        }
        DmoneyInfoActivity info = launch(DmoneyInfoActivity.class);
        View pager = info.findViewById(R.id.vp_di);
        // Measuring and laying out the pager makes it create its two pages; before that
        // getFragments has nothing to return.
        pager.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1800, View.MeasureSpec.EXACTLY));
        pager.layout(0, 0, 1080, 1800);
        settle();
        // Page 0 of the records pager is the gifts list.
        Fragment gifts = info.getSupportFragmentManager().getFragments().get(0);
        ListView list = (ListView) gifts.getView().findViewById(R.id.lv_gdr);
        // A 100000-pixel height lays out every row, so the idle stop finds the list at its end.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 100000);
        // ListView has no getter for its scroll listener, so the field is read by reflection.
        AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(list, "mOnScrollListener");
        backend.stop(); // the connection drops while page 2 is asked for
        // This stop's request for page 2 fails while the backend is down.
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        settle();
        // backend.start returns its address, which is set again as store.server for the app's next
        // request.
        System.setProperty("store.server", backend.start());
        // The failed page is asked for again on this stop and brings its two rows: 12.
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        settle();
        assertEquals(12, list.getAdapter().getCount());

        backend.db.table("stores").remove(store()); // the store is closed
        // Clears earlier toasts, so the toast checked below comes from this pull.
        ShadowToast.reset();
        ((SwipeRefreshLayout.OnRefreshListener) gifts).onRefresh();
        settle();
        assertEquals("店铺不存在", lastToast());
        // The failed pull still stops the spinner.
        assertFalse(((SwipeRefreshLayout) gifts.getView().findViewById(R.id.srl_gdr)).isRefreshing());
    }

    @Test
    public void recordsOfGiftsWithSearchPagingAndRefreshAndOfRecharges() {
        for (int i = 10; i < 22; i++) {
            gift("139000000" + i, String.valueOf(i), "2020-01-01 10:00:" + i);
        }
        RechargeActivity recharge = launch(RechargeActivity.class);
        // Two recharges, of 10 and then 2; the later one, get(0), is then marked paid.
        type(recharge, R.id.et_r_dmoney, "10");
        tap(recharge, R.id.bt_r_submit);
        type(recharge, R.id.et_r_dmoney, "2");
        tap(recharge, R.id.bt_r_submit);
        DmoneyApi.weChatPaid(backend, (String) backend.db.where("dmoneyRecharges", "bsId", OWNER_UID).get(0).get("prepayId"));
        DmoneyInfoActivity info = launch(DmoneyInfoActivity.class);
        assertEquals("明细", text(info, R.id.title_textview));
        View pager = info.findViewById(R.id.vp_di);
        pager.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1800, View.MeasureSpec.EXACTLY));
        pager.layout(0, 0, 1080, 1800);
        settle();
        List<Fragment> pages = info.getSupportFragmentManager().getFragments();
        // Two pages: gifts and recharges.
        assertEquals(2, pages.size());
        View gifts = pages.get(0).getView();
        ListView list = (ListView) gifts.findViewById(R.id.lv_gdr);
        // The first page holds 10 of the 12 gifts, latest first; each gift shows as negative
        // D-money, so the gift of 21 reads -21.
        assertEquals(10, list.getAdapter().getCount());
        assertEquals("13900000021", cell(list, 0, R.id.tv_adl_phone));
        assertEquals("2020-01-01 10:00:21", cell(list, 0, R.id.tv_adl_time));
        assertEquals("-21", cell(list, 0, R.id.tv_adl_dmoney));

        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 100000);
        AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(list, "mOnScrollListener");
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        settle();
        // The stop at the end adds the last two gifts: 12.
        assertEquals(12, list.getAdapter().getCount());

        // A gift of 0 reads 0, with no minus sign.
        gift("13900000099", "0", "2020-01-02 10:00:00");
        ((SwipeRefreshLayout.OnRefreshListener) pages.get(0)).onRefresh();
        settle();
        assertEquals("13900000099", cell(list, 0, R.id.tv_adl_phone));
        assertEquals("0", cell(list, 0, R.id.tv_adl_dmoney));
        SwipeRefreshLayout spinner = (SwipeRefreshLayout) gifts.findViewById(R.id.srl_gdr);
        assertFalse(spinner.isRefreshing());
        // a pull with a stale access token: the token is renewed, the list reloads, the spinner stops
        backend.expireAccessTokens();
        // The new gift heading the list after the pull shows that the list reloaded once the token
        // was renewed.
        gift("13900000098", "8", "2020-01-03 10:00:00");
        ((SwipeRefreshLayout.OnRefreshListener) pages.get(0)).onRefresh();
        settle();
        assertEquals("13900000098", cell(list, 0, R.id.tv_adl_phone));
        assertFalse(spinner.isRefreshing());

        EditText search = (EditText) gifts.findViewById(R.id.et_gdr_search);
        // Searching by phone narrows the list to that phone's one gift, of 15.
        search.setText("13900000015");
        gifts.findViewById(R.id.iv_gdr_search).performClick();
        settle();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("-15", cell(list, 0, R.id.tv_adl_dmoney));
        search.setText("");
        // An empty search through the keyboard action brings back the first page of 10 of the 14
        // gifts now held.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settle();
        assertEquals(10, list.getAdapter().getCount());

        // the recharge tab lists recharges with their state
        tap(info, R.id.tv_di_recharge);
        // The recharge tab moves the pager to page 1.
        assertEquals(1, ((ViewPager) pager).getCurrentItem());
        ListView recharges = (ListView) pages.get(1).getView().findViewById(R.id.lv_gmr);
        assertEquals(2, recharges.getAdapter().getCount());
        // Recharges are listed latest first: 2 of money became +10 and was paid; 10 became +50 and
        // is unpaid.
        assertEquals("+10", cell(recharges, 0, R.id.tv_adl_dmoney));
        assertEquals("充值成功", cell(recharges, 0, R.id.tv_adl_status));
        assertEquals("+50", cell(recharges, 1, R.id.tv_adl_dmoney));
        assertEquals("未支付", cell(recharges, 1, R.id.tv_adl_status));
        // Recharge rows carry the owner's phone.
        assertEquals(OWNER_TEL, cell(recharges, 1, R.id.tv_adl_phone));
    }
}
