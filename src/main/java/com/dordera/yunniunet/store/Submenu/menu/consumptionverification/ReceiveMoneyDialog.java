/*
 * Dialog that asks for an amount. It shows a phone string set in advance, and on confirm it hands
 * the raw EditText text to the listener and then dismisses; cancel only dismisses. The amount is
 * not checked here, so an empty or non-numeric string can reach the listener.
 */
package com.dordera.yunniunet.store.Submenu.menu.consumptionverification;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dordera.yunniunet.store.R;

/**
 * 收款金额输入对话框
 */
public class ReceiveMoneyDialog extends Dialog implements View.OnClickListener {

    private EditText amountInput;
    private String phone;
    private OnAmountConfirmListener listener;

    /**
     * Call this before the dialog is first shown: the value is copied into the view only in
     * initView during onCreate, so later calls do not change what is displayed.
     */
    public void setPhone(String phone) {
        this.phone = phone;
    }
    public ReceiveMoneyDialog(Context context) {
        super(context, R.style.Theme_dialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recieveamoney_dialog_layout);
        initView();
    }

    private void initView(){
        amountInput = (EditText) findViewById(R.id.et_rdl_amoney);
        findViewById(R.id.deldialog_use).setOnClickListener(this);
        findViewById(R.id.deldialog_cancel).setOnClickListener(this);
        TextView infoView = (TextView) findViewById(R.id.deldialog_phone);
        // A null or empty phone leaves the layout's default text in place.
        if(!TextUtils.isEmpty(phone)) infoView.setText(phone);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.deldialog_cancel:
                dismiss();
                break;
            case R.id.deldialog_use:
                // The dialog dismisses even when no listener is set, in which case the typed
                // amount is dropped.
                if(listener != null)listener.onAmountConfirm(amountInput.getText().toString());
                dismiss();
                break;
        }
    }

    public void setListener(OnAmountConfirmListener listener) {
        this.listener = listener;
    }

    public interface OnAmountConfirmListener{
        void onAmountConfirm(String inputAmount);
    }

}
