/*
 * Shows a 24-hour TimePicker in a dialog built from time_layout and writes the chosen time into
 * the TextView given to the constructor. One click listener serves both buttons and tells them
 * apart by id. The picker is looked up only in onCreate, so it exists only once the dialog has
 * been shown.
 */
package com.dordera.yunniunet.store.common.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.TimePicker;

import com.dordera.yunniunet.store.R;

import java.util.Locale;

/**
 * 时间选择器，类似于DatePickerDialog
 */

public class TimePickerDialog extends Dialog implements View.OnClickListener {

    private TimePicker timePicker;
    private TextView timeTextView;

    /**
     * The confirmed time is written into textView as HH:mm (24-hour, zero padded), and the dialog
     * closes itself.
     */
    public TimePickerDialog(Context context, TextView textView) {
        super(context, R.style.Theme_dialog1);
        this.timeTextView = textView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.time_layout);
        timePicker = findViewById(R.id.tp_tl);
        // In 24-hour mode the hour read back on confirm runs from 0 to 23.
        timePicker.setIs24HourView(true);
        Button confirmButton = findViewById(R.id.bt_tl);
        Button cancelButton = findViewById(R.id.bt_tl_c);
        cancelButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_tl:    //确定按钮
                // Locale.CHINA fixes the digits used, and %02d pads both parts, so 9 hours 5
                // minutes becomes "09:05".
                timeTextView.setText(String.format(Locale.CHINA, "%02d:%02d",
                        timePicker.getCurrentHour(), timePicker.getCurrentMinute()));
                dismiss();
                break;
            case R.id.bt_tl_c:  //取消按钮
                // Cancel closes the dialog and leaves the TextView as it was.
                dismiss();
                break;
            default:
                break;
        }
    }
}
