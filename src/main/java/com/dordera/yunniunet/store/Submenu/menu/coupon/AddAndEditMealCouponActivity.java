/*
 * Creates a new meal-package coupon, or loads an existing one by the "id" intent extra for editing
 * or read-only viewing. onCreate finds the views, then initData picks the service path. With no id
 * the form is editable at once; with an id, loadCoupon fetches the coupon and fillCouponData fills
 * the fields and uses its state to decide whether editing is allowed. Picked photos are saved as a
 * JPEG, uploaded on a worker thread and handed back through UploadHandler into imageList. Package
 * items are edited in a bottom sheet, and submit validates everything before buildAndSubmit and
 * submitCoupon post it.
 */
package com.dordera.yunniunet.store.Submenu.menu.coupon;

import android.animation.LayoutTransition;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dordera.yunniunet.store.R;
import com.dordera.yunniunet.store.Submenu.menu.coupon.entity.ETicketApplicablePeriod;
import com.dordera.yunniunet.store.Submenu.menu.coupon.entity.ETicketImage;
import com.dordera.yunniunet.store.Submenu.menu.coupon.entity.ETicketInfo;
import com.dordera.yunniunet.store.Submenu.menu.coupon.entity.ETicketInfoDetail;
import com.dordera.yunniunet.store.Submenu.menu.coupon.entity.ETicketJoinedBs;
import com.dordera.yunniunet.store.Submenu.menu.coupon.entity.EticketPackageContentEntity;
import com.dordera.yunniunet.store.Submenu.menu.coupon.entity.LabelEntity;
import com.dordera.yunniunet.store.Submenu.menu.coupon.entity.MealCouponEditCouponEntity;
import com.dordera.yunniunet.store.base.BaseActivity;
import com.dordera.yunniunet.store.base.BaseEntity;
import com.dordera.yunniunet.store.base.ViewClickListener;
import com.dordera.yunniunet.store.common.utils.DatePickerDialog;
import com.dordera.yunniunet.store.common.utils.MultipartUploader;
import com.dordera.yunniunet.store.common.utils.TimePickerDialog;
import com.dordera.yunniunet.store.common.utils.ToastUtils;
import com.dordera.yunniunet.store.common.utils.UploadProgressDialog;
import com.dordera.yunniunet.store.common.utils.UserPrefs;
import com.dordera.yunniunet.store.http.ErrorCallback;
import com.dordera.yunniunet.store.http.HttpClient;
import com.dordera.yunniunet.store.http.ResponseCallback;
import com.dordera.yunniunet.store.http.status.ErrorCodeChecker;
import com.dordera.yunniunet.store.http.token.AccessTimeOut;
import com.dordera.yunniunet.store.shopregister.SelectPhotoActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the listener for both adapters: image slot clicks, deletes and long presses come
 * through ETicketImageAdapter.ItemActionListener, and package item clicks, long presses and
 * deletes through MealContentAdapter.MealItemClickListener. Both are registered only on the
 * editable paths in initItemList, initImageList and fillCouponData.
 */
public class AddAndEditMealCouponActivity extends BaseActivity implements ETicketImageAdapter.ItemActionListener, MealContentAdapter.MealItemClickListener {
    private RecyclerView imageRecyclerView;
    private MealContentAdapter itemAdapter;
    private ETicketImageAdapter imageAdapter;
    private TextView beginDateView;
    private TextView endDateView;
    private TextView beginTimeView;
    private TextView endTimeView;
    private Button submitButton;
    private Context context;
    private EditText nameEdit;
    private EditText originalPriceEdit;
    private EditText priceEdit;
    private RecyclerView itemRecyclerView;
    /**
     * Set in initData to the add path when there is no id, or the update path otherwise;
     * submitCoupon posts to whichever was chosen.
     */
    private String apiPath;
    /**
     * Backs the image grid. While editable and under maxImageCount entries, the list ends with one
     * placeholder whose imgUrl is empty. That placeholder is the tap target for adding an image,
     * and buildAndSubmit drops it from what it sends.
     */
    private List<ETicketImage> imageList = new ArrayList<>();
    /**
     * Passed by reference to itemAdapter, so every change here is followed by a notify call on
     * that adapter.
     */
    private List<EticketPackageContentEntity> packageContents = new ArrayList<>();
    /**
     * For a new coupon this instance gets mode "1" and bsId in initData. For an existing one it is
     * replaced by the server object in fillCouponData, which also replaces the id set in initData.
     */
    private ETicketInfo couponInfo = new ETicketInfo();
    /**
     * Read from UserPrefs in initData; used as the new coupon's bsId and as the only
     * joined-business entry that buildAndSubmit sends.
     */
    private String bsId;
    private String couponId;
    /**
     * Adapter position of the last tapped image slot. UploadHandler writes the returned URL into
     * this slot, so it must still point at the same slot when the upload finishes.
     */
    private int clickedImagePosition;
    /**
     * Set on each slot click: cleared when the clicked slot already holds an image, so a
     * replacement upload doesn't append another placeholder. The handler resets it after each
     * successful upload.
     */
    private boolean allowAppend = true;
    private final int maxImageCount = 8;
    /**
     * These three are filled either from the server in fillCouponData or rebuilt from the form in
     * buildAndSubmit.
     */
    private ETicketInfoDetail ticketDetail;
    private List<ETicketApplicablePeriod> applicablePeriods;
    private List<ETicketJoinedBs> joinedBsList;
    /**
     * Created on the first upload and reused afterwards; UploadHandler dismisses it.
     */
    private UploadProgressDialog loadingDialog;
    /**
     * Built during field initialisation, so the no-argument Handler constructor binds it to the
     * looper of the thread that constructs the activity, and upload results are handled there.
     */
    private UploadHandler uploadHandler = new UploadHandler(this);
    private ItemTouchHelper imageTouchHelper;
    private ItemTouchHelper itemTouchHelper;

    /**
     * initViews must run before initData, because initData attaches listeners to those views and
     * the load path later fills them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_and_edit_meal_coupon);
        initViews();
        initData();
    }

    /**
     * The title set here is the new-coupon title; fillCouponData replaces it for an existing
     * coupon.
     */
    public void initViews() {
        context = this;
        couponId = getIntent().getStringExtra("id");
        setTitleText("新建套餐券");

        nameEdit = findViewById(R.id.et_coupon_name);
        originalPriceEdit = findViewById(R.id.et_coupon_original);
        priceEdit = findViewById(R.id.et_coupon_price);
        beginDateView = findViewById(R.id.tv_validateBegin);
        endDateView = findViewById(R.id.tv_validateEnd);
        beginTimeView = findViewById(R.id.tv_validateBeginTime);
        endTimeView = findViewById(R.id.tv_validateEndTime);
        submitButton = findViewById(R.id.bt_submit);
    }

    /**
     * These view ids only get this listener on the editable paths, so in read-only mode none of
     * these cases is reached.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tv_validateBegin:
                //选择有效期 开始
                showDatePicker(beginDateView);
                break;
            case R.id.tv_validateEnd:
                //选择有效期 结束
                showDatePicker(endDateView);
                break;
            case R.id.tv_validateBeginTime:
                //选择适用时间 开始
                showTimePicker(beginTimeView);
                break;
            case R.id.tv_validateEndTime:
                //选择适用时间 结束
                showTimePicker(endTimeView);
                break;
            case R.id.add_mealItem:
                //添加新的套餐项
                showMealItemDialog(-1);
                break;
            case R.id.bt_submit:
                submit();
                break;
            default:
                break;
        }
    }

    /**
     * initItemList runs first in both branches because fillCouponData later needs itemAdapter and
     * itemTouchHelper. With an id, the image grid is not built here; fillCouponData builds it
     * after the images arrive, so the placeholder comes after the loaded images.
     */
    public void initData() {
        bsId = UserPrefs.getInstance().getBsId();
        initItemList();
        if (TextUtils.isEmpty(couponId)) {
            initImageList(true);
            apiPath = "/TcETicketService/addETicket";
            couponInfo.seteTicketMode("1");
            couponInfo.setBsId(bsId);

            findViewById(R.id.add_mealItem).setOnClickListener(this);
            endTimeView.setOnClickListener(this);
            beginTimeView.setOnClickListener(this);
            beginDateView.setOnClickListener(this);
            endDateView.setOnClickListener(this);
            submitButton.setOnClickListener(this);
        } else {
            apiPath = "/TcETicketService/updateETicket";
            couponInfo.setId(couponId);
            loadCoupon();
        }
    }

    /**
     * The picker gets the target TextView; submit later checks that view's text and buildAndSubmit
     * sends it.
     */
    private void showTimePicker(TextView view) {
        new TimePickerDialog(context, view).show();
    }

    /**
     * Dismisses the dialog from its own selection callback. The TextView passed in is the one
     * whose text submit validates as the validity date.
     */
    private void showDatePicker(final TextView textView) {
        final DatePickerDialog dialog = new DatePickerDialog(context, textView);
        dialog.setOnDateSelectedListener(new DatePickerDialog.OnDateSelectedListener() {
            @Override
            public void onDateSelected() {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Builds a four-column grid. When editable, a placeholder is appended if there is room (3
     * loaded images give 4 entries), and the drag helper and click listener are attached. The
     * read-only adapter gets neither, so its slots cannot be tapped or dragged.
     */
    private void initImageList(boolean editable) {
        imageRecyclerView = findViewById(R.id.image_recyclerView);
        GridLayoutManager gridLayoutManager =  new GridLayoutManager(this, 4, GridLayoutManager.VERTICAL, false);
        imageRecyclerView.setLayoutManager(gridLayoutManager);
        imageTouchHelper = new ItemTouchHelper(new ItemTouchHelper.Callback() {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                int fromPosition = viewHolder.getAdapterPosition();
                int toPosition = target.getAdapterPosition();
                boolean moved = false;
                // Moves only between two filled slots, so the placeholder stays last. With [A, B,
                // placeholder], dragging A onto the placeholder returns false and the list is left
                // unchanged.
                if (imageList.size() > 0 && !TextUtils.isEmpty(imageList.get(fromPosition).getImgUrl()) && !TextUtils.isEmpty(imageList.get(toPosition).getImgUrl())) {
                    ETicketImage ticketImage = imageList.get(fromPosition);
                    imageList.remove(fromPosition);
                    imageList.add(toPosition, ticketImage);
                    imageAdapter.notifyItemMoved(fromPosition, toPosition);
                    moved = true;
                }
                return moved;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

            }

            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // only filled image slots can be dragged, in all four directions
                int position = viewHolder.getAdapterPosition();
                return makeMovementFlags(!TextUtils.isEmpty(imageList.get(position).getImgUrl())
                        && recyclerView.getLayoutManager() instanceof GridLayoutManager ? 15 : 0, 0);
            }
        });
        // Runs only once per screen, from initData for a new coupon or from fillCouponData for a
        // loaded one, so at most one placeholder is added here.
        if (editable) {
            if (imageList.size() < maxImageCount) {
                imageList.add(new ETicketImage());
            }
            imageAdapter = new ETicketImageAdapter(this, imageList);
            imageAdapter.setItemListener(this);
            imageTouchHelper.attachToRecyclerView(imageRecyclerView);
        } else {
            imageAdapter = new ETicketImageAdapter(this, imageList, true);
        }
        imageRecyclerView.setAdapter(imageAdapter);
    }

    /**
     * The adapter shares packageContents. For a new coupon the click listener and drag helper are
     * attached here; for a loaded coupon, fillCouponData attaches them only when the state allows
     * editing.
     */
    private void initItemList() {
        itemRecyclerView = findViewById(R.id.item_recyclerView);
        itemRecyclerView.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL));
        itemRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        itemAdapter = new MealContentAdapter(context, packageContents);
        itemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.Callback() {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                int fromPosition = viewHolder.getAdapterPosition();
                int toPosition = target.getAdapterPosition();
                // Removing then inserting at the target moves one item by one position per onMove
                // call, which matches what notifyItemMoved reports.
                EticketPackageContentEntity movedContent = packageContents.get(fromPosition);
                packageContents.remove(fromPosition);
                packageContents.add(toPosition, movedContent);
                itemAdapter.notifyItemMoved(fromPosition, toPosition);
                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

            }

            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // vertical drag only while there are items
                return makeMovementFlags(packageContents.size() > 0 ? 3 : 0, 0);
            }
        });

        itemRecyclerView.setAdapter(itemAdapter);
        if (TextUtils.isEmpty(couponId)) {
            itemAdapter.setMealItemClickListener(this);
            itemTouchHelper.attachToRecyclerView(itemRecyclerView);
        }
    }


    @Override
    public void onItemClick(View view) {

        // Records the slot and whether it is empty before opening the picker with request code 1;
        // the picked photo comes back in onActivityResult.
        clickedImagePosition = imageRecyclerView.getChildAdapterPosition(view);
        allowAppend = TextUtils.isEmpty(imageList.get(clickedImagePosition).getImgUrl());
        startActivityForResult(new Intent(this, SelectPhotoActivity.class), 1);
    }

    @Override
    public void onImageDeleteClick(int position) {
        // With 8 filled slots and no placeholder, a placeholder is appended first so the add slot
        // comes back after the removal. 8 filled becomes 9 entries, then 7 filled plus a
        // placeholder. If 7 filled plus a placeholder is full, nothing is appended and the result
        // is 6 plus a placeholder.
        if (imageList.size() == maxImageCount) {
            boolean hasEmptyItem = false;
            for (ETicketImage eTicketImage : imageList) {
                if (TextUtils.isEmpty(eTicketImage.getImgUrl())) hasEmptyItem = true;
            }
            if (!hasEmptyItem) imageList.add(new ETicketImage());
        }
        imageList.remove(position);
        // A full refresh, because both an append and a removal may have happened.
        imageAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemLongClick(View v) {

        // Starts a manual drag of the pressed slot; getMovementFlags and onMove still decide
        // whether the slot can move.
        if (imageRecyclerView.getChildAdapterPosition(v) != imageList.size()) {
            imageTouchHelper.startDrag(imageRecyclerView.getChildViewHolder(v));
        }
    }

    /**
     * Holds the activity only through a WeakReference, so a queued upload message does not keep a
     * finished activity reachable.
     */
    private static class UploadHandler extends Handler {

        WeakReference<AddAndEditMealCouponActivity> activityRef;

        UploadHandler(AddAndEditMealCouponActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        /**
         * what 1 carries the upload response body in obj; what 2 means the upload threw an
         * IOException. In either case the progress dialog is dismissed 1.5 s later.
         */
        @Override
        public void handleMessage(Message msg) {
            final AddAndEditMealCouponActivity activity = activityRef.get();
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    activity.loadingDialog.dismiss();
                }
            }, 1500);
            switch (msg.what) {
                case 1:
                    String response = (String) msg.obj;
                    // parseUploadResult returns an empty string when retcode isn't "1" or the JSON
                    // can't be parsed; then the slot and the list stay as they were.
                    String imageUrl = parseUploadResult(response, activity.context);
                    if (TextUtils.isEmpty(imageUrl)) break;
                    // Example: with [A, placeholder] and the placeholder at position 1 tapped, the
                    // URL goes into slot 1. The size 2 is below 8 and allowAppend is true, so a
                    // new placeholder is added, giving [A, B, placeholder]. Replacing A leaves
                    // allowAppend false, so nothing is appended.
                    activity.imageList.get(activity.clickedImagePosition).setImgUrl(imageUrl);
                    if (activity.imageList.size() < activity.maxImageCount && activity.allowAppend) {
                        activity.imageList.add(new ETicketImage());
                    }
                    activity.allowAppend = true;
                    activity.imageAdapter.notifyItemChanged(activity.clickedImagePosition);
                    break;
                // Shows the failure toast, then falls through to default, which does nothing.
                case 2:
                    ToastUtils.showToast(activity.context, "上传图片失败");
                default:
                    break;
            }

        }
    }

    /**
     * Expects JSON with "retcode" and "msg"; when retcode is "1", msg holds the image URL. The
     * toast is shown here for both success and server failure, so the handler adds no message of
     * its own.
     */
    private static String parseUploadResult(String response, Context context) {
        String imageUrl = "";
        try {
            JSONObject jsonObject = new JSONObject(response);
            if ("1".equals(jsonObject.getString("retcode"))) {
                Log.d("json", jsonObject.getString("msg"));
                ToastUtils.showToast(context, "上传成功");
                imageUrl = jsonObject.getString("msg");
            } else {
                ToastUtils.showToast(context, jsonObject.getString("msg"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return imageUrl;
    }

    /**
     * Shows the progress dialog, then uploads on a new thread. The Message is created before the
     * thread, filled inside it and posted to uploadHandler, so the result is handled on the
     * handler's thread. The caller passes 1 as what, and an IOException replaces it with 2.
     */
    private void uploadImage(final File file, final int what) {
        if (file != null) {

            if (loadingDialog == null) {
                loadingDialog = new UploadProgressDialog(context);
            }
            loadingDialog.showMessage("正在上传");
            final Message message = new Message();
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    Map<String, File> files = new HashMap<>();
                    files.put("uploadfile", file);
                    Map<String, String> params = new HashMap<>();
                    // The stored name is the current milliseconds, an underscore and the file name
                    // with ".jpg" removed; for 1.jpg that gives the timestamp followed by "_1".
                    // The timestamp keeps names distinct even though every local file is named
                    // 1.jpg.
                    params.put("new_name", System.currentTimeMillis() + "_" + file.getName().replace(".jpg", ""));
                    params.put("img_folder", "images" + File.separator + "test");
                    params.put("overwrite", "1");
                    try {
                        String result = MultipartUploader.uploadFiles("https://image.example/phpthumb/upload.php",
                                params, files);
                        message.what = what;
                        message.obj = result;
                    } catch (IOException e) {
                        e.printStackTrace();
                        message.what = 2;
                    }
                    uploadHandler.sendMessage(message);
                }
            }.start();
        } else {
            ToastUtils.showToast(context, "请选择上传的图片");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 5 is handled; the request code is not checked. The path comes from the
        // "data" extra, and the "photo" extra chooses the decoder: -1 uses
        // SelectPhotoActivity.decodeBitmap, 1 uses BitmapFactory.decodeFile, and any other value
        // leaves bitmap null, so nothing is compressed into the file.
        if (resultCode == 5) {
            if (data != null) {
                Bitmap bitmap = null;
                String path = data.getStringExtra("data");
                final int selectType = data.getIntExtra("photo", -1);
                if (selectType == -1) {
                    bitmap = SelectPhotoActivity.decodeBitmap(path);
                } else if (selectType == 1) {
                    bitmap = BitmapFactory.decodeFile(path);
                }
                File file = new File(path);
                // The JPEG goes next to the source as 1.jpg, written at quality 100 and
                // overwritten on every pick; that file is what gets uploaded.
                File jpegFile = new File(file.getParent(), "/1.jpg");
                try {
                    FileOutputStream outputStream = new FileOutputStream(jpegFile);
                    if (bitmap != null) {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                    }
                    outputStream.flush();
                    outputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                uploadImage(jpegFile, 1);
            }
        }

    }

    @Override
    public void onMealItemClick(View v) {
        // Passes the tapped row's position, so the dialog edits that item in place instead of
        // adding one.
        showMealItemDialog(itemRecyclerView.getChildAdapterPosition(v));
    }

    @Override
    public void onMealItemLongClick(View v) {
        itemTouchHelper.startDrag(itemRecyclerView.getChildViewHolder(v));
    }

    @Override
    public void onDeleteClick(int position) {
        packageContents.remove(position);
        itemAdapter.notifyDataSetChanged();
    }

    /**
     * A position of -1 means a new item; any other position prefills the fields from that item and
     * saveMealItem overwrites it. The label chips are rebuilt on every call, so selection flags
     * never carry over between dialogs.
     */
    private void showMealItemDialog(final int position) {
        final BottomSheetDialog dialog = new BottomSheetDialog(context);
        View view = View.inflate(context, R.layout.add_mealitemcoupon_layout, null);
        RecyclerView recyclerView = view.findViewById(R.id.label_recyclerView);
        EditText nameEdit = view.findViewById(R.id.et_name);
        EditText numEdit = view.findViewById(R.id.et_num);
        EditText priceEdit = view.findViewById(R.id.et_price);
        final EditText labelEdit = view.findViewById(R.id.et_label);
        if (position != -1) {
            nameEdit.setText(packageContents.get(position).getName());
            labelEdit.setText(packageContents.get(position).getLabel());
            numEdit.setText(packageContents.get(position).getNum());
            priceEdit.setText(packageContents.get(position).getPrice());
        }
        List<LabelEntity> labels = new ArrayList<>();
        addDefaultLabels(labels);
        LabelAdapter adapter = new LabelAdapter(context, labels);
        // Three chips per row.
        LinearLayoutManager labelLayoutManager = new GridLayoutManager(this, 3, GridLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(labelLayoutManager);
        recyclerView.setAdapter(adapter);
        // Typing text that exactly matches a chip name highlights that chip.
        labelEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                onLabelTextChanged(s.toString(), labels, adapter);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        adapter.setItemListener(new ViewClickListener() {
            @Override
            public void onViewClick(View v) {
                onLabelSelected(recyclerView, v, labels, labelEdit, adapter);
            }
        });
        view.findViewById(R.id.bt_add_coupon_context).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveMealItem(dialog, position, nameEdit, numEdit, priceEdit, labelEdit);
            }
        });
        dialog.setContentView(view);
        // Measures with unspecified specs, so the peek height equals the full content height and
        // the sheet opens showing everything.
        view.measure(0, 0);
        // The view's parent exists only after setContentView, so this lookup must come after it.
        BottomSheetBehavior behavior = BottomSheetBehavior.from((View) view.getParent());
        behavior.setPeekHeight(view.getMeasuredHeight());
        dialog.show();
    }

    /**
     * Checks name, quantity, price and label in that order. The first empty one is toasted and the
     * dialog stays open. Values are stored as typed strings, and the sort value is assigned later
     * in buildAndSubmit.
     */
    private void saveMealItem(BottomSheetDialog dialog, int position, EditText nameEdit, EditText numEdit, EditText priceEdit, EditText labelEdit) {
        if (TextUtils.isEmpty(nameEdit.getText().toString())) {
            ToastUtils.showToast(context, "请输入名称");
        } else if (TextUtils.isEmpty(numEdit.getText().toString())) {
            ToastUtils.showToast(context, "请输入数量");
        } else if (TextUtils.isEmpty(priceEdit.getText().toString())) {
            ToastUtils.showToast(context, "请输入原价");
        } else if (TextUtils.isEmpty(labelEdit.getText().toString())) {
            ToastUtils.showToast(context, "请输入标签");
        } else {
            EticketPackageContentEntity eticketPackageContentEntity = new EticketPackageContentEntity();
            eticketPackageContentEntity.setName(nameEdit.getText().toString());
            eticketPackageContentEntity.setNum(numEdit.getText().toString());
            eticketPackageContentEntity.setPrice(priceEdit.getText().toString());
            eticketPackageContentEntity.setLabel(labelEdit.getText().toString());
            if (position != -1) packageContents.set(position, eticketPackageContentEntity);
            else packageContents.add(eticketPackageContentEntity);
            itemAdapter.notifyDataSetChanged();
            dialog.dismiss();
        }
    }

    /**
     * Clears every flag, then flags the tapped chip and copies its name into the label field. That
     * setText fires the watcher, which finds the same name and flags the same chip again. A
     * position outside the list matches no index, so no chip is flagged.
     */
    private void onLabelSelected(RecyclerView recyclerView, View v, List<LabelEntity> labels, EditText labelEdit, LabelAdapter adapter) {
        int selectedPosition = recyclerView.getChildAdapterPosition(v);
        for (LabelEntity labelEntity : labels) {
            labelEntity.setFlag(false);
        }
        for (int i = 0; i < labels.size(); i++) {
            if (i == selectedPosition) {
                labels.get(selectedPosition).setFlag(true);
                labelEdit.clearComposingText();
                labelEdit.setText(labels.get(selectedPosition).getName());
                break;
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Matching is exact. When nothing matches, for example a partly typed name, the existing flags
     * are left as they are.
     */
    private void onLabelTextChanged(String text, List<LabelEntity> labels, LabelAdapter adapter) {
        for (int i = 0; i < labels.size(); i++) {
            if (TextUtils.equals(text, labels.get(i).getName())) {
                for (LabelEntity labelEntity : labels) {
                    labelEntity.setFlag(false);
                }
                labels.get(i).setFlag(true);
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Nine fixed labels; their order is the chip order in the three-column grid.
     */
    private void addDefaultLabels(List<LabelEntity> list) {
        list.add(new LabelEntity("主食"));
        list.add(new LabelEntity("主菜"));
        list.add(new LabelEntity("荤菜"));
        list.add(new LabelEntity("素材"));
        list.add(new LabelEntity("锅底"));
        list.add(new LabelEntity("酒水"));
        list.add(new LabelEntity("汤菜"));
        list.add(new LabelEntity("配菜"));
        list.add(new LabelEntity("甜点"));
    }

    /**
     * The LinkedHashMap keeps the keys in the order written here. Status "1" returns result 5 to
     * the caller and finishes. A token error re-logs in, and reRequest sends the same arguments
     * again. Any other status leaves the screen open.
     */
    private void submitCoupon(ETicketInfoDetail ticketDetail, List<ETicketImage> imageList, List<ETicketJoinedBs> joinedBsList, List<ETicketApplicablePeriod> applicablePeriods) {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("eTicketInfo", couponInfo);
        params.put("eTicketInfoDetail", ticketDetail);
        params.put("eTicketImageList", imageList);
        params.put("eTicketJoinedBsList", joinedBsList);
        params.put("eTicketPackageContentList", packageContents);
        params.put("eTicketApplicablePeriodList", applicablePeriods);
        HttpClient.request(context, "post", "https://service.example/stores/stores", apiPath, params, BaseEntity.class, new ResponseCallback() {
            @Override
            public void onResponse(Object object) {
                String status = ((BaseEntity) object).getStatus();
                if (TextUtils.equals("1", status)) {
                    setResult(5);
                    finish();
                } else if (ErrorCodeChecker.isTokenError(status)){
                    new AccessTimeOut(context) {
                        @Override
                        public void reLoginError() {

                        }

                        @Override
                        public void reRequest() {
                            submitCoupon(ticketDetail, imageList, joinedBsList, applicablePeriods);
                        }
                    }.loginToken(0);
                }
            }
        }, new ErrorCallback() {
            @Override
            public void error(String error) {

            }
        });
    }


    /**
     * Each check toasts and returns on the first failure. Prices are compared as integers: a sale
     * price of 30 against an original of 50 passes, while 60 against 50 is refused. Because the
     * placeholder always stays last, a URL in slot 0 means at least one image is uploaded.
     */
    private void submit() {
        if (TextUtils.isEmpty(nameEdit.getText())) {
            ToastUtils.showToast(context, "请输入套餐名称");
            return;
        }
        if (TextUtils.isEmpty(originalPriceEdit.getText())) {
            ToastUtils.showToast(context, "请输入原价");
            return;
        }
        if (TextUtils.isEmpty(priceEdit.getText())) {
            ToastUtils.showToast(context, "请输入售价");
            return;
        }
        if (Integer.parseInt(priceEdit.getText().toString()) > Integer.parseInt(originalPriceEdit.getText().toString())) {
            ToastUtils.showToast(context, "售价不能大于原价");
            return;
        }
        if (TextUtils.isEmpty(beginDateView.getText()) || TextUtils.isEmpty(endDateView.getText())) {
            ToastUtils.showToast(context, "请选择有效期");
            return;
        }
        if (TextUtils.isEmpty(beginTimeView.getText()) || TextUtils.isEmpty(endTimeView.getText())) {
            ToastUtils.showToast(context, "请选择适用时间");
            return;
        }
        if (imageList == null || TextUtils.isEmpty(imageList.get(0).getImgUrl())) {
            ToastUtils.showToast(context, "请选择套餐图片");
            return;
        }
        if (packageContents == null || packageContents.size() == 0) {
            ToastUtils.showToast(context, "请添加套餐内容");
            return;
        }
        buildAndSubmit();
    }

    /**
     * The image list is copied so the placeholder is dropped only from what is sent, and the grid
     * keeps it. The copy holds the same ETicketImage objects, so the sort values written here also
     * appear on the grid's items.
     */
    private void buildAndSubmit() {
        List<ETicketImage> tempImageList = new ArrayList<>();
        tempImageList.addAll(imageList);
        // The trailing empty placeholder slot, when there is one, is dropped. At
        // 8 images there is no placeholder. For example, 3 images plus placeholder (4 entries)
        // sends 3, and 8 images sends all 8.
        if (TextUtils.isEmpty(tempImageList.get(tempImageList.size() - 1).getImgUrl())) {
            tempImageList.remove(tempImageList.size() - 1);
        }
        // Sort values follow the current drag order, 0, 1, 2 and so on, for images and for package
        // items.
        for (int i = 0; i < tempImageList.size(); i++) {
            tempImageList.get(i).setImgSort(String.valueOf(i));
        }
        for (int i = 0; i < packageContents.size(); i++) {
            packageContents.get(i).setSort(String.valueOf(i));
        }
        // Only the name and sale price are copied onto couponInfo. For a loaded coupon, the server
        // object's other fields are sent back as they were.
        couponInfo.seteTicketName(nameEdit.getText().toString());
        couponInfo.setPriceAmoney(priceEdit.getText().toString());

        // Rebuilt with this business only, replacing any list that fillCouponData loaded.
        joinedBsList = new ArrayList<>();
        joinedBsList.add(new ETicketJoinedBs(bsId));

        // A single period built from the two time views.
        applicablePeriods = new ArrayList<>();
        applicablePeriods.add(new ETicketApplicablePeriod(beginTimeView.getText().toString(), endTimeView.getText().toString()));

        ticketDetail = new ETicketInfoDetail();
        ticketDetail.setOriginalMoney(originalPriceEdit.getText().toString());
        // A chosen day D becomes "D 00:00:00" to "D 23:59:59", covering the whole day;
        // fillCouponData strips the time part back off.
        ticketDetail.setConsumeBegin(beginDateView.getText().toString() + " 00:00:00");
        ticketDetail.setConsumeEnd(endDateView.getText().toString() + " 23:59:59");

        submitCoupon(ticketDetail, tempImageList, joinedBsList, applicablePeriods);
    }

    /**
     * Requests the coupon by id. Status "1" fills the form, a token error re-logs in and repeats
     * the load, and any other status toasts the server's msg. A null response is ignored.
     */
    private void loadCoupon() {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("id", couponId);
        HttpClient.request(context, "get", "https://service.example/stores/stores", "/TcETicketService/getETicket", params, MealCouponEditCouponEntity.class, new ResponseCallback() {
            @Override
            public void onResponse(Object object) {
                if (object == null) return;
                MealCouponEditCouponEntity editCouponEntity = (MealCouponEditCouponEntity) object;
                String status = editCouponEntity.getStatus();
                if (TextUtils.equals("1", status)) {
                    fillCouponData(editCouponEntity);
                } else if (ErrorCodeChecker.isTokenError(status)) {
                    new AccessTimeOut(context) {
                        @Override
                        public void reLoginError() {

                        }

                        @Override
                        public void reRequest() {
                            loadCoupon();
                        }
                    }.loginToken(0);
                } else {
                    ToastUtils.showToast(context, editCouponEntity.getMsg());
                }
            }
        }, new ErrorCallback() {
            @Override
            public void error(String error) {

            }
        });
    }

    private void fillCouponData(MealCouponEditCouponEntity editCouponEntity) {
        // Uses addAll rather than reassigning, because itemAdapter already holds this
        // packageContents object. imageAdapter is created afterwards in initImageList, once
        // imageList is filled.
        imageList.addAll(editCouponEntity.getData().geteTicketImageList());
        packageContents.addAll(editCouponEntity.getData().geteTicketPackageContentList());
        applicablePeriods = editCouponEntity.getData().geteTicketApplicablePeriodList();
        couponInfo = editCouponEntity.getData().geteTicketInfo();
        joinedBsList = editCouponEntity.getData().geteTicketJoinedBsList();
        MealCouponEditCouponEntity.MealCouponEditCoupon.ETicketReviewRecord etReviewRecord = editCouponEntity.getData().geteTicketReviewRecord();
        ticketDetail = editCouponEntity.getData().geteTicketInfoDetail();
        if (!TextUtils.isEmpty(couponInfo.geteTicketName())) {
            nameEdit.setTextColor(Color.BLACK);
            nameEdit.setText(couponInfo.geteTicketName());
        }
        if (!TextUtils.isEmpty(ticketDetail.getOriginalMoney())) {
            originalPriceEdit.setTextColor(Color.BLACK);
            originalPriceEdit.setText(ticketDetail.getOriginalMoney());
        }
        if (!TextUtils.isEmpty(ticketDetail.getConsumeBegin())) {
            // Keeps the part before the first space: "D 00:00:00" becomes "D", the same form the
            // date picker fields hold.
            String beginDate = ticketDetail.getConsumeBegin().substring(0, ticketDetail.getConsumeBegin().indexOf(" "));
            beginDateView.setText(beginDate);
        }
        if (!TextUtils.isEmpty(ticketDetail.getConsumeEnd())) {
            String endDate = ticketDetail.getConsumeEnd().substring(0, ticketDetail.getConsumeEnd().indexOf(" "));
            endDateView.setText(endDate);
        }
        // Only the first applicable period is shown, matching the single period that
        // buildAndSubmit sends.
        if (!TextUtils.isEmpty(applicablePeriods.get(0).getBeginOfDay())) {
            beginTimeView.setText(applicablePeriods.get(0).getBeginOfDay());
        }
        if (!TextUtils.isEmpty(applicablePeriods.get(0).getEndOfDay())) {
            endTimeView.setText(applicablePeriods.get(0).getEndOfDay());
        }

        if (!TextUtils.isEmpty(couponInfo.getPriceAmoney())) {
            priceEdit.setTextColor(Color.BLACK);
            priceEdit.setText(couponInfo.getPriceAmoney());
        }

        // Only state "3" allows editing. Any other state disables the text fields, hides submit,
        // builds the image grid without placeholder or drag, and attaches no listeners to the
        // date, time or item views.
        if (!TextUtils.equals("3", couponInfo.getState())) {
            setTitleText("查看套餐券");
            priceEdit.setEnabled(false);
            originalPriceEdit.setEnabled(false);
            nameEdit.setEnabled(false);
            submitButton.setVisibility(View.GONE);
            initImageList(false);
        } else {
            setTitleText("编辑套餐券");
            initImageList(true);
            findViewById(R.id.add_mealItem).setOnClickListener(this);
            endTimeView.setOnClickListener(this);
            beginTimeView.setOnClickListener(this);
            beginDateView.setOnClickListener(this);
            endDateView.setOnClickListener(this);
            itemAdapter.setMealItemClickListener(this);
            itemTouchHelper.attachToRecyclerView(itemRecyclerView);
            submitButton.setOnClickListener(this);
        }
        imageAdapter.notifyDataSetChanged();
        itemAdapter.notifyDataSetChanged();
        // The opinion is null when the response has no review record, so showCouponStatus falls
        // back to a fixed label for the state.
        showCouponStatus(couponInfo.getState(), etReviewRecord == null ? null : etReviewRecord.getOpinion());
    }

    /**
     * The status text is replaced only for state "3". The reason is the server opinion when
     * present; otherwise a fixed label for states 1, 2, 4, 5 and 6. Any other state, including "3"
     * with no opinion, keeps the layout's default text.
     */
    private void showCouponStatus(final String state, String opinion) {
        final LinearLayout mainLayout = findViewById(R.id.ll_add_main);
        LayoutTransition layoutTransition = new LayoutTransition();
        mainLayout.setLayoutTransition(layoutTransition);
        final View statusView = View.inflate(context, R.layout.coupon_status_layout, null);
        TextView statusText = statusView.findViewById(R.id.tv_status);
        TextView reasonText = statusView.findViewById(R.id.tv_reason);
        if (TextUtils.equals(state, "3")) statusText.setText("请修改后提交");
        if (TextUtils.isEmpty(opinion)) {
            String reason = null;
            // String.valueOf turns a null state into "null", so the switch reaches default instead
            // of throwing on a null string.
            switch (String.valueOf(state)) {
                case "1":
                    reason = "待审核";
                    break;
                case "2":
                    reason = "审核中";
                    break;
                case "4":
                    reason = "等待再审核";
                    break;
                case "5":
                    reason = "已上线";
                    break;
                case "6":
                    reason = "已下线";
                    break;
                default:
                    break;
            }
            if (!TextUtils.isEmpty(reason)) reasonText.setText(reason);
        } else {
            reasonText.setText(opinion);
        }

        // After 2 s the banner is inserted at the top of the main layout, and the LayoutTransition
        // set above animates the insertion.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                mainLayout.addView(statusView, 0);
            }
        }, 2000);
    }
}
