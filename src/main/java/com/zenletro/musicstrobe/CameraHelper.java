package com.zenletro.musicstrobe;

import android.content.SharedPreferences;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;

/**
 * Encapsulates the Camera API
 */
public class CameraHelper {

    public Camera camera;
    public Camera.Parameters onParams;
    public Camera.Parameters offParams;
    public boolean isCameraOpen = false;
    private SharedPreferences settings;
    /**
     * Created once per helper, so every open/release cycle reuses this texture as the preview
     * target.
     */
    private SurfaceTexture surfaceTexture = new SurfaceTexture(1);


    /*
        Grabs a handle to the camera and loads the parameters to toggle the LED on and off.
        Also begins the camera preview which is required to operate the LED.
     */
    public void openCamera() {
        // Both checks must pass, so a handle that is still held blocks reopening until
        // releaseCamera runs.
        if(!isCameraOpen && (camera == null)) {
            try {
                camera = Camera.open();
                // Two separate parameter objects, so switching the LED needs only one
                // setParameters call.
                offParams = camera.getParameters();
                onParams = camera.getParameters();
                offParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                onParams.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                camera.setPreviewTexture(surfaceTexture);
                camera.startPreview();
                isCameraOpen = true;
            } catch (Exception e) {

                e.printStackTrace();

            }
        }
    }

    /*
        Stops the camera and releases the handle to the camera.
     */
    public void releaseCamera() {
        try {
            // Does nothing when no camera is held.
            if (camera != null) {
                camera.stopPreview();
                camera.release();
                camera = null;
                isCameraOpen = false;
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Method that turns on LED if boolean is true, or turns off LED if boolean is false.
     *
     * @param LEDon - True if LED should be turned on, false otherwise.
     */
    public void turnLEDOn(boolean LEDon) {
        if ((camera != null) && (isCameraOpen)) {
            if(LEDon) {
                camera.setParameters(onParams);
            } else {
                camera.setParameters(offParams);
            }
        }
    }
}
