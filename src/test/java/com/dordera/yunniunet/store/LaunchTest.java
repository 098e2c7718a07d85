/*
 * Covers the splash screen that the launch intent opens. With no stored session it moves on to the
 * welcome screen. When the backend reports a newer version, the splash shows an update dialog.
 * Cancelling that dialog either continues or, in forced mode, finishes the app, and confirming it
 * ends in an install intent for a downloaded APK. awaitNextScreen polls because the started intent
 * arrives after an unknown number of looper rounds.
 */
package com.dordera.yunniunet.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.dordera.yunniunet.store.login.FirstActivity;
import com.dordera.yunniunet.store.login.WelcomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class LaunchTest extends AppTestCase {

    private Intent launcherIntent() {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        return RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
    }

    private Intent awaitNextScreen() {
        Intent[] next = new Intent[1];
        // The one-slot array lets the lambda keep the intent it found. nextIntent removes that
        // intent, so it must be captured on the same call that sees it.
        waitUntil(() -> (next[0] = nextIntent()) != null);
        return next[0];
    }

    @Test
    public void launchWithNoStoredUserEndsOnLoginScreen() {
        Intent launcher = launcherIntent();
        assertEquals(FirstActivity.class.getName(), launcher.getComponent().getClassName());
        FirstActivity splash = launch(FirstActivity.class, launcher);
        assertTrue(text(splash, R.id.info_version_textview).startsWith("版本号："));
        assertEquals(WelcomeActivity.class.getName(), awaitNextScreen().getComponent().getClassName());
        // The dialog is still null, so no update dialog was shown on the way to the welcome
        // screen.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void newerVersionShowsUpdateDialogAndLaterGoesOn() {
        backend.setLatestVersion("2", false);
        launch(FirstActivity.class, launcherIntent());
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView info = dialog.findViewById(R.id.app_update_dialog_updateInfoTv);
        assertTrue(info.getText().toString().contains("版本 2"));
        dialog.findViewById(R.id.app_update_dialog_quxiaoBt).performClick();
        assertEquals(WelcomeActivity.class.getName(), awaitNextScreen().getComponent().getClassName());
    }

    @Test
    public void forcedUpdateCancelEndsTheApp() {
        backend.setLatestVersion("2", true);
        FirstActivity splash = launch(FirstActivity.class, launcherIntent());
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        TextView cancel = ShadowDialog.getLatestDialog().findViewById(R.id.app_update_dialog_quxiaoBt);
        // In forced mode the cancel button carries the exit label, so the only way out of the
        // dialog leaves the app.
        assertEquals(" 退 出 ", cancel.getText().toString());
        cancel.performClick();
        assertTrue(splash.isFinishing());
        settle();
        // No next screen after that cancel, so finishing the splash does not also start the
        // welcome screen.
        assertNull(nextIntent());
    }

    @Test
    public void backOnTheSplashBeforeTheUpdateCheckEndsWithoutADialog() {
        backend.setLatestVersion("2", false);
        // Only create runs here, with no settle, so the update check is still pending when the
        // screen finishes.
        FirstActivity splash = Robolectric.buildActivity(FirstActivity.class, launcherIntent()).create().get();
        // back before the check answers, on a platform where back finishes the task's root screen
        splash.finish();
        settle();
        // After the pending answer arrives for the finished screen, it neither shows a dialog nor
        // starts another screen.
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(nextIntent());
    }

    @Test
    public void confirmingTheUpdateDownloadsAndInstallsTheApk() {
        backend.setLatestVersion("2", false);
        launch(FirstActivity.class, launcherIntent());
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.app_update_dialog_querenBt).performClick();
        Intent install = awaitNextScreen();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertNotNull(install.getData());
        // The data path names a local, non-empty file, which shows the APK was fetched before the
        // view intent was sent.
        assertTrue(new java.io.File(install.getData().getPath()).length() > 0);
    }
}
