package com.zenletro.musicstrobe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;

/*
    Class that interprets the raw frequency data and turns it into boolean values
    to be used by Looper
 */
class AudioProcessor {
     /**
      * Number of frequency bands, the length of every per-band array in this class.
      */
     static final int BAND_COUNT = 8;
     //SESSION ONLY VARIABLES
     public boolean hasBeenCalibrated = false;
     public float inputFloat2 = .4f;
     float[] fCalibratedSilenceValues;//Custom noise floor values used by array
     float[] fFreqs;//Currently analyzed frequencies
     float[] fMeans;//Means of past samples
     float[] fSMeans;
     float[] fSilenceMeans;//Background values
     boolean[] fFlashed;//Records flashes that have already occurred for the current sample
     float[] fSliderVals;//Slider thresholds
     boolean anyFlash = false;
     /**
      * Each band's queue is pre-filled with bufferSize-1 zeros. Every pullSoundData call adds one
      * value and pops one, so the length between calls stays at 7.
      */
     int bufferSize = 8;
     float allFTotalMean = 0.0f;
     boolean[] goingDown = {false,false,false,false,false,false,false,false};
     float[] midMeans;
     boolean[] flashNow;
     float[] veryMin;
     float biggestDifference = 0f;
     float volumeAdjust;
     int count;

     //PRIVATES
     private float[] fTotals = new float[BAND_COUNT];//For calculating averages
     private float[] fSTotals = new float[BAND_COUNT];
     private ArrayList<LinkedList<Float>> fBufferQueues = new ArrayList<>();//Used for averages
     private ArrayList<LinkedList<Float>> fSBufferQueues = new ArrayList<>();//Used for smoothing
     /**
      * Pre-filled with 50 values of .2, so fSTotals starts at 10 and fSMeans at .2.
      */
     private int sBufferSize = 50;//Number of past samples to average
     private int volumeAdjustCount = 0;
     private MainActivity mainActivity;
     AudioProcessor(MainActivity mainActivity){
         // Stores a reference to the DefaultValues array, not a copy, and the same applies to
         // fSliderVals.
         fCalibratedSilenceValues=DefaultValues.SILENCEVALUES;//Custom noise floor values used by array
         fFreqs=new float[BAND_COUNT];//Currently analyzed frequencies
         fMeans=new float[BAND_COUNT];//Means of past samples
         fSMeans=new float[BAND_COUNT];
         fSilenceMeans=new float[BAND_COUNT];//Background values
         fFlashed=new boolean[BAND_COUNT];//Records flashes that have already occurred for the current sample
         fSliderVals=DefaultValues.FSLIDERTHRESHOLDS;//Slider thresholds
         midMeans = new float[BAND_COUNT];
         flashNow = new boolean[BAND_COUNT];
         veryMin = new float[BAND_COUNT];
         volumeAdjust = 1f;
         count = 0;

         this.mainActivity = mainActivity;
         for (int i=0;i<BAND_COUNT;i++){
             fTotals[i] = 0f;
             fMeans[i]=0f;
             fFlashed[i]=false;
             fBufferQueues.add(new LinkedList<Float>());
             fSBufferQueues.add(new LinkedList<Float>());
             for (int b=0;b<bufferSize-1;b++){
                 fBufferQueues.get(i).add(0f);//Pre-fill
             }
             fSilenceMeans[i] = .2f;
             fSMeans[i] = .2f;
             fSTotals[i] = 0f;
             for (int b=0;b<sBufferSize;b++){
                 fSBufferQueues.get(i).add(.2f);//Pre-fill
                 fSTotals[i] += .2f;
             }
         }

         Arrays.fill(midMeans, 0f);
         Arrays.fill(flashNow,false);
         Arrays.fill(veryMin,0.01f);
     }
    /**
     * Starts from 0, so with no arguments or only negative values it returns 0.
     */
    private float findMax(float... vals){
        float max = 0f;
        for (float i : vals){
            if (i > max){
                max = i;
            }
        }
        return max;
    }
    private static final int[] logTable = new int[256];

    static {
        // Builds logTable[i] = floor(log2 i) for i >= 1, for example logTable[5] = logTable[2] + 1
        // = 2. Entry 0 is then set to -1.
        logTable[1] = 0;
        logTable[0] = 0;
        for (int i = 2; i < 256; i++) {
            logTable[i] = logTable[i / 2] + 1;
        }
        logTable[0] = -1;
    }

    /**
     * Returns floor(log2 x) from the float's bits. For normal floats it uses the exponent, so 8.0f
     * has exponent 130 and gives 3. Subnormals fall through to the table lookups on the high
     * mantissa bits, and 0f gives -150.
     */
    public static final int log2(float x) {
        int a = Float.floatToIntBits(x);
        int r = a >> 23;
        if (r!=0){
            return r - 127;
        }
        r=a>>16;
        return (r!=0) ? logTable[r] - 133 :
                (((r = a >> 8)!=0) ? logTable[r] - 141 :
                logTable[a] - 149);
    }


    /**
     * For the first 101 calls where band 4 is positive, this adds 0.5/band4 to volumeAdjust and
     * then divides by 100. With band 4 steady at 0.5 that gives (1+101)/100 = 1.02. Before the
     * division, frequencies are scaled by the running sum.
     */
    void pullSoundData(){
        fFreqs=mainActivity.getVolumes();
        anyFlash = false;
        if (volumeAdjustCount <= 100) {
            if (fFreqs[4] > 0) {
                volumeAdjust = volumeAdjust + ((2f * 0.25f) / fFreqs[4]);
                if (volumeAdjustCount == 100){
                    volumeAdjust = volumeAdjust/100;
                }
                volumeAdjustCount++;
            }
        }
        for (int i=0;i<BAND_COUNT;i++){
            // Bands reading 0 or less are skipped, so their means, flags and flashNow keep last
            // call's values.
            if (fFreqs[i]>0) {
                fFreqs[i] = fFreqs[i] * volumeAdjust;
                fBufferQueues.get(i).add(fFreqs[i]);
                fTotals[i] += fFreqs[i];
                fTotals[i] -= fBufferQueues.get(i).pop();
                fMeans[i] = fTotals[i] / bufferSize;
                // Readings below the slow mean feed it directly. On the first rise after falling,
                // the slow mean is latched as the silence level and the queue is left untouched.
                if (fFreqs[i] < fSMeans[i])  {
                    fSBufferQueues.get(i).add(fFreqs[i]);
                    fSTotals[i] = fSTotals[i] + fFreqs[i];
                    fSTotals[i] = fSTotals[i] - fSBufferQueues.get(i).pop();
                    fSMeans[i] = fSTotals[i] / sBufferSize;
                    goingDown[i] = true;
                } else {
                    if (goingDown[i]){
                        fSilenceMeans[i] = fSMeans[i];
                        goingDown[i] = false;
                    }
                    else {
                        // During a sustained rise, 2.4 times the slow mean is pushed instead. From
                        // .2 that pushes .48, so the mean creeps upward.
                        fSBufferQueues.get(i).add(fSMeans[i]*2.4f);
                        fSTotals[i] = fSTotals[i] + fSBufferQueues.get(i).getLast();
                        fSTotals[i] = fSTotals[i] - fSBufferQueues.get(i).pop();
                        fSMeans[i] = fSTotals[i] / sBufferSize;
                    }
                }
                // Slider scaling comes after the means are updated, so the means track unscaled
                // input while the comparisons use the scaled value.
                fFreqs[i] = fFreqs[i]*fSliderVals[i];
                veryMin[i] = fCalibratedSilenceValues[i]*fSliderVals[i];
                midMeans[i] = (fSilenceMeans[i]+fMeans[i])/2.0f;
                flashNow[i] = false;
                // A flash needs the value above at least one of the three levels and also above
                // the calibrated floor.
                if (((fFreqs[i] > midMeans[i]) || (fFreqs[i] > fSilenceMeans[i]) || (fFreqs[i] >  fMeans[i])) && (fFreqs[i] > veryMin[i])){
                    // Only flash once until the level drops back below the thresholds
                    if (!fFlashed[i]) {
                            if (!anyFlash){
                                anyFlash = true;
                            }
                            fFlashed[i] = true;
                            flashNow[i] = true;
                    }
                }
                else {
                    flashNow[i] = false;
                    fFlashed[i] = false;
                }
            }
        }
    }
}
