/*
 * Dialog with a date picker, limited to the span from now to one year ahead, that writes the
 * chosen date into a TextView given at construction. onCreate inflates the layout and sets the
 * range. Confirm notifies an optional listener and then sets the text; cancel dismisses the
 * dialog.
 */
package com.dordera.yunniunet.store.common.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import com.dordera.yunniunet.store.R;

import java.util.Calendar;
import java.util.Date;

/**
 * 时间选择器，类似于DatePickerDialog
 */

public class DatePickerDialog extends Dialog implements View.OnClickListener {

    private Button confirmButton;
    private Button cancelButton;
    private DatePicker datePicker;
    private TextView dateTextView;

    public DatePickerDialog(Context context, TextView textView) {
        super(context, R.style.Theme_dialog1);
        this.dateTextView = textView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.date_layout);
        confirmButton = findViewById(R.id.bt_dl);
        datePicker = findViewById(R.id.dp_al);

        Date date = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.YEAR, 1);
        //最小日期
        datePicker.setMinDate(date.getTime() - 1000);
        //最大日期是现在后一年
        datePicker.setMaxDate(calendar.getTime().getTime());

        cancelButton = findViewById(R.id.bt_dl_c);
        cancelButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_dl:    //确定按钮
                if (listener != null) {
                    listener.onDateSelected();
                }
                // DatePicker months are 0-based, hence the +1, and there is no zero padding, so
                // March 7 comes out as year-3-7. Confirm does not dismiss the dialog, and the
                // listener runs before the text is written.
                dateTextView.setText(datePicker.getYear() + "-" + (datePicker.getMonth() + 1) + "-" + datePicker.getDayOfMonth());
                break;
            case R.id.bt_dl_c:  //取消按钮
                dismiss();
                break;
            default:
                break;
        }
    }

    /**
     * Optional; when null, the callback is skipped.
     */
    private OnDateSelectedListener listener;

    public interface OnDateSelectedListener {
        void onDateSelected();
    }

    public void setOnDateSelectedListener(OnDateSelectedListener listener) {
        this.listener = listener;
    }
}
