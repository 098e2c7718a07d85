/*
 * Manages a grid of up to 8 image slots: the user fills a slot by picking a photo, the photo is
 * uploaded to an image server, and filled slots can be reordered by dragging. initRecyclerView
 * must run first, because it sets the context, builds the grid and, when editing, appends an empty
 * add slot and enables dragging. Tapping a slot records clickPosition and appendMode and opens
 * SelectPhotoActivity. onActivityResult then re-encodes the picked photo as a JPEG, and
 * uploadImage posts it on a worker thread. UploadHandler receives the result, stores the server
 * path in the tapped slot and may append a new add slot; deletes and moves keep that slot last.
 */
package com.dordera.yunniunet.store.base;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.dordera.yunniunet.store.R;
import com.dordera.yunniunet.store.Submenu.menu.coupon.ETicketImageAdapter;
import com.dordera.yunniunet.store.Submenu.menu.coupon.entity.ETicketImage;
import com.dordera.yunniunet.store.common.utils.MultipartUploader;
import com.dordera.yunniunet.store.common.utils.ToastUtils;
import com.dordera.yunniunet.store.common.utils.UploadProgressDialog;
import com.dordera.yunniunet.store.shopregister.SelectPhotoActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 界面主要内容：
 * 1. 图片上传
 * 2. 图片拖动排序
 * 3. 自适应添加、删除(抽象类)等
 */

public abstract class ImageUploadActivity extends BaseActivity implements ETicketImageAdapter.ItemActionListener {

    /**
     * Set in initRecyclerView and used for the progress dialog and the toasts, so uploads depend
     * on that call having run first.
     */
    private Context context;
    //RecyclerView控件
    private RecyclerView recyclerView;
    //RecyclerView的适配器
    private ETicketImageAdapter adapter;

    /**
     * Returns the live slot list itself; its last entry may be the empty add slot, which has no
     * image URL.
     */
    public List<ETicketImage> getImages() {
        return images;
    }

    /**
     * Null until initRecyclerView has built the adapter.
     */
    public ETicketImageAdapter getAdapter() {
        return adapter;
    }

    //记录当前点击的图片的位置
    private int clickPosition;
    //显示进度相关
    private UploadProgressDialog progressDialog;
    //item 拖动排序
    private ItemTouchHelper itemTouchHelper;

    //图片上传结果处理handler
    private UploadHandler handler = new UploadHandler(this);

    /**
     * Static, with a weak reference, so a pending message does not hold the activity. It runs each
     * upload result on the looper of the thread that initialised the activity's fields.
     */
    private static class UploadHandler extends Handler {

        WeakReference<ImageUploadActivity> activityRef;

        UploadHandler(ImageUploadActivity activity) {
            activityRef = new WeakReference<ImageUploadActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final ImageUploadActivity activity = activityRef.get();
            // Every result, success or failure, closes the progress dialog 1.5 seconds later.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    activity.progressDialog.dismiss();
                }
            }, 1500);

            switch (msg.what) {
                case 1: //图片上传成功的消息
                    // What 1 carries the raw response body in obj. The parser returns "" on a
                    // non-"1" retcode or bad JSON; then the slot and the list stay as they were.
                    String imagePath = parseUploadResponse((String) msg.obj, activity.context);
                    if (TextUtils.isEmpty(imagePath)) break;
                    //将图片上传后在图片服务器的路径保存到实体中
                    final ETicketImage imageEntity = activity.images.get(activity.clickPosition);
                    imageEntity.setImgUrl(imagePath);
                    // Only an upload into the add slot grows the list, and only while it has fewer
                    // than 8 slots. For example, with 2 images plus the add slot (size 3), filling
                    // slot 2 gives size 4 with a new add slot; filling the 8th slot adds none.
                    if (activity.images.size() < activity.maxImageCount && activity.appendMode) {
                        activity.images.add(new ETicketImage());
                    }
                    // Reset after a success; each tap on a slot sets it again.
                    activity.appendMode = true;
                    activity.adapter.notifyItemChanged(activity.clickPosition);
                    break;
                // What 2 is sent when the multipart upload throws an IOException.
                case 2: //图片上传失败的消息
                    ToastUtils.showToast(activity.context, "上传图片失败");
                    break;
                default:
                    break;
            }
        }
    }

    //最大的图片数量
    private final int maxImageCount = 8;

    //电子码详情图片的数组
    public List<ETicketImage> images = new ArrayList<>();

    /**
     * @param editorEnabled 当前界面能否编辑
     */
    public void initRecyclerView(boolean editorEnabled) {
        // Images already known should be put in the list before this call, because the add slot is
        // appended after them.
        context = this;
        recyclerView = findViewById(R.id.image_recyclerView);
        // Four columns, filled row by row vertically.
        GridLayoutManager manager = new GridLayoutManager(this, 4, OrientationHelper.VERTICAL, false);
        recyclerView.setLayoutManager(manager);

        ItemTouchHelper.Callback callback = new ItemTouchHelper.Callback() {
            /**
             * 是否允许拖动或者滑动(左右)
             * @return
             */
            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                boolean canDrag = false;
                int position = viewHolder.getAdapterPosition();
                int dragFlags = 0;
                // The empty add slot cannot be dragged; a filled slot can move in all four
                // directions while the grid manager is in use.
                if (TextUtils.isEmpty(images.get(position).getImgUrl())) {
                    canDrag = false;
                } else if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
                    canDrag = true;
                }

                if (canDrag) {
                    //上下左右都可以拖动
                    dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
                }
                // Swipe flags are 0, so no swipe is ever started and onSwiped stays empty.
                return makeMovementFlags(dragFlags, 0);
            }

            /**
             * 拖动完成后调用
             * @param recyclerView
             * @param viewHolder
             * @param target
             * @return
             */
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                boolean moved = false;
                int position = viewHolder.getAdapterPosition();
                int targetPosition = target.getAdapterPosition();
                // Both ends must hold an image, so a filled slot cannot be dropped onto the add
                // slot, which therefore stays last.
                if (images.size() > 0 && !TextUtils.isEmpty(images.get(position).getImgUrl())
                        && !TextUtils.isEmpty(images.get(targetPosition).getImgUrl())) {
                    // Remove-then-insert shifts the slots in between by one instead of swapping:
                    // moving index 0 to 2 in [A,B,C] gives [B,C,A].
                    ETicketImage movedImage = images.get(position);
                    images.remove(position);
                    images.add(targetPosition, movedImage);
                    adapter.notifyItemMoved(position, targetPosition);
                    moved = true;
                }
                return moved;
            }

            /**
             * 滑动后调用
             * @param viewHolder
             * @param direction
             */
            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            }
        };

        itemTouchHelper = new ItemTouchHelper(callback);

        // Editing mode adds the add slot when there are fewer than 8 slots, routes clicks and
        // deletes here and enables dragging; read-only mode uses the three-argument adapter with
        // none of these.
        if (editorEnabled) {
            if (images.size() < maxImageCount) {
                images.add(new ETicketImage());
            }
            adapter = new ETicketImageAdapter(this, images);
            adapter.setItemListener(this);
            itemTouchHelper.attachToRecyclerView(recyclerView);
        } else {
            adapter = new ETicketImageAdapter(this, images, true);
        }
        recyclerView.setAdapter(adapter);
    }

    /**
     * 上传图片成功后返回的图片路径
     * <p/>
     * {
     * "retcode": "1",
     * "msg": "\/images\/test\/1496632063_fd51a5efdf0d6a9f.jpg"
     * }
     *
     * @param jsonStr
     * @return
     */
    private static String parseUploadResponse(String jsonStr, Context context) {
        String imageUrl = "";
        try {
            JSONObject object = new JSONObject(jsonStr);
            // On retcode "1", msg holds the server path of the image; otherwise msg is shown as
            // the error text.
            if ("1".equals(object.getString("retcode"))) {
                Log.d("json", object.getString("msg"));
                ToastUtils.showToast(context, "上传成功");
                imageUrl = object.getString("msg");
            } else {
                ToastUtils.showToast(context, object.getString("msg"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return imageUrl;
    }

    /**
     * 图片上传
     */
    private void uploadImage(final File file, final int what) {
        // A null file only shows a toast; nothing is uploaded.
        if (file != null) {
            // The dialog is created once and reused for later uploads.
            if (progressDialog == null)
                progressDialog = new UploadProgressDialog(context);
            progressDialog.showMessage("正在上传");
            // One Message is filled on the worker thread and sent once, carrying the result code
            // and the response body.
            final Message message = new Message();
            Thread thread = new Thread() {
                @Override
                public void run() {
                    super.run();
                    Map<String, File> fileMap = new HashMap<>();
                    fileMap.put("uploadfile", file);
                    Map<String, String> params = new HashMap<>();
                    // The server name is the current milliseconds plus the local name without
                    // ".jpg". Since onActivityResult always passes 1.jpg, it looks like
                    // 1496632063123_1.
                    params.put("new_name", System.currentTimeMillis() + "_" + file.getName().replace(".jpg", ""));
                    // The folder is images/test, joined with the platform separator, and overwrite
                    // is set to 1.
                    params.put("img_folder", "images" + File.separator + "test");
                    params.put("overwrite", "1");
                    try {
                        String response = MultipartUploader.uploadFiles("https://image.example/phpthumb/upload.php", params, fileMap);
                        // what is the caller's code (1 from onActivityResult); on IOException it
                        // becomes 2 and obj stays null.
                        message.what = what;
                        message.obj = response;
                    } catch (IOException e) {
                        e.printStackTrace();
                        message.what = 2;
                    }
                    handler.sendMessage(message);
                }
            };
            thread.start();
        } else {
            ToastUtils.showToast(context, "请选择上传的图片");
        }
    }

    @Override
    public void onItemClick(View v) {
        // The handler reads this when the upload finishes, so it names the slot that receives the
        // URL.
        clickPosition = recyclerView.getChildAdapterPosition(v);
        // Tapping a filled slot replaces that image, so appendMode is turned off to stop a new
        // empty slot being added on success; tapping the empty add slot turns it on.
        appendMode = TextUtils.isEmpty(images.get(clickPosition).getImgUrl());
        Intent intent = new Intent(ImageUploadActivity.this, SelectPhotoActivity.class);
        // The request code is not checked on return; onActivityResult keys on result code 5.
        startActivityForResult(intent, 1);
    }

    /**
     * 刷新实体类以及界面
     *
     * @param position
     */
    @Override
    public void onImageDeleteClick(int position) {
        // When all 8 slots hold images there is no add slot, so one is appended before the removal
        // to bring it back. Example: 8 filled slots, delete index 3: the size goes to 9, then 8,
        // leaving 7 images and the add slot last. With an add slot already present, the removal
        // alone shrinks the list.
        if (images.size() == maxImageCount) {
            boolean hasEmpty = false;
            for (ETicketImage image : images) {
                if (TextUtils.isEmpty(image.getImgUrl())) {
                    hasEmpty = true;
                    break;
                }
            }
            if (!hasEmpty) {
                images.add(new ETicketImage());
            }
        }

        // Appending first leaves position valid, because the new slot goes at the end.
        images.remove(position);
        // A full refresh, since both the size and the positions of later slots change.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemLongClick(View view) {
        int position = recyclerView.getChildAdapterPosition(view);
        if (position != images.size()) {
            RecyclerView.ViewHolder childViewHolder = recyclerView.getChildViewHolder(view);
            // ItemTouchHelper starts the drag only if getMovementFlags gives drag flags for this
            // slot, so the add slot stays where it is.
            itemTouchHelper.startDrag(childViewHolder);
        }
    }

    /**
     * True lets a successful upload append a new add slot; onItemClick sets it and the handler
     * resets it to true.
     */
    private boolean appendMode = true;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 5 is the one expected back with the picked path; the request code is
        // ignored.
        if (resultCode == 5 && data != null) {
            // 返回的数据
            String path = data.getStringExtra("data");
            int selectType = data.getIntExtra("photo", -1);
            Bitmap bitmap = null;
            // Type -1 (extra absent) uses SelectPhotoActivity.decodeBitmap, and type 1 decodes the
            // file directly. Any other type leaves bitmap null and writes nothing into the file.
            if (selectType == -1) {
                bitmap = SelectPhotoActivity.decodeBitmap(path);
            } else if (selectType == 1) {
                bitmap = BitmapFactory.decodeFile(path);
            }

            File file = new File(path);
            // The photo is re-encoded at JPEG quality 100 as 1.jpg in the source folder, replacing
            // any earlier 1.jpg there.
            File jpegFile = new File(file.getParent(), "/1.jpg");
            FileOutputStream out;
            try {
                out = new FileOutputStream(jpegFile);
                if (bitmap != null)
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
                out.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The upload runs even if writing the JPEG threw; what 1 sends the response to the
            // handler's success branch.
            uploadImage(jpegFile, 1);
        }
    }
}
