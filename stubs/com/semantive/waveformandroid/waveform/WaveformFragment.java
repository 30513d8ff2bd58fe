/*
 * Stand-in for the waveform library's WaveformFragment (com.semantive.waveformandroid): it has the
 * machine's ffmpeg (the libffmpeg stand-in's, see FFmpeg) decode the song that getFileName() names,
 * in any format that ffmpeg reads (MP3, AAC/M4A, WAV...), shows its waveform across the view's width,
 * and lets the user drag the start and end markers (mStartPos, mEndPos, in pixels of mWaveformView).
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

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

public abstract class WaveformFragment extends Fragment {
    private static final String TAG = "WaveformFragment";
    private static final int PEAKS_PER_SECOND = 100;
    private static final int SAMPLE_RATE = 16000;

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

    /** The loudest sample of each 1/PEAKS_PER_SECOND second, from 0 to 1, as the machine's ffmpeg decodes the song. */
    private static float[] readPeaks(String fileName) throws IOException {
        Process ffmpeg = new ProcessBuilder(System.getProperty("ffmpeg.binary", "ffmpeg"), "-v", "error", "-i", fileName,
                "-f", "s16le", "-ac", "1", "-ar", String.valueOf(SAMPLE_RATE), "-")
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        ShortBuffer samples = ByteBuffer.wrap(ffmpeg.getInputStream().readAllBytes())
                .order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        try {
            if (ffmpeg.waitFor() != 0) {
                throw new IOException("ffmpeg cannot decode it");
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        int samplesPerPeak = SAMPLE_RATE / PEAKS_PER_SECOND;
        float[] peaks = new float[samples.limit() / samplesPerPeak];
        for (int i = 0; i < peaks.length * samplesPerPeak; i++) {
            peaks[i / samplesPerPeak] = Math.max(peaks[i / samplesPerPeak], Math.abs(samples.get(i) / 32768f));
        }
        return peaks;
    }
}
