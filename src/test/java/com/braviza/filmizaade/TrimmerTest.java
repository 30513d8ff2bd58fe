/*
 * Tests the audio trimmer. Dragging the waveform's markers picks a part of the song, and that part
 * becomes the clip's song as a 16 kHz mono 16-bit PCM WAV. Backing out instead drops the clip and
 * deletes its song name picture.
 */
package com.braviza.filmizaade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.braviza.filmizaade.activities.AudioTrimmerActivity;
import com.braviza.filmizaade.activities.SongSelectionActivity;
import com.braviza.filmizaade.activities.VideoRecordActivity;
import com.braviza.filmizaade.recording.Clip;
import com.braviza.filmizaade.recording.ClipComposer;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.RandomAccessFile;

public class TrimmerTest extends Phone {

    /**
     * Sends a down event at fromX, then a move and an up at toX, all at y 50 with one timestamp.
     * The stub fragment moves whichever marker is nearer the down point and clamps it to the view
     * and to the other marker.
     */
    private static void drag(View waveform, float fromX, float toX) {
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            waveform.dispatchTouchEvent(MotionEvent.obtain(now, now, action,
                    action == MotionEvent.ACTION_DOWN ? fromX : toX, 50, 0));
        }
    }

    @Test
    public void theChosenPartBecomesTheClipsSong() throws Exception {
        SongSelectionActivity list = phoneSongs().get();
        row(list, 1).performClick(); // Kajra Re, 40 s, MP3
        ActivityController<AudioTrimmerActivity> trimmer = next(AudioTrimmerActivity.class);
        View waveform = trimmer.get().getSupportFragmentManager().findFragmentById(R.id.container).getView();
        float width = waveform.getWidth();
        // With a 40 s song spread across the width, width*10/40 is the 10 s point. A drag from 0
        // moves the start marker there, and a drag from width moves the end marker to 30 s,
        // leaving 20 s, which is the 20000 ms checked below.
        drag(waveform, 0, width * 10 / 40);
        drag(waveform, width, width * 30 / 40);

        shadowOf(trimmer.get()).clickMenuItem(R.id.action_done);
        assertEquals(Activity.RESULT_OK, shadowOf(trimmer.get()).getResultCode());
        // Robolectric does not deliver the trimmer's result to the list by itself, so the test
        // passes the result in with receiveResult.
        shadowOf(list).receiveResult(trimmer.getIntent(), Activity.RESULT_OK, shadowOf(trimmer.get()).getResultIntent());
        next(VideoRecordActivity.class);

        Clip clip = ClipComposer.get(app).currentClip();
        assertEquals(20000, clip.getAudioTrackDuration());
        RandomAccessFile wav = new RandomAccessFile(clip.getAudioTrack(), "r");
        byte[] header = new byte[44];
        wav.readFully(header);
        assertEquals("RIFF", new String(header, 0, 4));
        assertEquals("WAVE", new String(header, 8, 4));
        assertEquals(1, header[20] + header[21] * 256); // PCM
        assertEquals(1, header[22]); // mono
        // 16000 is 0x3E80, stored little-endian as the bytes 0x80 and 0x3E. The mask turns 0x80,
        // which is -128 as a Java byte, into 128, and 128 + 62*256 = 16000.
        assertEquals(16000, (header[24] & 0xff) + (header[25] & 0xff) * 256);
        assertEquals(16, header[34]);
        // At 16000 samples a second and 2 bytes a sample, 32000 bytes make one second, so about
        // 640000 bytes give 20 s, within 0.1 s.
        assertEquals(20.0, wav.length() / 32000.0, 0.1);
        wav.close();
    }

    @Test
    public void backingOutReleasesTheClip() throws Exception {
        SongSelectionActivity list = phoneSongs().get();
        row(list, 1).performClick();
        ActivityController<AudioTrimmerActivity> trimmer = next(AudioTrimmerActivity.class);
        // The test keeps the picture's path before backing out, because afterwards the composer
        // holds no clip to ask.
        File songName = ClipComposer.get(app).currentClip().getSongNamePicture();
        trimmer.get().onBackPressed();
        // Passes on whatever result code the back press left, with no result data.
        shadowOf(list).receiveResult(trimmer.getIntent(), shadowOf(trimmer.get()).getResultCode(), null);
        assertNull(ClipComposer.get(app).currentClip());
        assertFalse(songName.exists());
    }
}
