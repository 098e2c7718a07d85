/*
 * Screen for creating a store food item or editing and deleting an existing one, chosen by whether
 * a "foodId" extra is present. onCreate wires the views first and then initData; in edit mode
 * loadFoodDetails fetches the item and fillForm populates the form, decides whether the image grid
 * and inputs stay editable, and shows an audit status bar. The label input and the preset label
 * grid share one LabelEntity list whose flags mark the highlighted label. submit validates the
 * form, converts prices with MoneyUtils and posts to the add or edit endpoint. A successful save
 * or delete returns result code 5 and finishes, and a token error triggers a re-login that replays
 * the same request.
 */
package com.dordera.yunniunet.store.Submenu.menu.commodity;

import android.animation.LayoutTransition;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dordera.yunniunet.store.R;
import com.dordera.yunniunet.store.Submenu.menu.commodity.entity.BsFoodDetailsEntity;
import com.dordera.yunniunet.store.Submenu.menu.commodity.entity.BsFoodEntity;
import com.dordera.yunniunet.store.Submenu.menu.commodity.entity.BsFoodListEntity;
import com.dordera.yunniunet.store.Submenu.menu.commodity.entity.FoodImage;
import com.dordera.yunniunet.store.Submenu.menu.coupon.LabelAdapter;
import com.dordera.yunniunet.store.Submenu.menu.coupon.entity.ETicketImage;
import com.dordera.yunniunet.store.Submenu.menu.coupon.entity.LabelEntity;
import com.dordera.yunniunet.store.base.BaseEntity;
import com.dordera.yunniunet.store.base.ImageUploadActivity;
import com.dordera.yunniunet.store.base.ViewClickListener;
import com.dordera.yunniunet.store.common.utils.MoneyUtils;
import com.dordera.yunniunet.store.common.utils.PromptDialog;
import com.dordera.yunniunet.store.common.utils.ToastUtils;
import com.dordera.yunniunet.store.common.utils.UserPrefs;
import com.dordera.yunniunet.store.http.ErrorCallback;
import com.dordera.yunniunet.store.http.HttpClient;
import com.dordera.yunniunet.store.http.ResponseCallback;
import com.dordera.yunniunet.store.http.status.ErrorCodeChecker;
import com.dordera.yunniunet.store.http.token.AccessTimeOut;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Inherits getImages, getAdapter, initRecyclerView and click dispatch from ImageUploadActivity,
 * and is its own listener for the discount switch.
 */
public class AddAndEditCommodityActivity extends ImageUploadActivity
        implements CompoundButton.OnCheckedChangeListener {

    private EditText dishNameInput;
    private EditText priceInput;
    private EditText labelInput;
    private EditText numberInput;

    /**
     * Set to this activity at the start of initViews so adapters, dialogs, HTTP calls and
     * anonymous callbacks can all use it.
     */
    private Context context;
    private EditText describeInput;
    private TextView wordCountView;

    private LabelAdapter labelAdapter;
    private EditText favorablePriceInput;
    private EditText limitNumberInput;
    private SwitchCompat couponSwitch;
    /**
     * Taken from the logged-in user's id in UserPrefs and sent as the store of the saved food.
     */
    private String storeId;
    /**
     * Null or empty means a new item. It selects the add or edit endpoint in saveFood and is the
     * key for loading and deleting.
     */
    private String foodId;

    /**
     * initViews must run before initData, because fillForm writes into the fields that initViews
     * looks up.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_and_edit_commodity);
        initViews();
        initData();
    }

    public void initViews() {
        context = this;
        dishNameInput = findViewById(R.id.et_dish_name);
        priceInput = findViewById(R.id.et_dish_price);
        labelInput = findViewById(R.id.et_label);
        numberInput = findViewById(R.id.et_dish_number);
        favorablePriceInput = findViewById(R.id.et_food_favorable_price);
        limitNumberInput = findViewById(R.id.et_food_limit_number);
        // Defaults to add mode; initData overwrites the title when a foodId is present.
        setTitleText("添加商品");
        describeInput = findViewById(R.id.et_describe);
        wordCountView = findViewById(R.id.tv_statistics);
        describeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Counts the UTF-16 characters of the whole text on every change, so typing seven
                // characters shows "7/25".
                wordCountView.setText(s.toString().length() + "/25");
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        initLabelList();
        couponSwitch = findViewById(R.id.switch_coupon);
        // setChecked(true) in fillForm also fires this listener, so an item loaded with a discount
        // reveals its discount fields.
        couponSwitch.setOnCheckedChangeListener(this);
    }

    public void initData() {
        storeId = UserPrefs.getInstance().getUserId();
        foodId = getIntent().getStringExtra("foodId");
        // For a new item the image grid is built immediately. For an existing one it waits for the
        // response, because fillForm picks the editable or read-only grid from the item's state.
        if (!TextUtils.isEmpty(foodId)) {
            setTitleText("编辑商品");
            loadFoodDetails();
        } else {
            initRecyclerView(true);
        }

    }

    /**
     * Builds a three-column grid of preset labels. The labels list is captured by both listeners
     * below, and after either of them runs at most one entry has its flag set.
     */
    private void initLabelList() {
        final RecyclerView listView = findViewById(R.id.label_recyclerView);
        labelInput = findViewById(R.id.et_label);

        List<LabelEntity> labels = new ArrayList<>();
        addDefaultLabels(labels);
        listView.setLayoutManager(new GridLayoutManager(this, 3, LinearLayoutManager.VERTICAL, false));
        labelAdapter = new LabelAdapter(context, labels);
        listView.setAdapter(labelAdapter);
        labelInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.d("label", s.toString());
                // Each keystroke re-highlights whichever preset exactly matches the current text.
                filterLabels(s.toString(), labels, labelAdapter);

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        labelAdapter.setItemListener(new ViewClickListener() {

            @Override
            public void onViewClick(final View v) {
                // The tapped label's name is written into labelInput, which fires the text
                // watcher, and filterLabels then re-highlights the same entry.
                selectLabel(listView, v, labels, labelInput, labelAdapter);
            }
        });

    }

    private void selectLabel(RecyclerView listView, View v, List<LabelEntity> labels, EditText labelInput, LabelAdapter labelAdapter) {
        // If the view has no adapter position, getChildAdapterPosition returns -1, the loop
        // matches nothing, and every label ends up unselected.
        int position = listView.getChildAdapterPosition(v);
        for (LabelEntity label : labels) {
            label.setFlag(false);
        }
        for (int i = 0; i < labels.size(); i++) {
            if (i == position) {
                labels.get(position).setFlag(true);
                // Drops any pending input-method composition so it is not merged into the replaced
                // text.
                labelInput.clearComposingText();
                labelInput.setText(labels.get(position).getName());
                break;
            }
        }
        labelAdapter.notifyDataSetChanged();

    }

    /**
     * Matching is exact and case-sensitive via TextUtils.equals, so "主" highlights nothing while
     * "主食" highlights the first preset. If two entries shared a name, the inner reset would leave
     * only the later one flagged.
     */
    private void filterLabels(String s, List<LabelEntity> labels, LabelAdapter labelAdapter) {
        for (LabelEntity label : labels) {
            label.setFlag(false);
        }
        for (int i = 0; i < labels.size(); i++) {
            if (TextUtils.equals(s, labels.get(i).getName())) {
                for (LabelEntity l : labels) {
                    l.setFlag(false);
                }
                labels.get(i).setFlag(true);
            }
        }
        labelAdapter.notifyDataSetChanged();
    }

    /**
     * Presets are shown in this order. A typed label that matches none is still accepted and
     * submitted as typed.
     */
    private void addDefaultLabels(List<LabelEntity> labels) {
        labels.add(new LabelEntity("主食"));
        labels.add(new LabelEntity("主菜"));
        labels.add(new LabelEntity("荤菜"));
        labels.add(new LabelEntity("素材"));
        labels.add(new LabelEntity("锅底"));
        labels.add(new LabelEntity("酒水"));
        labels.add(new LabelEntity("汤菜"));
        labels.add(new LabelEntity("配菜"));
        labels.add(new LabelEntity("甜点"));
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // This layout holds the discount price and limit fields. GONE hides them without keeping
        // their space, and submit only validates them while the switch is on.
        LinearLayout couponLayout = findViewById(R.id.ll_coupon_context);
        if (isChecked) {
            Log.d("compoundButton", String.valueOf(compoundButton.isChecked()));
            couponLayout.setVisibility(View.VISIBLE);

        } else {
            Log.d("compoundButton", String.valueOf(compoundButton.isChecked()));
            couponLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(final View v) {
        super.onClick(v);
        // add_bank is only made visible in fillForm's editable branch, where it is relabelled as
        // the delete action.
        switch (v.getId()) {
            case R.id.bt_submit:
                submit();
                break;
            case R.id.add_bank:
            {
                // The food is deleted only after the user confirms in the prompt.
                PromptDialog dialog = new PromptDialog(context);
                dialog.setYesListener(new PromptDialog.OnYesClickListener() {
                    @Override
                    public void onYesClicked() {
                        deleteFood();
                    }
                });
                dialog.show();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Checks run in this order, and the first failure shows its toast and returns without sending
     * anything. The first image slot must hold a URL before any text field is looked at.
     */
    private void submit() {
        List<ETicketImage> images = getImages();
        List<FoodImage> foodImages = new ArrayList<>();
        if (TextUtils.isEmpty(images.get(0).getImgUrl())) {
            ToastUtils.showToast(context, "请选择商品图片");
            return;
        } else if (TextUtils.isEmpty(dishNameInput.getText())) {
            ToastUtils.showToast(context, "请填写商品名称");
            return;
        } else if (TextUtils.isEmpty(numberInput.getText())) {
            ToastUtils.showToast(context, "请填写商品数量");
            return;
        } else if (TextUtils.isEmpty(priceInput.getText())) {
            ToastUtils.showToast(context, "请填写商品价格");
            return;
        } else if (TextUtils.isEmpty(labelInput.getText())) {
            ToastUtils.showToast(context, "请填写商品标签");
            return;
        } else if (couponSwitch.isChecked()) {
            if (TextUtils.isEmpty(favorablePriceInput.getText())) {
                ToastUtils.showToast(context, "请填写商品优惠价格");
                return;
            } else if (TextUtils.isEmpty(limitNumberInput.getText())) {
                ToastUtils.showToast(context, "请填写限制数量");
                return;
            } else if (Double.parseDouble(favorablePriceInput.getText().toString()) >= Double.parseDouble(priceInput.getText().toString())) {
                ToastUtils.showToast(context, "优惠价格不能大于等于实际价格");
                return;
            }
        }
        // While the switch is off both stay null, and the entity is built with onSale "0" and null
        // discount values.
        String favorablePrice = null;
        String limitNumber = null;
        if (couponSwitch.isChecked()) {
            // Amounts are sent through yuanToFen, and fillForm reads server amounts back through
            // fenToYuan.
            favorablePrice = MoneyUtils.yuanToFen(favorablePriceInput.getText().toString());
            limitNumber = limitNumberInput.getText().toString();
        }
        BsFoodEntity foodEntity = new BsFoodEntity(foodId, storeId
                , dishNameInput.getText().toString()
                , MoneyUtils.yuanToFen(priceInput.getText().toString())
                , labelInput.getText().toString(), numberInput.getText().toString(),
                couponSwitch.isChecked() ? "1" : "0", favorablePrice,
                limitNumber, describeInput.getText().toString());
        // Only slots with a non-empty URL are sent, in grid order, so empty slots in the image
        // list are dropped.
        for (ETicketImage image : images) {
            if (!TextUtils.isEmpty(image.getImgUrl())) {
                foodImages.add(new FoodImage(
                        image.getImgUrl()
                ));
            }
        }
        saveFood(foodEntity, foodImages);
    }


    private void saveFood(final BsFoodEntity foodEntity, final List<FoodImage> foodImages) {
        // LinkedHashMap keeps the food entity ahead of its image list in the request parameters.
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("bsFood", foodEntity);
        params.put("foodImageList", foodImages);
        // without a food id the food is new, otherwise an existing one is edited
        String url;
        // The empty check on foodId is the same one initData used to choose between add and edit
        // mode.
        if (TextUtils.isEmpty(foodId)) {
            url = "/BsFoodService/addBsFood";
        } else {
            url = "/BsFoodService/editBsFood";
        }
        HttpClient.request(context, "post", "https://service.store.example/stores/stores", url,
                params, BaseEntity.class, new ResponseCallback() {

                    @Override
                    public void onResponse(Object entityObject) {
                        if (entityObject != null) {
                            BaseEntity entity = (BaseEntity) entityObject;
                            String status = entity.getStatus();
                            if (TextUtils.equals("1", status)) {
                                // Result code 5 tells the launching screen that the item changed.
                                // The same code is returned after a delete.
                                setResult(5);
                                finish();

                            } else if (ErrorCodeChecker.isTokenError(status)) {
                                // After the token is refreshed, reRequest calls saveFood again
                                // with the same captured entity and image list, so nothing is
                                // re-read from the form.
                                new AccessTimeOut(context) {
                                    @Override
                                    public void reRequest() {
                                        saveFood(foodEntity, foodImages);
                                    }

                                    @Override
                                    public void reLoginError() {

                                    }
                                }.loginToken(0);

                            } else {
                                // Any other status shows the server message and leaves the form
                                // open for correction.
                                ToastUtils.showToast(context, entity.getMsg());
                            }

                        }
                    }
                }, new ErrorCallback() {
                    @Override
                    public void error(String error) {

                    }
                });
    }

    /**
     * Sends the foodId as a GET parameter. A successful response fills the form, and a token error
     * replays this load after re-login.
     */
    private void loadFoodDetails() {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("foodId", foodId);
        HttpClient.request(context, "get", "https://service.store.example/stores/stores", "/BsFoodService/getBsFood"
                , params, BsFoodDetailsEntity.class, new ResponseCallback() {

                    @Override
                    public void onResponse(Object entityObject) {
                        if (entityObject != null) {
                            BsFoodDetailsEntity entity = (BsFoodDetailsEntity) entityObject;
                            String status = entity.getStatus();
                            if (TextUtils.equals("1", status)) {
                                fillForm(entity.getData());

                            } else if (ErrorCodeChecker.isTokenError(status)) {
                                new AccessTimeOut(context) {
                                    @Override
                                    public void reRequest() {
                                        loadFoodDetails();
                                    }

                                    @Override
                                    public void reLoginError() {

                                    }
                                }.loginToken(0);

                            } else {
                                ToastUtils.showToast(context, entity.getMsg());
                            }
                        }
                    }
                }, new ErrorCallback() {
                    @Override
                    public void error(String error) {

                    }
                });
    }

    /**
     * Images must reach the inherited list before initRecyclerView and notifyDataSetChanged run,
     * so the grid opens showing them.
     */
    private void fillForm(BsFoodDetailsEntity.BsFoodDetails data) {
        BsFoodListEntity.FoodData.FoodInfo foodInfo = data.getBsFood();
        String opinion = data.getOpinion();
        List<FoodImage> foodImages = data.getFoodImageList();
        List<ETicketImage> images = new ArrayList<>();
        // Entries with an empty image are skipped. The rest are wrapped in the ETicketImage type
        // that the inherited image list holds.
        for (FoodImage image : foodImages) {
            if (!TextUtils.isEmpty(image.getImage())) {
                images.add(new ETicketImage(image.getImage()));
            }
        }
        getImages().addAll(images);
        // state "2": the food is being reviewed, so the form is read-only
        if (TextUtils.equals(foodInfo.getState(), "2")) {
            // This branch disables every input, the switch, label taps and the submit button, and
            // it leaves add_bank hidden, so the item can be neither edited nor deleted.
            initRecyclerView(false);
            dishNameInput.setEnabled(false);
            describeInput.setEnabled(false);
            priceInput.setEnabled(false);
            numberInput.setEnabled(false);
            labelInput.setEnabled(false);
            favorablePriceInput.setEnabled(false);
            limitNumberInput.setEnabled(false);
            couponSwitch.setEnabled(false);
            labelAdapter.setItemListener(null);
            findViewById(R.id.bt_submit).setEnabled(false);
        } else {
            // Only items in any other state get the visible delete button, which is routed through
            // onClick to the confirmation dialog.
            TextView addBank = findViewById(R.id.add_bank);
            addBank.setVisibility(View.VISIBLE);
            addBank.setOnClickListener(this);
            addBank.setText("删除");
            initRecyclerView(true);
        }
        // Refreshes the grid after the loaded images were added to the inherited list.
        getAdapter().notifyDataSetChanged();

        dishNameInput.setText(foodInfo.getFoodName());

        numberInput.setText(foodInfo.getDayAmount());

        // An empty comment leaves the description field as it is, so its hint stays visible.
        if (!TextUtils.isEmpty(foodInfo.getComment()))
            describeInput.setText(foodInfo.getComment());
        priceInput.setText(MoneyUtils.fenToYuan(foodInfo.getCash()));

        // Setting the text fires the label watcher, which highlights the matching preset if there
        // is one.
        labelInput.setText(foodInfo.getLabel());

        // Only "0" unchecks the switch. Any other value, including null, checks it. The discount
        // fields are filled before setChecked(true) reveals them.
        if (TextUtils.equals(foodInfo.getOnSale(), "0")) {
            couponSwitch.setChecked(false);
        } else {
            if (!TextUtils.isEmpty(foodInfo.getOnSaleCash())) {
                favorablePriceInput.setText(MoneyUtils.fenToYuan(foodInfo.getOnSaleCash()));
            }
            if (!TextUtils.isEmpty(foodInfo.getOnSaleLimit())) {
                limitNumberInput.setText(foodInfo.getOnSaleLimit());
            }
            couponSwitch.setChecked(true);
        }

        // Runs last, after the form is filled, so the status bar is scheduled only once the data
        // is shown.
        showAuditStatus(foodInfo.getState(), opinion);

    }

    /**
     * Inflates a status bar, sets its heading and reason from the state and the review opinion,
     * and later inserts it at the top of the main layout.
     */
    private void showAuditStatus(String state, String opinion) {
        final LinearLayout mainLayout = findViewById(R.id.ll_add_main);
        // A LayoutTransition set on mainLayout animates any later addView into it.
        mainLayout.setLayoutTransition(new LayoutTransition());
        final View couponStatusLayout = View.inflate(context, R.layout.coupon_status_layout, null);
        TextView status = couponStatusLayout.findViewById(R.id.tv_status);
        TextView reason = couponStatusLayout.findViewById(R.id.tv_reason);
        // Only state "3" changes the heading. Every other state keeps the layout's default text.
        if (TextUtils.equals(state, "3")) {
            status.setText("请修改后提交");
        }
        // without a review opinion, show the text for the state instead
        if (TextUtils.isEmpty(opinion)) {
            String reasonStr = null;
            // String.valueOf turns a null state into "null", which falls to the default case
            // instead of throwing inside the switch.
            switch (String.valueOf(state)) {
                case "1":
                    reasonStr = "待审核";
                    break;
                case "2":
                    reasonStr = "审核中";
                    break;
                case "4":
                    reasonStr = "等待再审核";
                    break;
                case "5":
                    reasonStr = "已上线";
                    break;
                case "6":
                    reasonStr = "已下线";
                    break;
                default:
                    break;
            }
            // Unknown states, and "3" without an opinion, leave the reason text as inflated.
            if (!TextUtils.isEmpty(reasonStr)) {
                reason.setText(reasonStr);
            }

        } else {
            reason.setText(opinion);
        }
        // the status bar is added after a delay so the layout transition animates it in
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Index 0 places the status bar above all existing children of the main layout.
                mainLayout.addView(couponStatusLayout, 0);
            }
        }, 2000);


    }

    /**
     * Deletes by foodId with a GET request. Success returns the same result code as a save, and a
     * token error replays the delete after re-login.
     */
    private void deleteFood() {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("foodId", foodId);
        HttpClient.request(context, "get", "https://service.store.example/stores/stores", "/BsFoodService/deleteBsFood"
                , params, BaseEntity.class, new ResponseCallback() {

                    @Override
                    public void onResponse(Object entityObject) {
                        if (entityObject != null) {
                            BaseEntity entity = (BaseEntity) entityObject;
                            String status = entity.getStatus();
                            if (TextUtils.equals("1", status)) {
                                setResult(5);
                                finish();

                            } else if (ErrorCodeChecker.isTokenError(status)) {
                                new AccessTimeOut(context) {
                                    @Override
                                    public void reRequest() {
                                        deleteFood();
                                    }

                                    @Override
                                    public void reLoginError() {

                                    }
                                }.loginToken(0);

                            } else {
                                ToastUtils.showToast(context, entity.getMsg());
                            }
                        }
                    }
                }, new ErrorCallback() {
                    @Override
                    public void error(String error) {

                    }
                });

    }

}
