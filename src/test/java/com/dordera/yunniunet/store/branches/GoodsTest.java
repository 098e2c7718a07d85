/*
 * Exercises the goods screens as the owner. The overview shows a total and links to adding goods
 * and to the goods list. The add form takes photos, a category, prices and four dates. The price
 * field filters what a keyboard enters. The goods list pages, searches, refreshes and recovers
 * after a failed load or a renewed token. Goods either come in through fillForm or are inserted
 * into the backend's goods table by seedGoods, and the stored results are read back from that
 * table.
 */
package com.dordera.yunniunet.store.branches;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.AbsListView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dordera.yunniunet.store.AppTestCase;
import com.dordera.yunniunet.store.R;
import com.dordera.yunniunet.store.Submenu.menu.merchantmanager.AddMerchantActivity;
import com.dordera.yunniunet.store.Submenu.menu.merchantmanager.MerchantListActivity;
import com.dordera.yunniunet.store.Submenu.menu.merchantmanager.MerchantManagerActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/** The goods manager, adding goods, the goods list with search. Nothing in the app starts these screens. */
public class GoodsTest extends AppTestCase {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void logIn() {
        logInAsOwner();
    }

    @Test
    public void overviewShowsTheTotalAndLeadsToAddAndList() {
        MerchantManagerActivity overview = launch(MerchantManagerActivity.class);
        assertEquals("商品管理", text(overview, R.id.title_textview));
        // A fresh backend has no goods, so the total starts at 0.
        assertEquals("0", text(overview, R.id.tv_goods_sum));
        tap(overview, R.id.rl_merchant_add);
        Intent addIntent = nextIntent();
        assertEquals(AddMerchantActivity.class.getName(), addIntent.getComponent().getClassName());
        // The add screen is only targeted, not built. The goods item is seeded directly, and
        // result 5 is handed to the overview, which must then reload its total to 1.
        seedGoods("拿铁咖啡", "1");
        shadowOf(overview).receiveResult(addIntent, 5, null);
        waitUntil(() -> "1".equals(text(overview, R.id.tv_goods_sum)));
        tap(overview, R.id.rl_merchant_list);
        assertEquals(MerchantListActivity.class.getName(), nextIntent().getComponent().getClassName());
    }

    @Test
    public void addGoodsShowsTheServersRefusalThenSendsEveryPart() throws Exception {
        // An item named 拿铁咖啡 already exists, so the first submit is refused by the server with
        // 兑券名称已存在.
        seedGoods("拿铁咖啡", "5");
        AddMerchantActivity add = launch(AddMerchantActivity.class);
        String[] dates = fillForm(add, "拿铁咖啡");
        // fillForm never types this field, so the 20 is filled in by the form itself.
        assertEquals("20", text(add, R.id.tv_aam_dmoney));
        // The second slot of each photo row is visible once a photo was picked in its first slot.
        assertEquals(View.VISIBLE, add.findViewById(R.id.iv_aam_addmerchant2).getVisibility());
        assertEquals(View.VISIBLE, add.findViewById(R.id.iv_aam_addgoods2).getVisibility());
        tap(add, R.id.bt_aam_register);
        assertEquals("兑券名称已存在", lastToast());
        assertFalse(add.isFinishing());

        type(add, R.id.et_aam_name, "香草拿铁");
        tap(add, R.id.bt_aam_register);
        assertEquals("上传成功", lastToast());
        assertEquals(5, shadowOf(add).getResultCode());
        // After a successful save, the form also opens the goods list.
        assertEquals(MerchantListActivity.class.getName(), nextIntent().getComponent().getClassName());
        List<Map<String, Object>> goods = backend.db.where("goods", "bsId", OWNER_UID);
        assertEquals(2, goods.size());
        Map<String, Object> item = goods.get(0);
        // goods.get(0) is the new item. Cash 8050 is the typed 80.5 in hundredths, type 1 is the
        // category 美食 picked at position 0, and state 1 is what the list shows as 等待审核.
        assertEquals("香草拿铁|1|20|8050|1", item.get("eTicketName") + "|" + item.get("eTicketType") + "|"
                + item.get("eTicketPriceDmoney") + "|" + item.get("eTicketPriceCash") + "|" + item.get("eTicketState"));
        // The online start gets 00:00:00 and the end gets 23:59:59, so the whole end day is
        // included.
        assertEquals(dates[2] + " 00:00:00|" + dates[3] + " 23:59:59", item.get("onlineBegin") + "|" + item.get("onlineEnd"));
        assertNotNull(backend.image((String) item.get("eTicketImgUrl")));
        assertEquals(1, ((List<?>) item.get("joinedBs")).size());
        @SuppressWarnings("unchecked")
        Map<String, Object> detail = (Map<String, Object>) item.get("detail");
        // originalCash 10000 is the typed 100 in hundredths, and saleCount and the comment are
        // stored as typed.
        assertEquals("10000|50|1|0|到店出示券码", detail.get("originalCash") + "|" + detail.get("saleCount") + "|"
                + detail.get("appointmentFlg") + "|" + detail.get("secKillFlg") + "|" + detail.get("eTicketComment"));
        assertEquals(dates[0] + " 00:00:00|" + dates[1] + " 23:59:59", detail.get("consumeBegin") + "|" + detail.get("consumeEnd"));
        // The album photo travels as an img tag in restrictComment. The regex keeps the path
        // between src=images/ and the closing quote, so the backend can look the image up.
        String album = (String) detail.get("restrictComment");
        assertTrue(album, album.startsWith("<img src='") && album.contains("src=images/test/"));
        assertNotNull(backend.image(album.replaceAll(".*src=images/([^']*)'.*", "$1")));
    }

    @Test
    public void addWithNoNameToastsAndSendsNothing() throws Exception {
        AddMerchantActivity add = launch(AddMerchantActivity.class);
        // A photo is picked but no name is typed, and the name check stops the submit before any
        // request.
        pickPhoto(add, R.id.iv_aam_addmerchant1);
        tap(add, R.id.bt_aam_register);
        assertEquals("请输入商品名称", lastToast());
        assertTrue(backend.db.where("goods", "bsId", OWNER_UID).isEmpty());
    }

    @Test
    public void priceTakesWhatAKeyboardComposesPastesOrTypesOverASelection() {
        AddMerchantActivity add = launch(AddMerchantActivity.class);
        EditText price = add.findViewById(R.id.et_aam_priceCash);
        // Going through the keyboard's input connection runs the field's filter on composed and
        // committed text, which setText bypasses.
        InputConnection keyboard = price.onCreateInputConnection(new EditorInfo());
        keyboard.setComposingText(".", 1);
        keyboard.finishComposingText();
        keyboard.commitText("1.2.3", 1);
        // A lone dot composed, and 1.2.3 committed, are both refused, leaving the field empty.
        assertEquals("", price.getText().toString());
        price.setText("80.5");
        // Committing .5 into 80.5 would add a second dot, so it is refused and 80.5 stays.
        keyboard.commitText(".5", 1);
        price.setSelection(0, 1);
        keyboard.commitText("9", 1);
        // With the first character selected, committing 9 replaces the 8, giving 90.5.
        assertEquals("90.5", price.getText().toString());
    }

    @Test
    public void listPagesSearchesAndRefreshes() {
        // Eleven 套餐 items are seeded, then 拿铁咖啡 last, twelve in all. The list shows newest first,
        // ten per page.
        for (int i = 1; i <= 11; i++) {
            seedGoods("套餐" + i, "5");
        }
        seedGoods("拿铁咖啡", "1");
        MerchantListActivity list = launch(MerchantListActivity.class);
        assertEquals("商品列表", text(list, R.id.title_textview));
        ListView rows = list.findViewById(R.id.lv_good_list);
        assertEquals(10, rows.getAdapter().getCount());
        // Cash 1250 is shown as 12.5 and the dmoney as 3, and state 1 is shown as 等待审核.
        assertEquals("拿铁咖啡|等待审核|12.5|3", rowText(rows, 0, R.id.tv_good_name) + "|" + rowText(rows, 0, R.id.tv_good_state)
                + "|" + rowText(rows, 0, R.id.tv_good_price) + "|" + rowText(rows, 0, R.id.tv_good_jifen));

        EditText search = list.findViewById(R.id.et_goodslist_searchcontent);
        search.setText("套餐");
        tap(list, R.id.iv_goodslist_search);
        // Searching for 套餐 matches eleven items, with the newest, 套餐11, first.
        waitUntil(() -> "套餐11".equals(rowText(rows, 0, R.id.tv_good_name)));
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 20000);
        // The list's scroll listener is read from ListView's private mOnScrollListener field by
        // reflection, after the list was laid out tall enough to show its last row.
        AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(rows, "mOnScrollListener");
        scroll.onScrollStateChanged(rows, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        waitUntil(() -> rows.getAdapter().getCount() == 11);
        // The second page keeps the search word. Its one row is the oldest match, 套餐1.
        assertEquals("套餐1", rowText(rows, 10, R.id.tv_good_name));

        search.setText("");
        // An empty word sent through the keyboard's search action lists all goods again from page
        // one.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitUntil(() -> "拿铁咖啡".equals(rowText(rows, 0, R.id.tv_good_name)));
        assertEquals(10, rows.getAdapter().getCount());

        seedGoods("美式咖啡", "5");
        // A refresh starts from page one, so the newest item leads and the count is ten again.
        list.onRefresh();
        waitUntil(() -> "美式咖啡".equals(rowText(rows, 0, R.id.tv_good_name)));
        assertEquals(10, rows.getAdapter().getCount());
    }

    @Test
    public void aListThatNeverLoadedTakesAScrollStopThenLoadsOnRetry() {
        seedGoods("拿铁咖啡", "1");
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // The network is absent at launch, so the first load fails. A scroll stop on the empty
        // list must not break the later retry.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MerchantListActivity list = launch(MerchantListActivity.class);
        ListView rows = list.findViewById(R.id.lv_good_list);
        AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(rows, "mOnScrollListener");
        scroll.onScrollStateChanged(rows, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // ll_notnetwork retries the load, and the settle inside tap lets it finish.
        tap(list, R.id.ll_notnetwork);
        assertEquals("拿铁咖啡", rowText(rows, 0, R.id.tv_good_name));
    }

    @Test
    public void aSearchKeepsItsWordWhenTheTokenIsRenewed() {
        seedGoods("套餐1", "5");
        seedGoods("拿铁咖啡", "1");
        MerchantListActivity list = launch(MerchantListActivity.class);
        ListView rows = list.findViewById(R.id.lv_good_list);
        type(list, R.id.et_goodslist_searchcontent, "套餐");
        // Expired tokens make the next request renew first. The renewed search must still carry
        // 套餐, so only one row comes back.
        backend.expireAccessTokens();
        tap(list, R.id.iv_goodslist_search);
        assertEquals(1, rows.getAdapter().getCount());
        backend.expireAccessTokens();
        list.onRefresh();
        settle();
        assertEquals(1, rows.getAdapter().getCount());
        // The refresh after another expiry also keeps the word, and its spinner stops.
        assertFalse(((SwipeRefreshLayout) list.findViewById(R.id.srl_goodlist)).isRefreshing());
    }

    /** Fills the whole goods form as a user does; returns the four dates picked (consume, online). */
    private String[] fillForm(AddMerchantActivity add, String name) throws Exception {
        pickPhoto(add, R.id.iv_aam_addmerchant1);
        type(add, R.id.et_aam_name, name);
        tap(add, R.id.ll_aam_classify);
        ListView categories = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.lv_cpl);
        // Position 0 is the category 美食.
        categories.performItemClick(null, 0, 0);
        assertEquals("美食", text(add, R.id.tv_aam_classify));
        type(add, R.id.et_aam_originalCash, "100");
        type(add, R.id.et_aam_priceCash, "80.5");
        type(add, R.id.et_aam_saleCount, "50");
        type(add, R.id.et_aam_eTicketComment, "到店出示券码");
        add.findViewById(R.id.radioGroupButton3).performClick();
        String[] dates = new String[4];
        // Each date view opens a dialog with a DatePicker, and bt_dl confirms its shown date and
        // closes the dialog. The text is year-month-day without zero padding, with the month +1
        // because DatePicker months start at 0; month 0 shows as 1.
        int[] views = {R.id.tv_aam_consumeBegin, R.id.tv_aam_consumeEnd, R.id.tv_aam_onlineBegin, R.id.tv_aam_onlineEnd};
        for (int i = 0; i < 4; i++) {
            tap(add, views[i]);
            Dialog dialog = ShadowDialog.getLatestDialog();
            DatePicker picker = dialog.findViewById(R.id.dp_al);
            dialog.findViewById(R.id.bt_dl).performClick();
            dates[i] = picker.getYear() + "-" + (picker.getMonth() + 1) + "-" + picker.getDayOfMonth();
            assertEquals(dates[i], text(add, views[i]));
            assertFalse(dialog.isShowing());
        }
        pickPhoto(add, R.id.iv_aam_addgoods1);
        return dates;
    }

    /**
     * Same as the branch tests: it writes an 8x8 JPEG, answers the photo screen with its path, and
     * waits for this upload's 上传成功.
     */
    private void pickPhoto(Activity activity, int slot) throws Exception {
        File photo = new File(folder.getRoot(), "picked.jpg");
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        ShadowToast.reset();
        tap(activity, slot);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pick, 5, new Intent().putExtra("data", photo.getPath()).putExtra("photo", 1));
        waitUntil(() -> "上传成功".equals(lastToast()));
    }

    /** A goods item of the owner's store as the stand-in keeps one. */
    private void seedGoods(String name, String state) {
        Map<String, Object> goods = new LinkedHashMap<>();
        goods.put("eTicketId", backend.db.newId());
        goods.put("eTicketName", name);
        goods.put("bsId", OWNER_UID);
        goods.put("eTicketPriceDmoney", "3");
        goods.put("eTicketPriceCash", "1250");
        goods.put("eTicketImgUrl", "");
        goods.put("eTicketState", state);
        backend.db.insert("goods", null, goods);
    }

    /**
     * Builds a fresh row from the adapter, so the text follows the adapter's data even if the list
     * has not redrawn.
     */
    private String rowText(ListView rows, int position, int id) {
        return ((TextView) rows.getAdapter().getView(position, null, rows).findViewById(id)).getText().toString();
    }
}
