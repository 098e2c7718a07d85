/*
 * Drives the branch screens as the logged-in owner. A test opens a screen, acts through taps,
 * typing, popups and faked activity results, then checks both the UI and the rows the backend
 * keeps in its stores table. A branch is made in one of two ways. fillForm completes the add form,
 * including the map location and two uploaded photos. seedBranch inserts a branch straight into
 * the backend in a chosen review state. Lists load ten rows per page, so paging tests lay the list
 * out tall and report an idle scroll to fetch the next page.
 */
package com.dordera.yunniunet.store.branches;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.dordera.yunniunet.store.AppTestCase;
import com.dordera.yunniunet.store.R;
import com.dordera.yunniunet.store.Submenu.menu.branchesmanager.AddBranchActivity;
import com.dordera.yunniunet.store.Submenu.menu.branchesmanager.BranchEditandCheckActivity;
import com.dordera.yunniunet.store.Submenu.menu.branchesmanager.BranchIncomingActivity;
import com.dordera.yunniunet.store.Submenu.menu.branchesmanager.BranchmanagerActivity;
import com.dordera.yunniunet.store.Submenu.menu.branchesmanager.MyBranchActivity;
import com.dordera.yunniunet.store.Submenu.menu.mybank.IncomeDetailActivity;
import com.dordera.yunniunet.store.common.utils.wheelview.WheelView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import stubserver.BranchApi;
import stubserver.WalletApi;

/** The branch overview, adding a branch, my branches, viewing and editing one, branch income. */
public class BranchesTest extends AppTestCase {

    /**
     * Holds the JPEG written for each picked photo. JUnit deletes it after every test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void logIn() {
        // Every test runs as the seeded owner, whose uid is the parentId of every branch made or
        // seeded here.
        logInAsOwner();
    }

    @Test
    public void overviewCountsBranchesAndReloadsWhenOneIsAdded() throws Exception {
        BranchmanagerActivity overview = launch(BranchmanagerActivity.class);
        // A fresh backend has no branches, so the total is 0 and the link offers to add one.
        assertEquals("0", text(overview, R.id.tv_branch_sum));
        assertEquals("去添加", text(overview, R.id.tv_branch_number));
        tap(overview, R.id.rl_mybranch);
        AddBranchActivity add = (AddBranchActivity) next();
        fillForm(add, "13900000001", "云牛二店");
        tap(add, R.id.bt_register);
        // The form finishes itself on success. settle then gives the overview time to reload, so
        // it shows 1 without being reopened.
        assertTrue(add.isFinishing());
        settle();
        assertEquals("1", text(overview, R.id.tv_branch_number));
        tap(overview, R.id.rl_mybranch);
        // Only the target is checked here; the branch list screen is not built.
        assertEquals(MyBranchActivity.class.getName(), nextIntent().getComponent().getClassName());
        tap(overview, R.id.rl_branch_profit);
        assertEquals(BranchIncomingActivity.class.getName(), nextIntent().getComponent().getClassName());
    }

    @Test
    public void addBranchSendsTheFormWithItsUploadedPhotos() throws Exception {
        AddBranchActivity add = launch(AddBranchActivity.class);
        fillForm(add, "13900000001", "云牛二店");
        assertEquals("浙江省杭州市西湖区", text(add, R.id.tv_ars_location));
        // The reset makes the wait below see this upload's toast, not the 上传成功 left over from the
        // photos in fillForm.
        ShadowToast.reset();
        tap(add, R.id.bt_ars_qualificationsphoto);
        waitUntil(() -> "上传成功".equals(lastToast()));
        tap(add, R.id.ll_ars_selectcity);
        // The city picker is a popup with three wheels: province, city and district.
        View wheels = latestPopup().getContentView();
        // The province wheel moves to item 2 and the district wheel to item 3, while the city
        // wheel stays at 0. Confirming turns these picks into 浙江省 杭州市 滨江区.
        drag(wheels.findViewById(R.id.wheelView_type1), 2);
        drag(wheels.findViewById(R.id.wheelView_type3), 3);
        wheels.findViewById(R.id.tv_choosePop_sure).performClick();
        assertEquals("浙江省 杭州市 滨江区", text(add, R.id.tv_ars_selectcity));
        tap(add, R.id.bt_register);

        // The stored row combines sources. The district comes from the wheels and replaces the
        // map's 西湖区, while latitude and longitude remain those of the map result.
        List<Map<String, Object>> branches = backend.db.where("stores", "parentId", OWNER_UID);
        assertEquals(1, branches.size());
        Map<String, Object> branch = branches.get(0);
        assertEquals("13900000001", branch.get("uTel"));
        assertEquals("云牛二店", branch.get("storeName"));
        // Category row 1 of the popup, shown as 超市, is stored as category id 2.
        assertEquals("2", branch.get("storeCategoryId"));
        assertEquals("文三路8号", branch.get("storeAddress"));
        assertEquals("浙江省|杭州市|滨江区|30.28|120.15", branch.get("storeProvince") + "|" + branch.get("storeCity")
                + "|" + branch.get("storeDistrict") + "|" + branch.get("storeLatitude") + "|" + branch.get("storeLongitude"));
        assertNotNull(backend.image((String) branch.get("licenseImgUrl")));
        assertNotNull(backend.image((String) branch.get("storeImgUrl")));
        // A newly added branch is stored in state 3, which the list shows as 待审核.
        assertEquals("3", branch.get("state"));
        assertEquals(5, shadowOf(add).getResultCode());
        assertTrue(add.isFinishing());
    }

    @Test
    public void citiesTappedBeforeTheyLoadOpenOnceLoaded() {
        List<Runnable> held = new ArrayList<>();
        // Tasks handed to the AsyncTask executor are held instead of run, so the city data the
        // form loads never arrives.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        AddBranchActivity add = launch(AddBranchActivity.class);
        tap(add, R.id.ll_ars_selectcity);
        // A tap before the cities have loaded shows no popup at all.
        assertNull(latestPopup());
        // The reset puts the real executor back, then each held task runs on the thread pool as it
        // would have.
        ShadowPausedAsyncTask.reset();
        held.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
        settle();
        tap(add, R.id.ll_ars_selectcity);
        // Once the held load has completed, a fresh tap opens the picker.
        assertTrue(latestPopup().isShowing());
    }

    @Test
    public void addWithAnEmptyNameToastsAndSendsNothing() {
        AddBranchActivity add = launch(AddBranchActivity.class);
        type(add, R.id.tv_ars_phonenum, "13900000001");
        tap(add, R.id.bt_register);
        // With a phone number but no name, the check stops the submit before any request. No row
        // is stored and the screen stays open.
        assertEquals("请输入门店名称!", lastToast());
        assertTrue(backend.db.where("stores", "parentId", OWNER_UID).isEmpty());
        assertFalse(add.isFinishing());
    }

    @Test
    public void myBranchesShowStatesPageRefreshAndOpenViewOrEdit() {
        // The seed is nine online branches (state 8), one rejected branch (6) and one new branch
        // (3), eleven in all, which is one more than a page.
        for (int i = 1; i <= 9; i++) {
            seedBranch("分店" + i, "8");
        }
        String rejected = seedBranch("待改分店", "6");
        seedBranch("新分店", "3");
        MyBranchActivity mine = launch(MyBranchActivity.class);
        assertEquals("添加子店", text(mine, R.id.add_bank));
        ListView list = mine.findViewById(R.id.lv_mybranch);
        // The first page holds ten of the eleven, newest first, so 分店1 is the one left for the
        // next page.
        assertEquals(10, list.getAdapter().getCount());
        // Edit is offered for rows that are 待审核 or 审核未通过, but it is hidden for an online branch in
        // state 8.
        assertRow(list, 0, "新分店", "待审核", View.VISIBLE);
        assertRow(list, 1, "待改分店", "审核未通过", View.VISIBLE);
        assertRow(list, 2, "分店9", "上线", View.GONE);

        // Laying out puts the last row on screen, and the idle scroll state then counts as
        // reaching the end, which asks for page two.
        layOut(list);
        mine.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        waitUntil(() -> list.getAdapter().getCount() == 11);

        // A refresh starts over from page one. The newest branch leads, and the count drops back
        // to ten as the appended page is discarded.
        seedBranch("最新分店", "3");
        mine.onRefresh();
        waitUntil(() -> "最新分店".equals(rowText(list, 0, R.id.tv_branch_name)));
        assertEquals(10, list.getAdapter().getCount());

        // After the refresh, the rows are 0 最新分店, 1 新分店 and 2 待改分店, so row 2 is the rejected
        // branch seeded earlier.
        row(list, 2).findViewById(R.id.ll_branch_check).performClick();
        Intent view = nextIntent();
        assertEquals(BranchEditandCheckActivity.class.getName(), view.getComponent().getClassName());
        // Viewing that row passes its bsId, its state 6 and edit set to false.
        assertEquals(rejected + "|6|false", view.getStringExtra("bsId") + "|" + view.getStringExtra("state") + "|" + view.getBooleanExtra("edit", false));
        row(list, 2).findViewById(R.id.ll_branch_edit).performClick();
        assertTrue(nextIntent().getBooleanExtra("edit", false));
        tap(mine, R.id.add_bank);
        assertEquals(AddBranchActivity.class.getName(), nextIntent().getComponent().getClassName());
    }

    @Test
    public void viewShowsABranchAndItsRejectionAndEditResubmitsIt() throws Exception {
        AddBranchActivity add = launch(AddBranchActivity.class);
        fillForm(add, "13900000001", "云牛二店");
        tap(add, R.id.bt_register);
        String bsId = (String) backend.db.where("stores", "parentId", OWNER_UID).get(0).get("bsId");
        // The backend marks the branch as rejected (state 6) with a reason, so the view below can
        // show that reason.
        BranchApi.review(backend, bsId, "6", "执照照片不清晰");

        MyBranchActivity mine = launch(MyBranchActivity.class);
        ListView list = mine.findViewById(R.id.lv_mybranch);
        // Row 0 is the only branch, the one just added.
        row(list, 0).findViewById(R.id.ll_branch_check).performClick();
        BranchEditandCheckActivity view = (BranchEditandCheckActivity) next();
        assertEquals("查看商户资料", text(view, R.id.title_textview));
        assertEquals("13900000001", text(view, R.id.tv_ars_phonenum));
        assertEquals("云牛二店", text(view, R.id.et_ars_shopname));
        assertEquals("浙江省杭州市西湖区", text(view, R.id.tv_ars_location));
        assertEquals("超市", text(view, R.id.tv_ars_classification));
        assertTrue(text(view, R.id.tv_awc_statInfo).contains("执照照片不清晰"));
        // In view mode the submit button is hidden and the fields are disabled.
        assertEquals(View.GONE, view.findViewById(R.id.bt_register).getVisibility());
        assertFalse(view.findViewById(R.id.et_ars_shopname).isEnabled());

        row(list, 0).findViewById(R.id.ll_branch_edit).performClick();
        BranchEditandCheckActivity edit = (BranchEditandCheckActivity) next();
        assertEquals("编辑商户资料", text(edit, R.id.title_textview));
        type(edit, R.id.et_ars_shopname, "云牛二店（文三路）");
        tap(edit, R.id.bt_register);
        Map<String, Object> branch = backend.db.find("stores", "bsId", bsId);
        // Resubmitting stores state 4, where creation stored 3. The province is kept from the
        // stored branch.
        assertEquals("云牛二店（文三路）|4", branch.get("storeName") + "|" + branch.get("state"));
        assertEquals("浙江省", branch.get("storeProvince"));
        assertEquals(5, shadowOf(edit).getResultCode());
        // This hands the edit screen's result back to the list through the intent the list started
        // for a result, and the list then reloads.
        shadowOf(mine).receiveResult(shadowOf(mine).getNextStartedActivityForResult().intent, 5, null);
        waitUntil(() -> "云牛二店（文三路）".equals(rowText(list, 0, R.id.tv_branch_name)));
        // State 4 is also shown as 待审核.
        assertEquals("待审核", rowText(list, 0, R.id.tv_branch_state));
    }

    @Test
    public void anotherProvinceStartsFromItsFirstCity() {
        seedBranch("待改分店", "6");
        ListView list = launch(MyBranchActivity.class).findViewById(R.id.lv_mybranch);
        row(list, 0).findViewById(R.id.ll_branch_edit).performClick();
        BranchEditandCheckActivity edit = (BranchEditandCheckActivity) next();
        tap(edit, R.id.ll_ars_selectcity);
        View wheels = latestPopup().getContentView();
        // The province wheel goes to 2, the city wheel to 1, then the province wheel to 3.
        // Changing the province resets the city wheel to item 0, so the result is the first city
        // and district of the new province rather than city 1.
        drag(wheels.findViewById(R.id.wheelView_type1), 2);
        drag(wheels.findViewById(R.id.wheelView_type2), 1);
        drag(wheels.findViewById(R.id.wheelView_type1), 3);
        wheels.findViewById(R.id.tv_choosePop_sure).performClick();
        assertEquals("江苏省 南京市 玄武区", text(edit, R.id.tv_ars_selectcity));
    }

    @Test
    public void incomePageThatFailedToLoadIsAskedForAgain() throws Exception {
        // Eleven online branches are seeded, one more than the first page holds.
        for (int i = 1; i <= 11; i++) {
            seedBranch("分店" + i, "8");
        }
        BranchIncomingActivity income = launch(BranchIncomingActivity.class);
        ListView list = income.findViewById(R.id.lv_mybranch);
        assertEquals(10, list.getAdapter().getCount());
        layOut(list);
        // The next page is asked for three times. The first attempt has no active network. The
        // second has the network back but the backend stopped, so it fails with a toast. Neither
        // failure may stop the third scroll from loading the page.
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        income.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        settle();
        shadowOf(connectivity).setActiveNetworkInfo(network);
        backend.stop();
        ShadowToast.reset();
        income.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        waitUntil(() -> lastToast() != null);
        // The restarted backend's address is published again before the third scroll.
        System.setProperty("store.server", backend.start());
        income.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        waitUntil(() -> list.getAdapter().getCount() == 11);
    }

    @Test
    public void incomeListsEachBranchTotalAndOpensItsDetail() {
        String bsId = seedBranch("云牛二店", "8");
        // The branch income is 12345 + 655 = 13000, shown as ￥130.00. The owner's own 500 belongs
        // to the parent store and is not listed.
        WalletApi.addIncome(backend, bsId, "eTicket", "双人套餐", "12345");
        WalletApi.addIncome(backend, bsId, "amoneyPay", "扫码支付", "655");
        WalletApi.addIncome(backend, OWNER_UID, "amoneyPay", "扫码支付", "500");
        BranchIncomingActivity income = launch(BranchIncomingActivity.class);
        assertEquals("我的子店收益", text(income, R.id.title_textview));
        ListView list = income.findViewById(R.id.lv_mybranch);
        // Only the branch has a row; the owner's store does not appear in this list.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("￥130.00", rowText(list, 0, R.id.tv_branch_price));

        // Adding 1000 brings the branch to 14000, so after the refresh the row shows ￥140.00.
        WalletApi.addIncome(backend, bsId, "eTicket", "单人套餐", "1000");
        income.onRefresh();
        waitUntil(() -> "￥140.00".equals(rowText(list, 0, R.id.tv_branch_price)));
        row(list, 0).findViewById(R.id.ll_branch_check).performClick();
        Intent detail = nextIntent();
        assertEquals(IncomeDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The detail screen gets the branch's bsId and its store name under the key StoreName.
        assertEquals(bsId + "|云牛二店", detail.getStringExtra("bsId") + "|" + detail.getStringExtra("StoreName"));
    }

    /** Fills every field of the branch form as a user does: text, category, map location and both photos. */
    private void fillForm(AddBranchActivity add, String tel, String name) throws Exception {
        type(add, R.id.tv_ars_phonenum, tel);
        type(add, R.id.et_ars_shopname, name);
        type(add, R.id.et_ars_address, "文三路8号");
        tap(add, R.id.ll_classify);
        ListView categories = latestPopup().getContentView().findViewById(R.id.lv_cpl);
        // Position 1 picks the second category of the popup list.
        categories.performItemClick(null, 1, 1);
        assertEquals("超市", text(add, R.id.tv_ars_classification));
        tap(add, R.id.iv_register_location);
        // The location button starts the map for a result. Answering it with code 5 plus
        // coordinates and address parts is taken by the form as a pick on the map.
        Intent map = shadowOf(add).getNextStartedActivityForResult().intent;
        shadowOf(add).receiveResult(map, 5, new Intent().putExtra("Latitude", 30.28).putExtra("Longitude", 120.15)
                .putExtra("province", "浙江省").putExtra("city", "杭州市").putExtra("district", "西湖区"));
        pickPhoto(add, R.id.iv_ars_idphoto);
        pickPhoto(add, R.id.iv_ars_shopphoto);
    }

    /** Picks a photo for the slot (the photo screen answers with its file) and waits for its upload. */
    private void pickPhoto(Activity activity, int slot) throws Exception {
        // An 8x8 black JPEG is rewritten to the same file each time. Only a readable image is
        // needed, not any particular content.
        File photo = new File(folder.getRoot(), "picked.jpg");
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        ShadowToast.reset();
        tap(activity, slot);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The photo screen's answer carries the file path under data and the value 1 under photo.
        shadowOf(activity).receiveResult(pick, 5, new Intent().putExtra("data", photo.getPath()).putExtra("photo", 1));
        waitUntil(() -> "上传成功".equals(lastToast()));
    }

    /** Drags the wheel upwards, as a finger does, until the item is current, and lets go. */
    private void drag(WheelView wheel, int item) {
        // All events share the down time t. The finger starts at y 2000 and moves up 4 px per
        // event, so there are at most 500 moves until the current item reaches the target or y
        // reaches 0. The assertion catches a wheel that never got there.
        long t = SystemClock.uptimeMillis();
        float y = 2000;
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        while (wheel.getCurrentItem() < item && y > 0) {
            y -= 4;
            wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, y, 0));
        }
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, y, 0));
        assertEquals(item, wheel.getCurrentItem());
    }

    /** A branch of the owner's store as the stand-in keeps one, already in the given review state. */
    private String seedBranch(String name, String state) {
        Map<String, Object> branch = new LinkedHashMap<>();
        // bsId and id share one new backend id, and embedding that id keeps each phone number and
        // address unique.
        branch.put("bsId", backend.db.newId());
        branch.put("id", branch.get("bsId"));
        branch.put("parentId", OWNER_UID);
        branch.put("uTel", "139" + branch.get("bsId"));
        branch.put("storeName", name);
        branch.put("storeAddress", "文三路" + branch.get("bsId") + "号");
        // The branch has an empty photo url and no province, city or district fields.
        branch.put("storeImgUrl", "");
        branch.put("state", state);
        backend.db.insert("stores", null, branch);
        return (String) branch.get("bsId");
    }

    private PopupWindow latestPopup() {
        // Returns the popup most recently shown anywhere in the app, or null when none has been
        // shown.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** Lays the list out tall enough to show every row, as a scroll to its end does. */
    private void layOut(ListView list) {
        // The measure specs and the layout both use 480 x 20000 px, exact, so every row fits on
        // screen at once.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 20000);
    }

    private View row(ListView list, int position) {
        // Builds a new row from the adapter with no recycled view, so it reflects the adapter's
        // current data even if the list has not redrawn.
        return list.getAdapter().getView(position, null, list);
    }

    private String rowText(ListView list, int position, int id) {
        return ((android.widget.TextView) row(list, position).findViewById(id)).getText().toString();
    }

    private void assertRow(ListView list, int position, String name, String state, int editVisibility) {
        View row = row(list, position);
        assertEquals(name, ((android.widget.TextView) row.findViewById(R.id.tv_branch_name)).getText().toString());
        assertEquals(state, ((android.widget.TextView) row.findViewById(R.id.tv_branch_state)).getText().toString());
        // This also checks whether the edit link is offered for the row's state.
        assertEquals(editVisibility, row.findViewById(R.id.ll_branch_edit).getVisibility());
    }
}
