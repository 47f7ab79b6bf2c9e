/*
 * Runs the main screen. It loads the native library behind getVolumes, builds the AudioProcessor,
 * and builds a Looper that is given a handler on its own HandlerThread and a handler on the main
 * thread. It wires the Start/Stop, LED, screen-flash and Settings controls to these objects. Each
 * resume copies a stored silence calibration into the AudioProcessor.
 */
package com.zenletro.musicstrobe;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

public class MainActivity extends Activity {
    VolumeMeterView vmv;
    AudioProcessor ap;
    HandlerThread handlerThread;
    Looper looper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Setting up JNI / Loading SuperPowered
        System.loadLibrary("SuperpoweredSetup");

        vmv = findViewById(R.id.vmv);
        ap = new AudioProcessor(this);
        // The thread must be started before its looper is asked for, because
        // HandlerThread.getLooper returns null for a thread that has not started.
        handlerThread = new HandlerThread("Looper");
        handlerThread.start();
        // A Handler built with no argument binds to the calling thread's looper, here the main
        // thread; the first handler posts to handlerThread instead.
        looper = new Looper(new Handler(handlerThread.getLooper()), handlerThread, new Handler(),
                findViewById(R.id.screenFlashOnIV), this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Hands the floor calibrated on the settings screen to the AudioProcessor.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Without a finished calibration the AudioProcessor keeps its own floors. With one, any
        // band whose key is missing falls back to the DefaultValues floor.
        if (settings.getBoolean("silenceCalibrated", false)) {
            float[] silenceVals = new float[AudioProcessor.BAND_COUNT];
            for (int i = 0; i < silenceVals.length; i++) {
                silenceVals[i] = settings.getFloat("silence" + i, DefaultValues.SILENCEVALUES[i]);
            }
            // A new array is assigned on every resume, so floors calibrated on the settings screen
            // are picked up on returning from it.
            ap.fCalibratedSilenceValues = silenceVals;
            ap.hasBeenCalibrated = true;
        }
    }

    /**
     * Supplied by the native library; the tests read one level per band, eight in all.
     */
    public native float[] getVolumes();

    public void startStopBtn(View v) {
        if (looper.isRunning()) {
            looper.stop();
            ((Button) v).setText("Start");
        } else {
            // stop() clears screenOn, so it is taken from the checkbox again.
            vmv.screenOn = ((CheckBox) findViewById(R.id.screenFlashCheckBox)).isChecked();
            // Stop releases the camera, so every Start opens it again before the looper runs.
            looper.cameraHelper.openCamera();
            looper.start();
            ((Button) v).setText("Stop");
        }
    }

    public void ledCheckBox(View v) {
        looper.ledOn = ((CheckBox) v).isChecked();
    }

    public void screenFlashCheckBox(View v) {
        vmv.screenOn = ((CheckBox) v).isChecked();
    }

    public void settingsBtn(View v) {
        startActivity(new Intent(this, SettingsActivity.class));
    }
}
