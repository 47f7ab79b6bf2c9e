/*
 * Tests SettingsActivity opened from the main screen's Settings button, reading results from the
 * default SharedPreferences. It covers the offset slider's label and stored fraction, the auto
 * checkbox stopping a calibration, and a calibration over an audio file whose per-band floors
 * MainActivity loads on resume. It also checks that edits are saved only on back and that the
 * image opens a browser.
 */
package com.zenletro.musicstrobe;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    private ActivityController<SettingsActivity> controller;
    private SettingsActivity settings;

    /** Opens the settings as the main screen's Settings button does. */
    private ActivityController<MainActivity> openSettings() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.settingsBtn).performClick();
        // The settings activity is built from the exact intent MainActivity started, so whatever
        // that intent carries reaches it.
        controller = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup();
        settings = controller.get();
        return main;
    }

    @After
    public void noAudio() {
        System.clearProperty("musicstrobe.audio");
    }

    @Test
    public void offsetSliderShowsAndStoresThePercent() {
        openSettings();
        TextView label = settings.findViewById(R.id.senseLevelTV);
        assertEquals("BackGround Level Offset: 50%", label.getText().toString());
        ((SeekBar) settings.findViewById(R.id.senseLevelSB)).setProgress(75);
        assertEquals("Background Level Offset:75%", label.getText().toString());
        settings.onBackPressed();
        // Progress 75 is stored as the fraction 0.75, and only once back is pressed.
        assertEquals(.75f, prefs.getFloat("silenceOffset", 0), 0);
    }

    @Test
    public void autoCheckboxFlipsAndStopsACalibration() {
        openSettings();
        CheckBox auto = settings.findViewById(R.id.silenceAutoCheckBox);
        Button calibrate = settings.findViewById(R.id.calibrateBtn);
        ProgressBar bar = settings.findViewById(R.id.calibrateProgressBar);
        assertTrue(auto.isChecked());
        calibrate.performClick();
        // After 100 ms the running calibration has moved the progress bar.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(bar.getProgress() > 0);
        auto.performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2));
        // Unchecking auto resets the bar to 0 and the button text within 2 ms.
        assertEquals(0, bar.getProgress());
        assertEquals("Calibrate", calibrate.getText().toString());
        settings.onBackPressed();
        // The stopped calibration stores no silenceCalibrated key, yet the unchecked box is saved
        // and shows as unchecked on reopening.
        assertFalse(prefs.contains("silenceCalibrated"));
        openSettings();
        assertFalse(((CheckBox) settings.findViewById(R.id.silenceAutoCheckBox)).isChecked());
    }

    @Test
    public void calibrationStoresEachBandsSecondLargestReadingForTheMainScreen() throws IOException {
        ActivityController<MainActivity> main = openSettings();
        MainActivityTest.pcm("window", .25f);
        // This reads the one-window file at 0.25. That is the expected floor, because in the
        // calibration file below the largest window is 0.5 and the second largest is 0.25.
        float[] secondLargest = settings.getVolumes();
        // The file holds 401 windows, one more than the 400 the progress bar reaches.
        float[] windows = new float[401];
        Arrays.fill(windows, .1f);
        windows[0] = .25f;
        windows[1] = .5f;
        MainActivityTest.pcm("calibration", windows);
        Button calibrate = settings.findViewById(R.id.calibrateBtn);
        calibrate.performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        // A second tap while it runs leaves the running calibration to finish on its own steps.
        calibrate.performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(698));
        // At 100 + 698 = 798 ms the button is still blank, and by 802 ms it reads Calibrate again,
        // so the run ends between the two.
        assertEquals("", calibrate.getText().toString());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(4));
        assertEquals("Calibrate", calibrate.getText().toString());
        assertEquals(400, ((ProgressBar) settings.findViewById(R.id.calibrateProgressBar)).getProgress());
        settings.onBackPressed();
        assertTrue(prefs.getBoolean("silenceCalibrated", false));
        // Pausing and resuming runs MainActivity.onResume, which copies the stored floors into its
        // AudioProcessor.
        main.pause().resume();
        AudioProcessor ap = main.get().ap;
        assertTrue(ap.hasBeenCalibrated);
        for (int band = 0; band < 8; band++) {
            assertEquals(secondLargest[band], prefs.getFloat("silence" + band, -1), 0);
            assertEquals(secondLargest[band], ap.fCalibratedSilenceValues[band], 0);
        }
    }

    @Test
    public void backSavesTheEditsAndLeavingAnotherWayDoesNot() {
        openSettings();
        ((SeekBar) settings.findViewById(R.id.senseLevelSB)).setProgress(20);
        settings.findViewById(R.id.silenceAutoCheckBox).performClick();
        // Leaving through pause, stop and destroy writes nothing at all.
        controller.pause().stop().destroy();
        assertTrue(prefs.getAll().isEmpty());
        openSettings();
        ((SeekBar) settings.findViewById(R.id.senseLevelSB)).setProgress(20);
        settings.findViewById(R.id.silenceAutoCheckBox).performClick();
        settings.onBackPressed();
        assertEquals(.2f, prefs.getFloat("silenceOffset", 0), 0);
        // The box starts checked, so one click stores autoSiOn as false.
        assertFalse(prefs.getBoolean("autoSiOn", true));
    }

    @Test
    public void superpoweredLinkOpensTheBrowser() {
        openSettings();
        // The image starts an ACTION_VIEW intent for the library's website.
        settings.findViewById(R.id.superpoweredImage).performClick();
        Intent browser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.superpowered.com", browser.getDataString());
    }
}
