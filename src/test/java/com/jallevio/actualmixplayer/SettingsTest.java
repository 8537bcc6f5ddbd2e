/*
 * Checks the settings menu and the start-up prompts: the sound effects dialog, the battery
 * optimisation dialog, the rate prompt and the storage permission flow. Effect settings are
 * written to the activity's preferences and applied to the service's Equalizer and
 * LoudnessEnhancer once its starts are delivered. The rate prompt depends on FIRST_HIT_DATE in the
 * myOptions preferences at launch. shownDialogsTitled counts every dialog shown so far under a
 * title, which is how the tests check that a prompt came up once across several launches.
 */
package com.jallevio.actualmixplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.widget.SeekBar;
import android.widget.Switch;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends AppTestBase {

    /**
     * Counts over all dialogs shown during the test, including those of activities already
     * destroyed; each shown dialog is cast to AlertDialog.
     */
    private int shownDialogsTitled(String title) {
        int count = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (title.contentEquals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) count++;
        }
        return count;
    }

    @Test
    public void equalizerSwitchesAndSeekBarsAreStoredAndApplied() throws Exception {
        seedList();
        launch();
        click(R.id.b_pp);

        shadowOf(activity).clickMenuItem(R.id.menu_equalizer);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Robolectric's Equalizer offers no presets, so the dialog shows its controls disabled;
        // the clicks below reach the app's own listeners all the same.
        Switch equalizer = dialog.findViewById(R.id.switch1);
        Switch loudness = dialog.findViewById(R.id.switch2);
        SeekBar loudnessBar = dialog.findViewById(R.id.seekBarLoudness);

        // Each switch click turns its effect on in the preferences.
        equalizer.performClick();
        loudness.performClick();
        loudnessBar.setProgress(600);
        // setProgress does not call onStopTrackingTouch, where the value is taken, so the test
        // calls the listener directly.
        shadowOf(loudnessBar).getOnSeekBarChangeListener().onStopTrackingTouch(loudnessBar);
        ((Switch) dialog.findViewById(R.id.switch3)).performClick();
        ((Switch) dialog.findViewById(R.id.switch4)).performClick();
        SeekBar bassBoostBar = dialog.findViewById(R.id.seekBarBassBoost);
        bassBoostBar.setProgress(300);
        shadowOf(bassBoostBar).getOnSeekBarChangeListener().onStopTrackingTouch(bassBoostBar);
        SeekBar virtualizerBar = dialog.findViewById(R.id.seekBarVirtualizer);
        virtualizerBar.setProgress(200);
        shadowOf(virtualizerBar).getOnSeekBarChangeListener().onStopTrackingTouch(virtualizerBar);
        // Delivers the effect changes sent to the service so they can be checked on its effects.
        deliverServices();

        assertTrue(activity.preferences.getBoolean("equalizerOn", false));
        assertTrue(activity.preferences.getBoolean("loudnessOn", false));
        assertTrue(activity.preferences.getBoolean("bassboostOn", false));
        assertTrue(activity.preferences.getBoolean("virtualizerOn", false));
        assertEquals(600, activity.preferences.getInt("seekbarPos", 0));
        assertEquals(300, activity.preferences.getInt("seekbarBassBoostPos", 0));
        assertEquals(200, activity.preferences.getInt("seekbarVirtualizerPos", 0));
        assertTrue(service.equalizer.getEnabled());
        assertTrue(service.loudnessEnhancer.getEnabled());
        // The loudness bar's 600 is applied as the target gain.
        assertEquals(600f, service.loudnessEnhancer.getTargetGain(), 0f);

        equalizer.performClick();
        loudness.performClick();
        deliverServices();
        // Switching off removes the key instead of storing false.
        assertFalse(activity.preferences.contains("equalizerOn"));
        assertFalse(activity.preferences.contains("loudnessOn"));
        assertFalse(service.equalizer.getEnabled());
        assertFalse(service.loudnessEnhancer.getEnabled());
    }

    @Test
    public void batteryDialogOpensTheSystemSettings() throws Exception {
        launch();

        shadowOf(activity).clickMenuItem(R.id.menu_settings);
        // Positive opens the system's battery optimisation settings; the negative button below
        // opens the application settings.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        shadowOf(activity).clickMenuItem(R.id.menu_settings);
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void rateLaterAndNever() throws Exception {
        launch();

        shadowOf(activity).clickMenuItem(R.id.rateapp);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store page URI carries the app's package name.
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=" + app.getPackageName()), store.getData());
        assertTrue(activity.preferences.getBoolean("RATED", false));

        // FIRST_HIT_DATE is zeroed first, so the check after Later proves it wrote the current
        // time.
        activity.preferences.edit().putLong("FIRST_HIT_DATE", 0).apply();
        shadowOf(activity).clickMenuItem(R.id.rateapp);
        clickDialogButton(DialogInterface.BUTTON_NEUTRAL);
        // Later resets the first-hit date to now, within a minute.
        assertTrue(System.currentTimeMillis() - activity.preferences.getLong("FIRST_HIT_DATE", 0) < 60000);

        shadowOf(activity).clickMenuItem(R.id.rateapp);
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.preferences.getBoolean("NEVER_RATE", false));
    }

    @Test
    public void ratePromptShowsAtStartOnceThirtyDaysHavePassed() throws Exception {
        String title = app.getString(R.string.rateapp_1);
        // 29 days ago is short of the 30-day mark, so this launch shows no prompt.
        app.getSharedPreferences("myOptions", Context.MODE_PRIVATE).edit()
                .putLong("FIRST_HIT_DATE", System.currentTimeMillis() - 29L * 24 * 60 * 60 * 1000).apply();
        launch();
        assertEquals(0, shownDialogsTitled(title));
        // The activity is destroyed so the next launch builds a fresh one that checks again.
        controller.pause().stop().destroy();

        app.getSharedPreferences("myOptions", Context.MODE_PRIVATE).edit()
                .putLong("FIRST_HIT_DATE", System.currentTimeMillis() - 31L * 24 * 60 * 60 * 1000).apply();
        launch();
        // At 31 days the prompt appears once.
        assertEquals(1, shownDialogsTitled(title));
        controller.pause().stop().destroy();

        launch();
        // The count stays at 1, so the third launch shows no second prompt.
        assertEquals(1, shownDialogsTitled(title));
    }

    @Test
    public void grantedPermissionShowsTheBatteryDialogOnTheFirstStartOnly() throws Exception {
        // With storage permission granted, the battery dialog shows on the first launch and not on
        // the second.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        launch();
        idle(2000);
        assertEquals(1, shownDialogsTitled("Fix the Doze Mode"));
        controller.pause().stop().destroy();

        launch();
        idle(2000);
        assertEquals(1, shownDialogsTitled("Fix the Doze Mode"));
    }

    @Test
    public void deniedPermissionWarnsAndShowsTheBatteryDialogOnTheFirstStartOnly() throws Exception {
        launch();
        idle(1000);
        // Without the permission, the launch requests READ_EXTERNAL_STORAGE.
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // The denial is fed back by hand under the request code the activity used.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        idle(1000);

        assertEquals("You may not be able to play music if you do not allow files access.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, shownDialogsTitled("Fix the Doze Mode"));
        controller.pause().stop().destroy();

        launch();
        idle(1000);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        idle(1000);
        // A second denial shows a second toast, yet the battery dialog still appears only once.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(1, shownDialogsTitled("Fix the Doze Mode"));
    }
}
