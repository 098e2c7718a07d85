/*
 * Runs a full cold start of the app under Robolectric with native graphics. First a local backend
 * is started and its address is put in the store.server system property. Then the app's launch
 * intent is built into an activity and the main looper is advanced for a few seconds. Any activity
 * that screen starts becomes the next one to build. When a settled screen starts nothing more, the
 * visible texts of that last screen are printed and its decor view is drawn into a PNG. The
 * backend is stopped in finally, even when building a screen throws.
 */
package com.dordera.yunniunet.store;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

import stubserver.Backend;

/**
 * The app's start (README): the backend stand-in, then the launcher intent, following each screen
 * the app opens; prints the texts of the screen it ends on and saves it as target/screen.png.
 * Run: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Backend backend = new Backend();
        // The property is set before any activity is built, so the app's first request already
        // sees this backend's address.
        System.setProperty("store.server", backend.start());
        try {
            String pkg = RuntimeEnvironment.getApplication().getPackageName();
            Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
            Activity screen = null;
            // If the package has no launch intent, screen stays null and reading its window below
            // throws a NullPointerException.
            while (intent != null) {
                screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
                // There are 40 rounds of 100 ms of looper time plus a 60 ms real sleep. That gives
                // about 4 s of scheduled work and 2.4 s of wall time for background threads to
                // post their replies.
                for (int i = 0; i < 40; i++) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                    Thread.sleep(60);
                }
                // getNextStartedActivity removes the intent it returns, so no screen is built
                // twice. A null result ends the walk.
                intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
            View root = screen.getWindow().getDecorView();
            System.out.println("Screen: " + screen.getClass().getSimpleName());
            printTexts(root);
            // Math.max keeps both sides at 1 or more, because createBitmap rejects a zero width or
            // height, as an unlaid-out decor view would have.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Saved target/screen.png");
        } finally {
            backend.stop();
        }
    }

    /**
     * Walks the view tree depth-first in child order. Any view that is not VISIBLE is skipped
     * together with its whole subtree. A text view prints its text, or its hint when the text is
     * empty, and one with neither prints nothing.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                System.out.println("  " + shown);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
