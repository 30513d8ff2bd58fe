package com.braviza.filmizaade.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.audio_trimmer_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_done) {
            AudioTrimmerFragment fragment = (AudioTrimmerFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.container);
            setResult(RESULT_OK, new Intent()
                    .putExtra(EXTRA_START_TIME_SEC, fragment.getStartTimeSec())
                    .putExtra(EXTRA_DURATION_SEC, fragment.getDurationSec()));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
