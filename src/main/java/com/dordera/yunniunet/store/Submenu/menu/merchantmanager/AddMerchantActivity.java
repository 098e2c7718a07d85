/*
 * Creates a new e-ticket product from a form: name, category, prices, stock, notes, two date
 * ranges, two yes/no flags, up to three merchant photos and up to eight album photos. Each picked
 * photo is re-encoded as a JPEG, uploaded on a worker thread, and the reply comes back through
 * uploadHandler, keyed by request code; the handler stores the returned path and reveals the next
 * photo slot. Categories are fetched at start into two index-aligned lists that back the category
 * popup. On submit, the fields are checked in a fixed order, copied into ticket entities and
 * posted together with the image list and joined-merchant list. A token error on either request
 * triggers a re-login, which repeats the same call.
 */
package com.dordera.yunniunet.store.Submenu.menu.merchantmanager;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dordera.yunniunet.store.R;
import com.dordera.yunniunet.store.Submenu.menu.merchantmanager.entity.EticketImageEntity;
import com.dordera.yunniunet.store.Submenu.menu.merchantmanager.entity.EticketInfoDetailEntity;
import com.dordera.yunniunet.store.Submenu.menu.coupon.entity.ETicketInfo;
import com.dordera.yunniunet.store.Submenu.menu.merchantmanager.entity.EticketJoinedBsEntity;
import com.dordera.yunniunet.store.base.BaseActivity;
import com.dordera.yunniunet.store.base.BaseEntity;
import com.dordera.yunniunet.store.common.utils.DecimalInputFilter;
import com.dordera.yunniunet.store.common.utils.DatePickerDialog;
import com.dordera.yunniunet.store.common.utils.ToastUtils;
import com.dordera.yunniunet.store.common.utils.UserPrefs;
import com.dordera.yunniunet.store.common.utils.MultipartUploader;
import com.dordera.yunniunet.store.common.utils.AppHelper;
import com.dordera.yunniunet.store.common.utils.MoneyUtils;
import com.dordera.yunniunet.store.http.HttpClient;
import com.dordera.yunniunet.store.http.ErrorCallback;
import com.dordera.yunniunet.store.http.ResponseCallback;
import com.dordera.yunniunet.store.http.status.ErrorCodeChecker;
import com.dordera.yunniunet.store.http.token.AccessTimeOut;
import com.dordera.yunniunet.store.shopregister.SelectPhotoActivity;
import com.dordera.yunniunet.store.shopregister.entity.ETicketTypeMapEntity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 添加商品
 */

public class AddMerchantActivity extends BaseActivity implements TextWatcher, RadioGroup.OnCheckedChangeListener {

    // 页面标题
    private TextView titleView;
    /**
     * Set at the start of initViews and used by the popup, toasts and network callbacks, so every
     * other step depends on initViews having run first.
     */
    private Context context;
    /**
     * The current user's id, read in initData; it is sent both as the ticket's bsId and as the
     * only entry in joinedBsList.
     */
    private String bsId;
    // 预约流程
    private String appointmentFlg = "1";
    // 秒杀
    private String secKillFlg = "1";
    // 商品分类
    private String eTicketType;
    /**
     * Rebuilt on every successful validation; it is kept as a field so a token-driven retry of
     * postETicket resends the same object.
     */
    private ETicketInfo eTicketInfo;
    /**
     * Rebuilt alongside eTicketInfo in submitMerchant and kept for the same retry path.
     */
    private EticketInfoDetailEntity eTicketInfoDetail;

    // 充值须知
    private EditText commentEdit;
    // 使用限制
    private String restrictComment;
    private EditText nameEdit;
    private EditText priceCashEdit;
    private EditText originalCashEdit;

    /**
     * The text of each of these four date views is read directly at submit; begin values get a
     * midnight suffix and end values get an end-of-day suffix.
     */
    private TextView onlineBeginView;
    private TextView onlineEndView;
    private TextView consumeBeginView;
    private TextView consumeEndView;
    /**
     * Its raw text is sent as the sale count without numeric parsing here.
     */
    private EditText saleCountEdit;

    /**
     * Both radio groups share one listener, onCheckedChanged, which tells them apart only by the
     * id of the checked button.
     */
    private RadioGroup appointmentGroup;
    private RadioGroup secKillGroup;
    // 节省抵现
    private TextView priceDmoneyView;

    /**
     * Its width at the moment the popup is first created fixes the popup's width.
     */
    private LinearLayout classifyLayout;
    private PopupWindow classifyPopup;
    private TextView classifyTextView;
    /**
     * Filled in the same loop as categoryIds, so index i in both lists always refers to the same
     * category.
     */
    private ArrayList<String> categoryNames;
    private ArrayList<String> categoryIds;

    // eTicketJoinedBsList
    private ArrayList<EticketJoinedBsEntity> joinedBsList;

    // 上传图片标签
    private ArrayList<String> imageTags;
    // 商品图片
    private ArrayList<EticketImageEntity> imageList;

    // 商家图片
    private ImageView merchantImage1;
    private ImageView merchantImage2;
    private ImageView merchantImage3;
    /**
     * Merchant photo slots use request codes 1 to 3; the same numbers come back as Message.what,
     * so they must stay distinct from the goods codes and from the failure code 10.
     */
    private final int merchantRequestCode1 = 1;
    private final int merchantRequestCode2 = 2;
    private final int merchantRequestCode3 = 3;
    /**
     * Starts as an empty string so the TextUtils.isEmpty checks in submitMerchant treat a slot
     * with no upload as missing; a failed server reply also leaves it empty.
     */
    private String merchantImageUrl1 = "";
    private String merchantImageUrl2 = "";
    private String merchantImageUrl3 = "";

    // 产品画册图片
    private ImageView goodsImage1;
    private ImageView goodsImage2;
    private ImageView goodsImage3;
    private ImageView goodsImage4;
    private ImageView goodsImage5;
    private ImageView goodsImage6;
    private ImageView goodsImage7;
    private ImageView goodsImage8;

    /**
     * Album photo slots use request codes 11 to 18; 10 is reserved for upload failure in
     * uploadHandler, so these must not overlap with it.
     */
    private final int goodsRequestCode1 = 11;
    private final int goodsRequestCode2 = 12;
    private final int goodsRequestCode3 = 13;
    private final int goodsRequestCode4 = 14;
    private final int goodsRequestCode5 = 15;
    private final int goodsRequestCode6 = 16;
    private final int goodsRequestCode7 = 17;
    private final int goodsRequestCode8 = 18;

    // 加载中对话框
    private ProgressDialog progressDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_merchant);

        // initViews must run before initData, because loadCategories passes context, which
        // initViews assigns.
        initViews();
        initData();
    }

    @Override
    public void initViews() {

        context = this;
        // 充值须知
        commentEdit = findViewById(R.id.et_aam_eTicketComment);
        // 上架时间
        onlineBeginView = findViewById(R.id.tv_aam_onlineBegin);
        onlineEndView = findViewById(R.id.tv_aam_onlineEnd);
        onlineEndView.setOnClickListener(this);
        onlineBeginView.setOnClickListener(this);
        // 节省抵现
        priceDmoneyView = findViewById(R.id.tv_aam_dmoney);
        // 消费日期
        consumeBeginView = findViewById(R.id.tv_aam_consumeBegin);
        consumeEndView = findViewById(R.id.tv_aam_consumeEnd);
        consumeBeginView.setOnClickListener(this);
        consumeEndView.setOnClickListener(this);
        // 服务名称
        nameEdit = findViewById(R.id.et_aam_name);
        // 库存数量
        saleCountEdit = findViewById(R.id.et_aam_saleCount);


        // A single DecimalInputFilter array is applied to both price fields, so both accept the
        // same decimal format.
        InputFilter[] filters = {new DecimalInputFilter()};
        // 服务价格
        priceCashEdit = findViewById(R.id.et_aam_priceCash);
        originalCashEdit = findViewById(R.id.et_aam_originalCash);

        priceCashEdit.setFilters(filters);
        // 添加输入监听
        priceCashEdit.addTextChangedListener(this);
        originalCashEdit.addTextChangedListener(this);
        //添加输入数字过滤器
        originalCashEdit.setFilters(filters);

        // 预约流程
        appointmentGroup = findViewById(R.id.rg_aadm_appointment);
        appointmentGroup.setOnCheckedChangeListener(this);

        // 秒杀
        secKillGroup = findViewById(R.id.rg_aam_secKill);
        secKillGroup.setOnCheckedChangeListener(this);


        // 分类
        classifyLayout = findViewById(R.id.ll_aam_classify);
        // The back button and the category row both route through onClick.
        findViewById(R.id.back_button).setOnClickListener(this);
        findViewById(R.id.ll_aam_classify).setOnClickListener(this);
        classifyTextView = findViewById(R.id.tv_aam_classify);

        titleView = findViewById(R.id.title_textview);
        titleView.setText("添加商品");

        findViewById(R.id.bt_aam_register).setOnClickListener(this);

        merchantImage1 = findViewById(R.id.iv_aam_addmerchant1);
        merchantImage2 = findViewById(R.id.iv_aam_addmerchant2);
        merchantImage3 = findViewById(R.id.iv_aam_addmerchant3);

        merchantImage1.setOnClickListener(this);
        merchantImage2.setOnClickListener(this);
        merchantImage3.setOnClickListener(this);

        goodsImage1 = findViewById(R.id.iv_aam_addgoods1);
        goodsImage2 = findViewById(R.id.iv_aam_addgoods2);
        goodsImage3 = findViewById(R.id.iv_aam_addgoods3);
        goodsImage4 = findViewById(R.id.iv_aam_addgoods4);
        goodsImage5 = findViewById(R.id.iv_aam_addgoods5);
        goodsImage6 = findViewById(R.id.iv_aam_addgoods6);
        goodsImage7 = findViewById(R.id.iv_aam_addgoods7);
        goodsImage8 = findViewById(R.id.iv_aam_addgoods8);

        goodsImage1.setOnClickListener(this);
        goodsImage2.setOnClickListener(this);
        goodsImage3.setOnClickListener(this);
        goodsImage4.setOnClickListener(this);
        goodsImage5.setOnClickListener(this);
        goodsImage6.setOnClickListener(this);
        goodsImage7.setOnClickListener(this);
        goodsImage8.setOnClickListener(this);
    }

    @Override
    public void initData() {
        // Comes from UserPrefs; if no user is stored, whatever getUserId returns is still sent as
        // the merchant id.
        bsId = UserPrefs.getInstance().getUserId();
        joinedBsList = new ArrayList<>();
        imageTags = new ArrayList<>();
        imageList = new ArrayList<>();
        categoryNames = new ArrayList<>();
        categoryIds = new ArrayList<>();
        // The request is asynchronous, so the popup can be opened before any categories arrive;
        // the popup rebuilds its adapter on each open, so a later open shows them.
        loadCategories();
    }

    @Override
    public void onClick(View v) {

        // Each photo view starts SelectPhotoActivity with its own request code, so
        // onActivityResult and uploadHandler know which slot the result belongs to.
        switch (v.getId()) {
            // 商家照片1
            case R.id.iv_aam_addmerchant1:
                startActivityForResult(new Intent(this, SelectPhotoActivity.class), merchantRequestCode1);
                break;
            // 商家照片2
            case R.id.iv_aam_addmerchant2:
                startActivityForResult(new Intent(this, SelectPhotoActivity.class), merchantRequestCode2);
                break;
            // 商家照片3
            case R.id.iv_aam_addmerchant3:
                startActivityForResult(new Intent(this, SelectPhotoActivity.class), merchantRequestCode3);
                break;
                // 选择分类
            case R.id.ll_aam_classify:
                // Hides the soft keyboard before the dropdown is shown.
                AppHelper.hideKeyboard(this);
                showClassifyPopup();
                break;
                // 商品照片
            case R.id.iv_aam_addgoods1:
                startActivityForResult(new Intent(this, SelectPhotoActivity.class), goodsRequestCode1);
                break;
            case R.id.iv_aam_addgoods2:
                startActivityForResult(new Intent(this, SelectPhotoActivity.class), goodsRequestCode2);
                break;
            case R.id.iv_aam_addgoods3:
                startActivityForResult(new Intent(this, SelectPhotoActivity.class), goodsRequestCode3);
                break;
            case R.id.iv_aam_addgoods4:
                startActivityForResult(new Intent(this, SelectPhotoActivity.class), goodsRequestCode4);
                break;
            case R.id.iv_aam_addgoods5:
                startActivityForResult(new Intent(this, SelectPhotoActivity.class), goodsRequestCode5);
                break;
            case R.id.iv_aam_addgoods6:
                startActivityForResult(new Intent(this, SelectPhotoActivity.class), goodsRequestCode6);
                break;
            case R.id.iv_aam_addgoods7:
                startActivityForResult(new Intent(this, SelectPhotoActivity.class), goodsRequestCode7);
                break;
            case R.id.iv_aam_addgoods8:
                startActivityForResult(new Intent(this, SelectPhotoActivity.class), goodsRequestCode8);
                break;
            case R.id.tv_aam_consumeBegin:
                showDatePicker(consumeBeginView);
                break;
            case R.id.tv_aam_consumeEnd:
                showDatePicker(consumeEndView);
                break;
            case R.id.tv_aam_onlineBegin:
                showDatePicker(onlineBeginView);
                break;
            case R.id.tv_aam_onlineEnd:
                showDatePicker(onlineEndView);
                break;
            case R.id.bt_aam_register:
                // Validation, entity building and posting all start from here.
                submitMerchant();
                break;
            case R.id.back_button:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * 展示分类弹框
     */
    private void showClassifyPopup() {
        // The popup object is created once and reused; only its content is replaced on each later
        // open.
        if (classifyPopup == null) {
            classifyPopup = new PopupWindow(classifyLayout.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // The list and adapter are rebuilt from the current categoryNames on every open, so
        // categories loaded after the first open still appear.
        View view = View.inflate(context, R.layout.classification_popup_layout, null);
        ListView classifyListView = view.findViewById(R.id.lv_cpl);
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(context, R.layout.classify_list_layout, categoryNames);
        classifyListView.setAdapter(arrayAdapter);
        classifyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (classifyPopup != null && classifyPopup.isShowing()) {
                    classifyPopup.dismiss();
                }
                // 显示选中的分类
                classifyTextView.setText(categoryNames.get(position));
                // The clicked position indexes both parallel lists, giving the visible name and
                // the id that is sent as eTicketType.
                eTicketType = categoryIds.get(position);
                Log.e("eTicketType", eTicketType);
            }
        });
        classifyPopup.setContentView(view);
        //设置点击popupWindow外让popupWindow消失
        classifyPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        classifyPopup.setTouchable(true);
        classifyPopup.setOutsideTouchable(true);
        classifyPopup.setFocusable(true);
        // The popup is anchored below the category text view and is shown only if it is not
        // already visible.
        if (classifyPopup != null && !classifyPopup.isShowing()) {
            classifyPopup.showAsDropDown(classifyTextView);
        }
    }

    /**
     * 查询商品分类
     */
    private void loadCategories() {
        // The category request sends no parameters.
        Map<String, Object> params = new LinkedHashMap<>();

        HttpClient.request(context, "get", "https://service.storeapp.example/stores/stores", "/ETicketService/getETicketTypeMap", params, ETicketTypeMapEntity.class, new ResponseCallback() {
            @Override
            public void onResponse(Object response) {
                if (null != response) {
                    ETicketTypeMapEntity result = (ETicketTypeMapEntity) response;
                    String status = result.getStatus();
                    // Status "1" is success; each returned category appends one name and one id,
                    // keeping the two lists aligned.
                    if ("1".equals(status)) {
                        List<ETicketTypeMapEntity.ETicketTypeMap> list = result.getData();
                        for (ETicketTypeMapEntity.ETicketTypeMap data : list) {
                            categoryNames.add(data.getCategoryName());
                            categoryIds.add(data.getId());
                        }
                    } else if (ErrorCodeChecker.isTokenError(status)) {
                        // On a token error, AccessTimeOut re-logs in and reRequest calls
                        // loadCategories again; reLoginError does nothing, and any other status is
                        // ignored without feedback.
                        new AccessTimeOut(context) {
                            @Override
                            public void reLoginError() {
                            }

                            @Override
                            public void reRequest() {
                                loadCategories();
                            }
                        }.loginToken(0);
                    }
                }
            }
        }, new ErrorCallback() {

            @Override
            public void error(String errorInfo) {
                // A transport error only shows a toast, leaving the category lists empty.
                ToastUtils.showToast(context, errorInfo);
            }
        });
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int radioId) {
        // Example: checking radioGroupButton1 sets appointmentFlg to "0" and leaves secKillFlg
        // unchanged; ids outside these four change nothing.
        switch (radioId) {
            case R.id.radioGroupButton0:
                appointmentFlg = "1";
                break;
            case R.id.radioGroupButton1:
                appointmentFlg = "0";
                break;
            case R.id.radioGroupButton2:
                secKillFlg = "1";
                break;
            case R.id.radioGroupButton3:
                secKillFlg = "0";
                break;
            default:
                break;
        }

        Log.d("selectAppointment", appointmentFlg);
        Log.d("secKillFlg", secKillFlg);
    }


    /**
     * 日期选择器
     */
    private void showDatePicker(final TextView dateView) {

        // DatePickerDialog is given the target view. The listener only closes the dialog.
        final DatePickerDialog datePickerDialog = new DatePickerDialog(context, dateView);
        // The listener only closes the dialog; DatePickerDialog is also given the target view.
        datePickerDialog.setOnDateSelectedListener(new DatePickerDialog.OnDateSelectedListener() {

            @Override
            public void onDateSelected() {
                datePickerDialog.dismiss();
            }
        });

        datePickerDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only resultCode 5 with non-null data is handled; cancelling the picker or any other
        // result leaves the slot unchanged. Each request code matches at most one of these blocks.
        if (requestCode == merchantRequestCode1 && resultCode == 5) {
            if (null != data) {
                // Each slot has a fixed file name, so picking again for the same slot overwrites
                // its previous JPEG.
                saveSelectedPhoto(data, merchantImage1, "addMerchant1", merchantRequestCode1);
            }
        }
        if (requestCode == merchantRequestCode2 && resultCode == 5) {
            if (null != data) {
                saveSelectedPhoto(data, merchantImage2, "addMerchant2", merchantRequestCode2);
            }
        }
        if (requestCode == merchantRequestCode3 && resultCode == 5) {
            if (null != data) {
                saveSelectedPhoto(data, merchantImage3, "addMerchant3", merchantRequestCode3);
            }
        }
        if (requestCode == goodsRequestCode1 && resultCode == 5) {
            if (null != data) {
                saveSelectedPhoto(data, goodsImage1, "addGoods1", goodsRequestCode1);
            }
        }

        if (requestCode == goodsRequestCode2 && resultCode == 5) {
            if (null != data) {
                saveSelectedPhoto(data, goodsImage2, "addGoods2", goodsRequestCode2);
            }
        }

        if (requestCode == goodsRequestCode3 && resultCode == 5) {
            if (null != data) {
                saveSelectedPhoto(data, goodsImage3, "addGoods3", goodsRequestCode3);
            }
        }

        if (requestCode == goodsRequestCode4 && resultCode == 5) {
            if (null != data) {
                saveSelectedPhoto(data, goodsImage4, "addGoods4", goodsRequestCode4);
            }
        }

        if (requestCode == goodsRequestCode5 && resultCode == 5) {
            if (null != data) {
                saveSelectedPhoto(data, goodsImage5, "addGoods5", goodsRequestCode5);
            }
        }

        if (requestCode == goodsRequestCode6 && resultCode == 5) {
            if (null != data) {
                saveSelectedPhoto(data, goodsImage6, "addGoods6", goodsRequestCode6);
            }
        }

        if (requestCode == goodsRequestCode7 && resultCode == 5) {
            if (null != data) {
                saveSelectedPhoto(data, goodsImage7, "addGoods7", goodsRequestCode7);
            }
        }

        if (requestCode == goodsRequestCode8 && resultCode == 5) {
            if (null != data) {
                saveSelectedPhoto(data, goodsImage8, "addGoods8", goodsRequestCode8);
            }
        }
    }

    /**
     * 保存选择的图片
     * @param data      选择的图片Intent
     * @param imageView 显示图片的ImageView
     * @param imageName 图片名
     * @param requestCode 请求码
     */
    private void saveSelectedPhoto(Intent data, ImageView imageView, String imageName, int requestCode) {
        // The picker returns the source file path under "data" and a source type under "photo";
        // when the type extra is missing, it defaults to -1.
        String path = data.getStringExtra("data");// 选择的商品图片路径
        int type = data.getIntExtra("photo", -1);
        Bitmap bitmap = null;

        // Type -1 decodes through SelectPhotoActivity.decodeBitmap and type 1 through
        // BitmapFactory.decodeFile; any other type leaves bitmap null, so nothing is written and
        // the preview stays as it was.
        if (type == -1) {
            bitmap = SelectPhotoActivity.decodeBitmap(path);
        } else if (type == 1) {
            bitmap = BitmapFactory.decodeFile(path);
        }

        //  转换成文件
        File localTempImageFile = new File(path);
        // The JPEG is written beside the source file; for example, a source in some folder with
        // slot name addGoods1 becomes addGoods1.jpg in that same folder.
        File imagePath = new File(localTempImageFile.getParent(), "/" + imageName + ".jpg");

        FileOutputStream fos;
        if (null != bitmap) {
            try {
                fos = new FileOutputStream(imagePath);
                // Written at JPEG quality 100; write errors are only printed, and the method
                // continues.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.flush();
                fos.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (null != bitmap) {
            imageView.setImageBitmap(bitmap);
        }

        // The upload starts whether or not a bitmap was decoded and written.
        uploadImage(imagePath, imageView, requestCode);
    }

    /**
     * 上传图片
     */
    private void uploadImage(File imagePath, ImageView imageView, int requestCode) {
        if (null != imagePath) {
            // The progress dialog shown here is dismissed in uploadHandler, whether the upload
            // succeeded or failed.
            progressDialog = ProgressDialog.show(this, null, "正在上传...");

            // The message is created here, filled on the worker thread and sent exactly once at
            // the end of run.
            final Message message = new Message();

                // The upload is network I/O, so it runs on a new thread instead of the main
                // thread.
                new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        Map<String, File> fileMap = new HashMap<>();
                        fileMap.put("uploadfile", imagePath);
                        Map<String, String> valueMap = new HashMap<>();

                        // The server-side name is the current millis, an underscore and the local
                        // file name without ".jpg", for example "<millis>_addMerchant1", so
                        // repeated uploads of the same slot get different names.
                        valueMap.put("new_name", System.currentTimeMillis() + "_" + imagePath.getName().replace(".jpg", ""));
                        // 服务器路径
                        valueMap.put("img_folder", "images" + File.separator + "test");
                        valueMap.put("overwrite", "1");

                        try {
                            // On success the raw response string travels as message.obj, and what
                            // is set to the slot's request code.
                            String response = MultipartUploader.uploadFiles("https://image.photohost.example/phpthumb/upload.php", valueMap, fileMap);
                            message.what = requestCode;
                            message.obj = response;
                        } catch (IOException e) {
                            e.printStackTrace();
                            // 视图只能在主线程修改
                            AddMerchantActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    imageView.setImageResource(R.mipmap.ic_add_icon);
                                }
                            });
                            // Code 10 signals failure to uploadHandler; obj stays null on this
                            // path.
                            message.what = 10;
                        }

                        // uploadHandler is created as a field on the main thread, so handleMessage
                        // runs on the UI thread.
                        uploadHandler.sendMessage(message);
                    }
                }.start();

        } else {
            ToastUtils.showToast(context, "请选择上传的图片");
        }
    }

    /**
     * Position is 1-based. If the list already has that many entries, the tag at index position-1
     * is replaced; otherwise it is appended. Example: with 2 tags, position 1 replaces index 0,
     * while position 3 appends at index 2.
     */
    private void setImageTag(int position, String imgSrc) {
        if (imageTags.size() >= position) {
            imageTags.remove(position - 1);
            imageTags.add(position - 1, wrapImageTag(imgSrc));
        } else {
            imageTags.add(wrapImageTag(imgSrc));
        }
    }

    @SuppressWarnings("HandlerLeak")
    private Handler uploadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // The dialog is dismissed before the switch runs, so it closes for success, failure
            // and unknown codes alike.
            progressDialog.dismiss();
            super.handleMessage(msg);
            switch (msg.what) {
                case merchantRequestCode1:
                    merchantImageUrl1 = parseUploadResult((String) msg.obj);
                    // A successful merchant upload makes the next merchant slot visible, so slots
                    // are offered one at a time.
                    merchantImage2.setVisibility(View.VISIBLE);

                    break;
                case merchantRequestCode2:
                    merchantImageUrl2 = parseUploadResult((String) msg.obj);
                    merchantImage3.setVisibility(View.VISIBLE);

                    break;
                case merchantRequestCode3:
                    merchantImageUrl3 = parseUploadResult((String) msg.obj);
                    // The third merchant slot is the last, so no further slot is revealed.
                    break;
                case 10:
                    // Failure code 10 only shows a toast; the preview was already reset on the
                    // worker thread.
                    ToastUtils.showToast(context, "上传图片失败");
                    break;
                case goodsRequestCode1:
                    // Each goods upload reveals the next album slot and stores its tag at the
                    // matching 1-based position.
                    goodsImage2.setVisibility(View.VISIBLE);

                    // 处理正确数据
                    setImageTag(1, parseUploadResult((String) msg.obj));

                    break;
                case goodsRequestCode2:
                    // 处理正确数据
                    goodsImage3.setVisibility(View.VISIBLE);

                    setImageTag(2, parseUploadResult((String) msg.obj));

                    break;
                case goodsRequestCode3:
                    // 处理正确数据
                    goodsImage4.setVisibility(View.VISIBLE);

                    setImageTag(3, parseUploadResult((String) msg.obj));
                    break;
                case goodsRequestCode4:
                    goodsImage5.setVisibility(View.VISIBLE);

                    // 处理正确数据
                    setImageTag(4, parseUploadResult((String) msg.obj));

                    break;
                case goodsRequestCode5:
                    goodsImage6.setVisibility(View.VISIBLE);

                    setImageTag(5, parseUploadResult((String) msg.obj));

                    break;
                case goodsRequestCode6:
                    goodsImage7.setVisibility(View.VISIBLE);

                    setImageTag(6, parseUploadResult((String) msg.obj));

                    break;
                case goodsRequestCode7:
                    goodsImage8.setVisibility(View.VISIBLE);

                    setImageTag(7, parseUploadResult((String) msg.obj));

                    break;
                // The eighth album slot is the last, so no further slot is revealed.
                case goodsRequestCode8:
                    setImageTag(8, parseUploadResult((String) msg.obj));

                    break;
                default:
                    break;
            }

            // The concatenated tags are only logged here; submitMerchant rebuilds the same string
            // when it sends.
            String url = "";
            for (String str : imageTags) {
                url = url + str;
            }
            Log.d("addMerchantPath", url);
        }
    };

    /**
     * Returns the "msg" field when "retcode" is "1"; otherwise it shows msg as a toast and returns
     * an empty string. Malformed JSON, or a missing key, is caught and also yields an empty
     * string.
     */
    private String parseUploadResult(String response) {
        String url = "";
        try {
            JSONObject object = new JSONObject(response);
            String retCode = object.getString("retcode");

            if ("1".equals(retCode)) {
                // A success toast is shown for every successful image upload.
                ToastUtils.showToast(context, "上传成功");
                url = object.getString("msg");
            } else {
                ToastUtils.showToast(context, object.getString("msg"));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return url;
    }

    /**
     * 添加商品
     */
    private void submitMerchant() {

        // 判断 商品图片
        if (TextUtils.isEmpty(merchantImageUrl1) && TextUtils.isEmpty(merchantImageUrl2) && TextUtils.isEmpty(merchantImageUrl3)) {
            ToastUtils.showToast(context, "请选择商品图片");
            // 名称
        } else if (TextUtils.isEmpty(nameEdit.getText())) {
            ToastUtils.showToast(context, "请输入商品名称");
            // 分类
        } else if (TextUtils.isEmpty(classifyTextView.getText())) {
            ToastUtils.showToast(context, "请选择商品分类");
            // 市场价
        } else if (TextUtils.isEmpty(originalCashEdit.getText())) {
            ToastUtils.showToast(context, "请输入市场价");
            // 节省抵现
        } else if (TextUtils.isEmpty(priceDmoneyView.getText())) {
            ToastUtils.showToast(context, "请输入正确的促销价和市场价");
            // 促销价
        } else if (TextUtils.isEmpty(priceCashEdit.getText())) {
            ToastUtils.showToast(context, "请输入促销价");
            // 库存
        } else if (TextUtils.isEmpty(saleCountEdit.getText())) {
            ToastUtils.showToast(context, "请输入库存数");
            // 充值须知
        } else if (TextUtils.isEmpty(commentEdit.getText())) {
            ToastUtils.showToast(context, "请输入充值须知");
        } else if (imageTags.size() == 0) {
            // 产品画册
            ToastUtils.showToast(context, "请上传产品画册");
        } else if (TextUtils.isEmpty(consumeBeginView.getText()) || TextUtils.isEmpty(consumeEndView.getText())) {
            ToastUtils.showToast(context, "请输入消费有限期限");
        } else if (TextUtils.isEmpty(onlineBeginView.getText()) || TextUtils.isEmpty(onlineEndView.getText())) {
            ToastUtils.showToast(context, "请输入上架时间");
        } else {
            // Cleared so that repeated submits do not add more and more image entries.
            imageList.clear();

            EticketImageEntity image1 = new EticketImageEntity();
            EticketImageEntity image2 = new EticketImageEntity();
            EticketImageEntity image3 = new EticketImageEntity();

            // All three merchant images are always sent, with sort orders "0" to "2"; a slot with
            // no upload is sent with an empty URL.
            image1.setImgSort("0");
            image1.setImgUrl(merchantImageUrl1);
            image2.setImgUrl(merchantImageUrl2);
            image2.setImgSort("1");
            image3.setImgSort("2");
            image3.setImgUrl(merchantImageUrl3);

            imageList.add(image1);
            imageList.add(image2);
            imageList.add(image3);

            // The album tags are joined with no separator and sent as the detail's
            // restrictComment.
            String url = "";
            for (String str : imageTags) {
                url = url + str;
            }
            restrictComment = url;

            // 加入绑定商家信息
            EticketJoinedBsEntity eticketJoinedBs = new EticketJoinedBsEntity();
            eticketJoinedBs.setJoinedBsId(bsId);
            joinedBsList.clear();
            joinedBsList.add(eticketJoinedBs);

            // Both entities must be built before postETicket, which reads the fields they set.
            buildETicketInfo();
            buildETicketInfoDetail();

            postETicket();
        }
    }

    /**
     * 创建兑券信息
     */
    private void buildETicketInfo() {
        eTicketInfo = new ETicketInfo();

        eTicketInfo.seteTicketName(nameEdit.getText().toString());
        eTicketInfo.seteTicketType(eTicketType);
        eTicketInfo.setBsId(bsId);

        // The saving is sent as the whole-number text shown on screen, while the promotion price
        // below goes through yuanToFen.
        eTicketInfo.setPriceDmoney(priceDmoneyView.getText().toString());
        eTicketInfo.setPriceCash(MoneyUtils.yuanToFen(priceCashEdit.getText().toString()));

        // Appending 00:00:00 and 23:59:59 makes the listing window cover both the start and end
        // days in full.
        eTicketInfo.setOnlineBegin(onlineBeginView.getText().toString() + " 00:00:00");
        eTicketInfo.setOnlineEnd(onlineEndView.getText().toString() + " 23:59:59");
    }

    /**
     * 创建兑券详情
     */
    private void buildETicketInfoDetail() {
        eTicketInfoDetail = new EticketInfoDetailEntity();
        eTicketInfoDetail.seteTicketComment(commentEdit.getText().toString());

        // The consumption window uses the same full-day suffixes as the listing window.
        eTicketInfoDetail.setConsumeBegin(consumeBeginView.getText().toString() + " 00:00:00");
        eTicketInfoDetail.setConsumeEnd(consumeEndView.getText().toString() + " 23:59:59");
        eTicketInfoDetail.setSaleCount(saleCountEdit.getText().toString());
        eTicketInfoDetail.setAppointmentFlg(appointmentFlg);
        eTicketInfoDetail.setSecKillFlg(secKillFlg);
        // The market price is converted with yuanToFen, like the promotion price in
        // buildETicketInfo.
        eTicketInfoDetail.setOriginalCash(MoneyUtils.yuanToFen(originalCashEdit.getText().toString()));
        eTicketInfoDetail.setRestrictComment(restrictComment);
    }


    /**
     * 包裹图片标签
     */
    private String wrapImageTag(String url) {
        // The uploaded path is prefixed with "images/" as the src of a thumbnail service URL and
        // wrapped in an img element with single-quoted src.
        String imageUrl = "https://image.thumbhost.example/phpthumb/phpThumb.php?src=images/" + url;
        return "<img src='" + imageUrl + "'>";
    }


    /**
     * 添加产品
     */
    private void postETicket() {
        // The map is ordered, so the four parts are put in this order: info, detail, image list
        // and joined merchants.
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("eTicketInfo", eTicketInfo);
        params.put("eTicketInfoDetail", eTicketInfoDetail);
        params.put("eTicketImageList", imageList);
        params.put("eTicketJoinedBsList", joinedBsList);

        HttpClient.request(context, "post", "https://service.storeapp.example/stores/stores", "/ETicketService/addETicket", params, BaseEntity.class, new ResponseCallback() {
            @Override
            public void onResponse(Object response) {

                if (null != response) {
                    BaseEntity baseEntity = (BaseEntity) response;
                    String status = baseEntity.getStatus();

                    // On success it sets result code 5, opens the merchant list and closes this
                    // screen.
                    if ("1".equals(status)) {
                        ToastUtils.showToast(context, "上传成功");
                        Intent intent = new Intent(context, MerchantListActivity.class);
                        setResult(5);
                        startActivity(intent);
                        finish();
                    } else if (ErrorCodeChecker.isTokenError(status)) {
                        // A token error re-logs in and calls postETicket again with the
                        // already-built entities; reLoginError does nothing.
                        new AccessTimeOut(context) {
                            @Override
                            public void reRequest() {
                                postETicket();
                            }

                            @Override
                            public void reLoginError() {
                            }
                        }.loginToken(0);
                    } else if ("-1".equals(status)) {
                        ToastUtils.showToast(context, "添加失败");
                    } else if ("0005".equals(status)) {
                        ToastUtils.showToast(context, "员工信息不存在");
                    } else if ("0400".equals(status)) {
                        ToastUtils.showToast(context, "兑券名称已存在");
                    } else if ("0401".equals(status)) {
                        ToastUtils.showToast(context, "兑券信息不存在");
                    } else if ("0402".equals(status)) {
                        ToastUtils.showToast(context, "上传图片的数量超过3张");
                    } else if ("0300".equals(status)) {
                        ToastUtils.showToast(context, "查询不到商家信息");
                    } else if ("0301".equals(status)) {
                        ToastUtils.showToast(context, "查询不到分店信息");
                    }
                }
            }
        }, new ErrorCallback() {

            @Override
            public void error(String errorInfo) {
                // A transport failure shows the error text and keeps the form as it was, so the
                // user can submit again.
                ToastUtils.showToast(context, errorInfo);
            }
        });
    }


    /**
     * Required by TextWatcher; the saving is only recomputed in onTextChanged.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // It recalculates only when both price fields hold text; if either is empty, the last
        // saving stays shown.
        if (!TextUtils.isEmpty(priceCashEdit.getText().toString()) && !TextUtils.isEmpty(originalCashEdit.getText().toString())) {
            double priceCash = Double.parseDouble(priceCashEdit.getText().toString());
            double originalCash = Double.parseDouble(originalCashEdit.getText().toString());

            if (priceCash != 0 && priceCash <= originalCash) {
                double value = originalCash - priceCash;
                // The difference is rounded up to a whole number. Example: market 10 and promotion
                // 8.5 give 1.5, which becomes 2; a promotion of 0 or above the market price clears
                // the saving instead.
                int saving = (int) Math.ceil(value);
                priceDmoneyView.setText(saving + "");
            } else {
                priceDmoneyView.setText("");
            }
        }
    }

    /**
     * Required by TextWatcher; it does nothing.
     */
    @Override
    public void afterTextChanged(Editable s) {

    }
}
