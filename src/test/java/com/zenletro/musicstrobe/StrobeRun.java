package com.zenletro.musicstrobe;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import java.io.File;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start example, run by the README's start command and not by the plain test run: starts
 * MainActivity under Robolectric, taps LED, Screen flash and Start, plays the file that
 * -Dmusicstrobe.audio names (3 s of silence when none) and prints each change of the LED.
 */
@RunWith(RobolectricTestRunner.class)
public class StrobeRun {
    @Test
    public void run() {
        String audio = System.getProperty("musicstrobe.audio");
        long ticks = audio == null ? 150 : new File(audio).length() / (2 * 882);
        ShadowChoreographer.setPaused(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("MainActivity started, audio: " + (audio == null ? "none (silence)" : audio));
        activity.findViewById(R.id.ledCheckBox).performClick();
        activity.findViewById(R.id.screenFlashCheckBox).performClick();
        activity.findViewById(R.id.startStopBtn).performClick();
        CameraHelper helper = activity.looper.cameraHelper;
        Camera camera = helper.camera;
        MainActivityTest.separateOffParams(helper);
        ShadowLooper strobe = shadowOf(activity.handlerThread.getLooper());
        String torch = null;
        for (long tick = 1; tick <= ticks; tick++) {
            strobe.idleFor(Duration.ofMillis(20));
            shadowOf(getMainLooper()).idle();
            if (!camera.getParameters().getFlashMode().equals(torch)) {
                torch = camera.getParameters().getFlashMode();
                System.out.printf("%6d ms  LED %s%n", tick * 20, torch.equals("torch") ? "on" : "off");
            }
        }
        activity.findViewById(R.id.startStopBtn).performClick();
        strobe.idleFor(Duration.ofMillis(20));
        System.out.println("Stopped: LED " + camera.getParameters().getFlashMode()
                + ", camera released: " + shadowOf(camera).isReleased());
    }
}
