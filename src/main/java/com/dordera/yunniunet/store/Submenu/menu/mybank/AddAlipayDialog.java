/*
 * Shows a confirmation dialog with two text lines, a name and an account, and a cancel button and
 * a confirm button. onCreate inflates the layout and binds the views, and onStart then copies the
 * stored strings into them. Either button first dismisses the dialog and then tells the optional
 * OnVerificationListener which button was pressed.
 */
package com.dordera.yunniunet.store.Submenu.menu.mybank;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.dordera.yunniunet.store.R;
import com.dordera.yunniunet.store.Submenu.menu.consumptionverification.VerificationDialog.OnVerificationListener;

/**
 * Confirmation dialog that shows a name and an account and reports cancel or confirm through an
 * OnVerificationListener.
 */
public class AddAlipayDialog extends Dialog implements View.OnClickListener{

    /**
     * May stay null; onClick checks it before each callback, so the buttons still dismiss the
     * dialog without a listener.
     */
    private OnVerificationListener listener;
    /**
     * Call setNameLine and setAccountLine before show; fillData runs on every show.
     */
    public void setNameLine(String nameLine) {
        this.nameLine = nameLine;
    }
    public void setAccountLine(String accountLine) {
        this.accountLine = accountLine;
    }
    private String nameLine;
    private String accountLine;
    /**
     * initViews binds this to the view with id deldialog_phone, and binds accountLineText to
     * deldialog_name.
     */
    private TextView nameLineText;
    private TextView accountLineText;

    public AddAlipayDialog(Context context) {
        super(context, R.style.Theme_dialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view must be set before initViews, because findViewById searches this layout
        // and would find nothing before it is set.
        setContentView(R.layout.addalipay_dialog_layout);
        initViews();
    }

    @Override
    protected void onStart() {
        super.onStart();
        fillData();
    }

    private void initViews() {
        nameLineText = (TextView) findViewById(R.id.deldialog_phone);
        accountLineText = (TextView) findViewById(R.id.deldialog_name);
        findViewById(R.id.deldialog_cancel).setOnClickListener(this);
        findViewById(R.id.deldialog_use).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.deldialog_cancel:
                // The dialog is dismissed before the listener runs, so the callback sees it
                // already closed.
                this.dismiss();
                if (null != listener) {
                    listener.onCancel();
                }
                break;
            case R.id.deldialog_use:
                this.dismiss();
                if (null != listener) {
                    listener.onConfirm();
                }
                break;
            default:
                break;
        }
    }

    public void setListener(OnVerificationListener listener) {
        this.listener = listener;
    }

    /**
     * Needs the views bound in initViews, so it works only after onCreate. A null or empty string
     * leaves whatever text that view already holds.
     */
    public void fillData(){
        if (!TextUtils.isEmpty(nameLine)) {
            this.nameLineText.setText(this.nameLine);
        }
        if (!TextUtils.isEmpty(accountLine)) {
            this.accountLineText.setText(this.accountLine);
        }
    }
}
