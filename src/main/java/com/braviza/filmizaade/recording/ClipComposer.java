/*
 * Runs the ffmpeg steps that turn the current Clip into a finished video, through one shared
 * instance. composeCurrentClip concatenates the recorded tracks into the combined clip, rotating
 * each and applying its speed; trimClipAudio cuts the song to a mono WAV and swaps it into the
 * Clip; composeFinalClipWithAudio applies a colour filter, overlays the song-name picture and a
 * watermark, and adds the audio in a dated file. Each command runs asynchronously and reports
 * through an OnCompositionFinishedListener, and the final composition reads the combined clip, so
 * concatenation must finish first. A Handler-driven loop can also re-encode tracks one at a time
 * before concatenating.
 */
package com.braviza.filmizaade.recording;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.FFmpegExecuteResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class ClipComposer {
    public interface OnCompositionFinishedListener {
        void onSuccess();
        void onFail(String error);
    }

    private static final String TAG = "*** ClipComposer";
    private static final int MSG_ADJUST_VIDEO_SPEED = 1;

    /**
     * Created by the first get call; the Context of later calls is ignored.
     */
    private static ClipComposer instance;

    private FFmpeg mFFmpeg;
    /**
     * Built without a Looper argument, so it is bound to the looper of the thread that first calls
     * get. Each MSG_ADJUST_VIDEO_SPEED message converts the next unconverted track, and once none
     * remain it concatenates.
     */
    private Handler mFFmpegSequentialHandler;
    private final float mScreenDensity;

    private Clip mCurrentClip;
    private File mWatermark;
    /**
     * Kept in a field because concatTracks' callbacks read it when ffmpeg finishes; a later
     * composeCurrentClip call changes who gets notified.
     */
    private OnCompositionFinishedListener mCompositionFinishedListener;

    public static ClipComposer get(Context context) {
        if (instance == null) {
            instance = new ClipComposer(context);
        }
        return instance;
    }

    private ClipComposer(Context context) {
        mScreenDensity = context.getResources().getDisplayMetrics().density;
        mFFmpeg = FFmpeg.getInstance(context);
        mFFmpegSequentialHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what == MSG_ADJUST_VIDEO_SPEED) {
                    if (!findAndNormalizeVideoSpeed()) {
                        concatTracks();
                    }
                } else {
                    return false;
                }
                return true;
            }
        });
        // Copies the watermark asset into the output directory so its path can be given to ffmpeg
        // as an input.
        saveWatermark(context);
    }

    public Clip createNewClip(File compositionSong, long duration, String songName) {
        mCurrentClip = new Clip(compositionSong, duration, songName, mScreenDensity);
        return mCurrentClip;
    }

    public void releaseCurrentClip() {
        if (mCurrentClip != null) {
            mCurrentClip.release();
            mCurrentClip = null;
        }
    }

    public Clip currentClip() {
        return mCurrentClip;
    }

    /**
     * -ss before -i seeks the input, -t limits the length, and the output is 16-bit PCM, mono, 16
     * kHz; e.g. arguments 30 and 15 keep seconds 30 to 45 of the song. A current clip must exist.
     */
    public void trimClipAudio(int durationFromStartSec, int segmentDurationSec, final OnCompositionFinishedListener completionListener) {
        File audioTrack = mCurrentClip.getAudioTrack();
        final File outputFile = new File(CameraHelper.getOutputMediaDirectory(),
                audioTrack.getName() + ".trimmed.wav");
        String command[] = {
                "-y",
                "-ss", String.valueOf(durationFromStartSec),
                "-i", audioTrack.getAbsolutePath(),
                "-t", String.valueOf(segmentDurationSec),
                "-acodec", "pcm_s16le",
                "-ac", "1",
                "-ar", "16000",
                outputFile.getAbsolutePath(),
        };

        try {
            mFFmpeg.execute(command, new FFmpegExecuteResponseHandler() {
                @Override
                public void onStart() {}

                @Override
                public void onProgress(String message) {}

                @Override
                public void onSuccess(String message) {
                    // The clip's audio becomes the trimmed WAV, with its duration stored in
                    // milliseconds.
                    mCurrentClip.replaceAudioTrack(outputFile, segmentDurationSec * 1000);
                    if (completionListener != null) {
                        completionListener.onSuccess();
                    }
                }

                @Override
                public void onFailure(String message) {
                    Log.d(TAG, message);
                    if (completionListener != null) {
                        completionListener.onFail(message);
                    }
                }

                @Override
                public void onFinish() {}
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            // If another ffmpeg command is still running, the exception is only printed and no
            // listener callback fires.
            e.printStackTrace();
        }
    }

    public void composeFinalClipWithAudio(Clip.VideoFilter filter,
                                          final OnCompositionFinishedListener completionListener) {
        // Each filtered option ends with the [appliedFilter] label and NONE with the raw [0:v]
        // label, so this string supplies the main input of the first overlay appended below.
        String filterOptions;
        switch (filter) {
            case FILMI:
                filterOptions = "[0:v]curves=r='0.4/0.5':g='0.4/0.5':b='0.4/0.5'[appliedFilter]; [appliedFilter]";
                break;
            case BLACK_AND_WHITE:
                filterOptions = "[0:v]hue=s=0[appliedFilter]; [appliedFilter]";
                break;
            case SEPIA:
                filterOptions = "[0:v]colorchannelmixer=.393:.769:.189:0:.349:.686:.168:0:.272:.534:.131[appliedFilter]; [appliedFilter]";
                break;
            default:
                filterOptions = "[0:v]";
        }
        final File inputVideo = mCurrentClip.getCombinedTracksClip();
        final File inputAudio = mCurrentClip.getAudioTrack();
        // Inputs are numbered 0 combined video, 1 audio, 2 song-name PNG, 3 watermark. With NONE
        // the graph reads [0:v][2:v]overlay=main_w-overlay_w-7:530[songName];
        // [songName][3:v]overlay=main_w-overlay_w-7:480, placing the song name 7 px from the right
        // edge at y 530 and the watermark at y 480. -shortest ends the output with the shorter of
        // video and audio.
        String command[] = {
                "-y",
                "-i", inputVideo.getAbsolutePath(),
                "-i", inputAudio.getAbsolutePath(),
                "-i", mCurrentClip.getSongNamePicture().getAbsolutePath(),
                "-i", mWatermark.getAbsolutePath(),
                "-filter_complex", filterOptions +
                "[2:v]overlay=main_w-overlay_w-7:530[songName]; " +
                "[songName][3:v]overlay=main_w-overlay_w-7:480",
                "-profile:v", "high",
                "-pix_fmt", "yuv420p",
                "-shortest",
                "-threads", "8",
                "-preset", "ultrafast",
                mCurrentClip.getFinalClipWithAudio().getAbsolutePath()
        };

        try {
            mFFmpeg.execute(command, new FFmpegExecuteResponseHandler() {
                @Override
                public void onStart() {}

                @Override
                public void onProgress(String message) {
                    Log.d(TAG, message);
                }

                @Override
                public void onSuccess(String message) {
                    if (completionListener != null) {
                        completionListener.onSuccess();
                    }
                }

                @Override
                public void onFailure(String message) {
                    Log.d(TAG, message);
                    if (completionListener != null) {
                        completionListener.onFail(message);
                    }
                }

                @Override
                public void onFinish() {}
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            e.printStackTrace();
        }
    }

    public void composeCurrentClip(OnCompositionFinishedListener completionListener) {
        mCompositionFinishedListener = completionListener;

        // Tracks never speed-adjusted get a File pointing at their raw recording, so concatTracks
        // reads the originals and applies each speed inside its own filter graph.
        for (Track track : mCurrentClip.getVideoTracks()) {
            if (track.videoWithAdjustedSpeed == null) {
                track.videoWithAdjustedSpeed = new File(track.video.getAbsolutePath());
            }
        }

        concatTracks();
    }

    // Concatenates all tracks into one video, rotating each track and applying its speed
    private void concatTracks() {
        List<Track> tracks = mCurrentClip.getVideoTracks();

        List<String> commandParams = new ArrayList<>();
        commandParams.add("-y");
        // Inputs follow track order, so input index i matches the [i:v] labels built below.
        for (Track track : tracks) {
            commandParams.add("-i");
            commandParams.add(track.videoWithAdjustedSpeed.getAbsolutePath());
        }
        String filterParams = "";
        commandParams.add("-filter_complex");

        // For a front NORM track then a back FAST track the graph becomes
        // [0:v]transpose=3[vt0];[vt0]setpts=1.0*PTS[v0];[1:v]transpose=1[vt1];[vt1]setpts=0.75*PTS[v1];[v0][v1]concat=n=2:v=1:a=0
        // [v]. Multiplying timestamps by the coefficient stretches slow tracks and shortens fast
        // ones.
        for (int fileIndex = 0; fileIndex < tracks.size(); fileIndex++) {
            // rotate video
            filterParams += "[" + fileIndex + ":v]" +
                    (tracks.get(fileIndex).isFrontCamera ?
                            "transpose=3" /* rotate 90 degrees clockwise and flip vertically */ :
                            "transpose=1" /* rotate 90 degrees clockwise */)
                    + "[vt" + fileIndex + "];";

            // change speed
            filterParams += "[vt" + fileIndex + "]setpts="+
                    SpeedType.getDurationCoef(tracks.get(fileIndex).speed) + "*PTS" +
                    "[v" + fileIndex + "];";
        }

        // concat all videos to one
        for (int fileIndex = 0; fileIndex < tracks.size(); fileIndex++) {
            filterParams += "[v" + fileIndex + "]";
        }
        // Only video is joined (a=0); the audio is added by composeFinalClipWithAudio.
        filterParams += "concat=n=" + tracks.size() + ":v=1:a=0 [v]";
        commandParams.add(filterParams);
        commandParams.add("-map");
        commandParams.add("[v]");
        commandParams.add("-threads");
        commandParams.add("8");
        commandParams.add("-preset");
        commandParams.add("ultrafast");
        commandParams.add(mCurrentClip.getCombinedTracksClip().getAbsolutePath());

        String commandParamsArray[] = new String[commandParams.size()];
        commandParams.toArray(commandParamsArray);

        try {
            mFFmpeg.execute(commandParamsArray, new FFmpegExecuteResponseHandler() {
                @Override
                public void onStart() {}

                @Override
                public void onProgress(String message) {}

                @Override
                public void onSuccess(String message) {
                    if (mCompositionFinishedListener != null) {
                        mCompositionFinishedListener.onSuccess();
                    }
                }

                @Override
                public void onFailure(String message) {
                    Log.d(TAG, message);
                    if (mCompositionFinishedListener != null) {
                        mCompositionFinishedListener.onFail(message);
                    }
                }

                @Override
                public void onFinish() {}
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            e.printStackTrace();
        }
    }

    /**
     * Finds the first track without a speed-adjusted file, starts re-encoding it with setpts and
     * no audio, and returns true; returns false once every track has one. The file is assigned
     * before ffmpeg runs, so a failed conversion still counts as done. onFinish fires after
     * success or failure and posts the next message, so tracks convert one after another and the
     * loop ends in concatTracks; if the command cannot start, no message is posted and the loop
     * stops.
     */
    private boolean findAndNormalizeVideoSpeed() {
        for (final Track track : mCurrentClip.getVideoTracks()) {
            if (track.videoWithAdjustedSpeed == null) {
                track.videoWithAdjustedSpeed = new File(
                        track.video.getAbsolutePath() + "_speed.mp4");

                String command[] = {
                        "-i", /*Input file*/track.video.getAbsolutePath(),
                        "-filter:v", "setpts=" + SpeedType.getDurationCoef(track.speed) + "*PTS",
                        "-an", /*Disable audio recording*/
                        "-threads", "8",
                        "-preset", "ultrafast",
                        track.videoWithAdjustedSpeed.getAbsolutePath() /*Output file*/
                };

                try {
                    mFFmpeg.execute(command, new FFmpegExecuteResponseHandler() {
                        @Override
                        public void onStart() {}

                        @Override
                        public void onProgress(String message) {}

                        @Override
                        public void onSuccess(String message) {}

                        @Override
                        public void onFailure(String message) {
                            Log.d(TAG, message);
                        }

                        @Override
                        public void onFinish() {
                            mFFmpegSequentialHandler.sendEmptyMessage(MSG_ADJUST_VIDEO_SPEED);
                        }
                    });
                } catch (FFmpegCommandAlreadyRunningException ignored) {}

                return true;
            }
        }
        return false;
    }

    private void saveWatermark(Context context) {
        try {
            mWatermark = new File(CameraHelper.getOutputMediaDirectory(), "watermark.png");
            copyAsset(context.getAssets().open("ic_logo_filmizaade_overlay.png"), mWatermark);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true once the stream is fully copied and both streams are closed; any exception is
     * printed and gives false.
     */
    private static boolean copyAsset(InputStream in, File dest) {
        try {
            OutputStream destStream = new FileOutputStream(dest);
            copyFile(in, destStream);
            in.close();
            destStream.flush();
            destStream.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;

    }

    /**
     * Copies in 1024-byte chunks until read returns -1 at end of stream, writing only the bytes
     * read in each pass.
     */
    private static void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while((read = in.read(buffer)) != -1){
            out.write(buffer, 0, read);
        }
    }
}
