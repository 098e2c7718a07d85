/*
 * Wraps a zxing MultiFormatReader, set up once for QR codes with UTF-8 text, and the vibration for
 * a read. decode binarizes a luminance frame and returns the result or null. CaptureActivity calls
 * it from its single decode thread and reaches vibrate through onDecodeHandled.
 */
package com.dordera.yunniunet.store.Submenu.menu.zxing.decoding;

import android.app.Activity;
import android.content.Context;
import android.os.Vibrator;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

/**
 * Reads QR codes for a capture screen: decodes a camera frame with zxing, and gives the short
 * vibration that tells the user a code was read.
 */
public class ScanHelper {
    private final Activity activity;
    private final MultiFormatReader reader = new MultiFormatReader();

    public ScanHelper(Activity activity) {
        this.activity = activity;
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        // With only QR listed, the reader tries no other barcode types.
        hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.QR_CODE));
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        reader.setHints(hints);
    }

    /**
     * The code in the frame, or null when it holds none.
     */
    public Result decode(LuminanceSource frame) {
        try {
            // decodeWithState keeps the hints set in the constructor instead of setting them again
            // on each call.
            return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(frame)));
        } catch (ReaderException e) {
            // No code, a bad checksum and an unreadable format all count as nothing found.
            return null;
        } finally {
            // Clears reader state after every frame, whether a code was found or not.
            reader.reset();
        }
    }

    public void vibrate() {
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            // One 200 ms pulse; nothing happens when the service is unavailable.
            vibrator.vibrate(200);
        }
    }
}
