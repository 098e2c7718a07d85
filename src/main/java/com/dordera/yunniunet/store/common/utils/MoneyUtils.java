/*
 * Converts amount strings with BigDecimal, so no floating-point rounding enters the amounts.
 */
package com.dordera.yunniunet.store.common.utils;

import android.text.TextUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Amounts travel in fen (1/100 yuan) as strings and are shown in yuan.
 */
public class MoneyUtils {

    /** Fen to yuan with two decimals, "0.00" for an empty or unreadable amount. */
    public static String formatYuan(String fen) {
        // HALF_UP only matters for fractional fen: "1234" gives "12.34" and "5" gives "0.05".
        return toYuan(fen).setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    /** Fen to yuan without trailing zeros, such as "12" or "12.5". */
    public static String fenToYuan(String fen) {
        BigDecimal yuan = toYuan(fen).stripTrailingZeros();
        // "1200" strips to 1.2E+1, which toPlainString prints as "12"; any zero amount prints "0".
        return yuan.signum() == 0 ? "0" : yuan.toPlainString();
    }

    /** Yuan as typed to whole fen. */
    public static String yuanToFen(String yuan) {
        if (TextUtils.isEmpty(yuan)) {
            return "0";
        }
        // Rounds to whole fen: "12.345" becomes 1234.5 and then "1235". Text that is not a number
        // throws NumberFormatException.
        return new BigDecimal(yuan.trim()).movePointRight(2).setScale(0, RoundingMode.HALF_UP).toPlainString();
    }

    private static BigDecimal toYuan(String fen) {
        try {
            return new BigDecimal(fen.trim()).movePointLeft(2);
        } catch (RuntimeException e) {
            return BigDecimal.ZERO;
        }
    }
}
