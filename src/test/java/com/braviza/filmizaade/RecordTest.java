/*
 * Tests recording: takes made by holding the record button, the epic speed, switching camera, the
 * flash, the countdown timer, abandoning a clip, and recording without storage. It overrides
 * recorder() so every test starts with the camera running and the composer's clip in hand. take()
 * and touch() drive the record button with raw touch events, because recording follows press and
 * release, not clicks. Clips are checked through the composer's track list and, once composed,
 * with ffprobe.
 */
package com.braviza.filmizaade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.media.AudioTrack;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.braviza.filmizaade.activities.SongSelectionActivity;
import com.braviza.filmizaade.activities.VideoPreviewActivity;
import com.braviza.filmizaade.activities.VideoRecordActivity;
import com.braviza.filmizaade.recording.Clip;
import com.braviza.filmizaade.recording.ClipComposer;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

public class RecordTest extends Phone {

    /**
     * The composer's current clip for this test, set in recorder().
     */
    private Clip clip;

    /** The recorder, with its camera started. */
    @Override
    protected VideoRecordActivity recorder() throws Exception {
        VideoRecordActivity recorder = super.recorder();
        clip = ClipComposer.get(app).currentClip();
        // One second on the main looper lets the camera start before any take.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return recorder;
    }

    private static void touch(VideoRecordActivity recorder, int action) {
        long now = SystemClock.uptimeMillis();
        // A single event at (10,10) in the button with the given action; a down starts a take and
        // an up ends it.
        recorder.findViewById(R.id.video_record_action_button)
                .dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, 10, 0));
    }

    /** Holds the record button until the take has lasted the given time. */
    private void take(VideoRecordActivity recorder, long millis) throws Exception {
        // Counting tracks first keeps an earlier take's duration from ending the wait too soon.
        int takes = clip.getVideoTracks().size();
        touch(recorder, MotionEvent.ACTION_DOWN);
        // Waits for the new take to appear and reach the given duration, then releases the button.
        waitFor(() -> clip.getVideoTracks().size() > takes && clip.getCurrentTrack().getDuration() >= millis);
        touch(recorder, MotionEvent.ACTION_UP);
    }

    @Test
    public void takesAtTheirSpeedsAreJoinedIntoThePortraitClip() throws Exception {
        VideoRecordActivity recorder = recorder();
        View check = recorder.findViewById(R.id.video_record_check_button_image);
        take(recorder, 2000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // After a single 2 s take on the 4 s song, the check button stays hidden.
        assertEquals(View.INVISIBLE, check.getVisibility());

        recorder.findViewById(R.id.video_record_switch_camera_button).performClick();
        recorder.findViewById(R.id.video_record_epic_button).performClick();
        take(recorder, 1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(2, clip.getVideoTracks().size());
        assertFalse(clip.getVideoTracks().get(1).isFrontCamera);
        // The 2 s normal take plus the 1 s epic take must add up to the song's 4 s, so the epic
        // take counts for twice the time it was held. The progress bar must show the same total,
        // and after the camera switch the second take must come from the back camera.
        assertEquals(4000, clip.getClipDuration(), 300);
        assertEquals(clip.getClipDuration(), ((ProgressBar) recorder.findViewById(R.id.recording_progress)).getProgress());
        assertEquals(View.VISIBLE, check.getVisibility());

        check.performClick();
        next(VideoPreviewActivity.class);
        // The composed clip must be portrait and close to 4 s long, although each take was written
        // in landscape.
        assertEquals("480,720", probe(clip.getCombinedTracksClip(), "-show_entries", "stream=width,height"));
        assertEquals(4.0, Double.parseDouble(probe(clip.getCombinedTracksClip(), "-show_entries", "format=duration")), 0.5);
    }

    @Test
    public void reachingTheSongsEndComposesAtOnce() throws Exception {
        VideoRecordActivity recorder = recorder();
        recorder.findViewById(R.id.video_record_epic_button).performClick();
        // The button is never released, so the preview can only open if recording stops and
        // composes by itself at the song's end.
        touch(recorder, MotionEvent.ACTION_DOWN);
        next(VideoPreviewActivity.class);
        assertTrue(clip.getClipDuration() >= clip.getAudioTrackDuration());
        assertTrue(clip.getCombinedTracksClip().length() > 0);
    }

    @Test
    public void flashLightsOnlyTheBackCamera() throws Exception {
        VideoRecordActivity recorder = recorder();
        ImageView flash = (ImageView) recorder.findViewById(R.id.video_record_flash_button);
        flash.performClick();
        Camera camera = ReflectionHelpers.getField(recorder, "mCamera");
        // The recorder starts on the front camera, where tapping flash leaves it off.
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());

        recorder.findViewById(R.id.video_record_switch_camera_button).performClick();
        flash.performClick();
        camera = ReflectionHelpers.getField(recorder, "mCamera");
        // On the back camera a tap turns on the torch and the flash icon, and a second tap turns
        // both off.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        assertEquals(R.drawable.ic_flash, shadowOf(flash.getDrawable()).getCreatedFromResId());
        flash.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
        assertEquals(R.drawable.ic_flash_none, shadowOf(flash.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void timerCountsFiveToOneThenRecords() throws Exception {
        VideoRecordActivity recorder = recorder();
        ImageView counter = (ImageView) recorder.findViewById(R.id.imageview_countdown);
        recorder.findViewById(R.id.video_record_timer_button).performClick();
        // Runs the posted work so the first number is shown before the one-second steps begin.
        shadowOf(Looper.getMainLooper()).idle();
        // Each second moves the counter on by one number, from 5 down to 1.
        for (int shown : new int[]{R.drawable.ic_5, R.drawable.ic_4, R.drawable.ic_3, R.drawable.ic_2, R.drawable.ic_1}) {
            assertEquals(shown, shadowOf(counter.getDrawable()).getCreatedFromResId());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertEquals(View.INVISIBLE, counter.getVisibility());
        // Once the countdown ends, a take starts with no touch. It must pass 100 ms with the
        // pressed button shown, then it is released.
        waitFor(() -> clip.getVideoTracks().size() == 1 && clip.getCurrentTrack().getDuration() > 100);
        assertEquals(View.VISIBLE, recorder.findViewById(R.id.video_record_action_button_pressed).getVisibility());
        touch(recorder, MotionEvent.ACTION_UP);
    }

    @Test
    public void tappingTheSongTitleAbandonsTheClip() throws Exception {
        VideoRecordActivity recorder = recorder();
        recorder.findViewById(R.id.video_record_timer_button).performClick();
        // Tapping the title during the countdown drops the clip and deletes its song-name picture.
        recorder.findViewById(R.id.song_title_text).performClick();
        assertNull(ClipComposer.get(app).currentClip());
        assertFalse(clip.getSongNamePicture().exists());
        assertTrue(recorder.isFinishing());

        opened.pause().stop().destroy();
        // Idles past the 5 s countdown after destroy, to show that the preparation task is cleared
        // and the audio track released rather than recording starting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertNull(ReflectionHelpers.getField(recorder, "mPreparationTask"));
        assertEquals(AudioTrack.STATE_UNINITIALIZED, ((AudioTrack) ReflectionHelpers.getField(recorder, "mAudioTrack")).getState());
    }

    @Test
    public void takesWithinOneSecondKeepTheirOwnFiles() throws Exception {
        VideoRecordActivity recorder = recorder();
        // Waits until the wall clock is in the first 100 ms of a second, so both 10 ms takes
        // almost surely start within the same second.
        waitFor(() -> System.currentTimeMillis() % 1000 < 100);
        take(recorder, 10);
        take(recorder, 10);
        // The two takes must still get different files, and the first file must not be empty.
        assertNotEquals(clip.getVideoTracks().get(0).video, clip.getVideoTracks().get(1).video);
        assertTrue(clip.getVideoTracks().get(0).video.length() > 0);
    }

    @Test
    public void withoutStorageAPickedSongRecordsNothing() throws Exception {
        SongSelectionActivity list = phoneSongs().get();
        // The composer is created while storage is still mounted; only then is storage unmounted.
        ClipComposer.get(app); // made while the storage was there
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        row(list, 0).performClick();
        VideoRecordActivity recorder = next(VideoRecordActivity.class).get();
        clip = ClipComposer.get(app).currentClip();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        touch(recorder, MotionEvent.ACTION_DOWN);
        // Waits for the preparation task to finish before releasing, so the check covers a
        // finished attempt; with no storage, no take is added.
        waitFor(() -> ((AsyncTask<?, ?, ?>) ReflectionHelpers.getField(recorder, "mPreparationTask")).getStatus()
                == AsyncTask.Status.FINISHED);
        touch(recorder, MotionEvent.ACTION_UP);
        assertTrue(clip.getVideoTracks().isEmpty());

        // Tapping the title still drops the clip after the failed take.
        recorder.findViewById(R.id.song_title_text).performClick();
        assertNull(ClipComposer.get(app).currentClip());
    }
}
