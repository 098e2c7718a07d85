/*
 * Drives the store app's wallet screens end to end against a backend whose tables the tests seed
 * and read directly: the totals overview, the SMS check that guards adding or editing accounts,
 * the bank-card and Alipay lists, withdrawals and their records, and income details. Each test
 * logs in as the owner, seeds rows through the private helpers or WalletApi, and launches screens.
 * It then acts through tap and type and calls settle so that queued replies land before it
 * asserts. Money is kept as fen strings and shown as yuan with two decimals. Paged lists show ten
 * rows at first, and scrollToEnd loads the next page.
 */
package com.dordera.yunniunet.store.mybank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dordera.yunniunet.store.AppTestCase;
import com.dordera.yunniunet.store.R;
import com.dordera.yunniunet.store.Submenu.menu.mybank.AddAlipayActivity;
import com.dordera.yunniunet.store.Submenu.menu.mybank.AddBanklActivity;
import com.dordera.yunniunet.store.Submenu.menu.mybank.AddCradVerificationActivity;
import com.dordera.yunniunet.store.Submenu.menu.mybank.BankManageActivity;
import com.dordera.yunniunet.store.Submenu.menu.mybank.EditActivity;
import com.dordera.yunniunet.store.Submenu.menu.mybank.IncomeDetailActivity;
import com.dordera.yunniunet.store.Submenu.menu.mybank.MyAlipayActivity;
import com.dordera.yunniunet.store.Submenu.menu.mybank.MyBankActivity;
import com.dordera.yunniunet.store.Submenu.menu.mybank.WithdrawActivity;
import com.dordera.yunniunet.store.Submenu.menu.mybank.WithdrawRecordActivity;
import com.dordera.yunniunet.store.common.utils.UserPrefs;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubserver.WalletApi;

/**
 * backend, OWNER_UID, OWNER_TEL, logInAsOwner and the launch, tap, type, text, settle, next,
 * nextIntent and lastToast helpers are not declared here, so they come from AppTestCase.
 */
public class WalletTest extends AppTestCase {

    /** An account of the owner kept by the stand-in: type "1" bank card, "2" Alipay. */
    private String account(String type, String name, String card) {
        // A LinkedHashMap keeps the columns in insertion order; the insert returns the stored row,
        // and its generated id is passed back so a test can find or remove this exact account
        // later.
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("uid", OWNER_UID);
        row.put("type", type);
        row.put("userName", name);
        row.put("bankCard", card);
        // Only bank cards (type "1") carry bank and branch names; Alipay rows leave both null.
        row.put("bankName", "1".equals(type) ? "中国银行" : null);
        row.put("subsidiaryBankName", "1".equals(type) ? "西湖支行" : null);
        // Every seeded account starts as non-default, so the set-default test can see the flag
        // change from "0" to "1".
        row.put("isDefault", "0");
        return (String) backend.db.insert("userBankCards", "id", row).get("id");
    }

    /** A withdrawal of the owner's store the stand-in already holds, pending; returns its id. */
    private String withdrawal(String fen) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("bsId", OWNER_UID);
        row.put("drawName", "王老板");
        row.put("drawCard", "wang@example.com");
        // The amount is in fen, so "5000" appears as 50.00 on screen; state "1" keeps it pending
        // until WalletApi.process moves it on.
        row.put("drawMoney", fen);
        row.put("type", "2");
        row.put("state", "1");
        row.put("drawTime", "2024-01-10 10:00:00");
        return (String) backend.db.insert("withdrawals", "id", row).get("id");
    }

    private void resume(Activity activity) {
        // Calling onResume directly reruns whatever reload the screen does on resume, which is how
        // the lists pick up edits made on a screen they started.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        settle();
    }

    private List<Map<String, Object>> table(String name) {
        return backend.db.table(name);
    }

    private ListView list(Activity activity, int id) {
        return (ListView) activity.findViewById(id);
    }

    /** The row at the position as the list would bind it. */
    private View row(ListView list, int position) {
        // A null convertView makes the adapter inflate a fresh row with its click listeners bound.
        // The returned view is not one of the list's children, so a test must fetch it again to
        // see text that changed after a reload.
        return list.getAdapter().getView(position, null, list);
    }

    /** Lays the list out tall enough to show every row, then lets a scroll stop on its end. */
    private void scrollToEnd(AbsListView list) {
        // With a height of 100000 pixels every row fits, so the last visible position equals the
        // last item, which the list's scroll listener needs to see before it asks for another
        // page.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 100000);
        // AbsListView has no public getter for its scroll listener, so the private field is read
        // and the idle event is sent by hand, as a real fling would end.
        AbsListView.OnScrollListener listener = ReflectionHelpers.getField(list, "mOnScrollListener");
        listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        settle();
    }

    /** The same scroll while the server can't be reached, so the next page fails. */
    private void scrollToEndUnreachable(AbsListView list) {
        String server = System.getProperty("store.server");
        // Port 1 on the loopback address refuses connections, so the page request fails at once
        // and the list keeps the rows it had; the old address is put back so later calls reach the
        // backend again.
        System.setProperty("store.server", "http://127.0.0.1:1");
        scrollToEnd(list);
        System.setProperty("store.server", server);
    }

    /** Passes the SMS check on the verification screen with the code the merchant's phone got. */
    private Activity verify(Activity verification) {
        // The screen must show the phone the owner logged in with, because the code is sent to
        // that number.
        assertEquals(OWNER_TEL, text(verification, R.id.tv_aacv_tel));
        tap(verification, R.id.bt_code_login);
        assertEquals("短信验证码发送成功", lastToast());
        // The backend records the last code it sent to each phone, so the test types the real code
        // without reading any message.
        type(verification, R.id.et_avc_code, backend.lastSmsCode(OWNER_TEL));
        tap(verification, R.id.bt_aacv_next);
        assertTrue(verification.isFinishing());
        // A successful check finishes the verification screen and starts the real target, which is
        // returned for the caller to cast.
        return next();
    }

    private void confirmPrompt() {
        // Delete prompts are dialogs, so the newest one is the prompt just opened; its yes button
        // sends the delete and settle waits for the reply.
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.deldialog_yes).performClick();
        settle();
    }

    @Test
    public void overviewShowsTotalsCountsAndRoutes() {
        logInAsOwner();
        // Worked example: 20000 fen of income, less 5000 pending and 2550 completed, leaves 12450
        // fen, shown as 124.50. The completed 2550 gives 25.50, the pending 5000 gives 50.00, and
        // with no bank card the card row asks the user to add one.
        WalletApi.addIncome(backend, OWNER_UID, "amoneyPay", "扫码收款", "20000");
        account("2", "王老板", "wang@example.com");
        withdrawal("5000");
        WalletApi.process(backend, withdrawal("2550"), "2", null);

        BankManageActivity wallet = launch(BankManageActivity.class);
        assertEquals("124.50", text(wallet, R.id.tv_money_sum));
        assertEquals("25.50", text(wallet, R.id.tv_withdrawcash));
        assertEquals("50.00", text(wallet, R.id.tv_withdrawcashing));
        assertEquals("去添加", text(wallet, R.id.tv_banktotal));
        assertEquals("1", text(wallet, R.id.tv_zhifubao));

        tap(wallet, R.id.rl_mybank);
        Intent addCard = nextIntent();
        assertEquals(AddCradVerificationActivity.class.getName(), addCard.getComponent().getClassName());
        // The overview passes id 2 to the verification screen for its card row.
        assertEquals(2, addCard.getIntExtra("id", 0));
        tap(wallet, R.id.rl_zhifubao);
        assertEquals(MyAlipayActivity.class.getName(), nextIntent().getComponent().getClassName());

        // Once an employee id is set, the same screen hides withdrawing and bank cards and keeps
        // only the income check.
        UserPrefs.getInstance().setEmployeesId("30001");
        BankManageActivity employeeView = launch(BankManageActivity.class);
        assertEquals(View.GONE, employeeView.findViewById(R.id.rl_draw).getVisibility());
        assertEquals(View.GONE, employeeView.findViewById(R.id.rl_mybank).getVisibility());
        assertEquals(View.VISIBLE, employeeView.findViewById(R.id.rl_check_incoming).getVisibility());
    }

    @Test
    public void smsCheckOfTheMerchantPhoneLeadsToTheAccountScreen() {
        logInAsOwner();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddCradVerificationActivity.class);
        intent.putExtra("id", 3);
        AddCradVerificationActivity verification = launch(AddCradVerificationActivity.class, intent);
        // Submitting before any code is entered is refused on the device, with the empty-code
        // toast.
        tap(verification, R.id.bt_aacv_next);
        assertEquals("请输入短信验证码", lastToast());
        tap(verification, R.id.bt_code_login);
        assertNotNull(backend.lastSmsCode(OWNER_TEL));
        // After a code is sent the send button stays disabled, so a second request can't be fired
        // at once.
        assertTrue(!verification.findViewById(R.id.bt_code_login).isEnabled());
        type(verification, R.id.et_avc_code, "000000");
        tap(verification, R.id.bt_aacv_next);
        assertEquals("验证码错误", lastToast());
        // A wrong code keeps the screen open, so the user can retry without going back.
        assertTrue(!verification.isFinishing());

        // A fresh screen with the same intent (id 3) is used for the passing run; it leads to
        // AddAlipayActivity with type 1.
        Activity addAlipay = verify(launch(AddCradVerificationActivity.class, intent));
        assertTrue(addAlipay instanceof AddAlipayActivity);
        assertEquals(1, addAlipay.getIntent().getIntExtra("type", 0));
    }

    @Test
    public void bankCardListPagesRefreshesDeletesSetsDefaultAndPicks() {
        logInAsOwner();
        // Twelve cards are one more than a full page plus one, so the first load shows 10 and
        // scrolling to the end fetches the other 2.
        for (int i = 1; i <= 12; i++) {
            account("1", "王老板", "62220000000000" + (10 + i));
        }
        MyBankActivity cards = launch(MyBankActivity.class);
        ListView listView = list(cards, R.id.lv_mybank);
        assertEquals(10, listView.getAdapter().getCount());
        scrollToEnd(listView);
        assertEquals(12, listView.getAdapter().getCount());
        row(listView, 0).findViewById(R.id.ll_mybank_edit).performClick();
        EditActivity edit = (EditActivity) verify(next());
        type(edit, R.id.et_edit_banknum, "6222000000000088");
        tap(edit, R.id.bt_edit_submit);
        // Resuming reloads from the first page, so the count drops back from 12 to 10, and the
        // edited number shows in row 0.
        resume(cards);
        assertEquals(10, listView.getAdapter().getCount());
        assertEquals("6222000000000088", ((TextView) row(listView, 0).findViewById(R.id.tv_bankinfo_banknum)).getText().toString());

        account("1", "王老板", "6222000000000099");
        // A pull to refresh also reloads page one; the card added just before comes back in row 0,
        // and the spinner must be stopped once the reply lands.
        cards.onRefresh();
        settle();
        ListAdapter adapter = listView.getAdapter();
        assertEquals(10, adapter.getCount());
        assertEquals("6222000000000099", ((TextView) row(listView, 0).findViewById(R.id.tv_bankinfo_banknum)).getText().toString());
        assertTrue(!((SwipeRefreshLayout) cards.findViewById(R.id.srl_mybank)).isRefreshing());

        row(listView, 0).findViewById(R.id.ll_mybank_del).performClick();
        confirmPrompt();
        assertEquals("删除成功", lastToast());
        assertNull(backend.db.find("userBankCards", "bankCard", "6222000000000099"));
        // The table drops from 13 to 12 rows, while the adapter goes from 10 to 9 by removing the
        // row locally rather than reloading.
        assertEquals(12, table("userBankCards").size());
        assertEquals(9, adapter.getCount());

        View second = row(listView, 1);
        second.findViewById(R.id.ll_mybank_default).performClick();
        settle();
        assertEquals("设置默认成功", lastToast());
        // The number is read from the same row view that was clicked, so the check targets the
        // card the user actually chose.
        String chosen = ((TextView) second.findViewById(R.id.tv_bankinfo_banknum)).getText().toString();
        assertEquals("1", backend.db.find("userBankCards", "bankCard", chosen).get("isDefault"));
        assertEquals("默认银行卡", ((TextView) row(listView, 1).findViewById(R.id.tv_mybank_isdefaultbank)).getText().toString());

        // With notAdd set to 1 the list works as a picker: delete buttons are hidden, and tapping
        // a row returns result code 11 with the card as a serializable "data" extra, then
        // finishes.
        Intent pickIntent = new Intent(RuntimeEnvironment.getApplication(), MyBankActivity.class).putExtra("notAdd", 1);
        MyBankActivity picker = launch(MyBankActivity.class, pickIntent);
        ListView pickList = list(picker, R.id.lv_mybank);
        assertEquals(View.GONE, row(pickList, 0).findViewById(R.id.ll_mybank_del).getVisibility());
        pickList.performItemClick(row(pickList, 2), 2, 0);
        ShadowActivity shadow = shadowOf(picker);
        assertEquals(11, shadow.getResultCode());
        assertNotNull(shadow.getResultIntent().getSerializableExtra("data"));
        assertTrue(picker.isFinishing());
    }

    @Test
    public void addCardWithItsChecksThenEditIt() {
        logInAsOwner();
        MyBankActivity cards = launch(MyBankActivity.class);
        // With no cards the empty layout is shown, and the add button goes through the SMS check
        // first.
        assertEquals(View.VISIBLE, cards.findViewById(R.id.nodata_layout).getVisibility());
        tap(cards, R.id.add_bank);
        AddBanklActivity add = (AddBanklActivity) verify(next());

        // The name is checked before the card number, and nothing is stored while either is empty.
        tap(add, R.id.bt_add_submit);
        assertEquals("姓名不能为空", lastToast());
        type(add, R.id.et_add_name, "王老板");
        type(add, R.id.et_add_mainbank, "中国银行");
        tap(add, R.id.bt_add_submit);
        assertEquals("银行卡号不能为空", lastToast());
        assertTrue(table("userBankCards").isEmpty());

        type(add, R.id.et_add_banknum, "6222000011112222");
        tap(add, R.id.bt_add_submit);
        assertEquals("添加成功", lastToast());
        assertTrue(add.isFinishing());
        // The returned map is the backend's stored row, so the later asserts on it see the edit's
        // changes without a new lookup.
        Map<String, Object> card = backend.db.find("userBankCards", "bankCard", "6222000011112222");
        assertEquals("中国银行", card.get("bankName"));
        assertEquals(OWNER_UID, card.get("uid"));

        resume(cards);
        ListView listView = list(cards, R.id.lv_mybank);
        assertEquals(1, listView.getAdapter().getCount());
        row(listView, 0).findViewById(R.id.ll_mybank_edit).performClick();
        EditActivity edit = (EditActivity) verify(next());
        assertEquals("6222000011112222", text(edit, R.id.et_edit_banknum));
        // Clearing the name on the edit screen is refused the same way as on the add screen.
        type(edit, R.id.et_edit_name, "");
        tap(edit, R.id.bt_edit_submit);
        assertEquals("姓名不能为空", lastToast());
        type(edit, R.id.et_edit_name, "王小二");
        type(edit, R.id.et_edit_branchbank, "滨江支行");
        tap(edit, R.id.bt_edit_submit);
        assertEquals("修改成功", lastToast());
        assertEquals("王小二", card.get("userName"));
        assertEquals("滨江支行", card.get("subsidiaryBankName"));
        // An edit updates the existing row instead of adding a second one.
        assertEquals(1, table("userBankCards").size());
    }

    @Test
    public void bindAlipayConfirmingTheLatestValuesThenDeleteIt() {
        logInAsOwner();
        BankManageActivity wallet = launch(BankManageActivity.class);
        assertEquals("未绑定", text(wallet, R.id.tv_zhifubao));
        tap(wallet, R.id.rl_zhifubao);
        AddAlipayActivity add = (AddAlipayActivity) verify(next());

        type(add, R.id.et_aaa_account, "wang@example.com");
        // The confirm field differs from the account, so the submit is refused before any prompt
        // opens.
        type(add, R.id.et_aaa_confirm, "wang@example.org");
        type(add, R.id.et_aaa_name, "王老板");
        tap(add, R.id.bt_aaa_submit);
        assertEquals("两次账号输入不一致，请确认", lastToast());
        type(add, R.id.et_aaa_confirm, "wang@example.com");
        tap(add, R.id.bt_aaa_submit);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("支付宝账号：wang@example.com", ((TextView) dialog.findViewById(R.id.deldialog_name)).getText().toString());
        // Cancelling the prompt stores nothing, and the values can still be changed; the next
        // prompt must show the new account, not the first one.
        dialog.findViewById(R.id.deldialog_cancel).performClick();
        type(add, R.id.et_aaa_account, "13800000000");
        type(add, R.id.et_aaa_confirm, "13800000000");
        tap(add, R.id.bt_aaa_submit);
        dialog = ShadowDialog.getLatestDialog();
        assertEquals("支付宝账号：13800000000", ((TextView) dialog.findViewById(R.id.deldialog_name)).getText().toString());
        assertEquals("姓名：王老板", ((TextView) dialog.findViewById(R.id.deldialog_phone)).getText().toString());
        // Only the prompt's use button stores the account, as type "2".
        dialog.findViewById(R.id.deldialog_use).performClick();
        settle();
        assertEquals("添加支付宝账号成功", lastToast());
        Map<String, Object> account = backend.db.find("userBankCards", "bankCard", "13800000000");
        assertEquals("2", account.get("type"));
        assertEquals(1, table("userBankCards").size());
        // The overview count updates without the test resuming the overview, and the app then
        // opens the Alipay list.
        assertEquals("1", text(wallet, R.id.tv_zhifubao));

        MyAlipayActivity accounts = (MyAlipayActivity) next();
        ListView listView = list(accounts, R.id.lv_ama);
        assertEquals(1, listView.getAdapter().getCount());
        // Deleting the only account empties the table and brings back the empty layout.
        row(listView, 0).findViewById(R.id.ll_del).performClick();
        confirmPrompt();
        assertEquals("删除成功", lastToast());
        assertTrue(table("userBankCards").isEmpty());
        assertEquals(View.VISIBLE, accounts.findViewById(R.id.nodata_layout).getVisibility());
    }

    /** Picks the first row on the list screen the withdraw screen opened and goes back with it. */
    private void pickFirst(WithdrawActivity withdraw) {
        // The withdraw screen starts either list for a result; its class name decides which picker
        // to launch with the same intent.
        Intent request = shadowOf(withdraw).getNextStartedActivityForResult().intent;
        Activity picker;
        if (request.getComponent().getClassName().equals(MyBankActivity.class.getName())) {
            picker = launch(MyBankActivity.class, request);
            ListView listView = list(picker, R.id.lv_mybank);
            // The bank list reacts to item clicks, while the Alipay list's row view carries its
            // own click listener, so the two pickers are driven differently.
            listView.performItemClick(row(listView, 0), 0, 0);
        } else {
            picker = launch(MyAlipayActivity.class, request);
            row(list(picker, R.id.lv_ama), 0).performClick();
        }
        // Robolectric does not deliver results between activities by itself, so the picker's code
        // and data are passed to the withdraw screen by hand, and a resume lets it redraw.
        shadowOf(withdraw).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        resume(withdraw);
    }

    @Test
    public void withdrawToAPickedAccountAndTheServerRefusals() {
        logInAsOwner();
        WalletApi.addIncome(backend, OWNER_UID, "eTicket", "双人套餐", "10000");
        String cardId = account("1", "王老板", "6222000011112222");
        account("2", "王老板", "wang@example.com");
        WithdrawActivity withdraw = launch(WithdrawActivity.class);
        assertEquals("100.00", text(withdraw, R.id.tv_wd_money));
        assertEquals("1", text(withdraw, R.id.tv_banknum));
        assertEquals("1", text(withdraw, R.id.tv_alipaynum));

        tap(withdraw, R.id.rl_alipay);
        pickFirst(withdraw);
        assertEquals("wang@example.com", text(withdraw, R.id.tv_awr_alipayname));
        tap(withdraw, R.id.rl_bank);
        pickFirst(withdraw);
        // Picking a bank card after an Alipay account shows only the bank block, so one withdrawal
        // names a single target.
        assertEquals(View.VISIBLE, withdraw.findViewById(R.id.ll_awr_bank).getVisibility());
        assertEquals(View.GONE, withdraw.findViewById(R.id.ll_awr_alipay).getVisibility());
        assertEquals("6222000011112222", text(withdraw, R.id.tv_awr_bankname));

        // "30.5" yuan is sent as 3050 fen with type "1" for a bank card, and 100.00 minus 30.50
        // leaves 69.50 on screen; result code 6 is set and the records screen is opened.
        type(withdraw, R.id.et_wd_money, "30.5");
        tap(withdraw, R.id.bt_wd_submit);
        assertEquals("提现申请成功", lastToast());
        Map<String, Object> drawn = table("withdrawals").get(0);
        assertEquals("3050", drawn.get("drawMoney"));
        assertEquals("1", drawn.get("type"));
        assertEquals("69.50", text(withdraw, R.id.tv_wd_money));
        assertEquals(6, shadowOf(withdraw).getResultCode());
        assertEquals(WithdrawRecordActivity.class.getName(), nextIntent().getComponent().getClassName());

        // The 6000 fen pending withdrawal leaves 950 fen on the backend while the screen still
        // shows 69.50, so 20 passes the local check and the server refuses it for too little
        // balance.
        withdrawal("6000");
        type(withdraw, R.id.et_wd_money, "20");
        tap(withdraw, R.id.bt_wd_submit);
        assertEquals("剩余可提现金额不足", lastToast());
        // Removing the picked card makes the server refuse the request as an unknown card; neither
        // refusal adds a row, so only the two withdrawals remain.
        backend.db.table("userBankCards").remove(backend.db.find("userBankCards", "id", cardId));
        tap(withdraw, R.id.bt_wd_submit);
        assertEquals("银行卡号信息不存在", lastToast());
        assertEquals(2, table("withdrawals").size());
    }

    @Test
    public void firstWithdrawalBindsACardOnTheWayAndIsCheckedAgainstTheBalance() {
        logInAsOwner();
        WalletApi.addIncome(backend, OWNER_UID, "eTicket", "双人套餐", "10000");
        WithdrawActivity withdraw = launch(WithdrawActivity.class);
        // With no card bound, tapping the bank row goes to the SMS check and then to adding a
        // card, instead of opening the picker.
        assertEquals("未绑定", text(withdraw, R.id.tv_banknum));
        tap(withdraw, R.id.rl_bank);
        AddBanklActivity add = (AddBanklActivity) verify(next());
        type(add, R.id.et_add_name, "王老板");
        type(add, R.id.et_add_mainbank, "中国银行");
        type(add, R.id.et_add_banknum, "6222000011112222");
        tap(add, R.id.bt_add_submit);
        assertEquals("1", text(withdraw, R.id.tv_banknum));
        MyBankActivity picker = (MyBankActivity) next();
        ListView listView = list(picker, R.id.lv_mybank);
        listView.performItemClick(row(listView, 0), 0, 0);
        resume(withdraw);
        assertEquals("6222000011112222", text(withdraw, R.id.tv_awr_bankname));

        // 100.01 exceeds the 100.00 balance and is refused locally, so no withdrawal is stored;
        // exactly 100 is allowed and brings the balance to 0.00.
        type(withdraw, R.id.et_wd_money, "100.01");
        tap(withdraw, R.id.bt_wd_submit);
        assertEquals("提现金额大于账户余额", lastToast());
        assertTrue(table("withdrawals").isEmpty());
        type(withdraw, R.id.et_wd_money, "100");
        tap(withdraw, R.id.bt_wd_submit);
        assertEquals("提现申请成功", lastToast());
        assertEquals("10000", table("withdrawals").get(0).get("drawMoney"));
        assertEquals("0.00", text(withdraw, R.id.tv_wd_money));
    }

    @Test
    public void withdrawalRecordsPageAndRefresh() {
        logInAsOwner();
        WalletApi.addIncome(backend, OWNER_UID, "eTicket", "双人套餐", "100000");
        for (int i = 1; i <= 11; i++) {
            // Eleven withdrawals of 100 to 1100 fen; the newest, 1100 fen, is listed first.
            withdrawal(String.valueOf(100 * i));
        }
        // The last row (1100 fen) is moved to state "3" with a note, so the top row shows the
        // cancelled state, its note and the Alipay label from type "2".
        WalletApi.process(backend, (String) table("withdrawals").get(10).get("id"), "3", "账户信息有误");
        // The oldest row loses its type, so once it loads on page two its account label is left
        // empty.
        table("withdrawals").get(0).remove("type");
        WithdrawActivity withdraw = launch(WithdrawActivity.class);
        tap(withdraw, R.id.add_bank);
        WithdrawRecordActivity records = (WithdrawRecordActivity) next();
        ListView listView = list(records, R.id.lv_wr_record);
        assertEquals(10, listView.getAdapter().getCount());
        View newest = row(listView, 0);
        assertEquals("11.00", ((TextView) newest.findViewById(R.id.tv_wr_money)).getText().toString());
        assertEquals("已取消", ((TextView) newest.findViewById(R.id.tv_wr_state)).getText().toString());
        assertEquals("备注：账户信息有误", ((TextView) newest.findViewById(R.id.tv_refuseCause)).getText().toString());
        assertEquals("支付宝账号:", ((TextView) newest.findViewById(R.id.bank_num)).getText().toString());
        assertEquals("待处理", ((TextView) row(listView, 1).findViewById(R.id.tv_wr_state)).getText().toString());
        // A failed next page leaves 10 rows, and a later scroll must ask for the same page again
        // and get the 11th.
        scrollToEndUnreachable(listView);
        assertEquals(10, listView.getAdapter().getCount());
        scrollToEnd(listView);
        assertEquals(11, listView.getAdapter().getCount());
        assertEquals("", ((TextView) row(listView, 10).findViewById(R.id.bank_num)).getText().toString());

        // Completing the second-newest withdrawal and refreshing reloads page one (10 rows), with
        // row 1 now in the completed state.
        WalletApi.process(backend, (String) table("withdrawals").get(9).get("id"), "2", null);
        records.onRefresh();
        settle();
        assertEquals(10, listView.getAdapter().getCount());
        assertEquals("已完成", ((TextView) row(listView, 1).findViewById(R.id.tv_wr_state)).getText().toString());
    }

    @Test
    public void incomeDetailTotalsAndBothListsForTheStoreOrABranch() {
        logInAsOwner();
        // Ticket income of 8800 fen shows as 88.00 used; eleven 100 fen payments total 11.00; the
        // 500 fen for store 20001 only counts in that store's view.
        WalletApi.addIncome(backend, OWNER_UID, "eTicket", "双人套餐", "8800");
        for (int i = 1; i <= 11; i++) {
            WalletApi.addIncome(backend, OWNER_UID, "amoneyPay", "扫码收款", "100");
        }
        WalletApi.addIncome(backend, "20001", "amoneyPay", "扫码收款", "500");
        BankManageActivity wallet = launch(BankManageActivity.class);
        tap(wallet, R.id.rl_check_incoming);
        IncomeDetailActivity detail = (IncomeDetailActivity) next();
        assertEquals("收入明细", text(detail, R.id.title_textview));
        assertEquals("88.00", text(detail, R.id.tv_customer_used));
        assertEquals("11.00", text(detail, R.id.tv_customer_all));

        View pager = detail.findViewById(R.id.vp_di);
        // The pager only creates its two tab fragments once it is measured and laid out, so it is
        // sized by hand before they are read.
        pager.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1800, View.MeasureSpec.EXACTLY));
        pager.layout(0, 0, 1080, 1800);
        settle();
        List<Fragment> tabs = detail.getSupportFragmentManager().getFragments();
        assertEquals(2, tabs.size());
        ListView tickets = (ListView) tabs.get(0).getView().findViewById(R.id.lv_id);
        ListView payments = (ListView) tabs.get(1).getView().findViewById(R.id.lv_id);
        assertEquals(1, tickets.getAdapter().getCount());
        assertEquals("双人套餐", ((TextView) row(tickets, 0).findViewById(R.id.tv_idr_name)).getText().toString());
        assertEquals("88.00元", ((TextView) row(tickets, 0).findViewById(R.id.tv_idr_money)).getText().toString());
        assertEquals(10, payments.getAdapter().getCount());
        // Payment rows show an empty store-name label, since the seeded payments carry no store
        // name.
        assertEquals("商家名称：", ((TextView) row(payments, 0).findViewById(R.id.tv_shopname)).getText().toString());
        scrollToEnd(payments);
        assertEquals(11, payments.getAdapter().getCount());

        WalletApi.addIncome(backend, OWNER_UID, "eTicket", "单人套餐", "1200");
        ((SwipeRefreshLayout.OnRefreshListener) tabs.get(0)).onRefresh();
        settle();
        assertEquals(2, tickets.getAdapter().getCount());

        // Passing bsId and StoreName shows that store's name as the title and totals only its
        // income: 0.00 from tickets and 5.00 from payments.
        Intent branch = new Intent(RuntimeEnvironment.getApplication(), IncomeDetailActivity.class)
                .putExtra("bsId", "20001").putExtra("StoreName", "云牛小店二店");
        IncomeDetailActivity branchDetail = launch(IncomeDetailActivity.class, branch);
        assertEquals("云牛小店二店", text(branchDetail, R.id.title_textview));
        assertEquals("0.00", text(branchDetail, R.id.tv_customer_used));
        assertEquals("5.00", text(branchDetail, R.id.tv_customer_all));
    }

    @Test
    public void incomeRecordsAskAgainForANextPageThatFailed() {
        logInAsOwner();
        for (int i = 1; i <= 11; i++) {
            WalletApi.addIncome(backend, OWNER_UID, "eTicket", "双人套餐", "100");
            WalletApi.addIncome(backend, OWNER_UID, "amoneyPay", "扫码收款", "100");
        }
        IncomeDetailActivity detail = launch(IncomeDetailActivity.class);
        View pager = detail.findViewById(R.id.vp_di);
        pager.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1800, View.MeasureSpec.EXACTLY));
        pager.layout(0, 0, 1080, 1800);
        settle();
        // Both tabs page the same way: 11 rows of each kind mean one row is left for page two, so
        // each tab must recover from a failed fetch.
        for (Fragment tab : detail.getSupportFragmentManager().getFragments()) {
            ListView records = (ListView) tab.getView().findViewById(R.id.lv_id);
            scrollToEndUnreachable(records);
            assertEquals(10, records.getAdapter().getCount());
            scrollToEnd(records);
            assertEquals(11, records.getAdapter().getCount());
        }
    }

    @Test
    public void staleTokensAreRefreshedAndTheCallRepeated() {
        logInAsOwner();
        // needRefresh is static and lasts between tests, so it is set to a known value before the
        // screen is launched.
        MyBankActivity.needRefresh = false;
        account("1", "王老板", "6222000011112222");
        // Each expiry comes right before a call, so that call only passes if the app refreshes the
        // token and sends the request again: the first load, a refresh, the balance and the SMS
        // send.
        backend.expireAccessTokens();
        MyBankActivity cards = launch(MyBankActivity.class);
        assertEquals(1, list(cards, R.id.lv_mybank).getAdapter().getCount());
        account("1", "王老板", "6222000011113333");
        backend.expireAccessTokens();
        cards.onRefresh();
        settle();
        assertEquals(2, list(cards, R.id.lv_mybank).getAdapter().getCount());

        WalletApi.addIncome(backend, OWNER_UID, "eTicket", "双人套餐", "10000");
        backend.expireAccessTokens();
        assertEquals("100.00", text(launch(WithdrawActivity.class), R.id.tv_wd_money));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddCradVerificationActivity.class).putExtra("id", 2);
        AddCradVerificationActivity verification = launch(AddCradVerificationActivity.class, intent);
        backend.expireAccessTokens();
        tap(verification, R.id.bt_code_login);
        settle();
        assertNotNull(backend.lastSmsCode(OWNER_TEL));
        assertEquals("短信验证码发送成功", lastToast());
    }
}
