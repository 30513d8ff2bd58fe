package com.braviza.filmizaade.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.miguelcatalan.materialsearchview.MaterialSearchView;
import com.braviza.filmizaade.FilmiApplication;
import com.braviza.filmizaade.R;
import com.braviza.filmizaade.adapters.SongSelectionAdapter;
import com.braviza.filmizaade.analytics.AnalyticsStrings;
import com.braviza.filmizaade.recording.AudioTrack;
import com.braviza.filmizaade.recording.AudioTracksProvider;
import com.braviza.filmizaade.recording.ClipComposer;

/**
 * Activity used by user to select and preview AudioTrack for video clipping.
 */
public class SongSelectionActivity extends AppCompatActivity implements SongSelectionAdapter.SongActionsListener, MediaPlayer.OnPreparedListener  {

    private static final String EXTRA_SHOW_LOCAL_AUDIO = "EXTRA_SHOW_LOCAL_AUDIO";

    private static final int REQUEST_CODE_TRIMMER = 1001;

    private RecyclerView mRecyclerView;
    private SongSelectionAdapter mSongSelectionAdapter;

    private MediaPlayer mMediaPlayer;
    private AudioTrack mCurrentTrack;

    private ProgressDialog mProgressDialog;

    private MaterialSearchView mSearchView;
    private String mCurrentSearchQuery;
    private boolean mSearchViewActive;

    private Button mShowLocalSongsButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_song_selection);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mSearchView = (MaterialSearchView)findViewById(R.id.search_view);
        // Add search functionality only for local audios
        if (isSearchAvailable()) {
            mSearchView.setOnQueryTextListener(new MaterialSearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    mSearchViewActive = false;
                    mCurrentSearchQuery = query;
                    mSongSelectionAdapter.getFilter().filter(mCurrentSearchQuery);
                    setSearchQueryTitle(mCurrentSearchQuery);
                    mSearchView.closeSearch();
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    if (mSearchViewActive) {
                        mCurrentSearchQuery = newText;
                        mSongSelectionAdapter.getFilter().filter(mCurrentSearchQuery);
                        setSearchQueryTitle(mCurrentSearchQuery);
                    }
                    return false;
                }
            });
            mSearchView.setOnSearchViewListener(new MaterialSearchView.SearchViewListener() {
                @Override
                public void onSearchViewShown() {
                    mSearchViewActive = true;
                    mSearchView.setQuery(mCurrentSearchQuery, false);
                }

                @Override
                public void onSearchViewClosed() {
                }
            });
            toolbar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mSearchView.showSearch(true);
                }
            });
        }

        mRecyclerView = (RecyclerView) findViewById(R.id.songs_recycler);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(layoutManager);

        mRecyclerView.setHasFixedSize(true);
        DefaultItemAnimator itemAnimator = new DefaultItemAnimator();
        mRecyclerView.setItemAnimator(itemAnimator);

        mShowLocalSongsButton = (Button)findViewById(R.id.show_local_songs_button);

        if (localSoundsMode()) {
            setupLocalSounds();
        } else {
            setupRemoteSoundsAndProceed();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        resetMediaPlayerIfExists();

        if (mCurrentTrack != null) {
            mSongSelectionAdapter.setStatusPaused(mCurrentTrack);
            mCurrentTrack = null;
        }

    }

    @Override
    public void onBackPressed() {
        if (mSearchView.isSearchOpen()) {
            mSearchView.closeSearch();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_TRIMMER) {
            if (resultCode == RESULT_OK) {
                mProgressDialog = ProgressDialog.show(this, getString(R.string.progress_dialog_title),
                        getString(R.string.progress_dialog_trimming_audio), true);
                ClipComposer.get(this).trimClipAudio(data.getIntExtra(AudioTrimmerActivity.EXTRA_START_TIME_SEC, 0),
                        data.getIntExtra(AudioTrimmerActivity.EXTRA_DURATION_SEC, 1),
                        new ClipComposer.OnCompositionFinishedListener() {
                    @Override
                    public void onSuccess() {
                        mProgressDialog.dismiss();

                        // Navigate to VideoRecorder Activity
                        Intent intent = new Intent(SongSelectionActivity.this, VideoRecordActivity.class);
                        startActivity(intent);
                    }

                    @Override
                    public void onFail(String reason) {
                        mProgressDialog.dismiss();
                    }
                });
            } else {
                // Release the created clip since the user decided not to use the local audio
                ClipComposer.get(this).releaseCurrentClip();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (isSearchAvailable()) {
            getMenuInflater().inflate(R.menu.song_selection_menu, menu);

            MenuItem item = menu.findItem(R.id.action_search);
            mSearchView.setMenuItem(item);
        }

        return true;
    }

    @Override
    public void onPlayToggle(AudioTrack track) {
        if (isPlaying()) {
            if (track.equals(mCurrentTrack)) {
                // Stop playing current audio track
                mSongSelectionAdapter.setStatusPaused(mCurrentTrack);

                pauseMediaPlayerIfExists();
            } else {
                // Play new audio track
                mSongSelectionAdapter.setStatusPlaying(track);

                resetMediaPlayerIfExists();

                downloadFileAndStartPlayback(track);
            }
        } else {
            mSongSelectionAdapter.setStatusPlaying(track);

            if (track.equals(mCurrentTrack)) {
                playMediaPlayerIfExists();
            } else {
                // play new AudioTrack
                resetMediaPlayerIfExists();

                downloadFileAndStartPlayback(track);
            }
        }
    }

    @Override
    public void onSelect(final AudioTrack track) {
        ((FilmiApplication) getApplication()).sendTrackerEvent(AnalyticsStrings.CATEGORY_RECORDING, AnalyticsStrings.ACTION_PICK_SONG, track.name);

        downloadAudioFile(track, new AudioTrack.DownloadCompletionListener() {
            @Override
            public void onSuccess() {
                ClipComposer.get(SongSelectionActivity.this).
                        createNewClip(track.getPcmFile(), track.duration * 1000, track.name);

                // User defined audio
                if (getIntent().hasExtra(EXTRA_SHOW_LOCAL_AUDIO) && track.duration >= 30) {
                    // Navigate to AudioTrimmer Activity
                    Intent intent = new Intent(SongSelectionActivity.this, AudioTrimmerActivity.class);
                    startActivityForResult(intent, REQUEST_CODE_TRIMMER);
                } else {
                    // Navigate to VideoRecorder Activity
                    Intent intent = new Intent(SongSelectionActivity.this, VideoRecordActivity.class);
                    startActivity(intent);
                }
            }

            @Override
            public void onFail() {
            }
        });
    }

    /**
     * Called when the media file is ready for playback.
     *
     * @param mp the MediaPlayer that is ready for playback
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
    }

    private void downloadAudioFile(AudioTrack track, final AudioTrack.DownloadCompletionListener listener) {
        mProgressDialog = ProgressDialog.show(this, getString(R.string.progress_dialog_title),
                getString(R.string.progress_dialog_downloading_audio), true);

        track.downloadFile(this, new AudioTrack.DownloadCompletionListener() {
            @Override
            public void onSuccess() {
                mProgressDialog.dismiss();

                if (listener != null) {
                    listener.onSuccess();
                }
            }

            @Override
            public void onFail() {
                mProgressDialog.dismiss();

                if (listener != null) {
                    listener.onFail();
                }
            }
        });
    }

    private void downloadFileAndStartPlayback(final AudioTrack audioTrack) {
        if (audioTrack.getPcmFile() == null) {
            downloadAudioFile(audioTrack, new AudioTrack.DownloadCompletionListener() {
                @Override
                public void onSuccess() {
                    startMediaPlayer(audioTrack);
                }

                @Override
                public void onFail() {

                }
            });
        } else {
            // file was downloaded before
            startMediaPlayer(audioTrack);
        }
    }

    private void startMediaPlayer(AudioTrack track) {
        try {
            if (mMediaPlayer == null) {
                mMediaPlayer = new MediaPlayer();
            }

            mCurrentTrack = track;

            mMediaPlayer.setDataSource(this, Uri.fromFile(track.getPcmFile()));

            mMediaPlayer.setLooping(true);
            mMediaPlayer.setOnPreparedListener(SongSelectionActivity.this);
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

            // prepare async to not block main thread
            mMediaPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void resetMediaPlayerIfExists() {
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
            mMediaPlayer.reset();
        }
    }

    private void pauseMediaPlayerIfExists() {
        if (mMediaPlayer != null) {
            mMediaPlayer.pause();
        }
    }

    private void playMediaPlayerIfExists() {
        if (mMediaPlayer != null) {
            mMediaPlayer.start();
        }
    }

    private boolean isPlaying() {
        boolean result = false;

        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            result = true;
        }

        return result;
    }

    private boolean isSearchAvailable() {
        return getIntent().hasExtra(EXTRA_SHOW_LOCAL_AUDIO);
    }

    private boolean localSoundsMode() {
        return getIntent().hasExtra(EXTRA_SHOW_LOCAL_AUDIO);
    }

    private String getDefaultTitle() {
        String result;

        if (localSoundsMode()) {
            result = getString(R.string.local_song_selector_header_text);
        } else {
            result = getString(R.string.song_selector_header_text);
        }

        return result;
    }

    private void setSearchQueryTitle(String query) {
        if (TextUtils.isEmpty(query)) {
            getSupportActionBar().setTitle(getDefaultTitle());
        } else {
            getSupportActionBar().setTitle(query);
        }
    }

    private void setupLocalSounds() {
        mSongSelectionAdapter = new SongSelectionAdapter(
                AudioTracksProvider.get().getLocalAudioTracks(),
                this);

        mRecyclerView.setAdapter(mSongSelectionAdapter);

        mSearchView.setHint(getString(R.string.search_local_sounds_hint));
        mShowLocalSongsButton.setVisibility(View.GONE);

        getSupportActionBar().setTitle(getDefaultTitle());
    }

    private void setupRemoteSoundsAndProceed() {
        mSongSelectionAdapter = new SongSelectionAdapter(
                AudioTracksProvider.get().getRemoteTracks(this),
                this);
        mRecyclerView.setAdapter(mSongSelectionAdapter);

        mShowLocalSongsButton.setVisibility(View.VISIBLE);
        mShowLocalSongsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // relaunch SongSelection Activity with corresponding flag
                Intent intent = new Intent(v.getContext(), SongSelectionActivity.class);
                intent.putExtra(EXTRA_SHOW_LOCAL_AUDIO, true);
                startActivity(intent);
            }
        });

        getSupportActionBar().setTitle(getDefaultTitle());

        // get any track randomly
        final AudioTrack audioTrack = AudioTracksProvider.get().getRemoteTracks(this)
                .get((int)Math.round(Math.random() * (AudioTracksProvider.get().getRemoteTracks(this).size() - 1)));

        ((FilmiApplication) getApplication()).sendTrackerEvent(AnalyticsStrings.CATEGORY_RECORDING, AnalyticsStrings.ACTION_PICK_SONG, audioTrack.name);

        // forward selected clip to VideoRecordActivity
        Intent intent = new Intent(this, VideoRecordActivity.class);
        intent.putExtra(VideoRecordBaseActivity.EXTRA_FORWARD_CLIP_CREATION, audioTrack);
        startActivity(intent);
    }

}
