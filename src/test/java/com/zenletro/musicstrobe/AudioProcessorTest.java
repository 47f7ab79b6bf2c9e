/*
 * Tests AudioProcessor against a MainActivity whose getVolumes returns copies of a settable
 * eight-band array, so each pullSoundData call sees exactly the readings the test set. The tests
 * cover flash onsets, the calibrated floor, the one-time volume adjustment taken from band 4, and
 * the integer log2.
 */
package com.zenletro.musicstrobe;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioProcessorTest {
    private final float[] volumes = new float[8];
    /**
     * The anonymous subclass replaces the native getVolumes, so no native library is needed.
     * Cloning means later writes to volumes never change an array already handed out.
     */
    private final AudioProcessor ap = new AudioProcessor(new MainActivity() {
        @Override
        public float[] getVolumes() {
            return volumes.clone();
        }
    });

    /** Feeds band 3 one reading per level (band 4 stays 0, so the volume is not adjusted). */
    private String flashes(float... band3) {
        StringBuilder flashes = new StringBuilder();
        for (float level : band3) {
            volumes[3] = level;
            ap.pullSoundData();
            flashes.append(ap.anyFlash ? '*' : '.');
        }
        return flashes.toString();
    }

    @Test
    public void flashesOncePerRiseAndSkipsSilentBands() {
        // Trace: the first 0.5 rises and flashes, the repeated 0.5 does not, 0.05 falls and
        // re-arms the band, and the next 0.5 flashes again.
        assertEquals("*..*", flashes(.5f, .5f, .05f, .5f));
        // A reading of 0 is skipped, so the band is not re-armed by it.
        assertEquals("..", flashes(0f, .5f));
    }

    @Test
    public void bandUnderTheCalibratedFloorStaysDark() {
        ap.fCalibratedSilenceValues = new float[] {1, 1, 1, 1, 1, 1, 1, 1};
        assertEquals(".", flashes(.5f));
    }

    @Test
    public void volumeIsAdjustedOnceFromTheFirst101ReadingsOfBand4() {
        volumes[4] = .5f;
        for (int i = 0; i < 100; i++) {
            ap.pullSoundData();
        }
        volumes[4] = 0f;
        ap.pullSoundData();
        // After 101 readings of band 4 (100 at 0.5, then one at 0), volumeAdjust is 101. The next
        // reading sets it to 1.02, and readings after that leave it there.
        assertEquals(101f, ap.volumeAdjust, 1e-3f);
        volumes[4] = .5f;
        ap.pullSoundData();
        assertEquals(1.02f, ap.volumeAdjust, 1e-6f);
        volumes[4] = .1f;
        ap.pullSoundData();
        assertEquals(1.02f, ap.volumeAdjust, 1e-6f);
    }

    @Test
    public void log2IsTheFloorOfTheBinaryLogarithm() {
        assertEquals(3, AudioProcessor.log2(8f));
        // The result is floored: 15.9 gives 3 and 0.75 gives -1.
        assertEquals(3, AudioProcessor.log2(15.9f));
        assertEquals(-1, AudioProcessor.log2(.75f));
        // Subnormals go through the table, by their high, middle and low mantissa bits.
        assertEquals(-132, AudioProcessor.log2(Float.intBitsToFloat(0x30000)));
        assertEquals(-141, AudioProcessor.log2(Float.intBitsToFloat(0x100)));
        assertEquals(-148, AudioProcessor.log2(Float.intBitsToFloat(0x3)));
        assertEquals(-150, AudioProcessor.log2(0f));
    }
}
