/*
 * Covers the store menu and the screens it opens against the stub backend: rows shown by role,
 * log-out, password change, employee paging and management, contact, introduction and phone edits,
 * shop photos, and the receipts message list. Every test starts with an owner session from the
 * @Before method. Tests that log in as an employee on the way call logInAsOwner again before
 * acting as owner. Private helpers drive the log-in screen, feed a photo back through the picker
 * result, and create receipts by calling the stub over HTTP the way the scan screen would.
 */
package com.dordera.yunniunet.store.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.dordera.yunniunet.store.AppTestCase;
import com.dordera.yunniunet.store.MainActivity;
import com.dordera.yunniunet.store.R;
import com.dordera.yunniunet.store.Submenu.menu.mine.AddEmployeActivity;
import com.dordera.yunniunet.store.Submenu.menu.mine.ContactsActivity;
import com.dordera.yunniunet.store.Submenu.menu.mine.EmployeesActivity;
import com.dordera.yunniunet.store.Submenu.menu.mine.MessageCenterActivity;
import com.dordera.yunniunet.store.Submenu.menu.mine.MineActivity;
import com.dordera.yunniunet.store.Submenu.menu.mine.ModifyPasswordActivity;
import com.dordera.yunniunet.store.Submenu.menu.mine.ResetEmployeePwdActivity;
import com.dordera.yunniunet.store.Submenu.menu.mine.SettlementInfoActivity;
import com.dordera.yunniunet.store.Submenu.menu.mine.ShopIntroduceActivity;
import com.dordera.yunniunet.store.Submenu.menu.mine.ShopPhotoActivity;
import com.dordera.yunniunet.store.Submenu.menu.mine.ShopTelActivity;
import com.dordera.yunniunet.store.common.utils.UserPrefs;
import com.dordera.yunniunet.store.login.WelcomeActivity;
import com.dordera.yunniunet.store.shopregister.SelectPhotoActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import stubserver.MineApi;
import stubserver.OrdersApi;

/** Store info and staff, from the store menu an owner opens on the main screen. */
public class MineTest extends AppTestCase {

    /**
     * Runs before each test, so UserPrefs always holds an owner session with OWNER_UID when a test
     * starts.
     */
    @Before
    public void logIn() {
        logInAsOwner();
    }

    @Test
    public void storeMenuShowsTheStoreAndOpensEachScreenAndHidesStaffRowsFromAnEmployee() {
        // rows and screens are paired by index: each row must be visible and open its screen.
        MineActivity menu = launch(MineActivity.class);
        assertEquals("云牛小店", text(menu, R.id.tv_mine_name));
        int[] rows = {R.id.rl_mine_photo, R.id.rl_mine_introduce, R.id.rl_mine_tel, R.id.rl_mine_contacts,
                R.id.rl_mine_employees, R.id.rl_mine_modifypassword};
        Class<?>[] screens = {ShopPhotoActivity.class, ShopIntroduceActivity.class, ShopTelActivity.class,
                ContactsActivity.class, EmployeesActivity.class, ModifyPasswordActivity.class};
        for (int i = 0; i < rows.length; i++) {
            assertEquals(View.VISIBLE, menu.findViewById(rows[i]).getVisibility());
            tap(menu, rows[i]);
            assertEquals(screens[i].getName(), nextIntent().getComponent().getClassName());
        }

        // A non-empty employeesId makes the menu an employee's: the staff and password rows are
        // gone while the phone row stays.
        UserPrefs.getInstance().setEmployeesId("20001");
        MineActivity employeeMenu = launch(MineActivity.class);
        assertEquals(View.GONE, employeeMenu.findViewById(R.id.rl_mine_employees).getVisibility());
        assertEquals(View.GONE, employeeMenu.findViewById(R.id.rl_mine_modifypassword).getVisibility());
        assertEquals(View.VISIBLE, employeeMenu.findViewById(R.id.rl_mine_tel).getVisibility());
    }

    @Test
    public void logOutAfterConfirmClearsTheSessionAndOpensLoginInAClearedTask() {
        // The count is set first so the log-out check can show that it is reset to 0.
        UserPrefs.getInstance().setMessageNumber(3);
        MineActivity menu = launch(MineActivity.class);
        tap(menu, R.id.bt_main_exit);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("确认退出？", ((TextView) dialog.findViewById(R.id.deldialog_message)).getText().toString());
        // Declining closes the dialog and leaves the session in place.
        dialog.findViewById(R.id.deldialog_no).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(OWNER_UID, UserPrefs.getInstance().getUserId());

        tap(menu, R.id.bt_main_exit);
        ShadowDialog.getLatestDialog().findViewById(R.id.deldialog_yes).performClick();
        UserPrefs prefs = UserPrefs.getInstance();
        assertEquals("", prefs.getAccessToken());
        assertEquals("", prefs.getRefreshToken());
        assertEquals("", prefs.getBsId());
        assertEquals("", prefs.getUserId());
        assertEquals(0, prefs.getMessageNumber());
        Intent login = nextIntent();
        assertEquals(WelcomeActivity.class.getName(), login.getComponent().getClassName());
        // Masking with both flags and comparing to both requires each of them to be set.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK,
                login.getFlags() & (Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK));
        assertTrue(menu.isFinishing());
    }

    @Test
    public void changedPasswordLogsInAndTheOldOneNoLonger() {
        ModifyPasswordActivity screen = launch(ModifyPasswordActivity.class);
        type(screen, R.id.et_mp_old, OWNER_PASSWORD);
        type(screen, R.id.et_mp_first, "new12345");
        type(screen, R.id.et_mp_secondary, "new12345");
        tap(screen, R.id.bt_mp_complete);
        assertEquals("修改密码成功", lastToast());
        assertTrue(screen.isFinishing());

        // logIn returns null because a refused log-in starts no screen, and the toast shows the
        // refusal.
        assertNull(logIn(OWNER_TEL, OWNER_PASSWORD));
        assertEquals("手机号或密码错误", lastToast());
        assertEquals(MainActivity.class.getName(), logIn(OWNER_TEL, "new12345").getComponent().getClassName());
    }

    @Test
    public void wrongOldPasswordIsToldAndChangesNothing() {
        ModifyPasswordActivity screen = launch(ModifyPasswordActivity.class);
        type(screen, R.id.et_mp_old, "wrong123");
        type(screen, R.id.et_mp_first, "new12345");
        type(screen, R.id.et_mp_secondary, "new12345");
        tap(screen, R.id.bt_mp_complete);
        // A wrong current password keeps the screen open, and the old password still logs in.
        assertEquals("当前密码错误", lastToast());
        assertFalse(screen.isFinishing());
        assertNotNull(logIn(OWNER_TEL, OWNER_PASSWORD));
    }

    @Test
    public void employeeListPagesAndRefreshes() {
        Map<String, Object> store = backend.db.find("stores", "bsId", OWNER_UID);
        // Adds 11 employees: accounts clerk010 to clerk020, named 店员0 to 店员10.
        for (int i = 0; i < 11; i++) {
            MineApi.addEmployee(backend, store, "clerk0" + (10 + i), "店员" + i, "pass123");
        }
        EmployeesActivity screen = launch(EmployeesActivity.class);
        ListView list = screen.findViewById(R.id.lv_employee);
        // The first page holds 10, newest first, so row 0 is the last one added (店员10, clerk020).
        assertEquals(10, list.getAdapter().getCount());
        assertEquals("店员10", row(list, 0, R.id.tv_employee_name));
        assertEquals("clerk020", row(list, 0, R.id.tv_employee_acc));
        // Selecting the last row and reporting an idle scroll loads the next page, which brings in
        // the eleventh and oldest employee.
        list.setSelection(9);
        settle();
        screen.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        settle();
        assertEquals(11, list.getAdapter().getCount());
        assertEquals("店员0", row(list, 10, R.id.tv_employee_name));

        MineApi.addEmployee(backend, store, "clerk099", "新店员", "pass123");
        // A refresh reloads only the first page: 12 employees exist, but the list is back to 10
        // with the newest on top.
        screen.onRefresh();
        settle();
        assertEquals(10, list.getAdapter().getCount());
        assertEquals("新店员", row(list, 0, R.id.tv_employee_name));
    }

    @Test
    public void addedEmployeeLogsInWithResetPasswordUntilDeleted() {
        EmployeesActivity screen = launch(EmployeesActivity.class);
        // The empty-state layout shows while the store has no employees.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.nodata_layout).getVisibility());
        tap(screen, R.id.add_bank);
        ShadowActivity.IntentForResult add = shadowOf(screen).getNextStartedActivityForResult();
        // The form is launched with the request's own intent, and its result code 5 is handed back
        // to the list, which then reloads.
        AddEmployeActivity form = launch(AddEmployeActivity.class, add.intent);
        type(form, R.id.et_employees_name, "小李");
        type(form, R.id.et_employees_acc, "lixiao01");
        type(form, R.id.et_employees_password, "li12345");
        tap(form, R.id.bt_add_submit);
        assertEquals("添加成功", lastToast());
        assertEquals(5, shadowOf(form).getResultCode());
        shadowOf(screen).receiveResult(add.intent, 5, null);
        settle();
        ListView list = screen.findViewById(R.id.lv_employee);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("小李", row(list, 0, R.id.tv_employee_name));
        // The stub's id for the new employee, to compare with what an employee log-in stores as
        // employeesId.
        String employeeId = String.valueOf(backend.db.find("employees", "employeeCode", "lixiao01").get("id"));

        assertEquals(MainActivity.class.getName(), logIn("lixiao01", "li12345").getComponent().getClassName());
        assertEquals(employeeId, UserPrefs.getInstance().getEmployeesId());
        assertEquals(OWNER_UID, UserPrefs.getInstance().getBsId());
        // Restores the owner session, because the following edit and delete act as the owner.
        logInAsOwner();

        rowView(list, 0).findViewById(R.id.ll_employee_edit).performClick();
        ShadowActivity.IntentForResult edit = shadowOf(screen).getNextStartedActivityForResult();
        ResetEmployeePwdActivity reset = launch(ResetEmployeePwdActivity.class, edit.intent);
        // The reset screen shows the employee's account, passed from the edited row.
        assertEquals("lixiao01", text(reset, R.id.tv_arep_name));
        type(reset, R.id.et_arep_password, "li54321");
        tap(reset, R.id.bt_submit);
        assertEquals("重置密码成功", lastToast());
        assertEquals(5, shadowOf(reset).getResultCode());
        // After the reset only the new password logs in.
        assertNull(logIn("lixiao01", "li12345"));
        assertNotNull(logIn("lixiao01", "li54321"));
        logInAsOwner();

        // Deleting after confirmation empties the list, brings back the empty state and stops that
        // employee logging in.
        rowView(list, 0).findViewById(R.id.ll_employee_del).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.deldialog_yes).performClick();
        settle();
        assertEquals("删除成功", lastToast());
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.nodata_layout).getVisibility());
        assertNull(logIn("lixiao01", "li54321"));
    }

    @Test
    public void employeeWithAnEmptyNameIsNotAdded() {
        // The name is left empty on purpose: the form refuses, stays open and adds no employee
        // row.
        AddEmployeActivity form = launch(AddEmployeActivity.class);
        type(form, R.id.et_employees_acc, "lixiao01");
        type(form, R.id.et_employees_password, "li12345");
        tap(form, R.id.bt_add_submit);
        assertEquals("请填写员工姓名", lastToast());
        assertFalse(form.isFinishing());
        assertTrue(backend.db.table("employees").isEmpty());
    }

    @Test
    public void contactDescriptionAndPhoneShowTheStoredValueAndSaveANewOne() {
        ContactsActivity contacts = launch(ContactsActivity.class);
        assertEquals("王老板", text(contacts, R.id.et_ac));
        type(contacts, R.id.et_ac, "李经理");
        tap(contacts, R.id.bt_ac);
        assertEquals("修改成功", lastToast());
        assertTrue(contacts.isFinishing());
        // Reopening the screen reads the saved value back from the stub.
        assertEquals("李经理", text(launch(ContactsActivity.class), R.id.et_ac));

        ShopIntroduceActivity introduce = launch(ShopIntroduceActivity.class);
        assertEquals("社区便民小店", text(introduce, R.id.et_asi));
        // Saving an unchanged introduction is refused with a toast, and so is an empty one.
        tap(introduce, R.id.bt_asi);
        assertEquals("店铺介绍无变化", lastToast());
        type(introduce, R.id.et_asi, "");
        tap(introduce, R.id.bt_asi);
        assertEquals("请输入店铺介绍", lastToast());
        type(introduce, R.id.et_asi, "新鲜蔬果，送货上门");
        tap(introduce, R.id.bt_asi);
        assertEquals("修改成功", lastToast());
        assertEquals("新鲜蔬果，送货上门", text(launch(ShopIntroduceActivity.class), R.id.et_asi));

        ShopTelActivity tel = launch(ShopTelActivity.class);
        assertEquals(OWNER_TEL, text(tel, R.id.et_ast));
        type(tel, R.id.et_ast, "");
        tap(tel, R.id.bt_ast);
        assertEquals("请输入店铺联系方式", lastToast());
        type(tel, R.id.et_ast, "057188886666");
        tap(tel, R.id.bt_ast);
        assertEquals("修改成功", lastToast());
        // The phone screen is likewise refused when empty and keeps the new number after
        // reopening.
        assertEquals("057188886666", text(launch(ShopTelActivity.class), R.id.et_ast));
        // Saving the phone keeps the contact person.
        assertEquals("李经理", text(launch(ContactsActivity.class), R.id.et_ac));
    }

    @Test
    public void photoIsUploadedShownRefreshedAndDeletedAfterConfirm() throws Exception {
        ShopPhotoActivity screen = launch(ShopPhotoActivity.class);
        GridView grid = screen.findViewById(R.id.gv_asp);
        // The empty state shows until the first upload lands.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.nodata_layout).getVisibility());
        upload(screen);
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals(View.GONE, screen.findViewById(R.id.nodata_layout).getVisibility());
        // The stub's first image row; its URL must resolve to stored image data.
        Map<String, Object> image = backend.db.table("storeImages").get(0);
        assertNotNull(backend.image(String.valueOf(image.get("storeImgUrl"))));

        // A photo added on another device shows after a pull.
        upload(launch(ShopPhotoActivity.class));
        screen.onRefresh();
        settle();
        assertEquals(2, grid.getAdapter().getCount());

        // getView with a null convertView builds a fresh row, so the delete button acts on
        // position 1 as bound now.
        grid.getAdapter().getView(1, null, grid).findViewById(R.id.bt_sl).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.deldialog_yes).performClick();
        settle();
        assertEquals("删除成功", lastToast());
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals(1, backend.db.table("storeImages").size());
        // The removed row was the first upload, so the grid lists newest first.
        assertFalse(backend.db.table("storeImages").contains(image));
    }

    @Test
    public void aPhotoThatCannotBeReadIsNotUploaded() throws Exception {
        // As on a device, a file that holds no image decodes to no bitmap.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // One good upload first gives a baseline of one image row, which the failed upload must
        // leave unchanged.
        ShopPhotoActivity screen = launch(ShopPhotoActivity.class);
        upload(screen);
        tap(screen, R.id.add_bank);
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        // The file holds text bytes that decode to no bitmap, so the upload is refused.
        File shot = new File(screen.getCacheDir(), "shot.jpg");
        try (FileOutputStream out = new FileOutputStream(shot)) {
            out.write("not an image".getBytes(StandardCharsets.UTF_8));
        }
        // Unlike the upload helper, this result carries only the path extra, with no photo extra.
        shadowOf(screen).receiveResult(pick.intent, 5, new Intent().putExtra("data", shot.getPath()));
        settle();
        assertEquals("上传失败", lastToast());
        assertEquals(1, backend.db.table("storeImages").size());
    }

    @Test
    public void receiptsPageResetTheUnreadCountAndOpenTheirDetail() throws Exception {
        // Creates a customer with 1000 to spend, then 11 receipts of amoney 1 to 11.
        String customer = OrdersApi.addCustomer(backend, "13900000001", "1000");
        for (int i = 1; i <= 11; i++) {
            receive(customer, String.valueOf(i));
        }
        UserPrefs.getInstance().setMessageNumber(4);
        MessageCenterActivity screen = launch(MessageCenterActivity.class);
        // Opening the message list resets the unread count to 0.
        assertEquals(0, UserPrefs.getInstance().getMessageNumber());
        ListView list = screen.findViewById(R.id.lv_message);
        assertEquals(10, list.getAdapter().getCount());
        // Newest first, so row 0 is the receipt of 11.
        assertEquals("11金豆券", row(list, 0, R.id.tv_message_aMoney));
        list.setSelection(9);
        settle();
        String server = System.getProperty("store.server");
        // The next-page load is pointed at an address where it fails, as the unchanged count of 10
        // shows. The property is restored before the retry.
        System.setProperty("store.server", "http://127.0.0.1:1");
        screen.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        settle();
        System.setProperty("store.server", server);
        assertEquals(10, list.getAdapter().getCount());
        // Retrying the idle scroll loads the eleventh receipt, amoney 1, at the end.
        screen.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        settle();
        assertEquals(11, list.getAdapter().getCount());
        assertEquals("1金豆券", row(list, 10, R.id.tv_message_aMoney));

        rowView(list, 0).findViewById(R.id.ll_message).performClick();
        Activity detail = next();
        assertEquals(SettlementInfoActivity.class, detail.getClass());
        assertEquals("云牛小店", text(detail, R.id.shopName_textView));
        assertEquals("13900000001", text(detail, R.id.tv_user_tel));
        assertEquals("11云牛券", text(detail, R.id.tv_show_aMoney));
        assertEquals("8.80元", text(detail, R.id.tv_commodity_income));
        // The check time shown matches the orderTime of the stub's payment row for this store.
        assertEquals(backend.db.where("payments", "bsId", OWNER_UID).get(0).get("orderTime"),
                text(detail, R.id.tv_check_time));
    }

    /** The store takes amoney of the customer's 云牛券, as the scan screen asks the backend to. */
    private void receive(String uid, String amoney) throws Exception {
        // Calls the stub endpoint directly with the current access token, so it must run while a
        // session is logged in.
        URL url = new URL(System.getProperty("store.server") + "/stores/stores/UsersActivityDmoneyService/recieveByAmoney"
                + "?uid=" + uid + "&bsId=" + OWNER_UID + "&amoney=" + amoney);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestProperty("Authorization", "Bearer " + UserPrefs.getInstance().getAccessToken());
        try (InputStream in = connection.getInputStream()) {
            // The stub answers with a JSON body whose status is "1" when the receipt was recorded.
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("\"status\":\"1\""));
        }
    }

    /** Logs in on the login screen; the screen it goes on to (null when none, as on a refusal). */
    private Intent logIn(String account, String password) {
        // Drains every queued start, so the intent returned below belongs to this log-in alone.
        while (nextIntent() != null) {
            // drop the screens started before
        }
        WelcomeActivity login = launch(WelcomeActivity.class);
        type(login, R.id.et_login_phone, account);
        type(login, R.id.et_login_password, password);
        tap(login, R.id.bt_login);
        return nextIntent();
    }

    /** Picks a photo in the picker the add button opens, and waits for the upload. */
    private void upload(Activity screen) throws Exception {
        tap(screen, R.id.add_bank);
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        // The add button opens SelectPhotoActivity for a result; the reply carries the photo's
        // file path.
        assertEquals(SelectPhotoActivity.class.getName(), pick.intent.getComponent().getClassName());
        File photo = new File(screen.getCacheDir(), "shop.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // Writes an 8x8 PNG into the cache directory, a small real image that decodes.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Clears earlier toasts, so the wait cannot match a success toast from a previous upload.
        ShadowToast.reset();
        shadowOf(screen).receiveResult(pick.intent, 5, new Intent().putExtra("data", photo.getPath()).putExtra("photo", 1));
        waitUntil(() -> "上传成功".equals(lastToast()));
        settle();
    }

    /**
     * Builds the row with a null convertView, so each call inflates a fresh view bound to the
     * adapter's current data.
     */
    private static View rowView(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Reads the text of one view in that row; the view must be a TextView.
     */
    private static String row(ListView list, int position, int id) {
        return ((TextView) rowView(list, position).findViewById(id)).getText().toString();
    }
}
