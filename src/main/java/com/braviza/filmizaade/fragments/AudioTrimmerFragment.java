/*
 * Waveform editor for one audio file whose path travels in the fragment arguments, reporting the
 * selected range in whole seconds.
 */
package com.braviza.filmizaade.fragments;

import android.os.Bundle;

import com.semantive.waveformandroid.waveform.WaveformFragment;

public class AudioTrimmerFragment extends WaveformFragment {

    private static final String SOURCE_AUDIO_FILE_PATH = "SOURCE_AUDIO_FILE_PATH";

    public static AudioTrimmerFragment newInstance(final String sourceAudioFilePath) {
        final AudioTrimmerFragment fragment = new AudioTrimmerFragment();

        final Bundle bundle = new Bundle();

        bundle.putString(SOURCE_AUDIO_FILE_PATH, sourceAudioFilePath);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    protected String getFileName() {
        return getArguments().getString(SOURCE_AUDIO_FILE_PATH);
    }

    /**
     * Converts the start marker's pixel position to seconds and rounds it, so 12.6 seconds becomes
     * 13.
     */
    public int getStartTimeSec() {
        return (int) Math.round(mWaveformView.pixelsToSeconds(mStartPos));
    }

    public int getDurationSec() {
        // Both ends are rounded before subtracting, so an end of 20.4 and a start of 12.6 give 20
        // - 13 = 7.
        return (int) Math.round(mWaveformView.pixelsToSeconds(mEndPos)) - getStartTimeSec();
    }
}
