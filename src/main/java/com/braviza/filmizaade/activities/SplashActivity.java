package com.braviza.filmizaade.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.util.Log;
import android.widget.ImageView;

import com.crashlytics.android.Crashlytics;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;
import com.braviza.filmizaade.R;
import com.braviza.filmizaade.recording.AudioTracksProvider;

import io.fabric.sdk.android.Fabric;

/**
 * Activity for proper application initialization.
 */
public class SplashActivity extends Activity {

    private static final String TAG = "*** SplashActivity";
    private static final int REQUEST_PERMISSIONS_EXTERNAL_STORAGE = 1203;
    private static final String PREF_TUTORIAL_PASSED = "PREF_TUTORIAL_PASSED";

    private int mInitProgress;
    private Bitmap mBackgroundBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_activity);

        Fabric.with(this, new Crashlytics());

        ImageView backgroundImageView = (ImageView) findViewById(R.id.splash_bg);
        try {
            mBackgroundBitmap = BitmapFactory.decodeResource(getResources(),
                    R.drawable.bg);
            backgroundImageView.setImageBitmap(mBackgroundBitmap);
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "Out of memory during decoding " + e.getMessage());
            System.gc();
            mBackgroundBitmap = null;
            backgroundImageView.setBackgroundResource(R.drawable.splash_gradient);
        } catch (Exception e) {
            Log.e(TAG, "Exception during decoding " + e.getMessage());
            mBackgroundBitmap = null;
            backgroundImageView.setBackgroundResource(R.drawable.splash_gradient);
        }

        mInitProgress = 0;
        loadFFMPEG();

        // Verify write permission to external storage before proceeding
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                    checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
                                Manifest.permission.RECORD_AUDIO},
                        REQUEST_PERMISSIONS_EXTERNAL_STORAGE);
            } else {
                loadAudioTracksInfo();
            }
        } else {
            loadAudioTracksInfo();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mBackgroundBitmap != null) {
            mBackgroundBitmap.recycle();
            mBackgroundBitmap = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSIONS_EXTERNAL_STORAGE:
                boolean grantedAll = grantResults.length > 0;

                for (int i=0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        grantedAll = false;
                        break;
                    }
                }

                if (grantedAll) {
                    loadAudioTracksInfo();
                } else {
                    finish();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Loads required ffmpeg binary
     */
    private void loadFFMPEG() {
        FFmpeg ffmpeg = FFmpeg.getInstance(this);

        /* load FFmpeg binaries */
        try {
            ffmpeg.loadBinary(new LoadBinaryResponseHandler() {

                @Override
                public void onStart() { Log.d(TAG, "LoadBinaryResponseHandler::onStart"); }

                @Override
                public void onFailure() {
                    Log.d(TAG, "LoadBinaryResponseHandler::onFailure");
                    Log.e(TAG, "Failed to load FFmpeg");
                    finish();
                }

                @Override
                public void onSuccess() { Log.d(TAG, "LoadBinaryResponseHandler::onSuccess"); }

                @Override
                public void onFinish() {
                    Log.d(TAG, "LoadBinaryResponseHandler::onFinish");
                    stepInitProgress();
                }
            });
        } catch (FFmpegNotSupportedException e) {
            Log.e(TAG, "FFmpeg is not supported by device");
            finish();
        }
    }

    /**
     * Loads meta information about audio tracks
     */
    private void loadAudioTracksInfo() {
        AudioTracksProvider.get().initialize(this,
                new AudioTracksProvider.InitializationCompletionListener() {
            @Override
            public void onSuccess() {
                stepInitProgress();
            }

            @Override
            public void onFail() {
                Log.e(TAG, "cannot download meta file");
                finish();
            }
        });
    }

    private void stepInitProgress() {
        mInitProgress++;

        if (mInitProgress == 2) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

            if (!preferences.getBoolean(PREF_TUTORIAL_PASSED, false)) {
                preferences.edit().putBoolean(PREF_TUTORIAL_PASSED, true).apply();

                // Start here tutorial first
                startActivity(new Intent(this, TutorialActivity.class));
            } else {
                // launch UI after initialization is finished
                startActivity(new Intent(this, SongSelectionActivity.class));
            }

            finish();
        }
    }

}
