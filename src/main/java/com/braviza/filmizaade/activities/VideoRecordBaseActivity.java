/*
 * Runs a recording screen that keeps ClipComposer's current clip in step with the on-screen
 * controls, and plays the clip's song as raw PCM while recording. setContentView wires the views,
 * the countdown timer and the record-button touch listener. It also starts a 100 ms polling loop
 * that updates progress and forces composition once the clip reaches the song length plus an
 * adjustment. onCreate builds the AudioTrack and the delayed-start handler that playAudio and
 * pauseAudio use; the first playAudio call also starts one background thread that feeds the song
 * file into the track. Subclasses supply recording start/stop, forced composing and onClick, and
 * route shared clicks through handleClick.
 */
package com.braviza.filmizaade.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.braviza.filmizaade.R;
import com.braviza.filmizaade.recording.Clip;
import com.braviza.filmizaade.recording.ClipComposer;
import com.braviza.filmizaade.recording.SpeedType;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

abstract public class VideoRecordBaseActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = "*** RecordBaseActivity";
    /**
     * Intent extra key. When present, it holds a serializable recording AudioTrack that is
     * downloaded and turned into a new clip. When absent, ClipComposer must already hold a current
     * clip.
     */
    public static final String EXTRA_FORWARD_CLIP_CREATION = "EXTRA_FORWARD_CLIP_CREATION";

    /**
     * Milliseconds added to the song length for the progress bar maximum, e.g. a 30000 ms song
     * gives a maximum of 30800.
     */
    private static final int RECORDING_PROGRESS_ADJUSTMENT_DURATION = 800;
    /**
     * Delay in milliseconds before playback starts in playAudio; it is also added to the song
     * length to get the point where recording is forced to end.
     */
    private static final int RECORDING_AUDIO_ADJUSTMENT_DURATION = 1000;

    /**
     * Speed selector buttons; setSpeedButtons leaves exactly one of them selected and black, the
     * rest white.
     */
    protected TextView mLapseSpeedBtn, mFastSpeedBtn, mNormSpeedBtn, mEpicSpeedBtn, mSlowSpeedBtn;
    protected ProgressBar mRecordingProgress;
    protected ImageView mCheckBtn;
    protected ImageView mFlashButton;
    /**
     * The idle and pressed record images are swapped by setCaptureButtonText; both get the same
     * touch listener, so whichever is visible starts and stops recording.
     */
    protected ImageView mActionBtn, mActionBtnPressed;

    protected ProgressDialog mProgressDialog;
    private AudioFeedingRunnable mAudioFeedingRunnable;
    private ExecutorService mExecutor;
    private AudioTrack mAudioTrack;
    private Handler mUpdateHandler, mStartAudioFeedingHandler;
    private Runnable mStartAudioFeedingRunnable;

    /**
     * Read only when playback actually starts, so the rate is fixed at each start of the audio.
     */
    protected SpeedType mSelectedSpeed;

    private CountDownTimer mTimerCountdown;

    private ImageView mCounterImage;

    private Drawable[] mCounterDrawables;
    /**
     * Index into mCounterDrawables, decremented on every countdown tick.
     */
    private int mCounter;


    /**
     * Must be called before onDestroy can run cleanly, because onDestroy cancels the timer and
     * handler created here.
     */
    @Override
    public void setContentView(int layoutId) {
        super.setContentView(layoutId);

        // Five digit images at indices 0..4, so a counter of 4 shows ic_5 first.
        mCounterDrawables = new Drawable[]{
            getResources().getDrawable(R.drawable.ic_1),
            getResources().getDrawable(R.drawable.ic_2),
            getResources().getDrawable(R.drawable.ic_3),
            getResources().getDrawable(R.drawable.ic_4),
            getResources().getDrawable(R.drawable.ic_5)
        };

        mCounterImage = (ImageView) findViewById(R.id.imageview_countdown);
        // A 5 s timer ticking every second: each tick hides the controls and shows the current
        // digit, and onFinish restores the controls and starts recording exactly as a button press
        // would.
        mTimerCountdown = new CountDownTimer(5000, 1000) {
            @Override
            public void onTick(long l) {
                findViewById(R.id.container_control_layout).setVisibility(View.INVISIBLE);
                mCounterImage.setVisibility(View.VISIBLE);
                // Post-decrement shows the current index and then moves down, so ticks run 4, 3,
                // 2, …
                mCounterImage.setImageDrawable(mCounterDrawables[mCounter--]);
            }

            @Override
            public void onFinish() {
                findViewById(R.id.container_control_layout).setVisibility(View.VISIBLE);
                mCounterImage.setVisibility(View.INVISIBLE);
                handleRecordButtonDown();
            }
        };

        mRecordingProgress = (ProgressBar) findViewById(R.id.recording_progress);
        mCheckBtn = (ImageView) findViewById(R.id.video_record_check_button_image);
        mActionBtn = (ImageView) findViewById(R.id.video_record_action_button);
        mActionBtnPressed = (ImageView) findViewById(R.id.video_record_action_button_pressed);

        mEpicSpeedBtn = (TextView) findViewById(R.id.video_record_epic_button);
        mSlowSpeedBtn = (TextView) findViewById(R.id.video_record_slow_button);
        mNormSpeedBtn = (TextView) findViewById(R.id.video_record_norm_button);
        mFastSpeedBtn = (TextView) findViewById(R.id.video_record_fast_button);
        mLapseSpeedBtn = (TextView) findViewById(R.id.video_record_lapse_button);
        mFlashButton = (ImageView) findViewById(R.id.video_record_flash_button);

        findViewById(R.id.song_title_text).setOnClickListener(this);
        findViewById(R.id.song_title_bar).setOnClickListener(this);
        findViewById(R.id.video_record_switch_camera_button).setOnClickListener(this);
        findViewById(R.id.video_record_timer_button).setOnClickListener(this);
        mFlashButton.setOnClickListener(this);
        mCheckBtn.setOnClickListener(this);
        findViewById(R.id.song_checkmarkwrapper).setOnClickListener(this);
        mEpicSpeedBtn.setOnClickListener(this);
        mSlowSpeedBtn.setOnClickListener(this);
        mNormSpeedBtn.setOnClickListener(this);
        mFastSpeedBtn.setOnClickListener(this);
        mLapseSpeedBtn.setOnClickListener(this);
        setSpeedButtons(mNormSpeedBtn);
        mSelectedSpeed = SpeedType.NORM;

        Intent intent = getIntent();
        // Without the extra, the clip already exists and its length and title are used at once;
        // with it, both are set later in the download's onSuccess.
        if (!intent.hasExtra(EXTRA_FORWARD_CLIP_CREATION)) {
            mRecordingProgress.setMax((int) (ClipComposer.get(this).currentClip().getAudioTrackDuration()) +
                    RECORDING_PROGRESS_ADJUSTMENT_DURATION);
            setSongTitle(ClipComposer.get(this).currentClip().getSongName());
        } else {
            com.braviza.filmizaade.recording.AudioTrack audioTrack = (com.braviza.filmizaade.recording.AudioTrack)
                    getIntent().getSerializableExtra(EXTRA_FORWARD_CLIP_CREATION);
            downloadAudioFile(audioTrack);
        }
        mRecordingProgress.setProgress(0);

        // Each message updates progress and reschedules itself 100 ms later while
        // updateRecordingProgress returns true; once it returns false, the loop stops for good.
        mUpdateHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (updateRecordingProgress()) {
                    mUpdateHandler.sendEmptyMessageDelayed(0, 100);
                }
                return true;
            }
        });
        mUpdateHandler.sendEmptyMessage(0);

        // Every event returns true; consuming ACTION_DOWN is what lets the view keep receiving the
        // matching UP or CANCEL for the same gesture.
        View.OnTouchListener touchListener = new View.OnTouchListener() {
            int action;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                action = event.getAction();
                // Masking strips the pointer-index bits so only the action code is compared;
                // secondary-pointer events fall through and are consumed without effect.
                switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN: {
                    handleRecordButtonDown();
                    return true;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    handleRecordButtonUp();
                    return true;
                }
                }
                return true;
            }
        };
        mActionBtn.setOnTouchListener(touchListener);
        mActionBtnPressed.setOnTouchListener(touchListener);
    }

    abstract protected void handleRecordButtonDown();

    abstract protected void handleRecordButtonUp();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Streaming track for 16 kHz mono 16-bit PCM with a 32768-byte buffer; the song file fed
        // in by AudioFeedingRunnable must be in this format.
        mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                16000,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                16384 * 2,
                AudioTrack.MODE_STREAM);
        mAudioFeedingRunnable = new AudioFeedingRunnable();
        mStartAudioFeedingHandler = new Handler();
        // Posted by playAudio; starts playback and applies the rate for the selected speed.
        mStartAudioFeedingRunnable = new Runnable() {
            @Override
            public void run() {
                mAudioTrack.play();
                mAudioTrack.setPlaybackRate(
                        SpeedType.getSoundPlaybackRate(mSelectedSpeed));
            }
        };
    }

    /**
     * The feeder is flagged cancelled before the track is released. The loop checks the flag
     * between writes, and shutdown() does not interrupt the running task.
     */
    @Override
    protected void onDestroy() {
        mStartAudioFeedingHandler.removeCallbacks(mStartAudioFeedingRunnable);
        mTimerCountdown.cancel();
        mAudioFeedingRunnable.cancel();
        if (mExecutor != null)
            mExecutor.shutdown();
        mAudioTrack.release();
        mUpdateHandler.removeMessages(0);
        super.onDestroy();
    }

    /**
     * Drops the current clip before leaving, as tapping the song title does.
     */
    @Override
    public void onBackPressed() {
        ClipComposer.get(this).releaseCurrentClip();
        super.onBackPressed();
    }

    /**
     * The class registers itself as click listener but leaves onClick to subclasses; this handles
     * the ids shared by all recording screens and ignores any other id.
     */
    protected void handleClick(View view) {
        switch (view.getId()) {
        case R.id.video_record_epic_button:
            setSpeedButtons(mEpicSpeedBtn);
            mSelectedSpeed = SpeedType.EPIC;
            break;
        case R.id.video_record_slow_button:
            setSpeedButtons(mSlowSpeedBtn);
            mSelectedSpeed = SpeedType.SLOW;
            break;
        case R.id.video_record_norm_button:
            setSpeedButtons(mNormSpeedBtn);
            mSelectedSpeed = SpeedType.NORM;
            break;
        case R.id.video_record_fast_button:
            setSpeedButtons(mFastSpeedBtn);
            mSelectedSpeed = SpeedType.FAST;
            break;
        case R.id.video_record_lapse_button:
            setSpeedButtons(mLapseSpeedBtn);
            mSelectedSpeed = SpeedType.LAPSE;
            break;
        case R.id.video_record_timer_button:
            // Starting at 4 makes the first tick show ic_5.
            mCounter = 4;
            mTimerCountdown.start();
            break;
        case R.id.video_record_check_button_image:
        case R.id.song_checkmarkwrapper:
            handleClipComposeButtonClick();
            break;
        // Tapping the song discards the current clip and closes the screen.
        case R.id.song_title_text:
        case R.id.song_title_bar:
            ClipComposer.get(this).releaseCurrentClip();
            finish();
            break;
        default:
            break;
        }
    }

    /**
     * Resets all five buttons first, so the previous selection never stays highlighted.
     */
    private void setSpeedButtons(TextView selectedButton) {
        resetSpeedButtons();
        selectedButton.setTextColor(getResources().getColor(R.color.black));
        selectedButton.setSelected(true);
    }

    private void resetSpeedButtons() {
        mLapseSpeedBtn.setTextColor(getResources().getColor(R.color.white));
        mLapseSpeedBtn.setSelected(false);
        mFastSpeedBtn.setTextColor(getResources().getColor(R.color.white));
        mFastSpeedBtn.setSelected(false);
        mNormSpeedBtn.setTextColor(getResources().getColor(R.color.white));
        mNormSpeedBtn.setSelected(false);
        mSlowSpeedBtn.setTextColor(getResources().getColor(R.color.white));
        mSlowSpeedBtn.setSelected(false);
        mEpicSpeedBtn.setTextColor(getResources().getColor(R.color.white));
        mEpicSpeedBtn.setSelected(false);
    }

    private void setSongTitle(String songName) {
        ((TextView) findViewById(R.id.song_title_text)).setText(songName);
    }

    /**
     * Shows an indeterminate dialog while the file downloads. On success it creates the clip with
     * the duration scaled by 1000 (30 becomes 30000) and then sets the progress maximum and title.
     * On failure it only dismisses the dialog, and no clip is created.
     */
    private void downloadAudioFile(final com.braviza.filmizaade.recording.AudioTrack audioTrack) {
        mProgressDialog = ProgressDialog.show(
                this,
                getString(R.string.progress_dialog_title),
                getString(R.string.progress_dialog_downloading_audio),
                true);
        audioTrack.downloadFile(this, new com.braviza.filmizaade.recording.AudioTrack.DownloadCompletionListener() {
            @Override
            public void onSuccess() {
                mProgressDialog.dismiss();
                ClipComposer.get(VideoRecordBaseActivity.this)
                        .createNewClip(audioTrack.getPcmFile(),
                                audioTrack.duration * 1000, audioTrack.name);
                mRecordingProgress.setMax((int) ClipComposer.get(VideoRecordBaseActivity.this)
                        .currentClip().getAudioTrackDuration() + RECORDING_PROGRESS_ADJUSTMENT_DURATION);
                setSongTitle(ClipComposer.get(VideoRecordBaseActivity.this)
                        .currentClip().getSongName());
            }

            @Override
            public void onFail() {
                mProgressDialog.dismiss();
            }
        });
    }

    /**
     * On success, opens the preview and finishes this activity; on failure the message is ignored
     * and recording can continue.
     */
    protected void handleClipComposeButtonClick() {
        mProgressDialog = ProgressDialog.show(
                this,
                getString(R.string.progress_dialog_title),
                getString(R.string.progress_dialog_clip_composing),
                true);

        ClipComposer.get(this).composeCurrentClip(new ClipComposer.OnCompositionFinishedListener() {
            @Override
            public void onSuccess() {
                mProgressDialog.dismiss();
                Intent intent = new Intent(VideoRecordBaseActivity.this,
                        VideoPreviewActivity.class);
                startActivity(intent);
                finish();
            }

            @Override
            public void onFail(String message) {
                mProgressDialog.dismiss();
            }
        });
    }

    /**
     * Each call schedules a fresh playback start 1000 ms later. The executor and its feeding
     * thread are created only on the first call, so the file is streamed once and later calls only
     * resume the paused track.
     */
    protected void playAudio() {
        if (ClipComposer.get(this).currentClip().getVideoTracks().size() == 1) {
            mStartAudioFeedingHandler.postDelayed(mStartAudioFeedingRunnable,
                    RECORDING_AUDIO_ADJUSTMENT_DURATION);
        } else {
            mStartAudioFeedingHandler.postDelayed(mStartAudioFeedingRunnable,
                    RECORDING_AUDIO_ADJUSTMENT_DURATION);
        }
        if (mExecutor == null) {
            mExecutor = Executors.newSingleThreadExecutor();
            mExecutor.execute(mAudioFeedingRunnable);
        }
    }

    /**
     * Removes a start that has not fired yet, then pauses; the feeder keeps its place in the file,
     * so a later playAudio continues from there.
     */
    protected void pauseAudio() {
        mStartAudioFeedingHandler.removeCallbacks(mStartAudioFeedingRunnable);
        mAudioTrack.pause();
    }

    /**
     * Called by the polling loop once the clip's duration reaches the song length plus
     * RECORDING_AUDIO_ADJUSTMENT_DURATION.
     */
    abstract protected void forceClipComposing();

    /**
     * Returns true to keep polling. A null clip (still downloading) just waits. E.g. a 30000 ms
     * song gives a maximum of 31000: the check button appears above 4650 ms, and at 31000
     * composition is forced and polling ends.
     */
    private boolean updateRecordingProgress() {
        Clip clip = ClipComposer.get(this).currentClip();
        if(clip == null){
            return true;
        }
        long clipDuration = clip.getClipDuration();
        long maxDuration = clip.getAudioTrackDuration()
                + RECORDING_AUDIO_ADJUSTMENT_DURATION;
            mRecordingProgress.setProgress((int) clipDuration);

        // Threshold to show check button is more than 15% of the total duration
        boolean overThreshold = ((float) clipDuration / maxDuration) > 0.15;
        // The 3500 ms floor dominates for short songs: for a 10000 ms song, 15% of 11000 is only
        // 1650.
        mCheckBtn.setVisibility(overThreshold && clipDuration > 3500    ? View.VISIBLE : View.INVISIBLE);

        if (clipDuration >= maxDuration) {
            forceClipComposing();
            return false;
        }
        return true;
    }

    /**
     * Only the exact string "Capture" counts as ready; any other value shows the pressed image and
     * hides the other controls. The speed controls are hidden in both cases.
     */
    protected void setCaptureButtonText(String action) {
        boolean isReady = action.equals("Capture");
        mActionBtn.setVisibility(isReady ? View.VISIBLE : View.INVISIBLE);
        mActionBtnPressed.setVisibility(isReady ? View.INVISIBLE : View.VISIBLE);

        mFlashButton.setVisibility(isReady ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.container_speed_control).setVisibility(View.INVISIBLE);
        findViewById(R.id.video_record_timer_button).setVisibility(isReady ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.song_title_bar).setVisibility(isReady ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.song_title_text).setVisibility(isReady ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.tap_to_back).setVisibility(isReady ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.video_record_switch_camera_button).setVisibility(isReady ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Streams the clip's PCM file into the track in 8 KB chunks, looping on partial writes. The
     * cancel flag is checked before each chunk and after each write, under the runnable's own lock
     * so the flag set by cancel() is seen.
     */
    private class AudioFeedingRunnable implements Runnable {
        private boolean mIsCancelled = false;

        @Override
        public void run() {
            try {
                InputStream pcmInputStream = new FileInputStream(
                        ClipComposer.get(VideoRecordBaseActivity.this)
                                .currentClip().getAudioTrack());
                byte[] buffer = new byte[8192];

                int n;
                while ((n = pcmInputStream.read(buffer)) != -1) {
                    int off = 0;
                    synchronized (this) {
                        if (mIsCancelled)
                            break;
                    }
                    while (off != n) {
                        int bytesWritten = mAudioTrack.write(buffer, off, n - off);
                        if (bytesWritten < 0) {
                            Log.e(TAG, "AudioFeedingRunnable error: " + bytesWritten);
                            // A negative write result leaves only the inner loop; the rest of that
                            // chunk is dropped and reading carries on with the next one.
                            break;
                        }
                        off += bytesWritten;
                        synchronized (this) {
                            // This breaks only the inner loop; the check before the next chunk
                            // then ends the outer loop.
                            if (mIsCancelled)
                                break;
                        }
                    }
                }
                pcmInputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * One-way: the flag is never reset, and playAudio never re-submits the runnable once the
         * executor exists.
         */
        public void cancel() {
            synchronized (this) {
                mIsCancelled = true;
            }
        }
    }
}
