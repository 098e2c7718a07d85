/*
 * Yes/no dialog with a custom layout whose message and title are stored by setters and copied into
 * the views in onCreate. Each button calls its optional listener and then dismisses the dialog.
 * Message and title must be set before the first show, because onCreate reads them only then;
 * listeners are read at click time.
 */
package com.dordera.yunniunet.store.common.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dordera.yunniunet.store.R;

public class PromptDialog extends Dialog implements View.OnClickListener {
    private Button noButton;
    private Button yesButton;
    private TextView messageView;
    private TextView titleView;

    private OnNoClickListener noListener;
    private OnYesClickListener yesListener;

    /**
     * Copied into the views only in onCreate, so later calls do not change a dialog already shown.
     */
    private String message;
    private String title;

    public PromptDialog(Context context) {
        super(context, R.style.Theme_dialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.prompt_dialog_layout);

        noButton = findViewById(R.id.deldialog_no);
        yesButton = findViewById(R.id.deldialog_yes);
        messageView = findViewById(R.id.deldialog_message);
        titleView = findViewById(R.id.title);
        // Empty values keep the layout's own text.
        if (!TextUtils.isEmpty(message))
            messageView.setText(message);
        if (!TextUtils.isEmpty(title))
            titleView.setText(title);
        noButton.setOnClickListener(this);
        yesButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.deldialog_no:
                // The listener runs first, then the dialog closes either way.
                if (noListener != null) {
                    this.noListener.onNoClicked();
                }
                dismiss();
                break;
            case R.id.deldialog_yes:
                if (yesListener != null) {
                    this.yesListener.onYesClicked();
                }
                dismiss();
                break;
            default:
                break;
        }
    }


    public interface OnYesClickListener {
        void onYesClicked();
    }

    public interface OnNoClickListener {
        void onNoClicked();
    }

    public void setYesListener(OnYesClickListener yesListener) {
        this.yesListener = yesListener;
    }

    public void setNoListener(OnNoClickListener noListener) {
        this.noListener = noListener;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Overloads Dialog.setTitle for String arguments only; it fills the custom title view rather
     * than the window title.
     */
    public void setTitle(String title) {
        this.title = title;
    }
}
