/*
 * Stand-in for the waveform library's WaveformView (see WaveformFragment): it draws the song's peaks
 * across its width, with the chosen part between the start and end markers.
 */
package com.semantive.waveformandroid.waveform.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class WaveformView extends View {
    private final Paint mWavePaint = new Paint();
    private final Paint mSelectedWavePaint = new Paint();
    private final Paint mMarkerPaint = new Paint();

    private float[] mPeaks = new float[0];
    private int mPeaksPerSecond = 1;
    private int mStartPos;
    private int mEndPos;

    public WaveformView(Context context) {
        super(context);
        mWavePaint.setColor(Color.GRAY);
        mSelectedWavePaint.setColor(Color.WHITE);
        mMarkerPaint.setColor(Color.YELLOW);
        mMarkerPaint.setStrokeWidth(3);
        setBackgroundColor(Color.BLACK);
    }

    public void setPeaks(float[] peaks, int peaksPerSecond) {
        mPeaks = peaks;
        mPeaksPerSecond = peaksPerSecond;
        invalidate();
    }

    public void setMarkers(int startPos, int endPos) {
        mStartPos = startPos;
        mEndPos = endPos;
        invalidate();
    }

    public double pixelsToSeconds(int pixels) {
        return getWidth() == 0 ? 0 : (double) pixels * mPeaks.length / mPeaksPerSecond / getWidth();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int middle = getHeight() / 2;
        for (int x = 0; x < width && mPeaks.length > 0; x++) {
            float peak = 0;
            int first = x * mPeaks.length / width;
            for (int i = first; i < Math.max(first + 1, (x + 1) * mPeaks.length / width); i++) {
                peak = Math.max(peak, mPeaks[i]);
            }
            Paint paint = x >= mStartPos && x <= mEndPos ? mSelectedWavePaint : mWavePaint;
            canvas.drawLine(x, middle - peak * middle, x, middle + peak * middle, paint);
        }
        canvas.drawLine(mStartPos, 0, mStartPos, getHeight(), mMarkerPaint);
        canvas.drawLine(mEndPos, 0, mEndPos, getHeight(), mMarkerPaint);
    }
}
