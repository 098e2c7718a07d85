/*
 * Drives merchant sign-up in Robolectric against the stub backend: the phone registration with its
 * SMS code, the shop application form's checks in the order the form makes them, the map, the
 * photo picker and the screen that follows the review. In @Before, system properties supply the
 * location fix and the reverse-geocoded address that the map screen shows, external storage is
 * mounted, three JPEGs are written, and Gallery is registered under the media store's authority so
 * that picker queries and camera-file scans reach it. Gallery.PHOTOS is static and shared with the
 * tests, so @Before clears it first. The helpers at the bottom wrap a user's moves, and popupView
 * finds views inside popup windows through the window-manager shadow.
 */
package com.dordera.yunniunet.store.shopregister;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.dordera.yunniunet.store.AppTestCase;
import com.dordera.yunniunet.store.R;
import com.dordera.yunniunet.store.common.utils.MultipartUploader;
import com.dordera.yunniunet.store.common.utils.UserPrefs;
import com.dordera.yunniunet.store.common.utils.wheelview.WheelView;
import com.dordera.yunniunet.store.http.HttpClient;
import com.dordera.yunniunet.store.http.PostRequest;
import com.dordera.yunniunet.store.login.WaitCheckActivity;
import com.dordera.yunniunet.store.login.WelcomeActivity;
import com.dordera.yunniunet.store.shopregister.entity.BsApplicationInfoRecordEntity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubserver.RegisterApi;

/** A new merchant signs up by phone, applies for a shop and follows the review. */
public class RegisterTest extends AppTestCase {

    /**
     * A phone with no account yet; INVITER is the phone RegisterApi.invite records as having
     * invited it.
     */
    private static final String PHONE = "13912345678";
    private static final String INVITER = "13700000001";

    /** The device's media store: the photos on its storage, in the order it lists them. */
    public static class Gallery extends ContentProvider {
        /**
         * The list order is the order query lists the photos in, and an index into it is the media
         * id that call answers.
         */
        static final List<File> PHOTOS = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Projection, selection and order are ignored: every query answers all photos, with
            // DATE_MODIFIED in seconds, hence the division by 1000.
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media.DATE_MODIFIED, MediaStore.Images.Media.MIME_TYPE});
            for (File photo : PHOTOS) {
                cursor.addRow(new Object[] {photo.getPath(), photo.lastModified() / 1000, "image/jpeg"});
            }
            return cursor;
        }

        /** A scan of a file (as a camera intent's output gets) lists it and answers its media item. */
        @Override
        public Bundle call(String method, String arg, Bundle in) {
            // A file already listed keeps its entry and index, so scanning it twice answers the
            // same content URI; pickAPhoto parses that id back to find the camera's output file.
            File file = new File(arg);
            if (!PHOTOS.contains(file)) {
                PHOTOS.add(file);
            }
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM,
                    ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, PHOTOS.indexOf(file)));
            return out;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void device() throws Exception {
        // The location is "latitude,longitude" and the address is comma-separated province, city,
        // district and street; the map tests clear or replace the address to change what a tap
        // resolves to.
        System.setProperty("store.location", "30.27,120.13");
        System.setProperty("store.address", "浙江省,杭州市,西湖区,文三路100号");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File storage = Environment.getExternalStorageDirectory();
        Gallery.PHOTOS.clear();
        // Two folders result, Pictures holding one photo and DCIM/Camera holding two, so the
        // picker opens on the larger folder with 2 items and a total count of 3.
        for (String name : new String[] {"Pictures/shop.jpg", "DCIM/Camera/a.jpg", "DCIM/Camera/b.jpg"}) {
            Gallery.PHOTOS.add(photo(new File(storage, name)));
        }
        // "media" is MediaStore's authority, so the app's media-store queries and calls resolve to
        // this provider.
        Robolectric.buildContentProvider(Gallery.class).create("media");
    }

    @After
    public void leaveDevice() {
        // Clearing the properties keeps a later test from inheriting an address changed mid-test.
        System.clearProperty("store.location");
        System.clearProperty("store.address");
    }

    @Test
    public void signUpByPhoneSendsACodeAndOpensTheShopApplication() {
        Activity welcome = launch(WelcomeActivity.class);
        tap(welcome, R.id.tv_register);
        Activity signUp = next();
        assertEquals(PhoneRegisterActivity.class, signUp.getClass());
        // The owner's phone already has a store, so asking for a code is refused with a toast.
        type(signUp, R.id.et_pr_phone, OWNER_TEL);
        tap(signUp, R.id.bt_pr_obtaincode);
        assertEquals("该手机号已开通门店，请直接登录", lastToast());

        type(signUp, R.id.et_pr_phone, PHONE);
        // Tapping next before any code is entered gives the empty-field toast; the code request
        // after it is accepted and disables its button.
        tap(signUp, R.id.bt_pr_next);
        assertEquals("手机号码或验证码不能为空", lastToast());
        tap(signUp, R.id.bt_pr_obtaincode);
        assertEquals("验证码已发送", lastToast());
        assertFalse(signUp.findViewById(R.id.bt_pr_obtaincode).isEnabled());
        type(signUp, R.id.et_pr_code, "000000");
        tap(signUp, R.id.bt_pr_next);
        assertEquals("验证码错误", lastToast());
        assertNull(nextIntent());

        // The code the backend sent passes, opening the application with the phone and the uid of
        // the users row the sign-up created.
        type(signUp, R.id.et_pr_code, backend.lastSmsCode(PHONE));
        tap(signUp, R.id.bt_pr_next);
        Intent apply = nextIntent();
        assertEquals(RegisterShopActivity.class.getName(), apply.getComponent().getClassName());
        assertEquals(PHONE, apply.getStringExtra("utel"));
        assertEquals(backend.db.find("users", "uTel", PHONE).get("uid"), apply.getStringExtra("uid"));
    }

    @Test
    public void applyForAShopPassingEachCheckInTurn() {
        String uid = user(PHONE);
        // An invite recorded for this phone prefills the inviter field and makes it unfocusable.
        RegisterApi.invite(backend, INVITER, PHONE);
        RegisterShopActivity form = openApplication(uid, PHONE);
        assertEquals(PHONE, text(form, R.id.tv_ars_phonenum));
        EditText invite = form.findViewById(R.id.et_ars_invitetelorcard);
        assertEquals(INVITER, invite.getText().toString());
        assertFalse(invite.isFocusable());

        // Each submit must name the first field still missing, so the fields are filled in the
        // order the form checks them.
        assertSubmitSays(form, "请输入门店名称!");
        type(form, R.id.et_ars_shopname, "小王面馆");
        assertSubmitSays(form, "请选择行业分类!");
        tap(form, R.id.ll_classify);
        ListView categories = popupView(R.id.lv_cpl);
        assertEquals(3, categories.getAdapter().getCount());
        // The second category of three shows as "超市" and is sent to the backend as storeCategoryId
        // "2".
        categories.performItemClick(null, 1, 1);
        assertEquals("超市", text(form, R.id.tv_ars_classification));
        assertSubmitSays(form, "请输入门店详细地址");
        tap(form, R.id.ll_ars_selectcity);
        // Moving the province wheel by two rows shows that province's first city and its first
        // district.
        spin(R.id.wheelView_type1, 2);
        popupView(R.id.tv_choosePop_sure).performClick();
        assertEquals("浙江省 杭州市 上城区", text(form, R.id.tv_ars_selectcity));
        type(form, R.id.et_ars_address, "文三路100号");
        assertSubmitSays(form, "请标记您所在的商圈坐标!");
        // Confirming the map's point fills the location from the address property: province, city
        // and district.
        confirm(form, openMap(form));
        assertEquals("浙江省杭州市西湖区", text(form, R.id.tv_ars_location));
        assertSubmitSays(form, "请上传营业执照!");
        pickAndUpload(form, R.id.iv_ars_idphoto);
        assertSubmitSays(form, "请上传门店照片!");
        pickAndUpload(form, R.id.iv_ars_shopphoto);
        // The grant entry opens a dialog, which is dismissed before submitting.
        tap(form, R.id.ll_grant);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        // A full submit finishes the form, opens SubmitSucceedActivity, stores the shop with state
        // "3" and sets the account's loginState to "0105"; both images are stored on the backend.
        tap(form, R.id.bt_register);
        assertTrue(form.isFinishing());
        Activity done = next();
        assertEquals(SubmitSucceedActivity.class, done.getClass());
        Map<String, Object> store = backend.db.find("stores", "bsId", uid);
        assertEquals("小王面馆", store.get("storeName"));
        assertEquals("2", store.get("storeCategoryId"));
        assertEquals("浙江省杭州市西湖区", "" + store.get("storeProvince") + store.get("storeCity") + store.get("storeDistrict"));
        assertEquals("30.27", store.get("storeLatitude"));
        assertEquals(INVITER, store.get("inviteTelorcard"));
        assertEquals("3", store.get("state"));
        assertNotNull(backend.image((String) store.get("licenseImgUrl")));
        assertNotNull(backend.image((String) store.get("storeImgUrl")));
        assertEquals("0105", backend.db.find("accounts", "uid", uid).get("loginState"));

        // Going back from the success screen leads to the welcome screen with the task cleared.
        tap(done, R.id.back_button);
        Intent login = nextIntent();
        assertEquals(WelcomeActivity.class.getName(), login.getComponent().getClassName());
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void noPhoneEmptyShopNameOrOwnPhoneAsInviterSendsNothing() {
        String uid = user(PHONE);
        // A null phone is refused before any other field is checked.
        assertSubmitSays(openApplication(uid, null), "绑定手机号不能为空!");

        RegisterShopActivity form = openApplication(uid, PHONE);
        tap(form, R.id.ll_classify);
        ((ListView) popupView(R.id.lv_cpl)).performItemClick(null, 0, 0);
        type(form, R.id.et_ars_address, "文三路100号");
        confirm(form, openMap(form));
        pickAndUpload(form, R.id.iv_ars_idphoto);
        pickAndUpload(form, R.id.iv_ars_shopphoto);
        // With every other field filled, an empty shop name is still refused.
        assertSubmitSays(form, "请输入门店名称!");
        type(form, R.id.et_ars_shopname, "小王面馆");
        // Using the applicant's own phone as the inviter is refused, the form stays open and no
        // store row is written.
        type(form, R.id.et_ars_invitetelorcard, PHONE);
        assertSubmitSays(form, "您好，系统不支持给同一个账号绑定关系！");
        assertFalse(form.isFinishing());
        assertNull(backend.db.find("stores", "bsId", uid));
    }

    @Test
    public void aNewProvinceShowsTheDistrictsOfItsFirstCity() {
        RegisterShopActivity form = openApplication(user(PHONE), PHONE);
        tap(form, R.id.ll_ars_selectcity);
        // After moving province and city, going back to another province must show the first city
        // and first district of the new province, not keep the city index chosen earlier.
        spin(R.id.wheelView_type1, 2);
        spin(R.id.wheelView_type2, 1);
        spin(R.id.wheelView_type1, 1);
        popupView(R.id.tv_choosePop_sure).performClick();
        assertEquals("江苏省 南京市 玄武区", text(form, R.id.tv_ars_selectcity));
    }

    @Test
    public void markTheShopByTheFixATapOrASuggestion() {
        RegisterShopActivity form = openApplication(user(PHONE), PHONE);
        LocationShopActivity map = openMap(form);
        // The first address on the map is the property's parts joined without separators.
        assertEquals("浙江省杭州市西湖区文三路100号", text(map, R.id.tv_als_address));

        System.clearProperty("store.address");
        ((MapView) map.findViewById(R.id.mapview_location)).getMap().tapForTest(new LatLng(30.20, 120.20));
        settle();
        assertEquals("未找到结果", text(map, R.id.tv_als_address));
        System.setProperty("store.address", "浙江省,杭州市,滨江区,江南大道1号");
        ((MapView) map.findViewById(R.id.mapview_location)).getMap().tapForTest(new LatLng(30.21, 120.21));
        settle();
        assertEquals("浙江省杭州市滨江区江南大道1号", text(map, R.id.tv_als_address));
        Intent tapped = confirm(form, map);
        // The result carries the tapped point's latitude and the district of the address that tap
        // resolved to.
        assertEquals(30.21, tapped.getDoubleExtra("Latitude", 0), 1e-9);
        assertEquals("滨江区", tapped.getStringExtra("district"));
        assertEquals("浙江省杭州市滨江区", text(form, R.id.tv_ars_location));

        map = openMap(form);
        AutoCompleteTextView search = map.findViewById(R.id.act_searchaddress);
        // A search for "人民路" fails with a toast, while "江南大道" succeeds.
        search.setText("人民路");
        settle();
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("搜索失败请重新输入搜索内容", lastToast());
        search.setText("江南大道");
        settle();
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settle();
        Intent suggested = confirm(form, map);
        // The confirmed longitude is the property's 120.13, not the point tapped earlier.
        assertEquals(120.13, suggested.getDoubleExtra("Longitude", 0), 1e-9);
        assertEquals("杭州市", suggested.getStringExtra("city"));
    }

    @Test
    public void pickAPhotoFromTheLargestFolderAnotherFolderOrTheCamera() throws Exception {
        RegisterShopActivity form = openApplication(user(PHONE), PHONE);
        tap(form, R.id.iv_ars_idphoto);
        IntentForResult request = shadowOf(form).getNextStartedActivityForResult();
        SelectPhotoActivity picker = launch(SelectPhotoActivity.class, request.intent);
        GridView grid = picker.findViewById(R.id.gv_1111);
        // The grid opens on DCIM/Camera with its 2 photos, while the total counts all 3;
        // thumbnails load asynchronously, hence the wait.
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals("3张", text(picker, R.id.id_total_count));
        final ImageView thumb = grid.getAdapter().getView(0, null, grid).findViewById(R.id.id_item_image);
        waitUntil(() -> thumb.getDrawable() != null);

        tap(picker, R.id.id_bottom_ly);
        ListView dirs = popupView(R.id.id_list_dir);
        assertEquals(2, dirs.getAdapter().getCount());
        // The folder list holds both folders; choosing the first one, /Pictures, shows its single
        // photo.
        dirs.performItemClick(null, 0, 0);
        assertEquals("/Pictures", text(picker, R.id.id_choose_dir));
        assertEquals("1张", text(picker, R.id.id_total_count));
        assertEquals(1, grid.getAdapter().getCount());
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.id_item_image).performClick();
        ImageView preview = popupView(R.id.iv_sp);
        assertNotNull(preview.getDrawable());
        preview.getRootView().findViewById(R.id.add_bank).performClick();
        // Confirming the preview returns result code 5 with "photo" set to 1 and the path of a
        // non-empty saved copy.
        assertEquals(5, shadowOf(picker).getResultCode());
        Intent picked = shadowOf(picker).getResultIntent();
        assertEquals(1, picked.getIntExtra("photo", -1));
        assertTrue(new File(picked.getStringExtra("data")).length() > 0);
        // Both handing the result back and the separate qualifications button start an upload that
        // must end in the success toast.
        uploads(form, () -> shadowOf(form).receiveResult(request.intent, 5, picked));
        uploads(form, () -> form.findViewById(R.id.bt_ars_qualificationsphoto).performClick());

        tap(form, R.id.iv_ars_shopphoto);
        IntentForResult shopRequest = shadowOf(form).getNextStartedActivityForResult();
        picker = launch(SelectPhotoActivity.class, shopRequest.intent);
        // The picker's camera button starts an image capture whose output URI comes from
        // Gallery.call; the test writes a JPEG to that file to act as the camera.
        tap(picker, R.id.add_bank);
        IntentForResult capture = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File taken = photo(Gallery.PHOTOS.get((int) ContentUris.parseId(output)));
        // A RESULT_OK with no data makes the picker finish and return the capture file's path.
        shadowOf(picker).receiveResult(capture.intent, Activity.RESULT_OK, null);
        assertTrue(picker.isFinishing());
        Intent shot = shadowOf(picker).getResultIntent();
        assertEquals(taken.getPath(), shot.getStringExtra("data"));
        uploads(form, () -> shadowOf(form).receiveResult(shopRequest.intent, 5, shot));
    }

    @Test
    public void aPhotoThatCannotBeSavedIsNotReturned() throws Exception {
        // With invalid image data disallowed, the overwritten photos cannot be decoded, so saving
        // the picked one fails.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        for (File photo : Gallery.PHOTOS) {
            Files.write(photo.toPath(), "damaged".getBytes(StandardCharsets.UTF_8)); // no picture to save
        }
        RegisterShopActivity form = openApplication(user(PHONE), PHONE);
        tap(form, R.id.iv_ars_idphoto);
        SelectPhotoActivity picker = launch(SelectPhotoActivity.class, shadowOf(form).getNextStartedActivityForResult().intent);
        GridView grid = picker.findViewById(R.id.gv_1111);
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.id_item_image).performClick();
        View preview = popupView(R.id.iv_sp).getRootView();
        preview.findViewById(R.id.add_bank).performClick();
        assertEquals("图片保存失败", lastToast());
        preview.findViewById(R.id.back_button).performClick();

        ShadowBitmapFactory.setAllowInvalidImageData(true);
        // The first attempt left temp.jpg inside this folder; both are removed so a plain file can
        // take the folder's place.
        File folder = new File(Environment.getExternalStorageDirectory(), "yunniustorephoto");
        assertTrue(new File(folder, "temp.jpg").delete() && folder.delete());
        assertTrue(folder.createNewFile()); // a file in the way: the picker cannot save there
        ShadowToast.reset();
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.id_item_image).performClick();
        popupView(R.id.iv_sp).getRootView().findViewById(R.id.add_bank).performClick();
        assertEquals("图片保存失败", lastToast());
        assertFalse(picker.isFinishing());
        assertNull(shadowOf(picker).getResultIntent());
    }

    @Test
    public void followTheApplicationThenChangeAndResubmitIt() throws Exception {
        // The application is sent straight to the backend, then the applicant opens the screen
        // that follows the review.
        String uid = submitted(PHONE);
        WaitCheckActivity check = waitCheck(uid);
        assertTrue(text(check, R.id.tv_awc_statInfo).contains("等待审核（三个工作日内完成审核）"));
        assertEquals("超市", text(check, R.id.tv_ars_classification));
        ImageView licence = check.findViewById(R.id.iv_ars_idphoto);
        // The licence image loads asynchronously, and the fields stay disabled until edit is
        // tapped.
        waitUntil(() -> licence.getDrawable() != null);
        assertFalse(check.findViewById(R.id.et_ars_shopname).isEnabled());

        // Edit relabels its button to cancel and unlocks the fields; submitting the changes gives
        // the toast, sets state "4" and locks the form again.
        tap(check, R.id.add_bank);
        assertEquals("取消", text(check, R.id.add_bank));
        type(check, R.id.et_ars_shopname, "小王面馆二店");
        confirm(check, openMap(check));
        pickAndUpload(check, R.id.iv_ars_idphoto);
        tap(check, R.id.bt_register);
        assertEquals("修改成功", lastToast());
        Map<String, Object> store = backend.db.find("stores", "bsId", uid);
        assertEquals("小王面馆二店", store.get("storeName"));
        assertEquals("西湖区", store.get("storeDistrict"));
        assertNotNull(backend.image((String) store.get("licenseImgUrl")));
        assertEquals("4", store.get("state"));
        assertEquals("编辑", text(check, R.id.add_bank));
        assertFalse(check.findViewById(R.id.et_ars_shopname).isEnabled());
    }

    @Test
    public void aRejectedApplicationShowsTheOpinionAndAnAcceptedOneIsLocked() throws Exception {
        String uid = submitted(PHONE);
        // Review state "6" with an opinion shows the rejection with the opinion in brackets and
        // keeps edit visible.
        RegisterApi.review(backend, uid, "6", "营业执照不清晰");
        WaitCheckActivity check = waitCheck(uid);
        assertTrue(text(check, R.id.tv_awc_statInfo).endsWith("商家信息被拒绝(营业执照不清晰)"));
        assertEquals(View.VISIBLE, check.findViewById(R.id.add_bank).getVisibility());

        // State "5" reports the application as accepted and hides edit.
        RegisterApi.review(backend, uid, "5", "");
        check = waitCheck(uid);
        assertTrue(text(check, R.id.tv_awc_statInfo).contains("审核已受理（商家提交信息不可编辑）"));
        assertEquals(View.GONE, check.findViewById(R.id.add_bank).getVisibility());
    }

    // ---- the moves of a user and the device ----

    private static File photo(File file) throws Exception {
        // Writes a blank 40×30 JPEG, creating parent folders first, and returns the same file so
        // calls can chain.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** The user row a sign-up by phone leaves. */
    private String user(String phone) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("uTel", phone);
        // The db assigns the uid on insert and returns the row, from which the uid is read.
        return (String) backend.db.insert("users", "uid", row).get("uid");
    }

    /** A user who signed up and sent an application, as the application screen sends it. */
    private String submitted(String phone) throws Exception {
        String uid = user(phone);
        // Fills the same record the form submits and posts it to the register endpoint, so the
        // review tests skip the form.
        BsApplicationInfoRecordEntity record = new BsApplicationInfoRecordEntity();
        record.setUid(uid);
        record.setuTel(phone);
        record.setStoreName("小王面馆");
        record.setStoreCategoryId("2");
        record.setStoreAddress("文三路100号");
        record.setStoreLatitude("30.27");
        record.setStoreLongitude("120.13");
        // Both images are uploaded from the first gallery photo.
        record.setLicenseImgUrl(upload("licence"));
        record.setStoreImgUrl(upload("shop"));
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("bsApplicationInfoRecord", record);
        PostRequest.request(HttpClient.serverUrl("https://service.store.example/stores/stores"),
                "/BsStoresAccountsService/registerBsStores", params);
        return uid;
    }

    /** A photo sent to the image host as the application screen sends it; answers its path there. */
    private String upload(String name) throws Exception {
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("new_name", name);
        fields.put("img_folder", "images/test");
        Map<String, File> files = new LinkedHashMap<>();
        files.put("uploadfile", Gallery.PHOTOS.get(0));
        // The image host answers JSON whose "msg" holds the stored path.
        return new JSONObject(MultipartUploader.uploadFiles("https://image.upload.example/phpthumb/upload.php", fields, files))
                .getString("msg");
    }

    /** Logs the applicant in and opens the screen the log-in leads to while the store awaits review. */
    private WaitCheckActivity waitCheck(String uid) {
        // Tokens must be in UserPrefs before the launch so the review screen's requests carry
        // them; the store's bsId is the uid.
        Map<String, Object> tokens = backend.issueTokens(uid);
        UserPrefs.getInstance().setAccessToken((String) tokens.get("access_token"));
        UserPrefs.getInstance().setRefreshToken((String) tokens.get("refresh_token"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WaitCheckActivity.class).putExtra("bsId", uid);
        return launch(WaitCheckActivity.class, intent);
    }

    private RegisterShopActivity openApplication(String uid, String phone) {
        // phone may be null, which the form refuses before any other check.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RegisterShopActivity.class)
                .putExtra("uid", uid).putExtra("utel", phone);
        return launch(RegisterShopActivity.class, intent);
    }

    private void assertSubmitSays(Activity form, String toast) {
        // Requiring exactly one new toast keeps a stale lastToast from passing the check.
        int before = ShadowToast.shownToastCount();
        tap(form, R.id.bt_register);
        assertEquals(before + 1, ShadowToast.shownToastCount());
        assertEquals(toast, lastToast());
    }

    /** Taps the form's location mark and opens the map it starts. */
    private LocationShopActivity openMap(Activity form) {
        tap(form, R.id.iv_register_location);
        // Peeking leaves the request pending, so confirm can later take it with
        // getNextStartedActivityForResult and answer it.
        assertEquals(3, shadowOf(form).peekNextStartedActivityForResult().requestCode);
        return launch(LocationShopActivity.class, shadowOf(form).peekNextStartedActivityForResult().intent);
    }

    /** Confirms the point on the map and hands the map's result back to the form. */
    private Intent confirm(Activity form, LocationShopActivity map) {
        // The form's pending request is taken only after the map's confirm, and the map's own
        // result code and intent are passed back to it.
        tap(map, R.id.bt_als_add);
        IntentForResult request = shadowOf(form).getNextStartedActivityForResult();
        Intent result = shadowOf(map).getResultIntent();
        shadowOf(form).receiveResult(request.intent, shadowOf(map).getResultCode(), result);
        return result;
    }

    /** Taps an image of the form, picks the first photo of the picker's folder and waits for its upload. */
    private void pickAndUpload(Activity form, int imageId) {
        tap(form, imageId);
        IntentForResult request = shadowOf(form).getNextStartedActivityForResult();
        SelectPhotoActivity picker = launch(SelectPhotoActivity.class, request.intent);
        GridView grid = picker.findViewById(R.id.gv_1111);
        // Picks the first photo of the folder the picker opens on, then confirms it in the preview
        // popup.
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.id_item_image).performClick();
        popupView(R.id.iv_sp).getRootView().findViewById(R.id.add_bank).performClick();
        uploads(form, () -> shadowOf(form).receiveResult(request.intent, shadowOf(picker).getResultCode(),
                shadowOf(picker).getResultIntent()));
    }

    private void uploads(Activity form, Runnable pick) {
        int before = ShadowToast.shownToastCount();
        pick.run();
        // The upload is asynchronous, so this waits for a new toast, which must be the success
        // one.
        waitUntil(() -> ShadowToast.shownToastCount() > before);
        assertEquals("上传成功", lastToast());
    }

    /** Drags the wheel up by rows, one row at a time, and lets go. */
    private void spin(int wheelId, int rows) {
        WheelView wheel = popupView(wheelId);
        // Measuring with unspecified specs gives a height without layout; one row is a seventh of
        // it.
        wheel.measure(0, 0);
        float row = wheel.getMeasuredHeight() / 7f;
        assertTrue(row > 0);
        long now = SystemClock.uptimeMillis();
        float y = 500;
        // Starting at y 500, each move drags up by one row, and all events share one timestamp.
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, y, 0));
        for (int i = 0; i < rows; i++) {
            y -= row;
            wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 10, y, 0));
        }
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, y, 0));
    }

    /** A view of the popup window shown last that holds it. */
    @SuppressWarnings("unchecked")
    private <T extends View> T popupView(int id) {
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(
                RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE))).getViews();
        // Windows are searched newest first, so the most recent popup holding the id wins.
        for (int i = windows.size() - 1; i >= 0; i--) {
            View view = windows.get(i).findViewById(id);
            if (view != null) {
                return (T) view;
            }
        }
        throw new AssertionError("no window shows " + RuntimeEnvironment.getApplication().getResources().getResourceName(id));
    }
}
