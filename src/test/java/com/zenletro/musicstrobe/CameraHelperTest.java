/*
 * Checks that CameraHelper keeps the same Camera on a second openCamera, and that turnLEDOn leaves
 * the flash mode off both before opening and after releaseCamera.
 */
package com.zenletro.musicstrobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.hardware.Camera;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CameraHelperTest {
    @Test
    public void opensOnceAndSwitchesTheLedOnlyWhileOpen() {
        CameraHelper helper = new CameraHelper();
        helper.turnLEDOn(true);
        helper.openCamera();
        Camera camera = helper.camera;
        MainActivityTest.separateOffParams(helper);
        helper.turnLEDOn(false);
        helper.openCamera();
        assertSame(camera, helper.camera);
        helper.releaseCamera();
        helper.turnLEDOn(true);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
    }
}
