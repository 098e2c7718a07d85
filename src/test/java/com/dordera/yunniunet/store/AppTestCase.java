/*
 * Each test gets its own backend, started in @Before. Its address goes into the store.server
 * property, which is cleared again in @After, so no test sees another's data. Subclasses seed a
 * logged-in session with logInAsOwner, open screens with launch, and follow navigation with next
 * or nextIntent. launch and tap always end with settle, so replies and timers posted to the main
 * looper have run before the caller asserts. waitUntil is the bounded form for work whose length
 * varies.
 */
package com.dordera.yunniunet.store;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dordera.yunniunet.store.common.utils.UserPrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;

import stubserver.Backend;

/**
 * Base of the app's tests: a fresh backend stand-in per test, the app pointed at it through the
 * store.server setting, and the moves a user makes (type, tap, follow to the next screen).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    /** The seeded owner: phone, password, uid (also the bsId of the owner's first store). */
    protected static final String OWNER_TEL = "13800000000";
    protected static final String OWNER_PASSWORD = "abc12345";
    protected static final String OWNER_UID = "10001";

    protected Backend backend;

    @Before
    public void startBackend() throws Exception {
        backend = new Backend();
        System.setProperty("store.server", backend.start());
    }

    @After
    public void stopBackend() {
        backend.stop();
        System.clearProperty("store.server");
    }

    /** The session a password log-in of the seeded owner leaves behind. */
    protected void logInAsOwner() {
        // The tokens come from the backend itself, so requests that carry them pass its checks
        // without going through a log-in screen.
        Map<String, Object> tokens = backend.issueTokens(OWNER_UID);
        UserPrefs prefs = UserPrefs.getInstance();
        prefs.setAccessToken((String) tokens.get("access_token"));
        prefs.setRefreshToken((String) tokens.get("refresh_token"));
        prefs.setUserId(OWNER_UID);
        prefs.setBsId(OWNER_UID);
        prefs.setEmployeesId("");
        prefs.setUserName(OWNER_TEL);
        prefs.setUserTel(OWNER_TEL);
        prefs.setStoreName("云牛小店");
    }

    protected <T extends Activity> T launch(Class<T> type) {
        return launch(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    protected <T extends Activity> T launch(Class<T> type, Intent intent) {
        // setup runs create, start, resume and makes the window visible. settle then lets the
        // screen's first server calls answer before the activity is handed back.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return activity;
    }

    /** Builds and shows the screen that was started last (by any screen), or fails. */
    protected Activity next() {
        Application app = RuntimeEnvironment.getApplication();
        // This call consumes the intent, so a second call without a new start gets null and fails.
        Intent intent = shadowOf(app).getNextStartedActivity();
        if (intent == null) {
            fail("no screen was started");
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return launch(type, intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The intent of the screen that was started last, without building it. */
    protected Intent nextIntent() {
        // This also consumes the intent, so a later next() will not see the same screen.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Runs the main thread (and its timers) until the condition holds, or fails after 10 s. */
    protected void waitUntil(Callable<Boolean> condition) {
        // The deadline is in wall-clock time, not looper time. The condition is checked before the
        // first idle, so a condition that already holds returns at once without running the
        // looper.
        long end = System.currentTimeMillis() + 10000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    fail("timed out waiting");
                }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(10);
            }
        } catch (Exception e) {
            // This wraps anything the condition throws, and an interrupted sleep, as a test
            // failure. The AssertionError from fail is an Error, not an Exception, so it passes
            // through unwrapped.
            throw new AssertionError(e);
        }
    }

    /** Lets the pending server calls and timers of the next few seconds run. */
    protected void settle() {
        // It always runs a fixed 30 rounds, giving 3 s of looper time and roughly 450 ms of real
        // time for network threads to post back. A reply slower than that needs waitUntil.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(15);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * This only sets the text and does not settle. Work that typing schedules runs at the next tap
     * or settle.
     */
    protected void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected void tap(Activity activity, int id) {
        View view = activity.findViewById(id);
        // performClick returns even when the view has no click listener. The settle that follows
        // lets the click's server call and any screen change happen before the caller checks.
        view.performClick();
        settle();
    }

    protected String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected String lastToast() {
        // Returns the text of the latest toast shown since the last ShadowToast.reset, or null if
        // there was none.
        return ShadowToast.getTextOfLatestToast();
    }
}
