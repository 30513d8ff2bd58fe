/*
 * Base class for the app's Robolectric tests: it sets up the phone's surroundings before each test
 * and tears them down after. The setup clears the app's cached singletons, starts a local
 * catalogue server whose address goes into a system property, and fills a fake media store with
 * three songs. It also registers a back and a front camera with a 480p profile, makes every media
 * player report a 4 s source, and binds FileDownloader's service in-process. Helpers such as
 * launch, songList, recorder and phoneSongs drive the app screen by screen through next, which
 * consumes started intents in order. The inner shadows replace camera, recorder and player
 * behaviour through the @Config on the class.
 */
package com.braviza.filmizaade;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.braviza.filmizaade.activities.SongSelectionActivity;
import com.braviza.filmizaade.activities.SplashActivity;
import com.braviza.filmizaade.activities.TutorialActivity;
import com.braviza.filmizaade.activities.VideoRecordActivity;
import com.braviza.filmizaade.recording.AudioTracksProvider;
import com.braviza.filmizaade.recording.ClipComposer;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.message.MessageSnapshotFlow;
import com.liulishuo.filedownloader.MessageSnapshotGate;
import com.liulishuo.filedownloader.services.FileDownloadService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import catalogue.CatalogueServer;

/**
 * The phone's part, for the start and for every test: storage, the catalogue server, permissions,
 * FileDownloader's service, the music library, cameras and media players.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {Phone.PhoneCamera.class, Phone.PhoneRecorder.class, Phone.PhonePlayer.class})
public abstract class Phone {
    protected Application app;
    protected CatalogueServer server;
    protected MusicLibrary media;
    /** The screen that {@link #next} opened last. */
    protected ActivityController<? extends Activity> opened;
    // Kept so the service built in setup can be destroyed in tearDownPhone.
    private ServiceController<FileDownloadService.SeparateProcessService> downloadService;

    @Before
    public void setUpPhone() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Nulls the cached static instances so each test builds them again against its own
        // application and storage, not one left by an earlier test.
        ReflectionHelpers.setStaticField(ClipComposer.class, "instance", null);
        ReflectionHelpers.setStaticField(AudioTracksProvider.class, "mInstance", null);

        File catalogue = new File(app.getCacheDir(), "catalogue");
        catalogue.mkdirs();
        server = new CatalogueServer(catalogue, 10);
        // Set during setup, before any screen is launched, so the address is in place when the app
        // first runs.
        System.setProperty("filmi.meta.url", server.getAddress() + "/meta.json");

        // Registered under the media store's authority, so the app's media-store queries and
        // inserts reach MusicLibrary.
        media = Robolectric.setupContentProvider(MusicLibrary.class, MediaStore.AUTHORITY);
        File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        music.mkdirs();
        // Two songs go in the public Music folder; the third goes in the app's own audio storage
        // directory.
        media.addSong("Chaiyya Chaiyya", "Sukhwinder Singh", 12, new File(music, "chaiyya.wav"));
        media.addSong("Kajra Re", "Alisha Chinai", 40, new File(music, "kajra.mp3"));
        media.addSong("Downloaded Song", "Filmi", 4, new File(AudioTracksProvider.getAudioStorageDirectory(), "old.wav"));

        // Camera 0 faces back and camera 1 front, with sensor orientations of 90 and 270 degrees.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        for (int camera = 0; camera < 2; camera++) {
            // Each camera gets a 480p profile: MPEG-4, H.264 at 2,000,000 bit/s and 30 fps,
            // 720x480 frames, and AAC audio at 96,000 bit/s, 44,100 Hz, one channel.
            ShadowCamcorderProfile.addProfile(camera, CamcorderProfile.QUALITY_480P,
                    ShadowCamcorderProfile.createProfile(0, CamcorderProfile.QUALITY_480P, MediaRecorder.OutputFormat.MPEG_4,
                            MediaRecorder.VideoEncoder.H264, 2000000, 30, 720, 480,
                            MediaRecorder.AudioEncoder.AAC, 96000, 44100, 1));
        }
        // Any data source a player is given reports a 4000 ms duration and finishes preparing
        // after 10 ms.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(4000, 10));

        // The download service runs in this process. Its binder is handed to the shadow
        // application, so a bindService call for that component receives it directly.
        downloadService = Robolectric.buildService(FileDownloadService.SeparateProcessService.class).create();
        Intent bind = new Intent(app, FileDownloadService.SeparateProcessService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, FileDownloadService.SeparateProcessService.class),
                downloadService.get().onBind(bind));
        MessageSnapshotFlow.getImpl().setReceiver(new MessageSnapshotGate());
    }

    @After
    public void tearDownPhone() {
        // Unbinds before destroying the service, then stops the server that setup started.
        FileDownloader.getImpl().unBindService();
        downloadService.destroy();
        server.stop();
    }

    /** Starts the app from the launcher; the user grants what it asks. */
    protected ActivityController<SplashActivity> launch(boolean grant) {
        // setup() runs create, start and resume, so the splash has already asked for any
        // permissions before they are answered.
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        answerPermissions(splash.get(), grant);
        return splash;
    }

    /** Goes from the launcher through the tutorial to the day's songs. */
    protected ActivityController<SongSelectionActivity> songList() throws Exception {
        launch(true);
        // The tutorial's get-started button leads on to the song list.
        next(TutorialActivity.class).get().findViewById(R.id.get_started_button).performClick();
        return next(SongSelectionActivity.class);
    }

    /** The recorder, once it has made the clip of the day's song that the list sent on (4 s). */
    protected VideoRecordActivity recorder() throws Exception {
        songList();
        VideoRecordActivity recorder = next(VideoRecordActivity.class).get();
        // The recorder is only returned once the composer holds a clip, so callers can read it
        // straight away.
        waitFor(() -> ClipComposer.get(app).currentClip() != null);
        return recorder;
    }

    /** Goes from the day's songs to the phone's songs. */
    protected ActivityController<SongSelectionActivity> phoneSongs() throws Exception {
        SongSelectionActivity dayList = songList().get();
        // Drops the recorder intent the day's list started, so next() below receives the list
        // opened by the button instead.
        shadowOf(app).getNextStartedActivity(); // the pick forwarded to the recorder
        dayList.findViewById(R.id.show_local_songs_button).performClick();
        return next(SongSelectionActivity.class);
    }

    /** A row of the song list, once the list has drawn its next frame. */
    protected static View row(SongSelectionActivity list, int position) {
        // Lets 100 ms pass on the main looper so the list lays out its rows before a view holder
        // is looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        RecyclerView songs = (RecyclerView) list.findViewById(R.id.songs_recycler);
        return songs.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Answers the system's permission dialog, if the app shows it. */
    protected void answerPermissions(Activity activity, boolean grant) {
        // Returns at once when nothing was requested, so it can be called on any screen.
        if (shadowOf(activity).getLastRequestedPermission() == null) {
            return;
        }
        // Consumes the intent for the system dialog so next() does not take it for the app's next
        // screen.
        shadowOf(app).getNextStartedActivity(); // the system's dialog
        String[] permissions = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        int[] results = new int[permissions.length];
        for (int i = 0; i < results.length; i++) {
            // Every permission gets the same answer: all granted or all denied.
            results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        if (grant) {
            // Granting on the shadow application as well means later permission checks also see
            // the grant.
            shadowOf(app).grantPermissions(permissions);
        }
        activity.onRequestPermissionsResult(
                shadowOf(activity).getLastRequestedPermission().requestCode, permissions, results);
    }

    /** Runs the main looper, as time passes, until the condition holds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Gives the condition 60 s of real time before failing.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Each round moves the main looper on by 10 ms of virtual time, then sleeps 5 ms of
            // real time so background threads can make progress. Posted delays therefore elapse
            // about twice as fast as the real clock, roughly 2 s of virtual time per real second.
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
            Thread.sleep(5);
        }
    }

    /** Opens the screen the app started last, as Android does. */
    protected <T extends Activity> ActivityController<T> next(Class<T> screen) throws Exception {
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        // Takes the intent off the queue, so consecutive calls open successive screens in the
        // order the app started them.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assert intent.getComponent().getClassName().equals(screen.getName()) : intent;
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        // Remembered so tests can drive the lifecycle of the screen opened last.
        opened = controller;
        return controller;
    }

    /** What ffprobe tells of a video file: the entries asked for, as comma-separated values. */
    protected static String probe(File video, String... entries) throws Exception {
        // With csv=p=0 each stream or format section prints on its own line, with no section name.
        // Asking for stream=width,height on a 480x720 video gives "480,720", and stream=codec_type
        // on a file with two streams gives "video\naudio".
        List<String> command = new ArrayList<>(Arrays.asList("ffprobe", "-v", "error", "-of", "csv=p=0"));
        command.addAll(Arrays.asList(entries));
        command.add(video.getPath());
        Process ffprobe = new ProcessBuilder(command).start();
        // Reading to the end of output waits for ffprobe to close it; the exit code is not
        // checked, so a failure shows up as empty or wrong text.
        return new String(ffprobe.getInputStream().readAllBytes()).trim();
    }

    /** Writes a test-pattern video of the given size and length. */
    protected static void makeVideo(File file, String size, double seconds) throws Exception {
        // Draws ffmpeg's lavfi testsrc pattern at 30 fps in yuv420p, overwriting any existing file
        // (-y); inheritIO sends ffmpeg's errors to the test output.
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i",
                "testsrc=size=" + size + ":rate=30:duration=" + seconds, "-pix_fmt", "yuv420p", file.getPath())
                .inheritIO().start();
        if (ffmpeg.waitFor() != 0) {
            throw new AssertionError("ffmpeg could not make " + file);
        }
    }

    /** The analytics hits sent so far. */
    protected static String hits() {
        StringBuilder hits = new StringBuilder();
        // Collects every log message with the tag "Tracker", one per line, so tests can search the
        // result for substrings.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Tracker")) {
            hits.append(item.msg).append('\n');
        }
        return hits.toString();
    }

    /** The phone's media library: its songs, and the videos saved to it. */
    public static class MusicLibrary extends ContentProvider {
        /**
         * Each song is a row in a fixed column order: id, artist, title, absolute path, file name,
         * duration in ms.
         */
        private final List<Object[]> mSongs = new ArrayList<>();
        public final List<ContentValues> videos = new ArrayList<>();

        void addSong(String title, String artist, int seconds, File file) throws Exception {
            file.getParentFile().mkdirs();
            // Writes a real audio file of the given length, so the app can open the path it is
            // given.
            CatalogueServer.makeSong(file, seconds, 440);
            // Ids start at 1 and follow insertion order. Duration is stored in ms, so a 12 s song
            // is recorded as 12000.
            mSongs.add(new Object[]{mSongs.size() + 1, artist, title, file.getAbsolutePath(), file.getName(), seconds * 1000});
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Selection, arguments, order and the URI are ignored, and every song is returned. The
            // projection must name exactly six columns in the stored order; MatrixCursor rejects a
            // row whose length differs from the column count.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Object[] song : mSongs) {
                cursor.addRow(song);
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            videos.add(values);
            // The returned id is the number of videos saved so far, so the first insert yields id
            // 1.
            return ContentUris.withAppendedId(uri, videos.size());
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** A camera whose flash starts off, as phones' cameras do. */
    @Implements(Camera.class)
    public static class PhoneCamera extends ShadowCamera {
        /**
         * Per shadow, so each opened camera forces flash off only the first time its parameters
         * are read.
         */
        private boolean mStarted;

        @Implementation
        @Override
        protected Camera.Parameters getParameters() {
            if (!mStarted) {
                mStarted = true;
                // Only the first read forces flash off; later reads return the parameters
                // unchanged, so a flash mode the app sets stays in place.
                super.getParameters().setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            }
            return super.getParameters();
        }
    }

    /** A media player that, as phones' players do, refuses to stop before it has been prepared. */
    @Implements(MediaPlayer.class)
    public static class PhonePlayer extends ShadowMediaPlayer {
        @Implementation
        @Override
        protected void _stop() {
            // IDLE and INITIALIZED are the states before prepare, so stopping an unprepared player
            // throws, as MediaPlayer does on a device.
            if (getState() == State.IDLE || getState() == State.INITIALIZED) {
                throw new IllegalStateException("stop() called in state " + getState());
            }
            super._stop();
        }
    }

    /** A recorder that writes each take, as the camera would: a 720x480 video as long as the take. */
    @Implements(MediaRecorder.class)
    public static class PhoneRecorder extends ShadowMediaRecorder {
        /**
         * Wall-clock start of the current take, read when the take stops to size the video.
         */
        private long mStartTime;

        @Implementation
        @Override
        protected void start() {
            super.start();
            mStartTime = System.currentTimeMillis();
        }

        @Implementation
        @Override
        protected void stop() {
            super.stop();
            // The take's length in seconds, with a floor of 0.2 s so ffmpeg is never asked for an
            // empty video. For example, a 1500 ms take gives 1.5.
            double seconds = Math.max(0.2, (System.currentTimeMillis() - mStartTime) / 1000.0);
            try {
                // The file is landscape 720x480, matching the camera profile set up in setUpPhone.
                makeVideo(new File(getOutputPath()), "720x480", seconds);
            } catch (Exception e) {
                // stop() cannot throw checked exceptions, so ffmpeg failures are rethrown
                // unchecked.
                throw new RuntimeException(e);
            }
        }
    }
}
