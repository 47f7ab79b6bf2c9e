package com.zenletro.musicstrobe;

import android.os.Handler;
import android.os.HandlerThread;
import android.widget.ImageView;

/**
 * Reschedules itself on handler every delay ms while loopCanRun is true. On the first run after
 * stop() it tears down instead.
 */
public class Looper implements Runnable {
    private boolean loopCanRun;//Whether or not the loop may execute
    private boolean loopHasStarted;//Has the loop started
    boolean ledOn = false;
    private boolean screenOn = false;
    private boolean graphOn = false;
    private boolean flashNow = false;
    public CameraHelper cameraHelper;
    private Runnable invalidateVMV;
    private Handler handler;
    private int delay;
    private Handler uiHandler;
    private VolumeMeterView vmv;
    private ImageView screenFlashOnIV;
    private MainActivity mainActivity;
    private AudioProcessor ap;

    public Looper(Handler handler, HandlerThread handlerThread, Handler uiHandler, ImageView screenFlashOnIV, MainActivity mainActivity){
        this.cameraHelper = new CameraHelper();
        this.handler = handler;
        this.uiHandler = uiHandler;
        this.screenFlashOnIV = screenFlashOnIV;
        this.mainActivity = mainActivity;
        // 20 ms gives roughly 50 iterations per second.
        delay = 20;
        loopCanRun =false;
        loopHasStarted =false;
        this.vmv = mainActivity.vmv;
        this.ap = mainActivity.ap;
        this.invalidateVMV = new Runnable() {
            @Override
            public void run() {
                vmv.invalidate();
            }
        };
    }

    /**
     * Runs the main looper thread.
     */
    @Override
    public void run() {
        /********* CODE THAT IS RUN EVERY ITERATION ***********/
        if(loopCanRun) {
            // Posted before processing, so the next iteration is queued even while this one does
            // its work.
            handler.postDelayed(this, delay);
            loopHasStarted = true;
            ap.pullSoundData();
            /********* START UI CODE THAT RUNS EVERY ITERATION ***********/
            runOnUiThread(invalidateVMV);
            // When ledOn is false the LED is left untouched, so it only follows anyFlash while
            // ledOn is set.
            if (ap.anyFlash){
                if (ledOn) {
                    cameraHelper.turnLEDOn(true);
                }
            } else {
                if (ledOn){
                    cameraHelper.turnLEDOn(false);
                }
            }
        } else {
            // This branch does not repost, so it runs once after stop(): LED off, then the camera
            // is released.
            loopHasStarted=false;
            /********* START CODE THAT RUNS ONLY IF loopCanRun=false ***********/
            //Turn the LED off and release the camera
            cameraHelper.turnLEDOn(false);
            cameraHelper.releaseCamera();
        }
    }

    /**
     * Returns whether the loop has started if loopCanRun is true, otherwise false.
     *
     * @return loopHasStarted if loopCanRun, otherwise false
     */
    public boolean isRunning() {
        if(loopCanRun) {
            return loopHasStarted;
        } else {
            return false;
        }
    }

    public void start() {
        if (!isRunning()) {
            loopCanRun = true;
            // A run still pending from an earlier start() is dropped, so only one loop reposts.
            handler.removeCallbacks(this);
            handler.postDelayed(this, delay);
        }
    }

    /**
     * Stops the looper thread.
     */
    public void stop() {
        // Only clears the flag, so the camera is released by the next scheduled run, not here.
        loopCanRun = false;
        vmv.screenOn = false;
    }

    public void runOnUiThread(Runnable Method) {
        uiHandler.post(Method);
    }

}
