package com.zenletro.musicstrobe;

/**
 * Values AudioProcessor starts from, one per band.
 */
class DefaultValues {
    // Noise floor used until the background is calibrated.
    static final float[] SILENCEVALUES = {.01f, .01f, .01f, .01f, .01f, .01f, .01f, .01f};
    // Slider scales; 1 leaves a band unscaled.
    static final float[] FSLIDERTHRESHOLDS = {1f, 1f, 1f, 1f, 1f, 1f, 1f, 1f};
}
