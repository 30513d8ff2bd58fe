/*
 * Stand-in for the waveform library's WaveformFragment (com.semantive.waveformandroid): it reads the
 * 16-bit PCM WAV file that getFileName() names, shows its waveform across the view's width, and lets
 * the user drag the start and end markers (mStartPos, mEndPos, in pixels of mWaveformView).
 */
package com.semantive.waveformandroid.waveform;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.semantive.waveformandroid.waveform.view.WaveformView;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;

public abstract class WaveformFragment extends Fragment {
    private static final String TAG = "WaveformFragment";
    private static final int PEAKS_PER_SECOND = 100;

    protected WaveformView mWaveformView;
    protected int mStartPos;
    protected int mEndPos;

    private boolean mMovingStart;

    protected abstract String getFileName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mWaveformView = new WaveformView(getActivity());
        try {
            mWaveformView.setPeaks(readPeaks(getFileName()), PEAKS_PER_SECOND);
        } catch (IOException e) {
            Log.e(TAG, "Cannot read " + getFileName() + ": " + e.getMessage());
        }
        mWaveformView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (mEndPos == 0) {
                    mEndPos = right - left;
                    mWaveformView.setMarkers(mStartPos, mEndPos);
                }
            }
        });
        mWaveformView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int x = Math.max(0, Math.min(v.getWidth(), (int) event.getX()));
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    // the marker nearer the finger follows it
                    mMovingStart = Math.abs(x - mStartPos) < Math.abs(x - mEndPos);
                }
                if (mMovingStart) {
                    mStartPos = Math.min(x, mEndPos);
                } else {
                    mEndPos = Math.max(x, mStartPos);
                }
                mWaveformView.setMarkers(mStartPos, mEndPos);
                return true;
            }
        });
        return mWaveformView;
    }

    /** The loudest sample of each 1/PEAKS_PER_SECOND second of the first channel, from 0 to 1. */
    private static float[] readPeaks(String fileName) throws IOException {
        DataInputStream in = new DataInputStream(new FileInputStream(fileName));
        try {
            byte[] chunkId = new byte[4];
            in.readFully(chunkId); // RIFF
            in.skipBytes(8); // size, WAVE
            int channels = 1;
            int sampleRate = 16000;
            while (true) {
                in.readFully(chunkId);
                int chunkSize = Integer.reverseBytes(in.readInt());
                String id = new String(chunkId, "US-ASCII");
                if (id.equals("fmt ")) {
                    in.skipBytes(2);
                    channels = Short.reverseBytes(in.readShort());
                    sampleRate = Integer.reverseBytes(in.readInt());
                    in.skipBytes(chunkSize - 8);
                } else if (id.equals("data")) {
                    int frameSize = 2 * channels;
                    int framesPerPeak = sampleRate / PEAKS_PER_SECOND;
                    float[] peaks = new float[chunkSize / frameSize / framesPerPeak];
                    for (int i = 0; i < peaks.length; i++) {
                        int peak = 0;
                        for (int frame = 0; frame < framesPerPeak; frame++) {
                            peak = Math.max(peak, Math.abs((int) Short.reverseBytes(in.readShort())));
                            in.skipBytes(frameSize - 2);
                        }
                        peaks[i] = peak / 32768f;
                    }
                    return peaks;
                } else {
                    in.skipBytes(chunkSize + (chunkSize & 1));
                }
            }
        } finally {
            in.close();
        }
    }
}
