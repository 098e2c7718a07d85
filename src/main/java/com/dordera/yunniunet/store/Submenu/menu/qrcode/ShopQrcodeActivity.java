/*
 * Shows the shop's QR code and lets the user save a copy to the camera folder. onCreate binds the
 * views and then builds the code text from stored preferences: the store name, then "&&", then the
 * bs id. It encodes that text, passes the result and a logo to AppHelper.overlayBitmap, and
 * displays the returned image. The save button redraws the image view into a new bitmap and writes
 * it as a PNG over any earlier copy. qrBitmap links the two steps, because saving is refused while
 * it is null.
 */
package com.dordera.yunniunet.store.Submenu.menu.qrcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.WriterException;
import com.dordera.yunniunet.store.R;
import com.dordera.yunniunet.store.base.BaseActivity;
import com.dordera.yunniunet.store.common.utils.AppHelper;
import com.dordera.yunniunet.store.common.utils.ToastUtils;
import com.dordera.yunniunet.store.common.utils.UserPrefs;

import java.io.File;
import java.io.FileOutputStream;

public class ShopQrcodeActivity extends BaseActivity {

    private ImageView qrImageView;
    private Context context;
    private TextView titleTextView;
    private String qrContent;
    private String shopId;
    private Bitmap qrBitmap;
    private File cameraDir;
    private File qrFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_qrcode);
        // initViews must run first, because generateQrCode uses qrImageView and context, and both
        // are null until initViews sets them.
        initViews();
        initData();
    }

    public void initViews() {
        qrImageView = (ImageView) findViewById(R.id.iv_qr);
        context = this;
        titleTextView = (TextView) findViewById(R.id.title_textview);
        titleTextView.setText("店铺二维码");
        findViewById(R.id.back_button).setOnClickListener(this);
        findViewById(R.id.bt_save).setOnClickListener(this);
    }

    public void initData() {
        shopId = UserPrefs.getInstance().getUserId();
        // Example: a store name "A" and a bs id "9" give the text "A&&9".
        qrContent = UserPrefs.getInstance().getStoreName() + "&&" + UserPrefs.getInstance().getBsId();
        generateQrCode();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_button:
                finish();
                break;
            case R.id.bt_save:
                saveQrCode();
                break;
        }
    }

    /**
     * 创建二维码文件
     */
    private void createQrFile() {
        try {
            //获取照相机目录
            cameraDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath() + "/Camera");
            if (!cameraDir.exists()) {
                cameraDir.mkdirs();
            }
            qrFile = new File(cameraDir, "shop_qrcode.png");
            // The old file is deleted and recreated, so each save replaces the same
            // shop_qrcode.png instead of adding another copy.
            if (qrFile.exists()) {
                qrFile.delete();
            }
            qrFile.createNewFile();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 生成二维码
     */
    private void generateQrCode() {
        try {
            if(!TextUtils.isEmpty(qrContent)){
                Bitmap centerBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_center_qr);
                qrBitmap = AppHelper.createQrCode(context, qrContent);
                // The logo is decoded again on every call and combined with the code, while the
                // encoded text stays qrContent.
                qrBitmap = AppHelper.overlayBitmap(qrBitmap, centerBitmap);
                qrImageView.setImageBitmap(qrBitmap);
            }else {
                ToastUtils.showToast(context,"生成二维码失败");
            }
        } catch (WriterException e) {
            // If encoding throws, qrBitmap keeps its earlier value, which is null on first use, so
            // a later save reports that no code exists yet.
            e.printStackTrace();
        }
    }

    private void saveQrCode() {
        if (qrBitmap == null) {
            ToastUtils.showToast(context, "还没生成二维码");
        } else {
            try {
                //创建二维码文件，供保存
                createQrFile();
                FileOutputStream fos = new FileOutputStream(qrFile);
                // The file gets what the ImageView shows, including its scaling and background,
                // not qrBitmap itself. PNG is lossless, so the quality argument of 1 has no
                // effect.
                getViewBitmap(qrImageView).compress(Bitmap.CompressFormat.PNG, 1, fos);
                fos.close();
                ToastUtils.showToast(context, "保存成功");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Draws the view at its laid-out size onto an ARGB_8888 bitmap. A width or height of 0 makes
     * createBitmap throw, and saveQrCode's catch absorbs that.
     */
    public Bitmap getViewBitmap(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }
}
