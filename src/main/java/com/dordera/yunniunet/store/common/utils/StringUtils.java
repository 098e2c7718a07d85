/*
 * Static, stateless string helpers: a password rule check, password encryption into an
 * EncryptionPassWord together with the values needed to rebuild its key, image path completion,
 * and query-string parsing.
 */
package com.dordera.yunniunet.store.common.utils;

import android.text.TextUtils;
import android.util.Base64;

import com.dordera.yunniunet.store.login.entity.EncryptionPassWord;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class StringUtils {

    private static final String IMAGE_BASE = "https://image.example/phpthumb/images/";

    /**
     * 8 to 16 characters with at least two of: digits, letters, other symbols.
     */
    public static boolean isValidPassword(String password) {
        if (password == null || password.length() < 8 || password.length() > 16) {
            return false;
        }
        int kinds = 0;
        if (password.matches(".*[0-9].*")) kinds++;
        if (password.matches(".*[a-zA-Z].*")) kinds++;
        if (password.matches(".*[^0-9a-zA-Z].*")) kinds++;
        // "abcdefgh" has only letters and fails, while "abcd1234" and "abcd!xyz" pass; the length
        // bounds 8 and 16 are inclusive.
        return kinds >= 2;
    }

    /**
     * The password as the server takes it: AES with a key made from the time stamp and a random
     * salt that travel beside it, Base64-encoded.
     */
    public static EncryptionPassWord encryptPassword(String password) {
        String timeStamp = String.valueOf(System.currentTimeMillis());
        // Always six digits, from 100000 to 999999.
        String randomNum = String.valueOf(100000 + new SecureRandom().nextInt(900000));
        try {
            // The key is the first 16 bytes of the SHA-256 digest of the time stamp followed by
            // the six digits, so AES runs with a 128-bit key.
            byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256")
                    .digest((timeStamp + randomNum).getBytes("UTF-8")), 16);
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            String encrypted = Base64.encodeToString(cipher.doFinal(password.getBytes("UTF-8")), Base64.NO_WRAP);
            EncryptionPassWord result = new EncryptionPassWord();
            result.setEncryptionString(encrypted);
            result.setTimeStampStr(timeStamp);
            result.setRandomNumStr(randomNum);
            return result;
        } catch (Exception e) {
            // Any failure, a null password included, reaches the caller as an unchecked
            // IllegalStateException wrapping the cause.
            throw new IllegalStateException(e);
        }
    }

    /**
     * A stored image path as a URL: full URLs stay, relative ones get the image host.
     */
    public static String fullImageUrl(String path) {
        // Null and empty paths come back unchanged, and the "http" prefix also matches https URLs.
        if (TextUtils.isEmpty(path) || path.startsWith("http")) {
            return path;
        }
        return IMAGE_BASE + path;
    }

    /**
     * "k=v&k=v" (anything up to a "?" is dropped) as a map.
     */
    public static Map<String, String> parseQueryString(String text) {
        Map<String, String> map = new LinkedHashMap<>();
        // Without a '?', indexOf gives -1 and the whole text is parsed; a null text throws
        // NullPointerException.
        String query = text.substring(text.indexOf('?') + 1);
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            // Pairs with no '=' or an empty key are skipped, values are not URL-decoded and a
            // repeated key keeps its last value; "x?a=1&b=&=c" gives a→"1", b→"".
            if (eq > 0) {
                map.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return map;
    }
}
