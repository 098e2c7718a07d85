/*
 * Drives the customer screens against the test backend while logged in as the store owner. Rows
 * are seeded straight into backend.db tables (users, dmoneyTransfers, payments), or through the
 * give screen and the CustomerApi and OrdersApi helpers. Screens are then launched and their views
 * read back. The page and scrollToEnd helpers do the measuring and layout a device would do,
 * because the pager's fragments and the list's end-of-scroll paging only exist after layout.
 * settle() follows each action that reaches the backend, so answers and callbacks are in before
 * anything is asserted.
 */
package com.dordera.yunniunet.store.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dordera.yunniunet.store.AppTestCase;
import com.dordera.yunniunet.store.R;
import com.dordera.yunniunet.store.Submenu.menu.customer.CustomerInfoActivity;
import com.dordera.yunniunet.store.Submenu.menu.customer.CustomerManagerActivity;
import com.dordera.yunniunet.store.Submenu.menu.customer.QrcodeActivateCustomerFragment;
import com.dordera.yunniunet.store.Submenu.menu.customer.ReceiveDmoneyCustomerFragment;
import com.dordera.yunniunet.store.Submenu.menu.customer.SearchPayRecordActivity;
import com.dordera.yunniunet.store.Submenu.menu.dmoneymanager.GiveDmoneyActivity;
import com.dordera.yunniunet.store.common.utils.UserPrefs;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.LinkedHashMap;
import java.util.Map;

import stubserver.CustomerApi;
import stubserver.OrdersApi;

/**
 * Helpers such as launch, tap, type, text, next, nextIntent, lastToast, settle, backend, OWNER_UID
 * and logInAsOwner come from AppTestCase, since none is declared here.
 */
public class CustomerTest extends AppTestCase {

    /**
     * Every test runs as the owner, so OWNER_UID is the store whose customers the screens list and
     * whose rows the seeding helpers write.
     */
    @Before
    public void logIn() {
        logInAsOwner();
    }

    /** The owner gives D-money to the phone on the give screen. */
    private void give(String tel, String count) {
        GiveDmoneyActivity screen = launch(GiveDmoneyActivity.class);
        type(screen, R.id.et_gd_phone, tel);
        type(screen, R.id.et_gd_num, count);
        tap(screen, R.id.bt_gd_submit);
        // Submitting only opens a confirm dialog, and the give goes through on its yes button, so
        // the latest dialog is the one this submit just opened.
        ShadowDialog.getLatestDialog().findViewById(R.id.deldialog_yes).performClick();
        // Lets the give request and the screens it opens finish before the caller seeds more rows
        // or launches the overview.
        settle();
    }

    /** A gift the stand-in already holds (as an earlier give leaves it). */
    private void gift(String tel, String count, String time) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("bsId", OWNER_UID);
        Map<String, Object> user = backend.db.find("users", "uTel", tel);
        // Reuses the uid of a phone already in users, so a phone that is both gifted and paying
        // stays one customer; otherwise OrdersApi.addCustomer adds one with "0".
        row.put("uid", user == null ? OrdersApi.addCustomer(backend, tel, "0") : user.get("uid"));
        row.put("userTel", tel);
        row.put("transferDmoney", count);
        row.put("transferTime", time);
        backend.db.insert("dmoneyTransfers", "id", row);
    }

    /** A payment the store took from the user (OrdersApi's payments). */
    private void payment(String uid, String tel, String amount, String time) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("bsId", OWNER_UID);
        row.put("uid", uid);
        row.put("userTel", tel);
        row.put("payAmoney", amount);
        row.put("reduceAmoney", "0");
        row.put("orderTime", time);
        backend.db.insert("payments", "orderId", row);
    }

    /** Lays the pager out so that its pages are made, and returns the page at the index. */
    private Fragment page(Activity activity, int index) {
        View pager = activity.findViewById(R.id.vp_ic);
        // Measuring and laying the pager out at 1080x1800 is what makes it create its pages;
        // before this the fragment manager holds no page fragments to return.
        pager.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1800, View.MeasureSpec.EXACTLY));
        pager.layout(0, 0, 1080, 1800);
        settle();
        // Index 0 is the given-D-money page and 1 the QR-code page, as the casts in the tests rely
        // on.
        return ((FragmentActivity) activity).getSupportFragmentManager().getFragments().get(index);
    }

    private String cell(ListView list, int position, int id) {
        // Asks the adapter for a fresh row view instead of reading an on-screen child, so a row
        // outside the visible area can be read as well.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    /** Lays the list out to show every row, then lets the scroll stop on its end that many times at once. */
    private void scrollToEnd(ListView list, int stops) {
        // A 100000-pixel height fits every loaded row, so the last row is laid out and the scroll
        // listener finds the list at its end.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 100000);
        // ListView has no getter for its scroll listener, so the one the fragment set is read from
        // the field by reflection.
        AbsListView.OnScrollListener listener = ReflectionHelpers.getField(list, "mOnScrollListener");
        for (int i = 0; i < stops; i++) {
            // Each call reports the scroll coming to rest; with stops above one, the later calls
            // arrive before the first page request has been answered.
            listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        }
        settle();
    }

    /**
     * Checks the overview counts, the tab switching of its pager, and the two screens it leads to.
     */
    @Test
    public void overviewCountsTheStoresCustomersAndLeadsOn() {
        // Seeds five phones: a give through the screen (dated today), an older gift, a QR join, a
        // paying customer and a QR join to another store.
        give("13900000001", "50");
        gift("13900000002", "20", "2020-01-01 10:00:00");
        CustomerApi.joinByQrCode(backend, OWNER_UID, "13900000003");
        String payer = OrdersApi.addCustomer(backend, "13900000004", "100");
        payment(payer, "13900000004", "30", "2020-01-02 10:00:00");
        CustomerApi.joinByQrCode(backend, "20001", "13900000005"); // another store's customer

        CustomerManagerActivity overview = launch(CustomerManagerActivity.class);
        assertEquals("我的客户", text(overview, R.id.title_textview));
        // Four of the owner's phones count and 13900000005 is left out; the paying customer counts
        // although it is in neither list below, which hold 2 given plus 1 joined.
        assertEquals("4", text(overview, R.id.tv_customer_all));
        assertEquals("1", text(overview, R.id.tv_customer_used)); // only today's gift
        ViewPager pager = (ViewPager) overview.findViewById(R.id.vp_ic);
        // The pages must exist before the tabs can move the pager.
        page(overview, 0);
        tap(overview, R.id.tv_ic_qrcode);
        assertEquals(1, pager.getCurrentItem());
        tap(overview, R.id.tv_ic_dmoney);
        assertEquals(0, pager.getCurrentItem());

        assertEquals(View.VISIBLE, overview.findViewById(R.id.head_search).getVisibility());
        tap(overview, R.id.head_search);
        // Only the started intent's target is checked; the search screen itself is not launched
        // here.
        assertEquals(SearchPayRecordActivity.class.getName(), nextIntent().getComponent().getClassName());
        tap(overview, R.id.rl_customer);
        // The customer row opens CustomerInfoActivity, whose pager holds the same two pages.
        CustomerInfoActivity info = (CustomerInfoActivity) next();
        assertEquals("本店客户信息", text(info, R.id.title_textview));
        ReceiveDmoneyCustomerFragment given = (ReceiveDmoneyCustomerFragment) page(info, 0);
        QrcodeActivateCustomerFragment joined = (QrcodeActivateCustomerFragment) page(info, 1);
        // Two given customers: the one from the give screen and the seeded gift; the joined list
        // holds only 13900000003.
        assertEquals(2, ((ListView) given.getView().findViewById(R.id.lv_frd)).getAdapter().getCount());
        assertEquals(1, ((ListView) joined.getView().findViewById(R.id.lv_fqa)).getAdapter().getCount());
        tap(info, R.id.tv_ic_qrcode);
        assertEquals(1, ((ViewPager) info.findViewById(R.id.vp_ic)).getCurrentItem());
    }

    @Test
    public void customersGivenDmoneyArePagedAndRefreshed() {
        // Eleven gifts, 13900000010 to 13900000020, one second apart; with the paying customer's
        // gift and the screen give that is 13 rows, three more than the first page of 10.
        for (int i = 10; i < 21; i++) {
            gift("139000000" + i, "10", "2020-01-01 10:00:" + i);
        }
        // The customer is added before its gift, so gift() reuses this uid and both payments
        // belong to the gifted row.
        String payer = OrdersApi.addCustomer(backend, "13900000002", "0");
        gift("13900000002", "5", "2020-01-01 11:00:00");
        payment(payer, "13900000002", "12.5", "2020-01-03 10:00:00");
        payment(payer, "13900000002", "7.5", "2020-01-04 10:00:00");
        give("13900000001", "50");

        CustomerManagerActivity overview = launch(CustomerManagerActivity.class);
        ReceiveDmoneyCustomerFragment fragment = (ReceiveDmoneyCustomerFragment) page(overview, 0);
        ListView list = (ListView) fragment.getView().findViewById(R.id.lv_frd);
        assertEquals(10, list.getAdapter().getCount());
        // newest gift first: the user given through the give screen, then the paying customer
        assertEquals("13900000001", cell(list, 0, R.id.tv_rdcal_phone));
        // A payment count of 0: this customer never paid.
        assertEquals("0", cell(list, 0, R.id.tv_rdcal_num));
        assertEquals("13900000002", cell(list, 1, R.id.tv_rdcal_phone));
        // Two payments, 12.5 + 7.5 = 20, show in the count and D-money cells.
        assertEquals("2", cell(list, 1, R.id.tv_rdcal_num));
        assertEquals("20", cell(list, 1, R.id.tv_rdcal_dmoney));
        // One stop at the end loads page 2: 10 + 3 = 13.
        scrollToEnd(list, 1);
        assertEquals(13, list.getAdapter().getCount());

        // After a new gift, the pull drops the 13 loaded rows and loads the first page again: 10
        // rows, headed by the gift inserted last.
        gift("13900000099", "1", "2020-01-05 10:00:00");
        ((SwipeRefreshLayout.OnRefreshListener) fragment).onRefresh();
        settle();
        assertEquals(10, list.getAdapter().getCount());
        assertEquals("13900000099", cell(list, 0, R.id.tv_rdcal_phone));
        // The spinner must be stopped once the refresh answer is in.
        assertFalse(((SwipeRefreshLayout) fragment.getView().findViewById(R.id.srl_frd)).isRefreshing());
    }

    @Test
    public void aSecondStopAtTheEndWhileThePageIsComingAsksForNoOtherPage() {
        // 21 gifts: two full pages of 10 and one row on page 3.
        for (int i = 10; i < 31; i++) {
            gift("139000000" + i, "10", "2020-01-01 10:00:" + i);
        }
        ReceiveDmoneyCustomerFragment fragment = (ReceiveDmoneyCustomerFragment) page(launch(CustomerManagerActivity.class), 0);
        ListView list = (ListView) fragment.getView().findViewById(R.id.lv_frd);
        // Two stops at once: the second comes while page 2 is still being fetched and must not ask
        // again, so the list grows by one page only, to 20.
        scrollToEnd(list, 2);
        assertEquals(20, list.getAdapter().getCount());
        // A later stop then asks for page 3 and gets its single row: 21.
        scrollToEnd(list, 1);
        assertEquals(21, list.getAdapter().getCount());
    }

    @Test
    public void customersActivatedByTheQrCodeWithTheirEmptyAndUnknownStoreCodes() {
        CustomerInfoActivity info = launch(CustomerInfoActivity.class);
        // Launched directly with no customers joined, the QR-code page starts empty.
        QrcodeActivateCustomerFragment fragment = (QrcodeActivateCustomerFragment) page(info, 1);
        View root = fragment.getView();
        ListView list = (ListView) root.findViewById(R.id.lv_fqa);
        // 0211: nobody joined yet
        assertEquals("还没有扫码激活的客户", lastToast());
        assertEquals(View.VISIBLE, root.findViewById(R.id.nodata_layout).getVisibility());

        // joinByQrCode returns the new uid, so the payment belongs to this customer.
        String uid = CustomerApi.joinByQrCode(backend, OWNER_UID, "13900000007");
        payment(uid, "13900000007", "15", "2020-01-02 10:00:00");
        ((SwipeRefreshLayout.OnRefreshListener) fragment).onRefresh();
        settle();
        // After the pull there is one row with 1 payment of 15, and the no-data layout is hidden
        // again.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(View.GONE, root.findViewById(R.id.nodata_layout).getVisibility());
        assertEquals("13900000007", cell(list, 0, R.id.tv_qacal_phone));
        assertEquals("1", cell(list, 0, R.id.tv_rdcal_num));
        assertEquals("15", cell(list, 0, R.id.tv_rdcal_dmoney));
        // The time cell holds a date-time shaped like yyyy-MM-dd HH:mm:ss.
        assertTrue(cell(list, 0, R.id.tv_qacal_time).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));

        // 0212: the session's store is no store (any more): the list empties
        UserPrefs.getInstance().setBsId("99999");
        // A fresh screen is launched, so its first load uses the changed store id 99999.
        QrcodeActivateCustomerFragment other = (QrcodeActivateCustomerFragment) page(launch(CustomerInfoActivity.class), 1);
        assertEquals("店铺不存在", lastToast());
        // The unknown store leaves the list with no rows and shows the no-data layout.
        assertEquals(0, ((ListView) other.getView().findViewById(R.id.lv_fqa)).getAdapter().getCount());
        assertEquals(View.VISIBLE, other.getView().findViewById(R.id.nodata_layout).getVisibility());
    }

    @Test
    public void searchByPhoneShowsTheCustomersPayments() {
        // Two payments by a QR-joined customer: 12.5 + 20 = 32.5 is the total shown.
        String uid = CustomerApi.joinByQrCode(backend, OWNER_UID, "13900000008");
        payment(uid, "13900000008", "12.5", "2020-01-02 10:00:00");
        payment(uid, "13900000008", "20", "2020-01-03 10:00:00");
        SearchPayRecordActivity search = launch(SearchPayRecordActivity.class);
        type(search, R.id.et_search, "13900000008");
        tap(search, R.id.iv_search);
        assertEquals("本店消费通次数: 2", text(search, R.id.tv_pay_record_count));
        assertEquals("本店累积消费乐享券: 32.5", text(search, R.id.tv_pay_record_dmoney));
        ListView list = (ListView) search.findViewById(R.id.lv_fqa);
        assertEquals(2, list.getAdapter().getCount());
        // The later payment, 2020-01-03, is listed first.
        assertEquals("2020-01-03 10:00:00", cell(list, 0, R.id.tv_pay_record_time));
        assertEquals("20", cell(list, 0, R.id.tv_pay_record_dmoney));

        // a phone that never paid here: no records
        type(search, R.id.et_search, "13900000009");
        // The search for a phone with no payments here empties the list left by the first search
        // and blanks the count line.
        tap(search, R.id.iv_search);
        assertEquals(View.VISIBLE, search.findViewById(R.id.nodata_layout).getVisibility());
        assertEquals(0, list.getAdapter().getCount());
        assertEquals("", text(search, R.id.tv_pay_record_count));
    }

    @Test
    public void aTenDigitPhoneIsRefusedWithoutAsking() {
        SearchPayRecordActivity search = launch(SearchPayRecordActivity.class);
        EditText phone = (EditText) search.findViewById(R.id.et_search);
        // Ten digits, one short of the phone numbers used everywhere else.
        phone.setText("1390000000");
        // The keyboard's search action goes through the same phone check as the search button.
        phone.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settle();
        assertEquals("请输入正确的手机号", lastToast());
        // The count stays blank and the no-data layout hidden, because the check fails before any
        // search is made.
        assertEquals("", text(search, R.id.tv_pay_record_count));
        assertEquals(View.GONE, search.findViewById(R.id.nodata_layout).getVisibility());
    }
}
