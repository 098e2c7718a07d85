/*
 * Confirmation dialog that shows a phone text and a name text. It passes its two button clicks to
 * an OnVerificationListener and never dismisses itself; closing it is left to the listener. Values
 * set before the first show are applied in onCreate through refreshViews.
 */
package com.dordera.yunniunet.store.Submenu.menu.consumptionverification;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.dordera.yunniunet.store.R;

public class VerificationDialog extends Dialog implements View.OnClickListener {

    private TextView phoneView;
    private TextView nameView;
    private OnVerificationListener listener;
    private String phone, name;
    /**
     * Shown in deldialog_phone; a dialog shown before shows the new value at once.
     */
    public void setPhone(String phone) {
        this.phone = phone;
        if (phoneView != null) phoneView.setText(phone);
    }


    public VerificationDialog(Context context) {
        super(context, R.style.Theme_dialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.verification_dialog_layout);
        initView();
        // Must run after initView, since refreshViews writes into the views that initView looks
        // up; this applies a phone value set before the first show.
        refreshViews();
    }

    private void initView(){
        phoneView = (TextView) findViewById(R.id.deldialog_phone);
        nameView = (TextView) findViewById(R.id.deldialog_name);
        findViewById(R.id.deldialog_cancel).setOnClickListener(this);
        findViewById(R.id.deldialog_use).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            // Without a listener, neither button does anything and the dialog stays open.
            case R.id.deldialog_cancel:
                if(listener != null)listener.onCancel();
                break;
            case R.id.deldialog_use:
                if(listener != null)listener.onConfirm();
                break;
        }
    }

    public void setListener(OnVerificationListener listener) {
        this.listener = listener;
    }

    public interface OnVerificationListener{
        void onCancel();
        void onConfirm();
    }

    /**
     * Null or empty values leave the views' current text unchanged, so passing "" here never
     * blanks text that is already shown. The views must already exist, which in this class is only
     * true after onCreate.
     */
    public void refreshViews(){
        if(!TextUtils.isEmpty(phone))phoneView.setText(phone);
        if(!TextUtils.isEmpty(name))nameView.setText(name);
    }

}
