/*
 * Keeps only the "resultStatus" entry of a payment result map, set once in the constructor and
 * read through a getter.
 */
package com.dordera.yunniunet.store.Submenu.menu.dmoneymanager.entity;

import java.util.Map;

/**
 * The result map of Alipay's PayTask.payV2, read by its "resultStatus": "9000" paid, "8000" being
 * confirmed, anything else not paid.
 */
public class PayResult {
    private String resultStatus;

    /**
     * A null map leaves resultStatus null, so a check such as "9000".equals(getResultStatus())
     * treats it as not paid.
     */
    public PayResult(Map<String, String> rawResult) {
        if (rawResult != null) {
            resultStatus = rawResult.get("resultStatus");
        }
    }

    public String getResultStatus() {
        return resultStatus;
    }
}
