/*
 * Drives the store owner's coupon, meal-coupon and commodity screens end to end under Robolectric,
 * against an in-process stub backend whose tables the tests seed and then inspect. Each test seeds
 * rows through the private builders, opens a CouponManagerActivity or an edit screen, acts through
 * the user helpers (taps, typing, date and time dialogs, photo picks, drags), and then checks both
 * the widgets and the rows the screens wrote back. A review call on the stub changes a row's state
 * between steps, so the same record can be walked through create, rejection, resubmission and a
 * read-only or locked view. Every test starts logged in as the owner, and every list is read
 * straight from its adapter rather than from laid-out children.
 */
package com.dordera.yunniunet.store.coupon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.dordera.yunniunet.store.AppTestCase;
import com.dordera.yunniunet.store.R;
import com.dordera.yunniunet.store.Submenu.menu.commodity.AddAndEditCommodityActivity;
import com.dordera.yunniunet.store.Submenu.menu.commodity.CommodityManagerActivity;
import com.dordera.yunniunet.store.Submenu.menu.coupon.AddAndEditCouponActivity;
import com.dordera.yunniunet.store.Submenu.menu.coupon.AddAndEditMealCouponActivity;
import com.dordera.yunniunet.store.Submenu.menu.coupon.CouponManagerActivity;
import com.dordera.yunniunet.store.common.utils.MultipartUploader;
import com.dordera.yunniunet.store.shopregister.SelectPhotoActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import stubserver.Backend;
import stubserver.CouponApi;

/** Coupons, meal coupons and commodities, from the manager a store owner opens. */
public class CouponTest extends AppTestCase {

    /**
     * Today's date, in the same year-month-day form the screens write into validity fields.
     * Filling a date through pickToday keeps the dialog's preset day, so saved begin and end dates
     * are expected to equal this value.
     */
    private static final String TODAY = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date());

    /**
     * Runs before every test, so each screen opens with an owner session and the rows seeded with
     * the owner's id belong to it.
     */
    @Before
    public void logIn() {
        logInAsOwner();
    }

    /**
     * The "meal_coupon" extra picks the variant. Type 0 shows four tabs and the coupon create
     * screen, type 2 shows three tabs and the commodity create screen, and the total counter
     * counts the seeded rows.
     */
    @Test
    public void managerShowsTabsTheTotalAndOpensTheMatchingCreateScreen() {
        // Two rows with different states: the total still counts both, because the counter is not
        // filtered by tab.
        coupon("满50减5", "5");
        coupon("满100减10", "1");
        CouponManagerActivity coupons = manager(0);
        assertEquals("我的优惠券", text(coupons, R.id.title_textview));
        TabLayout tabs = coupons.findViewById(R.id.tbl_mycoupon);
        assertEquals(Arrays.asList("全部", "已上线", "待上线", "已下线"), tabTitles(tabs));
        assertEquals("2", text(coupons, R.id.tv_coupon_sum));
        tap(coupons, R.id.add_bank);
        // The add button starts an activity rather than changing the manager, so only the started
        // intent's target class is checked.
        assertEquals(AddAndEditCouponActivity.class.getName(), nextIntent().getComponent().getClassName());

        // A commodity needs no discount price here; passing null seeds it with onSale "0".
        food("米饭", "5", "200", null);
        CouponManagerActivity foods = manager(2);
        assertEquals("商品管理", text(foods, R.id.title_textview));
        assertEquals("商品总数", text(foods, R.id.coupon_num));
        assertEquals(Arrays.asList("全部", "已上线", "待上线"), tabTitles((TabLayout) foods.findViewById(R.id.tbl_mycoupon)));
        assertEquals("1", text(foods, R.id.tv_coupon_sum));
        tap(foods, R.id.add_bank);
        assertEquals(AddAndEditCommodityActivity.class.getName(), nextIntent().getComponent().getClassName());

        // A screen with no @Subscribe method opens too.
        CommodityManagerActivity plain = launch(CommodityManagerActivity.class);
        assertEquals("商品管理", text(plain, R.id.title_textview));
    }

    /**
     * Paging, pull-to-refresh and the offline retry, all on the "all" tab of the coupon list.
     */
    @Test
    public void couponListPagesRefreshesAndRetriesWhenOffline() {
        // Twelve coupons: the first two get state "6" and the other ten state "5", which is two
        // more than one page holds.
        for (int i = 0; i < 12; i++) {
            coupon("券" + i, i < 2 ? "6" : "5");
        }
        CouponManagerActivity manager = manager(0);
        Fragment all = page(manager, 0);
        ListView list = list(all);
        // Only ten rows arrive before any scrolling, so the first request asks for a page of ten.
        assertEquals(10, list.getAdapter().getCount());
        // Row 0 is the last coupon seeded, so the list is newest first; its state "5" renders as
        // the first online tab's label.
        assertEquals("券11", row(list, 0, R.id.tv_coupon_name));
        assertEquals("已上线", row(list, 0, R.id.tv_coupon_status));
        scrollToEnd(all);
        // Reaching the end at rest loads the second page, and the two leftover rows are appended
        // to the ten already shown.
        assertEquals(12, list.getAdapter().getCount());
        // The fourth tab holds exactly the two coupons seeded with state "6".
        assertEquals(2, list(page(manager, 3)).getAdapter().getCount());

        // A new row seeded before the refresh must appear at the top of the first page.
        coupon("新券", "1");
        ((SwipeRefreshLayout.OnRefreshListener) all).onRefresh();
        settle();
        // The refresh starts again from the first page and replaces the twelve rows with ten,
        // rather than adding to them.
        assertEquals(10, list.getAdapter().getCount());
        assertEquals("待审核", row(list, 0, R.id.tv_coupon_status));

        // The network is saved and then restored later, so the retry can succeed and later steps
        // keep their connectivity.
        ConnectivityManager connectivity = (ConnectivityManager) manager.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network the refresh fails before any request: a toast appears and the
        // fragment's no-network panel becomes visible.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ((SwipeRefreshLayout.OnRefreshListener) all).onRefresh();
        settle();
        assertEquals("网络连接失败，请检查网络", lastToast());
        View retry = all.getView().findViewById(R.id.ll_notnetwork);
        assertEquals(View.VISIBLE, retry.getVisibility());
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // The retry tap only works because the network was restored first; it hides the panel and
        // reloads the first page.
        retry.performClick();
        settle();
        assertEquals(View.GONE, retry.getVisibility());
        assertEquals(10, list.getAdapter().getCount());
    }

    /**
     * One coupon through its whole life: created, listed, rejected with a reason, edited and
     * resubmitted, then viewed read-only once the stub has approved it.
     */
    @Test
    public void createdCouponIsListedAndARejectedOneIsEditedAndResubmitted() {
        CouponManagerActivity manager = manager(0);
        tap(manager, R.id.add_bank);
        // The request is captured before next() consumes it, so its intent can be fed back later
        // with receiveResult.
        ShadowActivity.IntentForResult started = shadowOf(manager).getNextStartedActivityForResult();
        Activity add = next();
        assertEquals("新建优惠券", text(add, R.id.title_textview));
        type(add, R.id.et_coupon_name, "满100减10");
        pickToday(add, R.id.tv_validateBegin);
        pickToday(add, R.id.tv_validateEnd);
        type(add, R.id.et_face_value, "10");
        type(add, R.id.et_consumeCashLimit, "100");
        type(add, R.id.et_notice, "周末可用");
        tap(add, R.id.bt_submit);
        // A valid submit both finishes the screen and sets result code 5, which is the code the
        // manager is then handed.
        assertTrue(add.isFinishing());
        assertEquals(5, shadowOf(add).getResultCode());
        // The stub assigns the row's id, and the screen writes the owner's id and state "1" on
        // creation; validateEnd is checked against today because both dates came from pickToday.
        Map<String, Object> saved = backend.db.table("coupons").get(0);
        assertEquals("10001", saved.get("bsId"));
        assertEquals("1", saved.get("state"));
        assertEquals(TODAY, saved.get("validateEnd"));
        assertEquals("周末可用", saved.get("notice"));

        // Returning code 5 to the manager makes it reload, so the new coupon shows as row 0 and
        // the total becomes 1.
        shadowOf(manager).receiveResult(started.intent, 5, null);
        settle();
        ListView list = list(page(manager, 0));
        assertEquals("满100减10", row(list, 0, R.id.tv_coupon_name));
        assertEquals("1", text(manager, R.id.tv_coupon_sum));

        // Review to state "3" with a reason. The refresh then shows the rejected label, and
        // tapping the row opens the edit screen with that reason.
        CouponApi.review(backend, (String) saved.get("id"), "3", "面值过高");
        ((SwipeRefreshLayout.OnRefreshListener) page(manager, 0)).onRefresh();
        settle();
        assertEquals("审核未通过", row(list, 0, R.id.tv_coupon_status));
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Activity edit = next();
        assertEquals("编辑优惠券", text(edit, R.id.title_textview));
        assertEquals("面值过高", text(edit, R.id.tv_reason));
        assertEquals("请修改后提交", text(edit, R.id.tv_status));
        // Only the face value changes; 5 stays below the limit of 100 set at creation, so the
        // check passes.
        type(edit, R.id.et_face_value, "5");
        tap(edit, R.id.bt_submit);
        assertEquals(5, shadowOf(edit).getResultCode());
        // The saved map was fetched before the edit, so these checks see the resubmission only if
        // the stub updates that row in place. A resubmit moves the state to "4" and keeps the
        // earlier begin date.
        assertEquals("4", saved.get("state"));
        assertEquals("5", saved.get("faceValue"));
        assertEquals(TODAY, saved.get("validateBegin"));

        // After review to state "5", the row opens a view-only screen: submit is hidden, fields
        // are disabled, and the reason line shows the online label.
        CouponApi.review(backend, (String) saved.get("id"), "5", null);
        ((SwipeRefreshLayout.OnRefreshListener) page(manager, 0)).onRefresh();
        settle();
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Activity view = next();
        assertEquals("查看优惠券", text(view, R.id.title_textview));
        assertEquals(View.GONE, view.findViewById(R.id.bt_submit).getVisibility());
        assertFalse(view.findViewById(R.id.et_coupon_name).isEnabled());
        assertEquals("已上线", text(view, R.id.tv_reason));
    }

    /**
     * Form checks run before any request, so each failure leaves the coupons table empty and the
     * screen open.
     */
    @Test
    public void couponChecksStopTheCreateBeforeAnythingIsSent() {
        AddAndEditCouponActivity add = launch(AddAndEditCouponActivity.class);
        // An empty form fails first on the missing name; the face-value check is never reached.
        tap(add, R.id.bt_submit);
        assertEquals("请输入优惠券名称", lastToast());
        type(add, R.id.et_coupon_name, "满100减100");
        pickToday(add, R.id.tv_validateBegin);
        pickToday(add, R.id.tv_validateEnd);
        // Face value 100 with a spending limit of 100 is refused, so the value must be strictly
        // less than the limit, not merely no greater.
        type(add, R.id.et_face_value, "100");
        type(add, R.id.et_consumeCashLimit, "100");
        tap(add, R.id.bt_submit);
        assertEquals("面值金额必须小于单笔消费金额", lastToast());
        assertFalse(add.isFinishing());
        assertTrue(backend.db.table("coupons").isEmpty());
    }

    /**
     * Meal coupons with states "5" and "3" each land in their own tab, while the all tab holds
     * both, newest first.
     */
    @Test
    public void mealCouponListShowsEachStateItsOwnTab() {
        mealCoupon("双人餐", "5", "80");
        mealCoupon("单人餐", "3", "40");
        CouponManagerActivity manager = manager(1);
        assertEquals("我的套餐券", text(manager, R.id.title_textview));
        assertEquals("套餐券总数", text(manager, R.id.coupon_num));
        assertEquals("2", text(manager, R.id.tv_coupon_sum));
        ListView all = list(page(manager, 0));
        assertEquals(2, all.getAdapter().getCount());
        assertEquals("单人餐", row(all, 0, R.id.tv_coupon_name));
        // The price 40 is shown followed by a fixed unit suffix.
        assertEquals("40星河券", row(all, 0, R.id.tv_coupon_amoney));
        assertEquals("审核未通过", row(all, 0, R.id.tv_coupon_status));
        ListView online = list(page(manager, 1));
        assertEquals(1, online.getAdapter().getCount());
        assertEquals("双人餐", row(online, 0, R.id.tv_coupon_name));
        // The third tab holds only the coupon seeded with state "3".
        assertEquals(1, list(page(manager, 2)).getAdapter().getCount());
        tap(manager, R.id.add_bank);
        assertEquals(AddAndEditMealCouponActivity.class.getName(), nextIntent().getComponent().getClassName());
    }

    /**
     * Full meal-coupon flow: images, a package item, dates and times, the saved nested ticket,
     * then a rejected edit and a read-only view.
     */
    @SuppressWarnings("unchecked")
    @Test
    public void mealCouponIsCreatedWithImagesItemsAndTimesThenEditedAfterRejection() throws Exception {
        AddAndEditMealCouponActivity add = launch(AddAndEditMealCouponActivity.class);
        assertEquals("新建套餐券", text(add, R.id.title_textview));
        // The image grid always ends with one add slot, so three uploads into slots 0, 1 and 2
        // give four cells.
        RecyclerView images = add.findViewById(R.id.image_recyclerView);
        upload(add, images, 0);
        upload(add, images, 1);
        upload(add, images, 2);
        assertEquals(4, images.getAdapter().getItemCount());
        // Deleting the third image leaves two images plus the add slot.
        cell(images, 2).findViewById(R.id.image_del).performClick();
        settle();
        assertEquals(3, images.getAdapter().getItemCount());
        // Swaps the first two images, which is why the saved list later has the second upload
        // first.
        drag(images, 1, 0);

        // The add-item button opens a dialog whose label chips fill its label field. Confirming
        // closes the dialog and adds one row to the item list.
        tap(add, R.id.add_mealItem);
        Dialog sheet = ShadowDialog.getLatestDialog();
        ((EditText) sheet.findViewById(R.id.et_name)).setText("宫保鸡丁");
        ((EditText) sheet.findViewById(R.id.et_num)).setText("1");
        ((EditText) sheet.findViewById(R.id.et_price)).setText("38");
        cell((RecyclerView) sheet.findViewById(R.id.label_recyclerView), 1).performClick();
        assertEquals("主菜", ((EditText) sheet.findViewById(R.id.et_label)).getText().toString());
        sheet.findViewById(R.id.bt_add_coupon_context).performClick();
        settle();
        assertFalse(sheet.isShowing());
        assertEquals(1, ((RecyclerView) add.findViewById(R.id.item_recyclerView)).getAdapter().getItemCount());

        // Original price 100 and sale price 80; begin and end are both today, with a daily window
        // from 10:00 to 21:30.
        type(add, R.id.et_coupon_name, "双人餐");
        type(add, R.id.et_coupon_original, "100");
        type(add, R.id.et_coupon_price, "80");
        pickToday(add, R.id.tv_validateBegin);
        pickToday(add, R.id.tv_validateEnd);
        pickTime(add, R.id.tv_validateBeginTime, 10, 0);
        pickTime(add, R.id.tv_validateEndTime, 21, 30);
        assertEquals("10:00", text(add, R.id.tv_validateBeginTime));
        tap(add, R.id.bt_submit);
        assertEquals(5, shadowOf(add).getResultCode());

        // The stub stores a meal coupon as one ticket map holding info, detail, image, content and
        // period sub-maps or lists.
        Map<String, Object> ticket = backend.db.table("tcETickets").get(0);
        Map<String, Object> info = (Map<String, Object>) ticket.get("eTicketInfo");
        assertEquals("双人餐", info.get("eTicketName"));
        assertEquals("80", info.get("priceAmoney"));
        assertEquals("1", info.get("eTicketMode"));
        // The end date is saved as that day's last second, so a coupon ending today is still valid
        // all day.
        assertEquals(TODAY + " 23:59:59", ((Map<String, Object>) ticket.get("eTicketInfoDetail")).get("consumeEnd"));
        List<Map<String, Object>> sent = (List<Map<String, Object>>) ticket.get("eTicketImageList");
        // Uploads are named by time: the second one now comes first.
        assertEquals(2, sent.size());
        // Each upload's name starts with its time, so the later upload sorting first shows that
        // the drag's order was kept.
        assertTrue(uploadTime(sent.get(0).get("imgUrl")) > uploadTime(sent.get(1).get("imgUrl")));
        // The saved path must name an image the stub actually received, not only a string the
        // screen made up.
        assertNotNull(backend.image((String) sent.get(0).get("imgUrl")));
        Map<String, Object> item = ((List<Map<String, Object>>) ticket.get("eTicketPackageContentList")).get(0);
        // The one item keeps the dialog's name, label, count and price, and is given sort position
        // 0.
        assertEquals(Arrays.asList("宫保鸡丁", "主菜", "1", "38", "0"),
                Arrays.asList(item.get("name"), item.get("label"), item.get("num"), item.get("price"), item.get("sort")));
        Map<String, Object> period = ((List<Map<String, Object>>) ticket.get("eTicketApplicablePeriodList")).get(0);
        assertEquals("21:30", period.get("endOfDay"));

        String id = (String) ticket.get("id");
        CouponApi.review(backend, id, "3", "图片不清晰");
        // Opening with an "id" extra loads the saved ticket, so the screen switches to edit mode
        // and refills every field, including the rejection reason.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), AddAndEditMealCouponActivity.class).putExtra("id", id);
        AddAndEditMealCouponActivity edit = launch(AddAndEditMealCouponActivity.class, open);
        assertEquals("编辑套餐券", text(edit, R.id.title_textview));
        assertEquals("双人餐", text(edit, R.id.et_coupon_name));
        assertEquals(TODAY, text(edit, R.id.tv_validateBegin));
        assertEquals("10:00", text(edit, R.id.tv_validateBeginTime));
        assertEquals("图片不清晰", text(edit, R.id.tv_reason));
        // Two saved images plus the add slot make three cells, so the edit screen rebuilds the
        // grid from the ticket.
        assertEquals(3, ((RecyclerView) edit.findViewById(R.id.image_recyclerView)).getAdapter().getItemCount());
        type(edit, R.id.et_coupon_price, "70");
        tap(edit, R.id.bt_submit);
        assertEquals(5, shadowOf(edit).getResultCode());
        // Read again from the ticket, because the resubmit may have replaced the info map rather
        // than changed it.
        info = (Map<String, Object>) ticket.get("eTicketInfo");
        assertEquals("4", info.get("state"));
        assertEquals("70", info.get("priceAmoney"));
        // Changing only the price keeps both images on resubmit.
        assertEquals(2, ((List<Object>) ticket.get("eTicketImageList")).size());

        // After review to "5", the same intent opens the screen read-only, with submit hidden and
        // the price disabled.
        CouponApi.review(backend, id, "5", null);
        AddAndEditMealCouponActivity view = launch(AddAndEditMealCouponActivity.class, open);
        assertEquals("查看套餐券", text(view, R.id.title_textview));
        assertEquals(View.GONE, view.findViewById(R.id.bt_submit).getVisibility());
        assertFalse(view.findViewById(R.id.et_coupon_price).isEnabled());
    }

    /**
     * Commodity prices are stored in hundredths and shown in whole units, and the discount part
     * appears only for items on sale.
     */
    @Test
    public void commodityListShowsPricesInYuanByState() {
        food("红烧肉", "5", "1200", "1000");
        food("米饭", "1", "200", null);
        CouponManagerActivity manager = manager(2);
        ListView all = list(page(manager, 0));
        assertEquals(2, all.getAdapter().getCount());
        // Newest first, so row 0 is the rice, seeded last.
        View rice = all.getAdapter().getView(0, null, all);
        assertEquals("米饭", ((TextView) rice.findViewById(R.id.tv_good_name)).getText().toString());
        // With no discount the sale-price field shows the plain price, 200 / 100 = 2, and the
        // original-price block is hidden.
        assertEquals("2", ((TextView) rice.findViewById(R.id.tv_good_onSaleCash)).getText().toString());
        assertEquals(View.GONE, rice.findViewById(R.id.ll_good_price).getVisibility());
        assertEquals("待审核", ((TextView) rice.findViewById(R.id.tv_good_state)).getText().toString());
        View pork = all.getAdapter().getView(1, null, all);
        // The pork's 1000 shows as 10 and its 1200 as 12, and the limit of 2 set by food() appears
        // in the per-order limit line.
        assertEquals("10", ((TextView) pork.findViewById(R.id.tv_good_onSaleCash)).getText().toString());
        assertEquals("12", ((TextView) pork.findViewById(R.id.tv_good_price)).getText().toString());
        assertEquals("每单限2份优惠", ((TextView) pork.findViewById(R.id.tv_good_onSale)).getText().toString());
        // The third tab lists only the state "1" rice.
        ListView pending = list(page(manager, 2));
        assertEquals(1, pending.getAdapter().getCount());
        assertEquals("米饭", row(pending, 0, R.id.tv_good_name));
    }

    /**
     * Commodity flow: add with a photo and a discount, reopen and edit the price, then a review to
     * state "2" locks the screen.
     */
    @SuppressWarnings("unchecked")
    @Test
    public void commodityIsAddedThenViewedEditedAndLockedWhileProcessed() throws Exception {
        CouponManagerActivity manager = manager(2);
        tap(manager, R.id.add_bank);
        AddAndEditCommodityActivity add = (AddAndEditCommodityActivity) next();
        assertEquals("添加商品", text(add, R.id.title_textview));
        upload(add, (RecyclerView) add.findViewById(R.id.image_recyclerView), 0);
        type(add, R.id.et_dish_name, "红烧肉");
        type(add, R.id.et_dish_number, "30");
        type(add, R.id.et_dish_price, "12");
        // The third label chip fills the label field; the switch then shows the discount fields.
        cell((RecyclerView) add.findViewById(R.id.label_recyclerView), 2).performClick();
        assertEquals("荤菜", text(add, R.id.et_label));
        ((SwitchCompat) add.findViewById(R.id.switch_coupon)).setChecked(true);
        assertEquals(View.VISIBLE, add.findViewById(R.id.ll_coupon_context).getVisibility());
        type(add, R.id.et_food_favorable_price, "10");
        type(add, R.id.et_food_limit_number, "2");
        type(add, R.id.et_describe, "招牌菜");
        // The description counter reads length out of 25, here 3 characters.
        assertEquals("3/25", text(add, R.id.tv_statistics));
        tap(add, R.id.bt_submit);
        assertEquals(5, shadowOf(add).getResultCode());
        Map<String, Object> food = backend.db.table("foods").get(0);
        // The entered 12 and 10 are saved as 1200 and 1000. onSale becomes "1" from the switch,
        // and the new item starts in state "1".
        assertEquals(Arrays.asList("10001", "1200", "1000", "1", "2", "荤菜", "1"), Arrays.asList(food.get("bsId"),
                food.get("cash"), food.get("onSaleCash"), food.get("onSale"), food.get("onSaleLimit"), food.get("label"), food.get("state")));
        assertNotNull(backend.image((String) ((List<Map<String, Object>>) food.get("images")).get(0).get("image")));

        // The "foodId" extra puts the screen in edit mode, refills price and discount from the
        // row, and turns the add button into delete.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), AddAndEditCommodityActivity.class)
                .putExtra("foodId", (String) food.get("id"));
        AddAndEditCommodityActivity edit = launch(AddAndEditCommodityActivity.class, open);
        assertEquals("编辑商品", text(edit, R.id.title_textview));
        assertEquals("12", text(edit, R.id.et_dish_price));
        assertEquals("10", text(edit, R.id.et_food_favorable_price));
        assertTrue(((SwitchCompat) edit.findViewById(R.id.switch_coupon)).isChecked());
        assertEquals("删除", text(edit, R.id.add_bank));
        type(edit, R.id.et_dish_price, "15");
        tap(edit, R.id.bt_submit);
        assertEquals(5, shadowOf(edit).getResultCode());
        // Editing to 15 saves 1500, so the conversion to hundredths applies on edit too.
        assertEquals("1500", food.get("cash"));

        CouponApi.review(backend, (String) food.get("id"), "2", null);
        // After the review to state "2", reopening disables submit and fields and hides delete, so
        // the item cannot be changed.
        AddAndEditCommodityActivity locked = launch(AddAndEditCommodityActivity.class, open);
        assertFalse(locked.findViewById(R.id.bt_submit).isEnabled());
        assertFalse(locked.findViewById(R.id.et_dish_name).isEnabled());
        assertEquals(View.GONE, locked.findViewById(R.id.add_bank).getVisibility());
    }

    /**
     * Delete goes through a confirm dialog: the no button leaves the row, and only the yes button
     * removes it, sets result code 5 and finishes.
     */
    @Test
    public void commodityIsDeletedOnlyAfterTheConfirm() {
        String id = food("米饭", "3", "200", null);
        Intent open = new Intent(RuntimeEnvironment.getApplication(), AddAndEditCommodityActivity.class).putExtra("foodId", id);
        AddAndEditCommodityActivity edit = launch(AddAndEditCommodityActivity.class, open);
        // Each tap opens a fresh dialog, so getLatestDialog picks the one just shown.
        tap(edit, R.id.add_bank);
        ShadowDialog.getLatestDialog().findViewById(R.id.deldialog_no).performClick();
        settle();
        assertEquals(1, backend.db.table("foods").size());
        tap(edit, R.id.add_bank);
        ShadowDialog.getLatestDialog().findViewById(R.id.deldialog_yes).performClick();
        settle();
        assertTrue(backend.db.table("foods").isEmpty());
        assertEquals(5, shadowOf(edit).getResultCode());
        assertTrue(edit.isFinishing());
    }

    /**
     * Edge cases in the three lists: a coupon with null state, an idle scroll over a short list, a
     * recycled picture row, and a commodity reply carrying only two fields.
     */
    @SuppressWarnings("unchecked")
    @Test
    public void listsBearAStatelessCouponAnEmptyListAndAMissingPageCount() throws Exception {
        // A coupon seeded with a null state still lists, and tapping it opens the view-only
        // screen.
        coupon("无状态券", null);
        ListView coupons = list(page(manager(0), 0));
        coupons.performItemClick(coupons.getAdapter().getView(0, null, coupons), 0, 0);
        assertEquals("查看优惠券", text(next(), R.id.title_textview));

        // An idle scroll on a list with no further page must leave pull-to-refresh enabled.
        Fragment meals = page(manager(1), 0);
        ((AbsListView.OnScrollListener) meals).onScrollStateChanged(list(meals), AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        assertTrue(((SwipeRefreshLayout) meals.getView().findViewById(R.id.srl_list)).isEnabled());

        // A recycled row of a meal coupon without a picture shows none.
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "meal.png");
        // An 8 by 8 PNG is enough for the upload; its content is never checked.
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The upload goes straight through MultipartUploader, and the reply's "msg" gives the
        // stored path that a ticket image can point at.
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("new_name", "meal");
        String path = new JSONObject(MultipartUploader.uploadFiles("https://image.example/phpthumb/upload.php", fields,
                Collections.singletonMap("uploadfile", photo))).getString("msg");
        // Only the first meal coupon gets a picture, added to its mutable image list after insert.
        // The second, seeded later, has none and so comes first in the list.
        mealCoupon("双人餐", "5", "80");
        ((List<Object>) backend.db.table("tcETickets").get(0).get("eTicketImageList")).add(Collections.singletonMap("imgUrl", path));
        mealCoupon("单人餐", "5", "40");
        ListView rows = list(page(manager(1), 0));
        // Builds the older coupon's row, which has the picture, and waits until the image loads
        // asynchronously into it.
        View row = rows.getAdapter().getView(1, null, rows);
        ImageView picture = row.findViewById(R.id.iv_coupon);
        waitUntil(() -> picture.getDrawable() != null);
        // Binds the picture-less coupon into the same row view, as recycling does; the old
        // drawable must be cleared rather than left showing.
        rows.getAdapter().getView(0, row, rows);
        settle();
        assertEquals(null, picture.getDrawable());

        food("米饭", "1", "200", null);
        // Replaces the list reply with one holding only totalRecord and the raw rows. The lambda
        // reads the table on each call, so rows inserted later are counted.
        backend.on("/BsFoodService/getBsFoodList", call -> {
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("totalRecord", String.valueOf(backend.db.table("foods").size()));
            data.put("dataList", backend.db.table("foods"));
            return Backend.ok(data);
        });
        Fragment foods = page(manager(2), 0);
        // Inserted after the page has loaded, so only the refresh can show it.
        food("红烧肉", "1", "1200", null);
        ((SwipeRefreshLayout.OnRefreshListener) foods).onRefresh();
        settle();
        assertEquals(2, list(foods).getAdapter().getCount());
        // A refresh that succeeds with this reply must still stop the spinner.
        assertFalse(((SwipeRefreshLayout) foods.getView().findViewById(R.id.srl_list)).isRefreshing());
    }

    /**
     * Cancelled picks and refused uploads must leave existing images, their count and the add slot
     * as they were, on both the commodity and the meal screens.
     */
    @SuppressWarnings("unchecked")
    @Test
    public void aCancelledOrFailedPhotoKeepsTheImagesAndTheAddSlot() throws Exception {
        String id = food("红烧肉", "1", "1250", "1000");
        Intent open = new Intent(RuntimeEnvironment.getApplication(), AddAndEditCommodityActivity.class).putExtra("foodId", id);
        AddAndEditCommodityActivity edit = launch(AddAndEditCommodityActivity.class, open);
        // 1250 hundredths shows as 12.5, and submitting it unchanged must save 1250 again.
        assertEquals("12.5", text(edit, R.id.et_dish_price));
        RecyclerView grid = edit.findViewById(R.id.image_recyclerView);
        // The edit grid starts as the seeded image plus the add slot. Cancelling a pick on the
        // image keeps it, and uploading into the add slot makes three cells.
        cancelPick(edit, grid, 0);
        upload(edit, grid, 1);
        assertEquals(3, grid.getAdapter().getItemCount());
        // A refused upload into slot 0 keeps the cell count and the seeded image in place.
        upload(edit, grid, 0, false);
        assertEquals(3, grid.getAdapter().getItemCount());
        tap(edit, R.id.bt_submit);
        assertEquals(5, shadowOf(edit).getResultCode());
        Map<String, Object> food = backend.db.find("foods", "id", id);
        assertEquals("1250", food.get("cash"));
        // The seeded path stays first, and only the one accepted upload was added.
        assertEquals("test/food.jpg", ((List<Map<String, Object>>) food.get("images")).get(0).get("image"));
        assertEquals(2, ((List<?>) food.get("images")).size());

        AddAndEditMealCouponActivity meal = launch(AddAndEditMealCouponActivity.class);
        RecyclerView images = meal.findViewById(R.id.image_recyclerView);
        // The meal screen starts with only the add slot, so slot 0 becomes the first image and
        // slot 1 the new add slot.
        upload(meal, images, 0);
        cancelPick(meal, images, 0);
        upload(meal, images, 1);
        assertEquals(3, images.getAdapter().getItemCount());
        upload(meal, images, 0, false);
        upload(meal, images, 2, false);
        assertEquals(3, images.getAdapter().getItemCount());
        // After the refusals, slot 0 still holds an image, so its delete badge stays visible.
        assertEquals(View.VISIBLE, cell(images, 0).findViewById(R.id.image_del).getVisibility());
    }

    // ---- the backend's own data ----

    private void coupon(String name, String state) {
        // A coupon row owned by the logged-in owner, with fixed face value 10, limit 100 and
        // far-future validity, so only name and state vary. The state may be null.
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("bsId", OWNER_UID);
        row.put("couponName", name);
        row.put("state", state);
        row.put("faceValue", "10");
        row.put("consumeCashLimit", "100");
        row.put("validateBegin", "2030-01-01");
        row.put("validateEnd", "2030-12-31");
        backend.db.insert("coupons", "id", row);
    }

    /**
     * The id comes from newId and is shared by the ticket and its info map. This is the id the
     * edit intent passes and that the review uses.
     */
    private void mealCoupon(String name, String state, String price) {
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("id", backend.db.newId());
        info.put("eTicketName", name);
        info.put("priceAmoney", price);
        info.put("bsId", OWNER_UID);
        info.put("eTicketMode", "1");
        info.put("state", state);
        Map<String, Object> ticket = new LinkedHashMap<>();
        ticket.put("id", info.get("id"));
        ticket.put("eTicketInfo", info);
        // Mutable on purpose, so a test can attach an image after insert.
        ticket.put("eTicketImageList", new ArrayList<>());
        backend.db.insert("tcETickets", "id", ticket);
    }

    /**
     * Inserts a commodity and returns the id the stub assigned. With a discount price, onSale is
     * "1" and the per-order limit is "2"; without one, onSale is "0" and the limit is null.
     */
    private String food(String name, String state, String cash, String onSaleCash) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("bsId", OWNER_UID);
        row.put("foodName", name);
        row.put("label", "主食");
        row.put("dayAmount", "50");
        row.put("onSale", onSaleCash == null ? "0" : "1");
        row.put("cash", cash);
        row.put("onSaleCash", onSaleCash);
        row.put("onSaleLimit", onSaleCash == null ? null : "2");
        row.put("state", state);
        Map<String, Object> image = new LinkedHashMap<>();
        image.put("image", "test/food.jpg");
        // Every seeded commodity carries one image with a placeholder path, in a mutable list the
        // edit screen can extend.
        row.put("images", new ArrayList<>(Arrays.asList(image)));
        return (String) backend.db.insert("foods", "id", row).get("id");
    }

    // ---- what a user does ----

    private CouponManagerActivity manager(int type) {
        // Type 0 opens the coupon list, 1 the meal coupons and 2 the commodities, going by the
        // titles these tests check.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CouponManagerActivity.class).putExtra("meal_coupon", type);
        return launch(CouponManagerActivity.class, intent);
    }

    /**
     * Tab texts in order. String.valueOf turns a null text into "null", so a missing title would
     * show in the comparison.
     */
    private static List<String> tabTitles(TabLayout tabs) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.add(String.valueOf(tabs.getTabAt(i).getText()));
        }
        return titles;
    }

    /**
     * The tests read getItem's fragment's view, so this relies on the adapter returning the
     * attached page rather than building a new one.
     */
    private static Fragment page(Activity manager, int index) {
        ViewPager pager = manager.findViewById(R.id.vp_mycoupon);
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(index);
    }

    private static ListView list(Fragment page) {
        return page.getView().findViewById(R.id.lv_list);
    }

    /**
     * Binds a fresh row with no view to recycle, so the text comes from the adapter's data whether
     * or not the row is on screen.
     */
    private static String row(ListView list, int position, int id) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Scrolls to the last row and lets the list come to rest there. */
    private void scrollToEnd(Fragment page) {
        // Each page fragment is its own scroll listener, so the idle event is delivered to it
        // directly once the selection has settled.
        ListView list = list(page);
        list.setSelection(list.getAdapter().getCount() - 1);
        settle();
        ((AbsListView.OnScrollListener) page).onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        settle();
    }

    /**
     * Confirms the date dialog without touching it, so the field takes the dialog's preset day,
     * which is expected to be today.
     */
    private void pickToday(Activity activity, int id) {
        tap(activity, id);
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_dl).performClick();
        settle();
    }

    /**
     * The hour and minute are set on the picker before confirming; the dialog must then close.
     */
    private void pickTime(Activity activity, int id, int hour, int minute) {
        tap(activity, id);
        Dialog dialog = ShadowDialog.getLatestDialog();
        TimePicker picker = dialog.findViewById(R.id.tp_tl);
        picker.setCurrentHour(hour);
        picker.setCurrentMinute(minute);
        dialog.findViewById(R.id.bt_tl).performClick();
        settle();
        assertFalse(dialog.isShowing());
    }

    /** The laid-out cell of a grid or list of the given adapter position. */
    private View cell(RecyclerView recycler, int position) {
        // View holders exist only after a layout pass, so this waits for the position to be laid
        // out before reading it.
        waitUntil(() -> recycler.findViewHolderForAdapterPosition(position) != null);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps an image slot, picks a photo in the picker and waits for the upload. */
    private void upload(Activity activity, RecyclerView grid, int slot) throws Exception {
        upload(activity, grid, slot, true);
    }

    /** The same while the image host accepts the upload or refuses it. */
    private void upload(Activity activity, RecyclerView grid, int slot, boolean accepted) throws Exception {
        backend.refuseUploads(!accepted);
        cell(grid, slot).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SelectPhotoActivity.class.getName(), pick.intent.getComponent().getClassName());
        // One file per slot, so repeated picks in a test do not overwrite each other's photo.
        File photo = new File(activity.getCacheDir(), "photo" + slot + ".png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Clearing toasts first stops the wait below from matching a toast left by an earlier
        // upload.
        ShadowToast.reset();
        // Mimics the picker returning code 5, with the file path under "data" and a "photo" flag.
        shadowOf(activity).receiveResult(pick.intent, 5, new Intent().putExtra("data", photo.getPath()).putExtra("photo", 1));
        // The upload finishes asynchronously, and its success or failure toast is the signal that
        // it has.
        waitUntil(() -> (accepted ? "上传成功" : "图片保存失败").equals(lastToast()));
        settle();
    }

    /** Taps an image slot and leaves the picker without a photo. */
    private void cancelPick(Activity activity, RecyclerView grid, int slot) {
        cell(grid, slot).performClick();
        // A cancelled result with no data, which must leave the slot untouched.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        settle();
    }

    /**
     * Reads the number between the last slash and the first underscore of an upload path; for
     * example "img/123_a.png" gives 123.
     */
    private static long uploadTime(Object path) {
        String name = String.valueOf(path);
        return Long.parseLong(name.substring(name.lastIndexOf('/') + 1, name.indexOf('_')));
    }

    /** Long-presses a filled slot and drags it over another one. */
    private void drag(RecyclerView grid, int from, int to) {
        View source = cell(grid, from);
        View target = cell(grid, to);
        float x = source.getLeft() + source.getWidth() / 2f;
        float y = source.getTop() + source.getHeight() / 2f;
        // Moves 1.3 times the offset between the cells, so the finger ends past the target rather
        // than at its edge.
        float dx = (target.getLeft() - source.getLeft()) * 1.3f;
        float dy = (target.getTop() - source.getTop()) * 1.3f;
        long down = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding for 800 ms passes the platform's default long-press timeout, so the grid starts
        // a drag instead of a click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        // Ten moves with 20 ms of idling between them, so each step is handled before the next
        // one.
        for (int i = 1; i <= 10; i++) {
            long now = SystemClock.uptimeMillis();
            grid.dispatchTouchEvent(MotionEvent.obtain(down, now, MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        // Release at the final point to drop the cell, then settle so the reordered adapter state
        // is visible.
        grid.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        settle();
    }
}
