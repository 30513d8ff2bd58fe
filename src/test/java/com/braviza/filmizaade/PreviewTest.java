/*
 * Tests the preview screen over a clip the tests put together themselves. Each test records up to
 * the recorder, writes a 2 s portrait test-pattern video where the composer's combined clip goes,
 * and builds the preview from that. The tests then cover playback with overlays and filters,
 * switching panes, abandoning the clip on back, saving to the gallery and sharing to WhatsApp and
 * Facebook. Output files are checked with ffprobe and by sampling the colour of the first frame,
 * and analytics through the Tracker log.
 */
package com.braviza.filmizaade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;

import com.braviza.filmizaade.activities.VideoPreviewActivity;
import com.braviza.filmizaade.recording.Clip;
import com.braviza.filmizaade.recording.ClipComposer;
import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.sherazkhilji.videffects.BlackAndWhiteEffect;
import com.sherazkhilji.videffects.ContrastEffect;
import com.sherazkhilji.videffects.NoEffect;
import com.sherazkhilji.videffects.SepiaEffect;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;

public class PreviewTest extends Phone {

    private Clip clip;
    /**
     * Kept so tests can drive the preview's lifecycle after building it.
     */
    private ActivityController<VideoPreviewActivity> screen;

    /** The preview of a 2 s clip, on one of the day's songs (4 s). */
    private VideoPreviewActivity preview() throws Exception {
        recorder();
        clip = ClipComposer.get(app).currentClip();
        // Stands in for the composed clip: 480x720 portrait, 2 s long, over a 4 s song.
        makeVideo(clip.getCombinedTracksClip(), "480x720", 2);
        // Built without an intent; the preview takes its clip from the composer's current clip.
        screen = Robolectric.buildActivity(VideoPreviewActivity.class).setup();
        return screen.get();
    }

    /**
     * Decodes the first frame to raw yuv420p. For a 480x720 frame the Y plane fills the first
     * 345,600 bytes, and the U plane follows as 240 columns by 360 rows.
     */
    private static String hue(File video) throws Exception {
        Process frame = new ProcessBuilder("ffmpeg", "-v", "error", "-i", video.getPath(), "-frames:v", "1",
                "-f", "rawvideo", "-pix_fmt", "yuv420p", "-").start();
        byte[] yuv = frame.getInputStream().readAllBytes();
        int colored = 0;
        // the upper half of the U plane: the overlays, drawn over the filter, lie below it
        for (int i = 480 * 720; i < 480 * 720 + 240 * 180; i++) {
            colored += Math.abs((yuv[i] & 0xff) - 128) > 3 ? 1 : 0;
        }
        return colored == 0 ? "gray" : "colored";
    }

    @Test
    public void previewPlaysWithOverlaysAndLiveFilters() throws Exception {
        VideoPreviewActivity preview = preview();
        ImageView songName = (ImageView) preview.findViewById(R.id.imageview_song_name_overlay);
        ImageView logo = (ImageView) preview.findViewById(R.id.imageview_watermark_overlay);
        // The song-name overlay must show the picture file at its own width.
        assertEquals(android.graphics.BitmapFactory.decodeFile(clip.getSongNamePicture().getPath()).getWidth(),
                ((BitmapDrawable) songName.getDrawable()).getBitmap().getWidth());
        assertEquals(60, ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth());

        SurfaceView surface = (SurfaceView) preview.findViewById(R.id.surface_view);
        // The fake surface holder never creates a surface by itself, so each registered callback
        // is told of one here; playback starts only after that.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        waitFor(() -> ((MediaPlayer) ReflectionHelpers.getField(preview, "mVideoPlayer")).isPlaying()
                && ((MediaPlayer) ReflectionHelpers.getField(preview, "mAudioPlayer")).isPlaying());

        int[] buttons = {R.id.none_filter_button, R.id.black_white_filter_button, R.id.sepia_filter_button, R.id.filmi_filter_button};
        int[] marks = {R.id.filter_normal_selected, R.id.filter_bw_selected, R.id.filter_sepia_selected, R.id.filter_filmi_selected};
        Class<?>[] effects = {NoEffect.class, BlackAndWhiteEffect.class, SepiaEffect.class, ContrastEffect.class};
        // Runs from the last filter down to the first, so the first click already changes the
        // effect and the run ends on NoEffect. Each click must set the surface's effect class and
        // show only that filter's mark.
        for (int filter = 3; filter >= 0; filter--) {
            preview.findViewById(buttons[filter]).performClick();
            assertEquals(effects[filter], ReflectionHelpers.getField(surface, "mEffect").getClass());
            for (int mark = 0; mark < 4; mark++) {
                assertEquals(mark == filter ? View.VISIBLE : View.INVISIBLE, preview.findViewById(marks[mark]).getVisibility());
            }
        }

        View filters = preview.findViewById(R.id.container_filter_pane);
        View shares = preview.findViewById(R.id.container_share_pane);
        preview.findViewById(R.id.trigger_filter_button).performClick();
        assertEquals(Arrays.asList(View.VISIBLE, View.INVISIBLE), Arrays.asList(filters.getVisibility(), shares.getVisibility()));
        preview.findViewById(R.id.trigger_share_button).performClick();
        assertEquals(Arrays.asList(View.INVISIBLE, View.VISIBLE), Arrays.asList(filters.getVisibility(), shares.getVisibility()));
        preview.findViewById(R.id.trigger_share_button).performClick();
        // A second tap on the share trigger hides the share pane again.
        assertEquals(View.INVISIBLE, shares.getVisibility());

        preview.onBackPressed();
        // After back, stopping the screen must drop the composer's clip, delete the combined file
        // and finish the activity.
        screen.pause().stop();
        assertNull(ClipComposer.get(app).currentClip());
        assertFalse(clip.getCombinedTracksClip().exists());
        assertTrue(preview.isFinishing());
    }

    @Test
    public void savingToTheGalleryComposesTheFinalClip() throws Exception {
        VideoPreviewActivity preview = preview();
        preview.findViewById(R.id.black_white_filter_button).performClick();
        preview.findViewById(R.id.gallery_share_button).performClick();
        // Waits until the app has inserted the saved video into the fake media store.
        waitFor(() -> media.videos.size() == 1);

        File saved = clip.getFinalClipWithAudio();
        ContentValues row = media.videos.get(0);
        assertEquals(saved.getPath(), row.getAsString(MediaStore.Video.Media.DATA));
        assertEquals("video/mp4", row.getAsString(MediaStore.Video.Media.MIME_TYPE));
        // The saved file must carry both a video and an audio stream, at close to the 2 s length
        // of the preview clip.
        assertEquals("video\naudio", probe(saved, "-show_entries", "stream=codec_type"));
        assertEquals(2.0, Double.parseDouble(probe(saved, "-show_entries", "format=duration")), 0.3);
        // The combined clip stays in colour and only the saved copy is black and white, so the
        // filter is applied when saving.
        assertEquals("colored", hue(clip.getCombinedTracksClip()));
        assertEquals("gray", hue(saved));
        assertTrue(hits().contains("{category=Sharing, action=Saving to Gallery, label=" + clip.getSongName() + "}"));
    }

    @Test
    public void whatsAppGetsTheClipOrOpensItsStorePage() throws Exception {
        VideoPreviewActivity preview = preview();
        preview.findViewById(R.id.whatsapp_share_button).performClick();
        // Without WhatsApp installed, the button opens its store page. The lifecycle is then
        // cycled so the screen is back in the foreground before the second tap.
        assertEquals(Uri.parse("market://details?id=com.whatsapp"), shadowOf(app).getNextStartedActivity().getData());
        screen.pause().stop().restart().resume();

        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        shadowOf(app.getPackageManager()).installPackage(whatsApp);
        preview.findViewById(R.id.whatsapp_share_button).performClick();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent send = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.whatsapp", send.getPackage());
        // With WhatsApp installed, the intent sends the final clip file straight to that package,
        // and the file has been written by then.
        assertEquals(Uri.fromFile(clip.getFinalClipWithAudio()), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(clip.getFinalClipWithAudio().length() > 0);
        assertTrue(hits().contains("action=WhatsApp sharing"));
    }

    @Test
    public void facebookLogsInThenShares() throws Exception {
        VideoPreviewActivity preview = preview();
        preview.findViewById(R.id.facebook_share_button).performClick();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        // With no access token the first tap opens Facebook's login.
        Intent login = shadowOf(app).getNextStartedActivity();
        assertEquals(FacebookActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(hits().contains("action=Facebook sharing"));

        AccessToken.setCurrentAccessToken(new AccessToken("token", "000000000000000", "1",
                Arrays.asList("publish_actions"), null, null, null, null));
        preview.findViewById(R.id.facebook_share_button).performClick();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent share = shadowOf(app).getNextStartedActivity();
        // with no Facebook app to take a video, the share dialog reports through FacebookActivity
        assertEquals("PassThrough", share.getAction());
        assertEquals(FacebookActivity.class.getName(), share.getComponent().getClassName());
        // Splitting on the hit text gives one more piece than it has occurrences, since the log
        // ends with text after the last one; two hits give three pieces.
        assertEquals(2, hits().split("action=Facebook sharing").length - 1);

        // With the combined clip deleted, sharing cannot go ahead and the user sees the
        // unknown-error toast.
        clip.getCombinedTracksClip().delete();
        preview.findViewById(R.id.facebook_share_button).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(preview.getString(R.string.unknown_error), ShadowToast.getTextOfLatestToast());
    }
}
