package com.dordera.yunniunet.store.common.utils;

import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 保留两位小数
 */

public class DecimalInputFilter implements InputFilter {
    /**
     * Matches a run of digits with at most one dot, including the empty string.
     */
    Pattern pattern = Pattern.compile("[0-9]*\\.?[0-9]*");

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String sourceText = source.toString();
        String destText = dest.toString();
        //验证删除等按键
        if (TextUtils.isEmpty(sourceText)) {
            return "";
        }
        Matcher matcher = pattern.matcher(source);
        //已经输入小数点的情况下，只能输入数字
        if (destText.contains(".")) {
            if (!matcher.matches()) {
                return "";
            } else {
                if (sourceText.contains(".")) {
                    return "";
                }
            }
            //验证小数位精度是否正确
            //插入位置到小数点的距离
            int beforeLength = dend - dest.toString().indexOf(".");
            if (beforeLength > 2) {
                return dest.subSequence(dstart, dend);
            }
        } else {
            if (!matcher.matches()) {
                return "";
            } else {
                // A lone dot is refused, also where it would replace the whole text.
                if (".".equals(sourceText) && destText.length() == dend - dstart) {
                    return "";
                }
            }
        }
        // Tests destText+source appended at the end, whatever the insertion point. Over 10000 is
        // refused, keeping the replaced span; otherwise the source replaces it.
        if (Double.parseDouble(destText + sourceText) > 10000) {
            return dest.subSequence(dstart, dend);
        } else {
            return sourceText;
        }
    }
}
