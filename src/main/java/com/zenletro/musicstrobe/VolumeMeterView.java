/*
 * Draws one bar per band from the hosting MainActivity's AudioProcessor levels, first filling
 * white when screenOn is set and the processor reports a flash.
 */
package com.zenletro.musicstrobe;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws the band levels of MainActivity's AudioProcessor as bars, and flashes white on a beat
 * while screenOn is set.
 */
public class VolumeMeterView extends View {
    public boolean screenOn = false;
    private Paint paint = new Paint();

    public VolumeMeterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.CYAN);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        AudioProcessor ap = ((MainActivity) getContext()).ap;
        if (screenOn && ap.anyFlash) {
            canvas.drawColor(Color.WHITE);
        }
        float barWidth = getWidth() / (float) AudioProcessor.BAND_COUNT;
        for (int i = 0; i < AudioProcessor.BAND_COUNT; i++) {
            // Levels fill from the bottom: a level of 0.25 on a 400 px view puts the top at
            // 400*(1-0.25)=300, and the -1 leaves a one-pixel gap between bars.
            canvas.drawRect(i * barWidth, getHeight() * (1 - ap.fFreqs[i]), (i + 1) * barWidth - 1, getHeight(), paint);
        }
    }
}
