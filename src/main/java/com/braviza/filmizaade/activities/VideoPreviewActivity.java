/*
 * Plays a preview of the current clip from ClipComposer and lets the user pick a filter and share
 * the result. A video MediaPlayer is drawn through an effect-capable surface view while a separate
 * MediaPlayer plays the audio track. Playback starts once the surface view reports its surface is
 * created, both players must report prepared before either starts, and onStop or back navigation
 * releases them. Filter buttons change the live effect and record the selected filter, which
 * survives recreation through the saved-state bundle. Share buttons ask ClipComposer to render the
 * final clip with audio for that filter, then add it to the gallery, share it via Facebook
 * (logging in first if no token exists) or send it to WhatsApp.
 */
package com.braviza.filmizaade.activities;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareVideo;
import com.facebook.share.model.ShareVideoContent;
import com.facebook.share.widget.ShareDialog;
import com.braviza.filmizaade.FilmiApplication;
import com.braviza.filmizaade.R;
import com.braviza.filmizaade.analytics.AnalyticsStrings;
import com.braviza.filmizaade.recording.Clip;
import com.braviza.filmizaade.recording.ClipComposer;
import com.braviza.filmizaade.utils.BitmapUtils;
import com.sherazkhilji.videffects.BlackAndWhiteEffect;
import com.sherazkhilji.videffects.ContrastEffect;
import com.sherazkhilji.videffects.NoEffect;
import com.sherazkhilji.videffects.SepiaEffect;
import com.sherazkhilji.videffects.view.VideoSurfaceView;

import java.io.File;

/**
 * One instance serves as the prepared and completion listener for the players, the click handler
 * for every button and the surface state listener, so these callbacks all share the fields below.
 */
public class VideoPreviewActivity extends AppCompatActivity implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, View.OnClickListener, VideoSurfaceView.SurfaceStateListener {

    private static final String TAG = "VideoPreviewActivity";

    /**
     * Bundle key under which the selected filter enum is stored as a Serializable.
     */
    private static final String SAVE_SELECTED_FILTER = "SAVE_SELECTED_FILTER";
    /**
     * Used both for the installed-package check and to target the send intent at that app.
     */
    private static final String PACKAGE_WHATSAPP = "com.whatsapp";

    /**
     * Codes passed to composeFinalClipAndShareWith and switched on once composition succeeds; the
     * gallery code also picks the progress message.
     */
    private static final int SHARE_OPTION_FB = 0;
    private static final int SHARE_OPTION_WHATSAPP = 1;
    private static final int SHARE_OPTION_GALLERY = 2;

    private VideoSurfaceView mVideoSurfaceView;
    /**
     * Created anew on each runMediaPlayer call and set to null on release, which is why the
     * delayed restart steps check it for null.
     */
    private MediaPlayer mAudioPlayer;
    /**
     * Created once in onCreate and only reset on release, never nulled, so the same instance gets
     * a new data source each time the surface is created again.
     */
    private MediaPlayer mVideoPlayer;
    /**
     * Counts onPrepared calls from both players; playback starts when it reaches 2 and
     * runMediaPlayer sets it back to 0.
     */
    private int mPlayersReadyCount;
    private ProgressDialog mProgressDialog;
    /**
     * Created in onCreate, so posted restart steps run on the main thread.
     */
    private Handler mHandler;

    /**
     * Shared by the login manager and the share dialog; it only receives results because
     * onActivityResult forwards them.
     */
    private CallbackManager mCallbackManager;
    private LoginManager mLoginManager;

    private Clip.VideoFilter mSelectedVideoFilter;

    private ViewGroup mContainerFilterPane;
    private ViewGroup mContainerSharePane;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_video_preview);

        mSelectedVideoFilter = Clip.VideoFilter.NONE;

        if (savedInstanceState != null) {
            // Overrides the NONE default so a recreated activity keeps the filter chosen before.
            mSelectedVideoFilter = (Clip.VideoFilter) savedInstanceState.getSerializable(SAVE_SELECTED_FILTER);
        }

        // The SDK is initialized before the callback manager and login manager are used.
        FacebookSdk.sdkInitialize(getApplicationContext());
        mCallbackManager = CallbackManager.Factory.create();

        mLoginManager = LoginManager.getInstance();
        mLoginManager.registerCallback(mCallbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        showFbShareDialog();
                    }

                    @Override
                    public void onCancel() {
                        // A cancelled login still opens the share dialog when a current access
                        // token exists.
                        if (isFbLoggedIn()) {
                            showFbShareDialog();
                        }
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        Log.e(TAG, exception.toString());
                    }
                });

        mContainerFilterPane = (ViewGroup) findViewById(R.id.container_filter_pane);

        mContainerSharePane = (ViewGroup) findViewById(R.id.container_share_pane);

        findViewById(R.id.video_preview_back_button).setOnClickListener(this);
        findViewById(R.id.gallery_share_button).setOnClickListener(this);
        findViewById(R.id.facebook_share_button).setOnClickListener(this);
        findViewById(R.id.whatsapp_share_button).setOnClickListener(this);

        findViewById(R.id.trigger_filter_button).setOnClickListener(this);
        findViewById(R.id.trigger_share_button).setOnClickListener(this);
        findViewById(R.id.none_filter_button).setOnClickListener(this);
        findViewById(R.id.black_white_filter_button).setOnClickListener(this);
        findViewById(R.id.sepia_filter_button).setOnClickListener(this);
        findViewById(R.id.filmi_filter_button).setOnClickListener(this);

        // calculate relative params for image watermarks
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // song name
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // Decodes the song-name image in full 32-bit colour so the overlay keeps its alpha.
        Bitmap b = BitmapFactory.decodeFile(ClipComposer.get(this).currentClip().getSongNamePicture().getAbsolutePath(), options);

        ImageView iconImage = (ImageView) findViewById(R.id.imageview_song_name_overlay);
        // Scales the bitmap from a 480 by 720 reference frame to the display; for a 1080 by 1920
        // display and a 100 by 40 bitmap, height is 1920*40/720 = 106 and width is 1080*100/480 =
        // 225, with integer division truncating.
        int height = size.y * b.getHeight() / 720;
        int width = size.x * b.getWidth() / 480;
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        // Margins use the same reference frame; on a 1920-high display the top margin is
        // 1920*530/720 = 1413 and on a 1080-wide display the right margin is 1080*7/480 = 15.
        layoutParams.topMargin = size.y * 530 / 720;
        layoutParams.rightMargin = size.x * 7 / 480;
        iconImage.setImageBitmap(b);
        iconImage.setLayoutParams(layoutParams);

        // logo
        b = BitmapUtils.getBitmapFromAsset(this, "ic_logo_filmizaade_overlay.png");
        height = size.y * b.getHeight() / 720;
        width = size.x * b.getWidth() / 480;
        layoutParams = new RelativeLayout.LayoutParams(width, height);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        // The logo sits 50 reference pixels above the song-name image (480 against 530), sharing
        // its right margin.
        layoutParams.topMargin = size.y * 480 / 720;
        layoutParams.rightMargin = size.x * 7 / 480;
        iconImage = (ImageView) findViewById(R.id.imageview_watermark_overlay);
        iconImage.setImageBitmap(b);
        iconImage.setLayoutParams(layoutParams);

        mHandler = new Handler();
        mVideoPlayer = new MediaPlayer();

        mVideoSurfaceView = (VideoSurfaceView) findViewById(R.id.surface_view);
        // Passing this as the state listener is what makes onSurfaceCreated start playback.
        mVideoSurfaceView.init(mVideoPlayer, null, this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        mVideoSurfaceView.onResume();
    }

    @Override
    protected void onStop() {
        // Players are released before super.onStop; the video player stays reusable because it is
        // only reset.
        resetMediaPlayerIfExists();
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(SAVE_SELECTED_FILTER, mSelectedVideoFilter);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Repeats the restore done in onCreate, as both read the same key.
        mSelectedVideoFilter = (Clip.VideoFilter) savedInstanceState.getSerializable(SAVE_SELECTED_FILTER);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forward, Facebook login and share results would never reach their
        // registered callbacks.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        resetMediaPlayerIfExists();
        // Releases the clip only after the players that read its files have stopped.
        ClipComposer.get(this).releaseCurrentClip();
        super.onBackPressed();
    }

    @Override
    public void onSurfaceCreated() {
        // The clip file played is the one for the current filter, so a restored filter plays from
        // its own file.
        runMediaPlayer(mSelectedVideoFilter);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Both players report here; whichever becomes prepared second starts both together.
        mPlayersReadyCount++;

        // Wait until both videoPlayer & audioPlayer are prepared
        if (mPlayersReadyCount == 2) {
            mVideoPlayer.start();
            mAudioPlayer.start();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {

        // Completion is registered on the video player only; a finishing activity skips the loop
        // restart.
        if (isFinishing()) {
            return;
        }

        // Pause audio until video starts running again
        if (mAudioPlayer.isPlaying()) {
            mAudioPlayer.pause();
        }

        // Short break before restarting the same preview
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

                if (isFinishing() || mVideoPlayer == null || mAudioPlayer == null) {
                    return;
                }

                // Rewind video player
                mVideoPlayer.seekTo(0);

                // Rewind audio player
                mAudioPlayer.seekTo(0);

                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        if (isFinishing() || mVideoPlayer == null || mAudioPlayer == null) {
                            return;
                        }

                        // Start video
                        mVideoPlayer.start();

                        // Start audio
                        mAudioPlayer.start();
                    }
                }, 200);
            }
        }, 200);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.gallery_share_button: {
                composeFinalClipAndShareWith(SHARE_OPTION_GALLERY);
                break;
            }
            case R.id.facebook_share_button: {
                composeFinalClipAndShareWith(SHARE_OPTION_FB);
                break;
            }
            case R.id.whatsapp_share_button: {
                composeFinalClipAndShareWith(SHARE_OPTION_WHATSAPP);
                break;
            }
            case R.id.video_preview_back_button: {
                ClipComposer.get(this).releaseCurrentClip();
                finish();
                break;
            }
            case R.id.trigger_filter_button: {
                // Toggles the filter pane and always hides the share pane, so at most one pane is
                // visible.
                mContainerFilterPane.setVisibility(mContainerFilterPane.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
                mContainerSharePane.setVisibility(View.INVISIBLE);
                break;
            }
            case R.id.trigger_share_button: {
                mContainerSharePane.setVisibility(mContainerSharePane.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
                mContainerFilterPane.setVisibility(View.INVISIBLE);
                break;
            }
            case R.id.none_filter_button: {
                mSelectedVideoFilter = Clip.VideoFilter.NONE;
                setSelectedIndicator();
                // Each filter button stores the enum used later for composition, refreshes the
                // indicator and swaps the live effect on the surface; the FILMI choice maps to a
                // contrast effect of 0.89.
                mVideoSurfaceView.changeEffect(new NoEffect());
                break;
            }
            case R.id.black_white_filter_button: {
                mSelectedVideoFilter = Clip.VideoFilter.BLACK_AND_WHITE;
                setSelectedIndicator();
                mVideoSurfaceView.changeEffect(new BlackAndWhiteEffect());
                break;
            }
            case R.id.sepia_filter_button: {
                mSelectedVideoFilter = Clip.VideoFilter.SEPIA;
                setSelectedIndicator();
                mVideoSurfaceView.changeEffect(new SepiaEffect());
                break;
            }
            case R.id.filmi_filter_button: {
                mSelectedVideoFilter = Clip.VideoFilter.FILMI;
                setSelectedIndicator();
                mVideoSurfaceView.changeEffect(new ContrastEffect(0.89f));
                break;
            }
        }
    }

    /**
     * Setup errors are caught and printed, leaving the preview without playback rather than
     * crashing.
     */
    private void runMediaPlayer(Clip.VideoFilter filter) {

        try {
            // Invoke video player
            mVideoPlayer.setDataSource(ClipComposer.get(this).currentClip().getFilteredClip(filter).getAbsolutePath());
            mVideoPlayer.setOnPreparedListener(this);
            mVideoPlayer.setOnCompletionListener(this);

            // Invoke audio player
            mAudioPlayer = new MediaPlayer();
            mAudioPlayer.setDataSource(ClipComposer.get(this).currentClip().getAudioTrack().getAbsolutePath());
            mAudioPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mAudioPlayer.setOnPreparedListener(this);

            // Prepare players
            mPlayersReadyCount = 0;
            // Both players share this as prepared listener; the counter is cleared before either
            // prepares so an older count cannot start playback early.
            mAudioPlayer.prepareAsync();
            mVideoPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The audio player is stopped, released and nulled, while the video player only loses its
     * listeners and is reset to idle so runMediaPlayer can reuse it.
     */
    private void resetMediaPlayerIfExists() {
        if (mAudioPlayer != null) {
            mAudioPlayer.setOnPreparedListener(null);
            mAudioPlayer.stop();
            mAudioPlayer.release();
            mAudioPlayer = null;
        }

        if (mVideoPlayer != null) {
            mVideoPlayer.setOnPreparedListener(null);
            mVideoPlayer.setOnVideoSizeChangedListener(null);
            mVideoPlayer.setOnCompletionListener(null);
            if (mVideoPlayer.isPlaying()) {
                mVideoPlayer.stop();
            }
            mVideoPlayer.reset();
        }
    }

    private void composeFinalClipAndShareWith(final int shareOption) {

        // When WhatsApp is missing, checkForWhatsApp has already opened the store page, so
        // composition is skipped.
        if (shareOption == SHARE_OPTION_WHATSAPP && !checkForWhatsApp()) {
            return;
        }

        // The dialog cannot be cancelled by the user; only the composition callbacks dismiss it.
        mProgressDialog = ProgressDialog.show(this, getString(R.string.progress_dialog_title),
                shareOption == SHARE_OPTION_GALLERY ? getString(R.string.progress_dialog_save_to_gallery) :
                        getString(R.string.progress_dialog_sound_composing), true);

        // The final clip is rendered with the currently selected filter, so a filter picked after
        // this call does not change the shared file.
        ClipComposer.get(this).composeFinalClipWithAudio(mSelectedVideoFilter, new ClipComposer.OnCompositionFinishedListener() {
            @Override
            public void onSuccess() {
                // The dialog is dismissed before dispatching, since sharing may leave this
                // activity.
                mProgressDialog.dismiss();
                switch (shareOption) {
                    case SHARE_OPTION_GALLERY:
                        saveVideoToGallery();
                        break;
                    case SHARE_OPTION_FB:
                        shareWithFb();
                        break;
                    case SHARE_OPTION_WHATSAPP:
                        shareWithWhatsApp();
                        break;
                }
            }

            @Override
            public void onFail(String errorMessage) {
                mProgressDialog.dismiss();
                // The composer's error message is not shown; the user sees a generic error.
                Toast.makeText(VideoPreviewActivity.this, getString(R.string.unknown_error), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void saveVideoToGallery() {

        ((FilmiApplication) getApplication()).sendTrackerEvent(AnalyticsStrings.CATEGORY_SHARING, AnalyticsStrings.ACTION_START_GALLERY_SHARING, ClipComposer.get(this).currentClip().getSongName());

        // The file is not copied; the media store row points at its existing path through the DATA
        // column.
        File videoFile = ClipComposer.get(this).currentClip().getFinalClipWithAudio();

        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DATA, videoFile.getPath());
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        values.put(MediaStore.Video.Media.TITLE, videoFile.getName());
        values.put(MediaStore.Video.Media.SIZE, videoFile.length());
        getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
    }

    private void shareWithFb() {

        ((FilmiApplication) getApplication()).sendTrackerEvent(AnalyticsStrings.CATEGORY_SHARING, AnalyticsStrings.ACTION_START_FB_SHARING, ClipComposer.get(this).currentClip().getSongName());

        if (isFbLoggedIn()) {
            showFbShareDialog();
        } else {
            // With no current token a login is started, and the login callback opens the share
            // dialog on success.
            mLoginManager.logInWithPublishPermissions(this, null);
        }
    }

    private void showFbShareDialog() {
        // The share reads the same final file composed just before, through a file URI.
        Uri videoFileUri = Uri.fromFile(ClipComposer.get(this).currentClip().getFinalClipWithAudio());
        ShareVideo shareVideo = new ShareVideo.Builder()
                .setLocalUrl(videoFileUri)
                .build();
        ShareVideoContent content = new ShareVideoContent.Builder()
                .setVideo(shareVideo)
                .build();

        ShareDialog shareDialog = new ShareDialog(this);
        // AUTOMATIC mode leaves the choice of native or web dialog to the Facebook SDK.
        shareDialog.show(content, ShareDialog.Mode.AUTOMATIC);

        shareDialog.registerCallback(
                mCallbackManager,
                new FacebookCallback<Sharer.Result>() {
                    @Override
                    public void onSuccess(Sharer.Result sharerResult) {
                    }

                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onError(FacebookException e) {
                    }
                });

    }

    /**
     * Any non-null current token counts as logged in; it is not checked further here.
     */
    public boolean isFbLoggedIn() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        return accessToken != null;
    }

    private void shareWithWhatsApp() {

        // Checked again after composition, which may take a while; a false result has already
        // opened the store page.
        if (checkForWhatsApp()) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("video/mp4");
            intent.setPackage(PACKAGE_WHATSAPP);
            // The intent targets the WhatsApp package directly, so the chooser is skipped and a
            // missing handler throws.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(ClipComposer.get(this).currentClip().getFinalClipWithAudio()));

            try {
                startActivity(intent);

                ((FilmiApplication) getApplication()).sendTrackerEvent(AnalyticsStrings.CATEGORY_SHARING, AnalyticsStrings.ACTION_START_WHATSAPP_SHARING, ClipComposer.get(this).currentClip().getSongName());
            } catch (ActivityNotFoundException ex) {
                // Players are released before leaving for the store page, as checkForWhatsApp
                // does.
                resetMediaPlayerIfExists();
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse("market://details?id=com.whatsapp"));
                startActivity(browserIntent);
            }
        }
    }

    /**
     * For each of the four filter values exactly one of the four indicators is visible.
     */
    private void setSelectedIndicator() {
        findViewById(R.id.filter_normal_selected).setVisibility(mSelectedVideoFilter == Clip.VideoFilter.NONE ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.filter_bw_selected).setVisibility(mSelectedVideoFilter == Clip.VideoFilter.BLACK_AND_WHITE ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.filter_sepia_selected).setVisibility(mSelectedVideoFilter == Clip.VideoFilter.SEPIA ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.filter_filmi_selected).setVisibility(mSelectedVideoFilter == Clip.VideoFilter.FILMI ? View.VISIBLE : View.INVISIBLE);
    }

    private boolean isPackageInstalled(String packageName) {
        PackageManager pm = getPackageManager();
        try {
            // The lookup result is unused; only whether it throws NameNotFoundException matters.
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Has side effects: when the package is missing it releases the players and opens the store
     * page, so callers just stop on false.
     */
    private boolean checkForWhatsApp() {
        if (!isPackageInstalled(PACKAGE_WHATSAPP)) {
            resetMediaPlayerIfExists();
            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.setData(Uri.parse("market://details?id=com.whatsapp"));
            startActivity(browserIntent);
            return false;
        }
        return true;
    }
}
