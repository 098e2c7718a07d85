/*
 * Drives the store app's order screens in Robolectric against an in-process backend, checking both
 * what the screens show and the fields the backend's db ends up with. Each test seeds rows through
 * OrdersApi, then launches screens, taps, types or feeds synthetic camera frames. The @Before logs
 * in as the owner and creates one customer with a balance of 100, so every test starts from that
 * store and that customer. The helpers share one piece of state, ShadowDialog's latest dialog, so
 * lookUp and scan reset it before an action whose dialog a test will wait for.
 */
package com.dordera.yunniunet.store.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dordera.yunniunet.store.AppTestCase;
import com.dordera.yunniunet.store.R;
import com.dordera.yunniunet.store.Submenu.menu.allorder.AllOrderActivity;
import com.dordera.yunniunet.store.Submenu.menu.allorder.FoodCouponDetailActivity;
import com.dordera.yunniunet.store.Submenu.menu.allorder.FoodOrderFragment;
import com.dordera.yunniunet.store.Submenu.menu.allorder.OrderListActivity;
import com.dordera.yunniunet.store.Submenu.menu.allorder.VerificationOrderFragment;
import com.dordera.yunniunet.store.Submenu.menu.consumptionverification.OperateSucceedActivity;
import com.dordera.yunniunet.store.Submenu.menu.consumptionverification.VerificationActivity;
import com.dordera.yunniunet.store.Submenu.menu.mybank.IncomeDetailActivity;
import com.dordera.yunniunet.store.Submenu.menu.qrcode.ShopQrcodeActivity;
import com.dordera.yunniunet.store.Submenu.menu.scanqrcode.ScanningActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import stubserver.OrdersApi;

/**
 * Native graphics give Bitmaps real pixels and real PNG encoding, which decodeQr needs to read the
 * store code back from the screen and from the saved file.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OrdersTest extends AppTestCase {

    /**
     * Vouchers and coupons added under this id belong to the logged-in store; "99999" in the
     * refusal test is a different store.
     */
    private static final String BS_ID = OWNER_UID;
    private static final String CUSTOMER_TEL = "13900000001";
    private String customer;

    @Before
    public void setUpStore() {
        logInAsOwner();
        // The third argument is the customer's starting amoney, which the balance checks count
        // down from, e.g. 100 − 30 − (50 − 10) = 30 in directReceiptsListThePaymentsTaken.
        customer = OrdersApi.addCustomer(backend, CUSTOMER_TEL, "100");
    }

    // ---- moves ----

    private Activity openOrderList(int entry) {
        // entry is the view id of one of the hub's three entries; next() answers the activity that
        // tap started.
        tap(launch(AllOrderActivity.class), entry);
        return next();
    }

    private ListView list(Activity activity) {
        return activity.findViewById(R.id.lv_orderlist);
    }

    /**
     * Builds a fresh row (no recycled view) for the position, so the text reflects the adapter's
     * data whether or not that row is scrolled into view.
     */
    private String row(ListView list, int position, int id) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The dialog on screen (the progress HUD of server calls aside), or null. */
    private Dialog dialog() {
        // Progress dialogs of server calls and dialogs already dismissed both count as no dialog,
        // so a finished lookup that showed only a HUD reads as null.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || dialog instanceof ProgressDialog || !dialog.isShowing() ? null : dialog;
    }

    private Dialog shownDialog() {
        // The code dialog appears only after an asynchronous lookup, so the test polls for it
        // instead of reading it once.
        waitUntil(() -> dialog() != null);
        return dialog();
    }

    private void tap(Dialog dialog, int id) {
        // settle lets the click's server call and its posted UI work run before the caller
        // asserts.
        dialog.findViewById(id).performClick();
        settle();
    }

    private String lookUp(VerificationActivity screen, String code) {
        // Without the reset, a dialog from an earlier lookup would be taken for this one's; the
        // answered toast may also be stale, so callers that expect a dialog ignore it.
        ShadowDialog.reset();
        type(screen, R.id.et_consume_num, code);
        tap(screen, R.id.bt_consume_submit);
        return lastToast();
    }

    private Intent awaitNextScreen() {
        // The one-element array lets the lambda keep the intent found on the poll that succeeded,
        // so it is returned without calling nextIntent again.
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = nextIntent()) != null);
        return next[0];
    }

    /** Shows the scan screen and feeds it a frame holding a QR code of the text. */
    private ScanningActivity scan(String text) throws Exception {
        ShadowDialog.reset();
        ScanningActivity screen = launch(ScanningActivity.class);
        feed(screen, text);
        return screen;
    }

    /** Feeds the scan screen's decoder one camera frame (NV21) holding a QR code of the text. */
    private void feed(ScanningActivity screen, String text) throws Exception {
        // The frame is 240×240; NV21 puts a full-size luma plane first and a half-size interleaved
        // chroma plane after it, so 240·240·3/2 = 86400 bytes.
        int size = 240;
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size,
                Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
        byte[] frame = new byte[size * size * 3 / 2];
        // 128 is neutral chroma, which makes the frame grey-scale; the loop below then overwrites
        // only the luma plane.
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                // Dark modules become luma 16 and light ones 235, the black and white of
                // video-range luma, so the decoder sees a high-contrast code.
                frame[y * size + x] = code.get(x, y) ? (byte) 16 : (byte) 235;
            }
        }
        screen.decodeFrame(frame, size, size);
    }

    private void payIn(Dialog dialog, String amount) {
        ((EditText) dialog.findViewById(R.id.et_rdl_amoney)).setText(amount);
        // The amount must be in the field before the use button is tapped, since the tap sends it.
        tap(dialog, R.id.deldialog_use);
    }

    private Object db(String table, String key, String value, String field) {
        // The read holds the db's monitor, as the direct edit in
        // commodityOrderWithoutAStateStillListsAndOpens does; a missing row makes find's result
        // null and get throws.
        synchronized (backend.db) {
            return backend.db.find(table, key, value).get(field);
        }
    }

    /**
     * Copies the ARGB pixels into a luminance source, binarizes it and decodes; MultiFormatReader
     * throws if no code is found, which fails the test.
     */
    private static String decodeQr(Bitmap bitmap) throws Exception {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        MultiFormatReader reader = new MultiFormatReader();
        // The UTF-8 hint is needed because the store code's text holds Chinese characters.
        reader.setHints(Collections.singletonMap(DecodeHintType.CHARACTER_SET, "UTF-8"));
        return reader.decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
    }

    // ---- jobs ----

    @Test
    public void allOrdersOpensEachOrderList() {
        // No orders are seeded, so each of the three lists must open empty with its no-data layout
        // visible.
        AllOrderActivity hub = launch(AllOrderActivity.class);
        int[] entries = {R.id.tv_verification_order, R.id.tv_direct_order, R.id.tv_food_order};
        String[] titles = {"验证消费券", "直接收单", "验证商品券"};
        // The loop index doubles as the expected "type" extra: entry 0 is voucher verification, 1
        // direct receipts, 2 commodity vouchers.
        for (int type = 0; type < 3; type++) {
            tap(hub, entries[type]);
            Activity list = next();
            assertTrue(list instanceof OrderListActivity);
            assertEquals(type, list.getIntent().getIntExtra("type", -1));
            assertEquals(titles[type], text(list, R.id.title_textview));
            assertEquals(View.VISIBLE, list.findViewById(R.id.nodata_layout).getVisibility());
        }
    }

    @Test
    public void verifiedETicketOrdersPageSearchAndRefresh() {
        // A second customer lets the search by phone later narrow the list to that customer's
        // orders alone.
        String other = OrdersApi.addCustomer(backend, "13700000002", "0");
        for (int i = 0; i < 10; i++) {
            // Ten used vouchers for the main customer plus one used for the other make 11 listed
            // orders; the unused one below is never listed.
            OrdersApi.markUsed(backend, OrdersApi.addVoucher(backend, BS_ID, customer, "午餐券" + i, "30", "0", "2099-12-31"));
        }
        OrdersApi.markUsed(backend, OrdersApi.addVoucher(backend, BS_ID, other, "双人套餐", "30", "5", "2099-12-31"));
        OrdersApi.addVoucher(backend, BS_ID, other, "未使用券", "30", "0", "2099-12-31");

        FragmentActivity screen = (FragmentActivity) openOrderList(R.id.tv_verification_order);
        ListView list = list(screen);
        // The first page holds 10 rows, and the newest voucher, the other customer's, comes first.
        assertEquals(10, list.getAdapter().getCount());
        assertEquals("双人套餐", row(list, 0, R.id.tv_oal_name));
        // The price joins both parts: 5 of one unit and 30 of the other give "5云票+30云牛券".
        assertEquals("5云票+30云牛券", row(list, 0, R.id.tv_oal_dmoney));
        assertEquals("已收券", row(list, 0, R.id.tv_oal_state));
        assertEquals("13700000002", row(list, 0, R.id.tv_oal_phone));

        VerificationOrderFragment fragment = (VerificationOrderFragment) screen.getSupportFragmentManager().getFragments().get(0);
        // Scrolling to the last row and reporting an idle scroll state makes the fragment load the
        // next page, bringing the count from 10 to 11.
        list.setSelection(9);
        settle();
        fragment.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        settle();
        assertEquals(11, list.getAdapter().getCount());

        EditText search = screen.findViewById(R.id.et_orderlist_searchcontent);
        search.setText("13700000002");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settle();
        // Searching by the other customer's phone leaves only that customer's one used voucher.
        assertEquals(1, list.getAdapter().getCount());

        // A newly used voucher for the same customer shows only after the refresh, which reloads
        // the search result to 2 rows, newest first.
        OrdersApi.markUsed(backend, OrdersApi.addVoucher(backend, BS_ID, other, "晚餐券", "20", "0", "2099-12-31"));
        fragment.onRefresh();
        settle();
        assertEquals(2, list.getAdapter().getCount());
        // With a zero second part only the first part is shown, with no "+" joiner.
        assertEquals("20云牛券", row(list, 0, R.id.tv_oal_dmoney));
    }

    @Test
    public void verifiedETicketRowsShowOnlyTheirOwnPrice() {
        // A voucher with both parts "0" and one with a null first part check that each row shows
        // only the parts it has.
        OrdersApi.markUsed(backend, OrdersApi.addVoucher(backend, BS_ID, customer, "免费券", "0", "0", "2099-12-31"));
        OrdersApi.markUsed(backend, OrdersApi.addVoucher(backend, BS_ID, customer, "云票券", null, "5", "2099-12-31"));
        ListView list = list(openOrderList(R.id.tv_verification_order));
        Map<String, String> shown = new HashMap<>();
        View row = null;
        // Passing the previous row back as the convert view (positions 0, 1, then 0 again) checks
        // that a recycled row drops the other voucher's price text.
        for (int position : new int[]{0, 1, 0}) {
            // Results are keyed by voucher name because the test does not depend on the row order.
            row = list.getAdapter().getView(position, row, list);
            shown.put(((TextView) row.findViewById(R.id.tv_oal_name)).getText().toString(),
                    ((TextView) row.findViewById(R.id.tv_oal_dmoney)).getText().toString());
        }
        assertEquals("", shown.get("免费券"));
        assertEquals("5云票", shown.get("云票券"));
    }

    @Test
    public void directReceiptsListThePaymentsTaken() throws Exception {
        // A pay code takes 30 from the balance of 100, leaving 70.
        scan(OrdersApi.payCode(backend, customer));
        payIn(shownDialog(), "30");
        assertEquals(IncomeDetailActivity.class.getName(), awaitNextScreen().getComponent().getClassName());

        // A coupon worth 10 against a payment of 50 charges 40, so the balance goes from 70 to 30.
        String coupon = OrdersApi.addUserCoupon(backend, BS_ID, customer, "10");
        scan("couponId=" + coupon);
        payIn(shownDialog(), "50");
        assertEquals(IncomeDetailActivity.class.getName(), awaitNextScreen().getComponent().getClassName());
        assertEquals("30", db("users", "uid", customer, "amoney"));

        ListView list = list(openOrderList(R.id.tv_direct_order));
        // Newest first: row 0 is the coupon payment, showing the 40 actually paid and the 10
        // reduction, and row 1 is the plain payment of 30 with an empty reduction.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("实付云牛券:40", row(list, 0, R.id.tv_oal_dmoney));
        assertEquals("优惠券减10", row(list, 0, R.id.tv_coupon_reduceAmoney));
        assertEquals("30云牛券", row(list, 1, R.id.tv_oal_dmoney));
        assertEquals("", row(list, 1, R.id.tv_coupon_reduceAmoney));
        assertEquals(CUSTOMER_TEL, row(list, 1, R.id.tv_oal_phone));
        assertEquals("云牛小店", row(list, 1, R.id.tv_oal_name));
    }

    @Test
    public void commodityVoucherOrdersOpenAndSettle() {
        // Quantity "2" at price "15" gives the face value of 30 that the row and the detail screen
        // show.
        String voucherNo = OrdersApi.addFoodOrder(backend, BS_ID, customer, "牛肉面", "2", "15");
        FragmentActivity screen = (FragmentActivity) openOrderList(R.id.tv_food_order);
        ListView list = list(screen);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("云牛小店商品券", row(list, 0, R.id.tv_oal_name));
        assertEquals("30云牛券", row(list, 0, R.id.tv_oal_dmoney));
        assertEquals("未收券", row(list, 0, R.id.tv_coupon_reduceAmoney));

        // Clicking the first row opens FoodCouponDetailActivity for that order.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Activity detail = next();
        assertTrue(detail instanceof FoodCouponDetailActivity);
        assertEquals("30商城券", text(detail, R.id.tv_faceValue));
        TextView item = ((ViewGroup) detail.findViewById(R.id.ll_meal_context)).getChildAt(0)
                .findViewById(R.id.coupon_context_name);
        assertEquals("牛肉面", item.getText().toString());
        assertEquals("结算", text(detail, R.id.tv_receive));
        // Settling the voucher relabels and disables the button and sets the order's state to "1"
        // in the backend.
        tap(detail, R.id.tv_receive);
        assertEquals("已收券", text(detail, R.id.tv_receive));
        assertFalse(detail.findViewById(R.id.tv_receive).isEnabled());
        assertEquals("1", db("foodOrders", "voucherNo", voucherNo, "state"));

        ((FoodOrderFragment) screen.getSupportFragmentManager().getFragments().get(0)).onRefresh();
        // The list shows the new state only after the refresh reloads it.
        settle();
        assertEquals("已收券", row(list, 0, R.id.tv_coupon_reduceAmoney));
    }

    @Test
    public void commodityOrderWithoutAStateStillListsAndOpens() {
        String voucherNo = OrdersApi.addFoodOrder(backend, BS_ID, customer, "牛肉面", "1", "15");
        // Removing the state field checks that an order without one shows an empty state and still
        // opens.
        synchronized (backend.db) {
            backend.db.find("foodOrders", "voucherNo", voucherNo).remove("state");
        }
        ListView list = list(openOrderList(R.id.tv_food_order));
        assertEquals("", row(list, 0, R.id.tv_coupon_reduceAmoney));
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals("15商城券", text(next(), R.id.tv_faceValue));
    }

    @Test
    public void checkVoucherByCodeRedeemsIt() {
        String lunch = OrdersApi.addVoucher(backend, BS_ID, customer, "午餐券", "30", "0", "2099-12-31");
        String dinner = OrdersApi.addVoucher(backend, BS_ID, customer, "晚餐券", "50", "0", "2099-12-31");
        VerificationActivity screen = launch(VerificationActivity.class);

        // The toast is ignored here; a valid code shows the use dialog with the voucher's name.
        lookUp(screen, lunch);
        Dialog dialog = shownDialog();
        assertEquals("午餐券", ((TextView) dialog.findViewById(R.id.deldialog_phone)).getText().toString());
        tap(dialog, R.id.deldialog_use);
        // Using the voucher opens OperateSucceedActivity and sets its state to "0410"; cancelling
        // the second one below leaves it at "0404".
        assertEquals(OperateSucceedActivity.class.getName(), awaitNextScreen().getComponent().getClassName());
        assertEquals("0410", db("vouchers", "voucherNo", lunch, "state"));

        lookUp(screen, dinner);
        dialog = shownDialog();
        assertEquals("晚餐券", ((TextView) dialog.findViewById(R.id.deldialog_phone)).getText().toString());
        tap(dialog, R.id.deldialog_cancel);
        assertFalse(dialog.isShowing());
        assertEquals("0404", db("vouchers", "voucherNo", dinner, "state"));

        // Only the redeemed voucher appears in the verification list.
        ListView list = list(openOrderList(R.id.tv_verification_order));
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("午餐券", row(list, 0, R.id.tv_oal_name));

        String goods = OrdersApi.addFoodOrder(backend, BS_ID, customer, "牛肉面", "1", "15");
        // A commodity voucher number goes straight to its detail screen instead of showing a
        // dialog, and receiving it there sets the order's state to "1".
        lookUp(screen, goods);
        Activity detail = next();
        assertEquals(goods, detail.getIntent().getStringExtra("voucherNo"));
        tap(detail, R.id.tv_receive);
        assertEquals("1", db("foodOrders", "voucherNo", goods, "state"));
    }

    @Test
    public void emptyCodeIsNotLookedUp() {
        VerificationActivity screen = launch(VerificationActivity.class);
        // An empty code only raises the toast: no dialog is created and no screen is started.
        assertEquals("请输入串号", lookUp(screen, ""));
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(nextIntent());
    }

    @Test
    public void usedExpiredAndOtherStoresVouchersAreRefused() {
        String used = OrdersApi.addVoucher(backend, BS_ID, customer, "午餐券", "30", "0", "2099-12-31");
        OrdersApi.markUsed(backend, used);
        // The date is the voucher's expiry date, so "2000-01-01" is already past.
        String expired = OrdersApi.addVoucher(backend, BS_ID, customer, "午餐券", "30", "0", "2000-01-01");
        String elsewhere = OrdersApi.addVoucher(backend, "99999", customer, "午餐券", "30", "0", "2099-12-31");
        // This voucher is valid when looked up but is marked used while its dialog is open, so
        // using it must fail.
        String raced = OrdersApi.addVoucher(backend, BS_ID, customer, "午餐券", "30", "0", "2099-12-31");
        VerificationActivity screen = launch(VerificationActivity.class);

        // Each refused code must give its own toast and leave no dialog on screen; "123456" is a
        // code the backend does not hold.
        String[][] cases = {{used, "串号已使用"}, {expired, "串号已过期"}, {elsewhere, "串号不可用"}, {"123456", "串号不存在"}};
        for (String[] refused : cases) {
            assertEquals(refused[1], lookUp(screen, refused[0]));
            assertNull(dialog());
        }

        lookUp(screen, raced);
        Dialog dialog = shownDialog();
        OrdersApi.markUsed(backend, raced);
        tap(dialog, R.id.deldialog_use);
        assertEquals("当前操作失败", lastToast());
        assertNull(nextIntent());
    }

    /**
     * The scanned text picks the path: cardId= opens the voucher dialog, a pay code and couponId=
     * open the amount dialog, voucherNo= opens the meal dialog, and goodsVoucherNum= opens the
     * commodity detail.
     */
    @Test
    public void scanEachKindOfCodeReachesItsResult() throws Exception {
        String card = OrdersApi.addVoucher(backend, BS_ID, customer, "午餐券", "30", "0", "2099-12-31");
        scan("cardId=" + card);
        Dialog dialog = shownDialog();
        assertEquals("午餐券", ((TextView) dialog.findViewById(R.id.deldialog_phone)).getText().toString());
        tap(dialog, R.id.deldialog_use);
        assertEquals(OperateSucceedActivity.class.getName(), awaitNextScreen().getComponent().getClassName());
        assertEquals("0410", db("vouchers", "voucherNo", card, "state"));

        ScanningActivity screen = scan(OrdersApi.payCode(backend, customer));
        payIn(shownDialog(), "25");
        assertEquals(IncomeDetailActivity.class.getName(), awaitNextScreen().getComponent().getClassName());
        assertTrue(screen.isFinishing());
        // Paying 25 by pay code leaves 100 − 25 = 75, and the scan screen finishes after opening
        // the income detail.
        assertEquals("75", db("users", "uid", customer, "amoney"));

        String coupon = OrdersApi.addUserCoupon(backend, BS_ID, customer, "10");
        scan("couponId=" + coupon);
        payIn(shownDialog(), "15");
        assertEquals(IncomeDetailActivity.class.getName(), awaitNextScreen().getComponent().getClassName());
        assertEquals("1", db("userCoupons", "userCouponId", coupon, "state"));

        String meal = OrdersApi.addVoucher(backend, BS_ID, customer, "双人套餐", "88", "0", "2099-12-31");
        // The meal code carries the voucher number, name and price; the dialog shows the name, and
        // confirming it marks the voucher "0410".
        scan("voucherNo=" + meal + "&eTicketName=双人套餐&priceAmoney=88");
        dialog = shownDialog();
        assertEquals("双人套餐", ((TextView) dialog.findViewById(R.id.tv_meal_name)).getText().toString());
        tap(dialog, R.id.submit_button);
        assertEquals(IncomeDetailActivity.class.getName(), awaitNextScreen().getComponent().getClassName());
        assertEquals("0410", db("vouchers", "voucherNo", meal, "state"));

        String goods = OrdersApi.addFoodOrder(backend, BS_ID, customer, "牛肉面", "1", "15");
        screen = scan("goodsVoucherNum=" + goods);
        Intent detail = awaitNextScreen();
        assertEquals(FoodCouponDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(goods, detail.getStringExtra("voucherNo"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void scanningWaitsWhileTheDialogOfACodeIsOpen() throws Exception {
        String code = "couponId=" + OrdersApi.addUserCoupon(backend, BS_ID, customer, "10");
        ScanningActivity screen = scan(code);
        Dialog first = shownDialog();
        // A real wall-clock pause and a second frame of the same code must leave the first dialog
        // as the only one, showing the open dialog is what holds scanning back.
        Thread.sleep(2500);
        settle();
        feed(screen, code);
        settle();
        assertSame(first, dialog());

        tap(first, R.id.deldialog_cancel);
        // Feeding a frame on every poll offers the code again until scanning resumes after the
        // cancel and shows a new dialog.
        waitUntil(() -> {
            feed(screen, code);
            return dialog() != null;
        });
    }

    @Test
    public void payCodesAndCouponsAreTakenOnce() throws Exception {
        String code = OrdersApi.payCode(backend, customer);
        scan(code);
        // 500 exceeds the balance of 100, so the payment is refused and no screen opens.
        payIn(shownDialog(), "500");
        assertEquals("云牛券余额不足", lastToast());
        assertNull(nextIntent());

        scan(code);
        payIn(shownDialog(), "");
        assertEquals("请输入青禾券数", lastToast());
        scan(code);
        // Paying 40 leaves 60; scanning the same pay code again is refused by the backend with no
        // dialog, so the test waits for its toast.
        payIn(shownDialog(), "40");
        awaitNextScreen();
        scan(code);
        waitUntil(() -> "付款码已失效".equals(lastToast()));

        String coupon = OrdersApi.addUserCoupon(backend, BS_ID, customer, "10");
        scan("couponId=" + coupon);
        // The coupon of 10 against 20 charges 10, leaving 50; using the same coupon again is
        // refused and the balance stays at 50.
        payIn(shownDialog(), "20");
        awaitNextScreen();
        scan("couponId=" + coupon);
        payIn(shownDialog(), "20");
        assertEquals("优惠券已使用", lastToast());
        assertEquals("50", db("users", "uid", customer, "amoney"));
    }

    @Test
    public void storeQrCodeIsShownAndSaved() throws Exception {
        ShopQrcodeActivity screen = launch(ShopQrcodeActivity.class);
        Bitmap shown = ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.iv_qr)).getDrawable()).getBitmap();
        // The code shown encodes the store's name, "&&" and its id.
        assertEquals("云牛小店&&" + BS_ID, decodeQr(shown));

        tap(screen, R.id.bt_save);
        assertEquals("保存成功", lastToast());
        launch(ShopQrcodeActivity.class).finish();
        // The save button writes the code as a PNG under the public DCIM folder; decoding it must
        // give the same text as the one shown.
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera/shop_qrcode.png");
        byte[] png = Files.readAllBytes(saved.toPath());
        assertEquals("云牛小店&&" + BS_ID, decodeQr(BitmapFactory.decodeByteArray(png, 0, png.length)));
    }
}
