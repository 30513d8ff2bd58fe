/*
 * Tests where the splash screen leads. The first run goes to the tutorial and a later launch goes
 * to the song list. The splash finishes without starting anything when permissions are denied,
 * when the catalogue's meta.json is missing, or when ffmpeg cannot be run.
 */
package com.braviza.filmizaade;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.braviza.filmizaade.activities.SongSelectionActivity;
import com.braviza.filmizaade.activities.SplashActivity;
import com.braviza.filmizaade.activities.TutorialActivity;
import com.braviza.filmizaade.recording.AudioTracksProvider;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;


public class SplashTest extends Phone {

    @Test
    public void firstRunOpensTheTutorialThenTheSongList() throws Exception {
        SplashActivity splash = launch(true).get();
        next(TutorialActivity.class);
        assertTrue(splash.isFinishing());

        // A second launch skips the tutorial and opens the song list.
        launch(true);
        next(SongSelectionActivity.class);
    }

    @Test
    public void closesWhenPermissionsAreDenied() {
        assertTrue(launch(false).get().isFinishing());
    }

    @Test
    public void closesWhenTheCatalogueIsMissing() throws Exception {
        // Points the catalogue URL at a path with no file behind it on the test server.
        System.setProperty("filmi.meta.url", server.getAddress() + "/missing/meta.json");
        SplashActivity splash = launch(true).get();
        waitFor(splash::isFinishing);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void closesWhenFfmpegCannotBeLoaded() throws Exception {
        // The FFmpeg stub reads this property, so a missing command makes loadBinary throw
        // FFmpegNotSupportedException.
        System.setProperty("ffmpeg.binary", "no-such-ffmpeg");
        try {
            SplashActivity splash = launch(true).get();
            assertTrue(splash.isFinishing());
            // The test polls until the provider's download id is -1, and then checks that no
            // activity was started.
            waitFor(() -> (int) ReflectionHelpers.getField(AudioTracksProvider.get(), "mMetaFileDownloadId") == -1);
            assertNull(shadowOf(app).getNextStartedActivity());
        } finally {
            // The property is cleared in finally so that later tests run the default "ffmpeg".
            System.clearProperty("ffmpeg.binary");
        }
    }
}
