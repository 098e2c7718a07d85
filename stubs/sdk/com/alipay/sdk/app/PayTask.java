// Stand-in for the Alipay SDK's payment task (billing, which can't be had here). It answers every
// payment as cancelled by the user (resultStatus "6001"); only a test's own call to
// answerPaidForTest(true) makes it answer paid (resultStatus "9000").
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

    private static volatile boolean answerPaid;

    public PayTask(Activity activity) {
    }

    /** For a test only: whether the following payments are answered paid. Nothing in the app calls it. */
    public static void answerPaidForTest(boolean paid) {
        answerPaid = paid;
    }

    /**
     * Answers at once and shows no payment screen, ignoring showPayLoading, whereas the Alipay SDK
     * blocks this call while the user pays.
     */
    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        Map<String, String> result = new HashMap<>();
        if (answerPaid) {
            result.put("resultStatus", "9000");
            result.put("result", orderInfo);
            result.put("memo", "");
        } else {
            result.put("resultStatus", "6001");
            result.put("result", "");
            result.put("memo", "用户取消");
        }
        return result;
    }
}
