/*
 * Drives MainActivity under Robolectric on synthetic audio. pcm writes a 16-bit file and names it
 * in the musicstrobe.audio property. tick advances the strobe HandlerThread by one 20 ms step,
 * drains the main looper, and returns the camera's flash mode. The choreographer is paused so that
 * time moves only through tick. Tests cover startup wiring, LED strobing on beats, stop and
 * restart, meter drawing with screen flash, and the Settings button.
 */
package com.zenletro.musicstrobe;

import static org.junit.Assert.*;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.widget.Button;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
    private MainActivity activity;

    /** Writes 16-bit PCM, one 20 ms window per amplitude, of a 450 Hz sine (9 whole cycles a window). */
    static void pcm(String name, float... windowAmplitudes) throws IOException {
        // 882 samples is 20 ms at 44100 Hz, at two little-endian bytes each, so three windows take
        // 3*882*2 = 5292 bytes.
        ByteBuffer pcm = ByteBuffer.allocate(windowAmplitudes.length * 882 * 2).order(ByteOrder.LITTLE_ENDIAN);
        // n keeps counting across windows, so the sine stays continuous at window edges; 450 Hz
        // over 882 samples is exactly 9 cycles.
        int n = 0;
        for (float amplitude : windowAmplitudes) {
            for (int i = 0; i < 882; i++, n++) {
                // Amplitude scales the full 16-bit range: 0.5 gives peaks near 16383.
                pcm.putShort((short) (amplitude * 32767 * Math.sin(2 * Math.PI * 450 * n / 44100)));
            }
        }
        File file = File.createTempFile(name, ".pcm");
        file.deleteOnExit();
        Files.write(file.toPath(), pcm.array());
        // The activity started afterwards uses this file; noAudio clears the property after each
        // test.
        System.setProperty("musicstrobe.audio", file.getPath());
    }

    /** Beats of two tone windows, each followed by three silent ones. */
    static float[] beats(int count) {
        // Each beat takes five windows, 0.8 and 0.2 followed by three zeros left from the fresh
        // array, so beats(2) is 0.8,0.2,0,0,0,0.8,0.2,0,0,0.
        float[] windows = new float[count * 5];
        for (int i = 0; i < windows.length; i += 5) {
            windows[i] = .8f;
            windows[i + 1] = .2f;
        }
        return windows;
    }

    @Before
    public void clockMovesOnlyWhenDriven() {
        // Else each frame moves the clock, and the HandlerThread runs ticks of its own.
        ShadowChoreographer.setPaused(true);
    }

    @After
    public void noAudio() {
        System.clearProperty("musicstrobe.audio");
    }

    private MainActivity start() {
        return activity = controller.setup().get();
    }

    /** Starts the app on the given audio and taps Start. */
    private CameraHelper startStrobe(float... windows) throws IOException {
        pcm("audio", windows);
        start();
        click(R.id.startStopBtn);
        // Done after Start, once the camera is open.
        separateOffParams(activity.looper.cameraHelper);
        return activity.looper.cameraHelper;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private String tick() {
        // The strobe thread goes first, then the main looper is drained so that anything posted to
        // it, such as a redraw, runs before the flash mode is read.
        shadowOf(activity.handlerThread.getLooper()).idleFor(Duration.ofMillis(20));
        shadowOf(getMainLooper()).idle();
        return activity.looper.cameraHelper.camera.getParameters().getFlashMode();
    }

    /** Robolectric's camera shares one Parameters object; a device hands out separate ones. */
    static void separateOffParams(CameraHelper helper) {
        // A non-public Parameters constructor taking the camera is called by reflection, giving an
        // off copy that no longer tracks the camera's shared Parameters.
        helper.offParams = ReflectionHelpers.callConstructor(Camera.Parameters.class, ClassParameter.from(Camera.class, helper.camera));
        helper.offParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
    }

    @Test
    public void startShowsTheMainScreenWithItsPartsJoined() throws IOException {
        pcm("tone", .5f);
        start();
        assertSame(activity.vmv, activity.findViewById(R.id.vmv));
        assertNotNull(activity.ap);
        assertTrue(activity.handlerThread.isAlive());
        // The audio library is loaded: the tone's band is the highest, the end of the file silent.
        float[] levels = activity.getVolumes();
        for (float level : levels) {
            // The 450 Hz tone lands in band 3. The next call reads all zeros because the
            // one-window file has ended.
            assertTrue(levels[3] >= level);
        }
        assertArrayEquals(new float[8], activity.getVolumes(), 0f);
    }

    @Test
    public void strobeFollowsTheBeatsOnlyWithLedOn() throws IOException {
        // 70 beats are 350 windows, one per tick in the loops below.
        startStrobe(beats(70));
        // LED off: the torch stays as the camera opened it (on, with Robolectric's shared Parameters).
        for (int t = 0; t < 20; t++) {
            assertEquals("torch", tick());
        }
        click(R.id.ledCheckBox);
        // Ticks 20 to 299 only let the volume adjustment settle; from tick 300 onward a beat
        // starts at every multiple of 5.
        for (int t = 20; t < 350; t++) {
            // Once the volume is adjusted (101 readings), each beat's onset flashes, and only that.
            String torch = tick();
            if (t >= 300) {
                assertEquals("tick " + t, t % 5 == 0 ? "torch" : "off", torch);
            }
        }
    }

    @Test
    public void stopTurnsTheLedOffOnTheNextRunAndStartWorksAgain() throws IOException {
        CameraHelper helper = startStrobe(beats(5));
        click(R.id.ledCheckBox);
        Camera camera = helper.camera;
        assertEquals("torch", tick());
        click(R.id.startStopBtn);
        Button button = activity.findViewById(R.id.startStopBtn);
        assertEquals("Start", button.getText().toString());
        // Stop changes nothing at once; the LED goes off and the camera is released on the strobe
        // thread's next 20 ms step.
        assertEquals("torch", camera.getParameters().getFlashMode());
        shadowOf(activity.handlerThread.getLooper()).idleFor(Duration.ofMillis(20));
        assertEquals("off", camera.getParameters().getFlashMode());
        assertTrue(shadowOf(camera).isReleased());
        assertNull(helper.camera);

        click(R.id.startStopBtn);
        assertEquals("Stop", button.getText().toString());
        assertTrue(helper.isCameraOpen);
        tick();
        assertTrue(activity.looper.isRunning());
    }

    @Test
    public void meterDrawsTheBandsAndFlashesTheScreenUntilStop() throws IOException {
        startStrobe(beats(1));
        click(R.id.screenFlashCheckBox);
        // Cleared so that only the redraw requested by this tick is seen.
        shadowOf(activity.vmv).clearWasInvalidated();
        tick();
        assertTrue(shadowOf(activity.vmv).wasInvalidated());
        ShadowLegacyCanvas flash = draw();
        // -1 is the int value of Color.WHITE.
        assertTrue(flash.getDescription().endsWith("draw color -1"));
        assertEquals(8, flash.getRectPaintHistoryCount());
        VolumeMeterView vmv = activity.vmv;
        assertEquals(vmv.getHeight() * (1 - activity.ap.fFreqs[3]), flash.getDrawnRect(3).top, 1e-3);
        // With eight bars, bar 4 starts at 4*width/8 = width/2.
        assertEquals(vmv.getWidth() / 2f, flash.getDrawnRect(4).left, 1e-3);
        tick();
        // The next tick is the 0.2 window, which brings no flash and so no white fill.
        assertFalse(draw().getDescription().contains("draw color"));
        click(R.id.startStopBtn);
        // Stop clears screenOn; Start reads it back from the still-checked box.
        assertFalse(activity.vmv.screenOn);
        click(R.id.startStopBtn);
        assertTrue(activity.vmv.screenOn);
    }

    private ShadowLegacyCanvas draw() {
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        activity.vmv.onDraw(canvas);
        return (ShadowLegacyCanvas) shadowOf(canvas);
    }

    @Test
    public void settingsButtonOpensTheSettings() {
        start();
        click(R.id.settingsBtn);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
    }
}
