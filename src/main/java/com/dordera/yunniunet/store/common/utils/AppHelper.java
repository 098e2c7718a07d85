/*
 * Groups small static helpers that share no state. The QR helpers chain: createQrCode draws a
 * square black-on-white code with the highest error correction at two thirds of the screen width,
 * and overlayBitmap can then cover its centre with an image on a copy while the code stays
 * readable.
 */
package com.dordera.yunniunet.store.common.utils;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.EnumMap;
import java.util.Map;

import cn.jpush.android.api.JPushInterface;

public class AppHelper {

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No connectivity service or no active network counts as offline.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void hideKeyboard(Activity activity) {
        View focus = activity.getCurrentFocus();
        // With nothing focused there is no window token, so the keyboard is left alone.
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    public static int dpToPx(Context context, float dp) {
        // Adding 0.5 rounds to the nearest pixel: at density 1.5, 3 dp gives 4.5 + 0.5 = 5 px, and
        // 10 dp gives 15.5, truncated to 15.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static void cancelAllNotifications(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancelAll();
        }
        JPushInterface.clearAllNotifications(context);
    }

    /**
     * A QR code of the content, two thirds of the screen width wide.
     */
    public static Bitmap createQrCode(Context context, String content) throws WriterException {
        // On a screen 1080 px wide this is 720 px square.
        int size = context.getResources().getDisplayMetrics().widthPixels * 2 / 3;
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        // Level H recovers the most damaged data, so a centre image from overlayBitmap can cover
        // part of the code and it still reads.
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
        // A one-module quiet zone keeps the code close to the bitmap edge.
        hints.put(EncodeHintType.MARGIN, 1);
        BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints);
        int[] pixels = new int[size * size];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                // BitMatrix is indexed (x, y) while pixels is row-major, hence y * size + x.
                pixels[y * size + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, size, 0, 0, size, size);
        return bitmap;
    }

    /**
     * Draws center, at most a fifth of base's width, in the middle of a copy of base.
     */
    public static Bitmap overlayBitmap(Bitmap base, Bitmap center) {
        // A mutable copy, so base is left unchanged and the canvas can draw on the result.
        Bitmap result = base.copy(Bitmap.Config.ARGB_8888, true);
        if (center == null) {
            return result;
        }
        // The side is the smaller of a fifth of base's width and the image's own width: base 720
        // with a 300 px image gives 144, while a 100 px image stays 100. The image is scaled
        // square, so a non-square one is stretched.
        int side = Math.min(base.getWidth() / 5, Math.max(center.getWidth(), 1));
        Bitmap logo = Bitmap.createScaledBitmap(center, side, side, true);
        Canvas canvas = new Canvas(result);
        // Offsets centre it: on a 720 px square base with side 144, (720 - 144) / 2 = 288 on each
        // axis.
        canvas.drawBitmap(logo, (base.getWidth() - side) / 2f, (base.getHeight() - side) / 2f, null);
        return result;
    }
}
