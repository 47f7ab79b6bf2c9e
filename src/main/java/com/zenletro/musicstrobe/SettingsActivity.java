/*
 * Shows and edits calibration settings kept in the default shared preferences: a background-offset
 * slider, an auto-silence toggle and a silence calibration run. The calibration samples native
 * per-band volumes on a handler loop, keeps each band's readings in a sorted set and saves one
 * value per band. Every preference write goes through one editor, which is committed when back is
 * pressed. The native library is loaded in onPostCreate so that getVolumes can be called later.
 */
package com.zenletro.musicstrobe;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatDelegate;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.TreeSet;

public class SettingsActivity extends Activity {
    private static final boolean ALWAYS_SIMPLE_PREFS = false;
    static {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }
    private boolean autoSiOn = true;
    private SharedPreferences settings;
    private SharedPreferences.Editor editor;
    private boolean silenceCalibrated = false;
    static int calibrationStep = 0;//Current step of the calibration loop
    static boolean stopCalibrating = true;//Flag that stops the calibration loop, static like calibrationStep

    @Override
    protected void onPostCreate(Bundle savedInstanceState){
        super.onPostCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        editor = settings.edit();

        // Setting up JNI / Loading SuperPowered
        System.loadLibrary("SuperpoweredSetup");

        autoSiOn = settings.getBoolean("autoSiOn",true);
        ((CheckBox)(findViewById(R.id.silenceAutoCheckBox))).setChecked(autoSiOn);
        findViewById(R.id.calibrateProgressBar).setVisibility(View.VISIBLE);
        int percentProgress;
        SeekBar sensSB = findViewById(R.id.senseLevelSB);
        // The offset is stored as a fraction, so the default 0.5 shows as 50 on the slider.
        percentProgress = (int) (settings.getFloat("silenceOffset", 0.5f)*100.0f);
        sensSB.setProgress(percentProgress);
        TextView sensTV = findViewById(R.id.senseLevelTV);
        sensTV.setText("BackGround Level Offset: "+percentProgress+"%");
        sensSB.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // This reverses the scaling done on load, so progress 37 is stored as 0.37. The
                // editor only holds the value until it is committed.
                float floatProgress = progress/100.0f;
                editor.putFloat("silenceOffset",floatProgress);
                TextView sensTV = findViewById(R.id.senseLevelTV);
                sensTV.setText("Background Level Offset:" + progress + "%");
            }


            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

    }

    public void calibrateSilenceBtn(View v){
        // A calibration still running owns calibrationStep, so another tap leaves it to finish.
        if (!stopCalibrating){
            return;
        }
        final ProgressBar pg = findViewById(R.id.calibrateProgressBar);
        final Button btn = (Button) v;
        btn.setText("");
        // Each band gets a TreeSet, which keeps readings sorted and drops duplicates, so the
        // largest values sit at the end.
        final TreeSet<Float>[] silenceValBuffers = new TreeSet[AudioProcessor.BAND_COUNT];//trees for silence calibration
        final float[] fSilenceVals = new float[AudioProcessor.BAND_COUNT];
        final int pgDur=400;
        pg.getProgressDrawable().setColorFilter(Color.CYAN, PorterDuff.Mode.SRC_IN);
        pg.setProgress(0);
        pg.setMax(pgDur);
        for (int i=0;i<silenceValBuffers.length;i++){
            silenceValBuffers[i]=new TreeSet<>();
        }
        // Each tick samples and then increments this counter, so steps 0 through 400 give 401
        // samples per band.
        calibrationStep=0;
        final Handler h=new Handler();
        stopCalibrating=false;
        // The runnable reposts itself every 2 ms until the step reaches pgDur or stopCalibrating
        // is set elsewhere.
        h.postDelayed(new Runnable(){
            @Override
            public void run(){
                if (!stopCalibrating){
                    float[] silenceVols= getVolumes();
                    for (int j=0;j<AudioProcessor.BAND_COUNT;j++){
                        silenceValBuffers[j].add(silenceVols[j]);
                    }
                    pg.setProgress(calibrationStep);
                    pg.getIndeterminateDrawable();
                    if (calibrationStep ==pgDur){
                        btn.setText("Calibrate");
                        pg.getProgressDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
                        int bufferFreqCount=0;
                        for (TreeSet<Float> silenceValBuf : silenceValBuffers){
                            // The second poll overwrites the first. A band with readings {0.1,
                            // 0.3, 0.5} therefore saves 0.3, its second largest distinct value,
                            // while a set with one value keeps that value.
                            for (int j=0;j<2;j++){
                                // The set may hold fewer distinct values than polls
                                Float polled = silenceValBuf.pollLast();
                                if (polled != null) {
                                    fSilenceVals[bufferFreqCount]=polled;
                                }
                            }
                            // This advances once per band, so the values land in fSilenceVals in
                            // band order.
                            bufferFreqCount++;
                        }
                        saveSilenceValues(fSilenceVals);
                        // Ends the loop and lets a later tap on the button start a new run.
                        stopCalibrating=true;

                    } else {
                        h.postDelayed(this,2);
                    }
                    calibrationStep++;
                }
                else {
                    // This branch is reached when stopCalibrating was set by another action, such
                    // as autoSilenceBtn, and no values are saved.
                    pg.setProgress(0);
                    btn.setText("Calibrate");
                }

            }
        },2);

    }



    /**
     * Writes the keys silence0 onward in array order, plus the silenceCalibrated flag. Nothing is
     * persisted until the editor is committed.
     */
    public void saveSilenceValues(float[] fSilenceVals) {
        int index = 0;
        silenceCalibrated = true;
        editor.putBoolean("silenceCalibrated",true);
        for (float silenceVal : fSilenceVals) {
            editor.putFloat("silence" + index, silenceVal);
            index++;
        }
    }
    public native float[] getVolumes();

    public void autoSilenceBtn(View view) {
        // Setting this flag also cancels any calibration in progress, whose next tick resets the
        // progress bar and button text.
        stopCalibrating=true;
        autoSiOn=!autoSiOn;
        editor.putBoolean("autoSiOn",autoSiOn);
    }


    @Override
    public void onBackPressed(){
        // The slider, toggle and calibration writes are all held by the editor and persist only
        // once this commit runs.
        editor.commit();
        super.onBackPressed();
    }

    public void superpoweredImageClick(View view){
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.superpowered.com"));
        startActivity(browserIntent);
    }
}
