/*
 * Holds the state of one recording session: the song audio and its duration, an ordered list of
 * Tracks, a PNG of the song name drawn when the clip is created, and the output file paths. New
 * tracks are appended to the end, the last one counts as current and can be dropped again, and
 * release deletes the generated files. ClipComposer reads these paths and tracks to build its
 * ffmpeg commands, and swaps in trimmed audio.
 */
package com.braviza.filmizaade.recording;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Represents the clip to be recorded. Clip links the different Tracks together
 */
public class Clip {
    public enum VideoFilter implements Serializable {
        FILMI, BLACK_AND_WHITE, SEPIA, NONE
    }
    /**
     * Only the initial capacity of the track list; more tracks can still be appended.
     */
    private static final int RESERVED_NUM_TRACKS = 8;

    private File mCombinedTracksClip;
    private File mAudioTrack;
    private long mDuration;
    private File mSongNamePicture;
    private String mSongName;
    private List<Track> mVideoTracks;

    public Clip(File audioTrack, long duration, String songName, float screenDensity) {
        mVideoTracks = new ArrayList<>(RESERVED_NUM_TRACKS);
        // The timestamp makes the name unique per construction, and every filtered variant path is
        // derived from it.
        mCombinedTracksClip = new File(CameraHelper.getOutputMediaDirectory(),
                "clip" + System.currentTimeMillis() + ".mp4");
        mAudioTrack = audioTrack;
        mDuration = duration;
        mSongName = songName;
        // Renders the song name to a PNG at construction so it is ready as an overlay input for
        // the final composition.
        mSongNamePicture = createTextPic(mSongName, screenDensity);
    }

    public String getSongName() {
        return mSongName;
    }

    public File getSongNamePicture() {
        return mSongNamePicture;
    }

    public long getAudioTrackDuration() {
        return mDuration;
    }

    public File getAudioTrack() {
        return mAudioTrack;
    }

    /**
     * ClipComposer passes the duration in milliseconds, e.g. a 15 s trimmed segment gives 15000.
     */
    public void replaceAudioTrack(File newAudioTrack, int duration) {
        mAudioTrack = newAudioTrack;
        mDuration = duration;
    }

    public Track appendNewTrack(SpeedType speed) {
        Track newTrack = new Track();
        newTrack.speed = speed;
        newTrack.video = CameraHelper.getOutputMediaFile(CameraHelper.MEDIA_TYPE_VIDEO);
        mVideoTracks.add(newTrack);
        return newTrack;
    }

    /**
     * Returns the most recently appended track, or null before any track exists.
     */
    public Track getCurrentTrack() {
        if (mVideoTracks.size() > 0) {
            return mVideoTracks.get(mVideoTracks.size() - 1);
        } else {
            return null;
        }
    }

    public File getCombinedTracksClip() {
        return mCombinedTracksClip;
    }

    /**
     * Appends a suffix to the full combined path, e.g. clip123.mp4 becomes clip123.mp4_bw.mp4 for
     * BLACK_AND_WHITE; NONE returns the combined clip itself.
     */
    public File getFilteredClip(VideoFilter filter) {
        String filterPath;
        switch (filter) {
            case FILMI:
                filterPath = getCombinedTracksClip().getAbsolutePath() + "_flm.mp4";
                break;
            case BLACK_AND_WHITE:
                filterPath = getCombinedTracksClip().getAbsolutePath() + "_bw.mp4";
                break;
            case SEPIA:
                filterPath = getCombinedTracksClip().getAbsolutePath() + "_sepia.mp4";
                break;
            default:
                filterPath = getCombinedTracksClip().getAbsolutePath();
                break;
        }
        return new File(filterPath);
    }

    /**
     * Named by minute only, so calls within the same minute return the same file.
     */
    public File getFinalClipWithAudio() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HH_mm");
        String formattedDate = sdf.format(new Date());
        return new File(CameraHelper.getOutputMediaDirectory(), "FILMI_VID_" + formattedDate + ".mp4");
    }

    /**
     * Deletes the last track's files before removing it from the list, so a dropped take leaves no
     * files behind.
     */
    public void releaseCurrentTrack() {
        if (mVideoTracks.size() > 0) {
            mVideoTracks.get(mVideoTracks.size() - 1).release();
            mVideoTracks.remove(mVideoTracks.size() - 1);
        }
    }

    public void release() {
        getCombinedTracksClip().delete();
        getFilteredClip(VideoFilter.BLACK_AND_WHITE).delete();
        getFilteredClip(VideoFilter.SEPIA).delete();
        getFilteredClip(VideoFilter.FILMI).delete();
        File mediaDirectory = CameraHelper.getOutputMediaDirectory();
        // The audio is deleted only when its path lies inside the output media directory, such as
        // the trimmed WAV; a song file elsewhere is left in place.
        if (mediaDirectory != null && mAudioTrack.getAbsolutePath().contains(mediaDirectory.getAbsolutePath())) {
            mAudioTrack.delete();
        }
        for (Track track : mVideoTracks) {
            track.release();
        }
        mVideoTracks.clear();
        mSongNamePicture.delete();
    }

    /**
     * Sums each track's wall-clock duration scaled by its speed coefficient, e.g. 4000 ms at EPIC
     * adds 8000 and 2000 ms at FAST adds 1500. The compound += narrows the float sum back to long,
     * dropping fractions.
     */
    public long getClipDuration() {
        long duration = 0;
        for (Track moment : mVideoTracks) {
            duration += (moment.getDuration() * SpeedType.getDurationCoef(moment.speed));
        }
        return duration;
    }

    public List<Track> getVideoTracks() {
        return mVideoTracks;
    }

    private static File createTextPic(String text, float screenDensity) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.argb(190, 255, 255, 255));
        // Text size is 11 times the density, e.g. 22 px at density 2; alpha 190 of 255 makes the
        // white semi-transparent.
        paint.setTextSize((int) (11 * screenDensity));

        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);

        // The bitmap is exactly the text bounds; an empty text gives zero width, which
        // Bitmap.createBitmap rejects with an exception.
        Bitmap bitmap = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Bounds are relative to the baseline, so a baseline at height minus bottom puts the glyph
        // top at y 0 and its descent at the bottom edge.
        canvas.drawText(text, 0, bounds.height() - bounds.bottom, paint);

        // The PNG is named after the text itself; if compressing fails the error is only printed
        // and the path is still returned.
        File file = new File(CameraHelper.getOutputMediaDirectory() + "/" + text + ".png");
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(file));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return file;
    }
}
