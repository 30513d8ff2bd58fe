/*
 * Robolectric tests of the tutorial and song selection screens. Each test drives the screens
 * through views, clicks and the search text. It checks icons by the drawable resource they were
 * created from, and playback by reading the list's mMediaPlayer and mCurrentTrack fields through
 * reflection. It also checks the clip that ClipComposer holds and which activity starts next.
 */
package com.braviza.filmizaade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.braviza.filmizaade.activities.AudioTrimmerActivity;
import com.braviza.filmizaade.activities.SongSelectionActivity;
import com.braviza.filmizaade.activities.TutorialActivity;
import com.braviza.filmizaade.activities.VideoRecordActivity;
import com.braviza.filmizaade.recording.AudioTrack;
import com.braviza.filmizaade.recording.AudioTracksProvider;
import com.braviza.filmizaade.recording.Clip;
import com.braviza.filmizaade.recording.ClipComposer;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashSet;
import java.util.List;

public class SongListTest extends Phone {

    /**
     * Returns the resource id the ImageView's drawable was made from, so assertions compare ids
     * such as R.drawable.play rather than bitmaps.
     */
    private static int icon(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /**
     * Joins a row's song and singer names with " / ", for example "Chaiyya Chaiyya / Sukhwinder
     * Singh", so one assertion checks both.
     */
    private static String rowText(SongSelectionActivity list, int position) {
        View row = row(list, position);
        return ((TextView) row.findViewById(R.id.song_name)).getText() + " / "
                + ((TextView) row.findViewById(R.id.singer_name)).getText();
    }

    /**
     * Counts the adapter's items rather than laid-out child views, so it follows the filtered list
     * as soon as the adapter changes.
     */
    private static int rows(SongSelectionActivity list) {
        return ((RecyclerView) list.findViewById(R.id.songs_recycler)).getAdapter().getItemCount();
    }

    @Test
    public void tutorialDotsFollowThePagesAndGetStartedOpensTheSongs() throws Exception {
        launch(true);
        TutorialActivity tutorial = next(TutorialActivity.class).get();
        ViewPager pager = (ViewPager) tutorial.findViewById(R.id.tutorial_pager);
        assertEquals(3, pager.getAdapter().getCount());
        int[] dots = {R.id.tutorial_left_dot, R.id.tutorial_central_dot, R.id.tutorial_right_dot};
        // For each page, only the dot with the same index shows the selected drawable. On page 1,
        // for example, the central dot is selected and the left and right dots are not.
        for (int page = 0; page < 3; page++) {
            // Passing false for smoothScroll switches page at once, so the dots can be read
            // without waiting for an animation.
            pager.setCurrentItem(page, false);
            for (int dot = 0; dot < 3; dot++) {
                assertEquals(dot == page ? R.drawable.tutorial_selected_dot : R.drawable.tutorial_nonselected_dot,
                        icon((ImageView) tutorial.findViewById(dots[dot])));
            }
        }
        tutorial.findViewById(R.id.get_started_button).performClick();
        assertTrue(tutorial.isFinishing());
        next(SongSelectionActivity.class);
    }

    @Test
    public void daysPicksAreKeptForTheDayAndOneGoesToTheRecorder() throws Exception {
        SongSelectionActivity list = songList().get();
        List<AudioTrack> picks = AudioTracksProvider.get().getRemoteTracks(app);
        // A HashSet drops repeats, so a size of 7 means seven different tracks. The next line
        // checks that a second call on the same day gives the same tracks in the same order.
        assertEquals(7, new HashSet<>(picks).size());
        assertEquals(picks, AudioTracksProvider.get().getRemoteTracks(app));
        assertEquals(7, rows(list));
        assertEquals(View.VISIBLE, list.findViewById(R.id.show_local_songs_button).getVisibility());

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
        // Moving the stored selection date back one day (86 400 000 ms) makes the next call choose
        // again. The assertion after it checks that the date was rewritten.
        long yesterday = System.currentTimeMillis() - 24 * 3600 * 1000;
        preferences.edit().putLong("PREF_TRACKS_SELECTION_DATE", yesterday).commit();
        assertEquals(7, new HashSet<>(AudioTracksProvider.get().getRemoteTracks(app)).size());
        assertNotEquals(yesterday, preferences.getLong("PREF_TRACKS_SELECTION_DATE", 0));

        VideoRecordActivity recorder = next(VideoRecordActivity.class).get();
        // The test polls until the composer holds a clip, since the clip may not be there when the
        // recorder opens.
        waitFor(() -> ClipComposer.get(app).currentClip() != null);
        Clip clip = ClipComposer.get(app).currentClip();
        assertTrue(clip.getAudioTrack().length() > 100000);
        assertEquals(clip.getSongName(), ((TextView) recorder.findViewById(R.id.song_title_text)).getText());
    }

    @Test
    public void phoneSongsAreSearchedByTitleOrSinger() throws Exception {
        SongSelectionActivity list = phoneSongs().get();
        // The phone songs screen starts unfiltered, with both phone songs and its default title.
        assertEquals(2, rows(list));
        assertEquals("Songs on your phone", list.getSupportActionBar().getTitle());

        // Clicking the toolbar opens the search. The search view's first child is its text box,
        // which the test types into directly.
        list.findViewById(R.id.toolbar).performClick();
        EditText search = (EditText) ((ViewGroup) list.findViewById(R.id.search_view)).getChildAt(0);
        // The match ignores case and also covers the singer: "SUKHWINDER" finds "Sukhwinder
        // Singh", and the action bar title shows the query.
        search.setText("SUKHWINDER");
        waitFor(() -> rows(list) == 1);
        assertEquals("Chaiyya Chaiyya / Sukhwinder Singh", rowText(list, 0));
        assertEquals("SUKHWINDER", list.getSupportActionBar().getTitle());
        search.setText("kajra");
        waitFor(() -> rows(list) == 1 && rowText(list, 0).startsWith("Kajra"));
        row(list, 0).findViewById(R.id.song_image).performClick();
        waitFor(() -> ((MediaPlayer) ReflectionHelpers.getField(list, "mMediaPlayer")).isPlaying());
        row(list, 0).findViewById(R.id.song_image).performClick();
        // A second tap on the playing row pauses it, and its button returns to the play icon.
        assertEquals(R.drawable.play, icon((ImageView) row(list, 0).findViewById(R.id.song_status_btn)));
        // Clearing the query brings back both songs and the default title.
        search.setText("");
        waitFor(() -> rows(list) == 2);
        assertEquals("Songs on your phone", list.getSupportActionBar().getTitle());

        // The search box is still open after the query was cleared. The first back press does not
        // finish the activity, and only the second one does.
        list.onBackPressed();
        assertFalse(list.isFinishing());
        list.onBackPressed();
        assertTrue(list.isFinishing());
    }

    @Test
    public void playButtonsPlayPauseAndSwitchSongs() throws Exception {
        ActivityController<SongSelectionActivity> screen = phoneSongs();
        SongSelectionActivity list = screen.get();
        row(list, 0).findViewById(R.id.song_image).performClick();
        waitFor(() -> ((MediaPlayer) ReflectionHelpers.getField(list, "mMediaPlayer")).isPlaying());
        MediaPlayer player = ReflectionHelpers.getField(list, "mMediaPlayer");
        // The preview player loops the song, and the row playing it shows the pause icon.
        assertTrue(player.isLooping());
        assertEquals(R.drawable.pause, icon((ImageView) row(list, 0).findViewById(R.id.song_status_btn)));

        row(list, 0).findViewById(R.id.song_image).performClick();
        assertFalse(player.isPlaying());
        assertEquals(R.drawable.play, icon((ImageView) row(list, 0).findViewById(R.id.song_status_btn)));

        row(list, 0).findViewById(R.id.song_image).performClick();
        waitFor(player::isPlaying);
        // Tapping another row switches the same player to that track. The earlier row goes back to
        // play and the new row shows pause.
        row(list, 1).findViewById(R.id.song_image).performClick();
        waitFor(player::isPlaying);
        assertEquals("Kajra Re", ((AudioTrack) ReflectionHelpers.getField(list, "mCurrentTrack")).name);
        assertEquals(R.drawable.play, icon((ImageView) row(list, 0).findViewById(R.id.song_status_btn)));
        assertEquals(R.drawable.pause, icon((ImageView) row(list, 1).findViewById(R.id.song_status_btn)));

        // Pausing and resuming the screen leaves the row showing play. A further tap starts the
        // song again.
        screen.pause().resume();
        assertEquals(R.drawable.play, icon((ImageView) row(list, 1).findViewById(R.id.song_status_btn)));
        row(list, 1).findViewById(R.id.song_image).performClick();
        waitFor(player::isPlaying);
    }

    @Test
    public void pickingASongMakesTheClipAndOpensTheRecorderOrTheTrimmer() throws Exception {
        SongSelectionActivity list = phoneSongs().get();
        // Row 0 leads straight to the recorder, while row 1 opens the trimmer (see TrimmerTest).
        row(list, 0).performClick();
        next(VideoRecordActivity.class);
        Clip clip = ClipComposer.get(app).currentClip();
        assertEquals("Chaiyya Chaiyya", clip.getSongName());
        // The clip's song name picture must decode to an image with a nonzero width.
        assertTrue(BitmapFactory.decodeFile(clip.getSongNamePicture().getPath()).getWidth() > 0);
        // The expected string follows the event builder's LinkedHashMap, which keeps category,
        // action and label in the order they were set.
        assertTrue(hits().contains("{category=Recording, action=Picked Song, label=Chaiyya Chaiyya}"));

        row(list, 1).performClick();
        next(AudioTrimmerActivity.class);
        assertEquals("Kajra Re", ClipComposer.get(app).currentClip().getSongName());
    }
}
