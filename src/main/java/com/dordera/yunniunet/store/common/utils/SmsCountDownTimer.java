/*
 * Counts down sixty seconds in one-second ticks on a button, disabling it and showing the seconds
 * left. It then re-enables the button and restores the text it had when the timer was built;
 * nothing happens until the caller starts the timer.
 */
package com.dordera.yunniunet.store.common.utils;

import android.os.CountDownTimer;
import android.widget.Button;

/**
 * Keeps the "get code" button disabled for 60 seconds after a code is sent, counting down on it.
 */
public class SmsCountDownTimer extends CountDownTimer {

    private final Button button;
    private final CharSequence originalText;

    public SmsCountDownTimer(Button button) {
        super(60000, 1000);
        this.button = button;
        this.originalText = button.getText();
    }

    @Override
    public void onTick(long millisUntilFinished) {
        button.setEnabled(false);
        // Integer division truncates, so 59999 ms left shows 59.
        button.setText(millisUntilFinished / 1000 + "秒后重发");
    }

    @Override
    public void onFinish() {
        button.setEnabled(true);
        button.setText(originalText);
    }
}
