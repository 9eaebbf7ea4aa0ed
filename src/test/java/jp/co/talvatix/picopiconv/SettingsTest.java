/*
 * Drives the settings screen as a user reaches it from the main screen. openSettings launches
 * MainActivity, sizes its surface to 720 x 1280 px, taps the settings button and builds
 * SettingsActivity from the intent the main screen started for a result. It also sets main and
 * view, which the tests read later, so each test calls it first. find and click reach preferences
 * through the PreferenceFragment in android.R.id.content and call their click listeners directly.
 */
package jp.co.talvatix.picopiconv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import jp.co.talvatix.picopiconv.view.MainView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private MainActivity main;
    private MainView view;

    /** Starts the app, taps the settings button and opens the screen it asks for. */
    private SettingsActivity openSettings() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        view = TestSupport.mainView(main);
        TestSupport.surface(view, 720, 1280);
        // widthDP depends on the density, so the tap is placed 40 dp in from the right edge,
        // inside the settings button.
        TestSupport.tap(view, view.getWidthDP() - 40, 40);
        // peek leaves the intent queued; the history test later takes it off with
        // getNextStartedActivityForResult to send a result back.
        Intent intent = shadowOf(main).peekNextStartedActivityForResult().intent;
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    private static Preference find(SettingsActivity settings, String key) {
        PreferenceFragment fragment =
                (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        return fragment.findPreference(key);
    }

    private static void click(SettingsActivity settings, String key) {
        Preference preference = find(settings, key);
        // A missing key or listener gives null here, and the test fails with an exception rather
        // than an assertion.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
    }

    @Test
    public void settingsOpenPagesShareAndShowVersion() {
        SettingsActivity settings = openSettings();

        click(settings, "support_manual");
        Intent manual = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, manual.getAction());
        assertEquals(settings.getString(R.string.manual_url), manual.getDataString());

        click(settings, "support_review");
        Intent review = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, review.getAction());
        assertEquals(settings.getString(R.string.google_play_url), review.getDataString());

        click(settings, "share_app");
        Intent share = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals(settings.getString(R.string.google_play_url), share.getStringExtra(Intent.EXTRA_TEXT));

        // versionName and versionCode of the manifest.
        assertEquals("1.0 (1)", find(settings, "support_version").getSummary());
    }

    @Test
    public void clearHistoryAsksAndClearsOnYesOnly() {
        // Stored through the application before openSettings, so the history MainActivity loads
        // already holds one sound.
        new SoundSettings(RuntimeEnvironment.getApplication()).addSound(
                RuntimeEnvironment.getApplication(), "content://media/a.wav", "A(00:01)");
        SettingsActivity settings = openSettings();
        SoundSettings history = main.getHistory();

        click(settings, "init_history");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Negative first: the sound must survive a No.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs the work the click posted to the main looper before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(history.hasSounds(main));

        click(settings, "init_history");
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(history.hasSounds(main));

        // Back in the main screen the history button no longer opens a dialog.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        // Takes the queued settings intent and answers it with RESULT_CANCELED, so the main screen
        // carries on as it does after settings closes.
        shadowOf(main).receiveResult(intent, Activity.RESULT_CANCELED, null);
        // Clears the recorded dialogs, so the null below can only mean the tap opened none.
        ShadowAlertDialog.reset();
        // 164, 40 dp lies inside historyButton, which StartTest places at 136, 16 dp.
        TestSupport.tap(view, 164, 40);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
