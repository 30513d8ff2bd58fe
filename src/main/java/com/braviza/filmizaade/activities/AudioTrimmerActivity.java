package com.braviza.filmizaade.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.braviza.filmizaade.R;
import com.braviza.filmizaade.fragments.AudioTrimmerFragment;
import com.braviza.filmizaade.recording.ClipComposer;

public class AudioTrimmerActivity extends AppCompatActivity {

    public static final String EXTRA_START_TIME_SEC = "EXTRA_START_TIME_SEC";
    public static final String EXTRA_DURATION_SEC = "EXTRA_DURATION_SEC";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_trimmer);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, AudioTrimmerFragment.newInstance(
                            ClipComposer.get(this).currentClip().getAudioTrack().getAbsolutePath())
                    )
                    .commit();
        }

        getSupportActionBar().setTitle(R.string.audio_trimmer_title);
    }

}
