/*
 * Records video clips with the legacy Camera API and MediaRecorder, showing the camera preview in
 * a TextureView. Each resume waits 300 ms, sizes the preview, opens a camera facing the chosen
 * direction and starts preview. A record press sets mIsRecording and runs MediaPrepareTask off the
 * UI thread, which appends a track to the current clip, configures a MediaRecorder from the 480p
 * profile and starts it and the audio. Releasing the button stops and releases the recorder, then
 * releases and reopens the camera so preview continues. The camera is unlocked while the recorder
 * owns it and locked again in releaseMediaRecorder, so the recorder must always be released before
 * the camera.
 */
package com.braviza.filmizaade.activities;

import android.graphics.Point;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.RelativeLayout;

import com.braviza.filmizaade.R;
import com.braviza.filmizaade.recording.ClipComposer;

import java.io.File;
import java.io.IOException;

public class VideoRecordActivity extends VideoRecordBaseActivity {
    private static final String TAG = "*** RecordPreLollipop";

    private Camera mCamera;
    private Handler mCameraResumeHandler;
    private Runnable mCameraResumeRunnable;
    private TextureView mPreview;
    private MediaRecorder mMediaRecorder;
    private MediaPrepareTask mPreparationTask;
    /**
     * Set as soon as recording is requested, before the background task runs, and cleared only
     * when the track is finished.
     */
    private boolean mIsRecording;
    /**
     * Starts true, so the first camera opened is the front-facing one; flipped by the switch
     * button.
     */
    private boolean mShouldUseFrontCamera;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_record_pre_lollipop);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);

        mPreview = (TextureView) findViewById(R.id.surface_view);
        mIsRecording = false;
        mShouldUseFrontCamera = true;

        mCameraResumeRunnable = new Runnable() {
            @Override
            public void run() {
                Display display = getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);

                // Resize TextureView to the preview 480x720 aspect ratio
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        size.x * 720 / 480
                );
                // The height is the width times 1.5, so a 1080 px wide display gives 1080 * 720 /
                // 480 = 1620 px, centred in the parent.
                lp.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
                mPreview.setLayoutParams(lp);

                prepareCamera();
                mCamera.startPreview();
            }
        };

        mCameraResumeHandler = new Handler();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Opening the camera is delayed 300 ms; onPause removes this callback, so a pause inside
        // that window does not open the camera after it was released.
        mCameraResumeHandler.postDelayed(mCameraResumeRunnable, 300);
    }

    @Override
    protected void onPause() {
        mCameraResumeHandler.removeCallbacks(mCameraResumeRunnable);
        super.onPause();
        // The recorder goes first because releaseMediaRecorder calls mCamera.lock(), which needs
        // the camera still open.
        releaseMediaRecorder();
        releaseCamera();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.video_record_flash_button: {
                Camera.Parameters mParams = mCamera.getParameters();
                // Flash is toggled only on the back camera and only when the parameters report a
                // flash mode. OFF becomes TORCH, and any other mode becomes OFF.
                if (mParams.getFlashMode() != null && !mShouldUseFrontCamera) {
                    if (mParams.getFlashMode().equals(Camera.Parameters.FLASH_MODE_OFF)) {
                        Log.d(TAG, "Cam flash == off");
                        mFlashButton.setImageResource(R.drawable.ic_flash);
                        mParams.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                        mCamera.setParameters(mParams);
                        mCamera.startPreview();
                    } else {
                        Log.d(TAG, "Cam flash != off");
                        mFlashButton.setImageResource(R.drawable.ic_flash_none);
                        mParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        mCamera.setParameters(mParams);
                        mCamera.startPreview();
                    }
                } else {
                    Log.d(TAG, "Cam flash null");
                }
            }
            break;

            case R.id.video_record_switch_camera_button: {
                // The old camera is fully released before the flag flips, so prepareCamera finds
                // mCamera null and opens the newly chosen direction.
                releaseMediaRecorder();
                releaseCamera();
                mShouldUseFrontCamera = !mShouldUseFrontCamera;
                prepareCamera();
                mCamera.startPreview();
            }
            break;

            default:
                handleClick(v);
        }
    }


    @Override
    protected void handleRecordButtonDown() {
        if (!mIsRecording) {
            // The flag is set before the task starts, so repeated presses during preparation don't
            // start a second recorder.
            mIsRecording = true;
            setCaptureButtonText("Stop");
            mPreparationTask = new MediaPrepareTask();
            mPreparationTask.execute(null, null, null);
        }
    }

    @Override
    protected void handleRecordButtonUp() {
        // Recording is stopped here only once the preparation task has finished. Otherwise the
        // task is cancelled without interruption, and doInBackground checks isCancelled after
        // starting and finishes the track itself on the UI thread.
        if (mIsRecording && mPreparationTask.getStatus() == AsyncTask.Status.FINISHED) {
            // stop recording and release camera
            finishTrackRecording();
            mFlashButton.setImageResource(R.drawable.ic_flash_none);
            setCaptureButtonText("Capture");
            mIsRecording = false;
        } else if (mPreparationTask != null) {
            mPreparationTask.cancel(false);
        }
    }

    @Override
    protected void forceClipComposing() {
        // Any running recording is stopped first, so the current track is closed before the clip
        // is composed.
        handleRecordButtonUp();
        handleClipComposeButtonClick();
    }

    /**
     * The same 480p profile sizes both the preview and the recorder output, keeping the two frame
     * sizes equal.
     */
    private CamcorderProfile createProfile() {
        return CamcorderProfile.get(CamcorderProfile.QUALITY_480P);
    }

    private void releaseMediaRecorder() {
        if (mMediaRecorder != null) {
            // clear recorder configuration
            mMediaRecorder.reset();
            // release the recorder object
            mMediaRecorder.release();
            mMediaRecorder = null;
            // Lock camera for later use i.e taking it back from MediaRecorder
            mCamera.lock();
        }
    }

    private void releaseCamera() {
        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * Takes the first camera whose facing matches the flag and falls back to id 0 if none matches.
     * It returns false only when there are no cameras or the preview texture can't be attached.
     * The fallback relies on mCamera being null on entry, which every caller ensures by releasing
     * the camera first.
     */
    private boolean prepareCamera() {
        // Find the ID of the camera facing the requested direction
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        int cameraId = 0;
        int cameraFacing = mShouldUseFrontCamera ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;

        int numberOfCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == cameraFacing) {
                cameraId = i;
                mCamera = Camera.open(cameraId);
                break;
            }
        }

        if (mCamera == null) {
            if (numberOfCameras > 0) {
                cameraId = 0;
                mCamera = Camera.open(cameraId);
            } else {
                return false;
            }
        }

        // The computed rotation both turns the on-screen preview and is stored as the picture
        // rotation in the parameters.
        int rotation = setCameraDisplayOrientation(cameraId, mCamera);
        Log.d(TAG, "Figured camera rotation: " + rotation);

        CamcorderProfile profile = createProfile();

        Camera.Parameters parameters = mCamera.getParameters();
        parameters.setRotation(rotation);

        // Preview uses the same size as the recording profile.
        parameters.setPreviewSize(profile.videoFrameWidth, profile.videoFrameHeight);
        mCamera.setParameters(parameters);

        try {
            mCamera.setPreviewTexture(mPreview.getSurfaceTexture());
        } catch (IOException e) {
            Log.e(TAG, "Surface texture is unavailable or unsuitable" + e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Combines the sensor mount angle with the display rotation. Example: a front sensor at 270
     * with ROTATION_90 gives (270 + 90) % 360 = 0, then (360 - 0) % 360 = 0. A back sensor at 90
     * with ROTATION_0 gives (90 - 0 + 360) % 360 = 90.
     */
    private int setCameraDisplayOrientation(int cameraId, android.hardware.Camera camera) {
        android.hardware.Camera.CameraInfo info =
                new android.hardware.Camera.CameraInfo();
        android.hardware.Camera.getCameraInfo(cameraId, info);
        int rotation = getWindowManager().getDefaultDisplay()
                .getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        int rotationOfCamera;
        if (info.facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT) {
            rotationOfCamera = (info.orientation + degrees) % 360;
            rotationOfCamera = (360 - rotationOfCamera) % 360; // compensate the mirror
        } else { // back-facing
            rotationOfCamera = (info.orientation - degrees + 360) % 360;
        }
        camera.setDisplayOrientation(rotationOfCamera);
        return rotationOfCamera;
    }

    /**
     * MediaRecorder needs this call order: camera, then sources, then profile, then output file,
     * then prepare. Setting the profile before the sources would fail. On a prepare failure the
     * recorder is released here, so the caller's second release finds it null and does nothing.
     */
    private boolean prepareVideoRecorder() {
        mMediaRecorder = new MediaRecorder();
        CamcorderProfile profile = createProfile();
        // Step 1: Unlock and set camera to MediaRecorder
        mCamera.unlock();
        mMediaRecorder.setCamera(mCamera);

        // Records on the new track which camera it was shot with.
        ClipComposer.get(this).currentClip().getCurrentTrack().isFrontCamera = mShouldUseFrontCamera;

        // Step 2: Set sources
        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
        mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

        // Step 3: Set the profile
        mMediaRecorder.setProfile(profile);

        // Step 4: Set output file
        File newFile = ClipComposer.get(this).currentClip().getCurrentTrack().video;
        // Without an output file the recorder is left unprepared; the caller then releases it,
        // which also relocks the camera.
        if (newFile == null)
            return false;
        else
            mMediaRecorder.setOutputFile(newFile.getPath());

        // Step 5: Prepare configured MediaRecorder
        try {
            mMediaRecorder.prepare();
        } catch (IllegalStateException e) {
            Log.d(TAG, "IllegalStateException preparing MediaRecorder: " + e.getMessage());
            releaseMediaRecorder();
            return false;
        } catch (IOException e) {
            Log.d(TAG, "IOException preparing MediaRecorder: " + e.getMessage());
            releaseMediaRecorder();
            return false;
        }
        return true;
    }

    /**
     * Runs recorder setup off the UI thread. Its Boolean result is not read; handleRecordButtonUp
     * only checks whether the task has reached FINISHED.
     */
    private class MediaPrepareTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... voids) {
            //Create and initialize a new track
            ClipComposer.get(VideoRecordActivity.this).currentClip().appendNewTrack(mSelectedSpeed);

            if (prepareVideoRecorder()) {
                // The track's own recording clock starts 10 ms after the recorder, followed by the
                // audio.
                mMediaRecorder.start();
                ClipComposer.get(VideoRecordActivity.this)
                        .currentClip()
                        .getCurrentTrack()
                        .startRecordDelayed(10L);
                playAudio();

                // A button release during preparation only marked the task cancelled, so the
                // just-started recording is finished here on the UI thread rather than being left
                // running.
                if (this.isCancelled()) {
                    VideoRecordActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            finishTrackRecording();
                            mFlashButton.setImageResource(R.drawable.ic_flash_none);
                            setCaptureButtonText("Capture");
                            mIsRecording = false;
                        }
                    });
                }
                return true;
            } else {
                releaseMediaRecorder();
                return false;
            }
        }
    }

    /**
     * Stops the track timing and the audio before the recorder.
     */
    private void finishTrackRecording() {
        ClipComposer.get(this).currentClip().getCurrentTrack().stopRecord();
        pauseAudio();
        try {
            // stop() throws a RuntimeException when no valid data was recorded, such as right
            // after start(). In that case the current track is discarded instead of being kept.
            mMediaRecorder.stop();  // stop the recording
        } catch (RuntimeException e) {
            ClipComposer.get(this).currentClip().releaseCurrentTrack();
            Log.d(TAG, "RuntimeException: stop() is called immediately after start()");
        }
        // The camera is closed and reopened after each recording so the preview resumes with a
        // freshly configured camera.
        releaseMediaRecorder();
        releaseCamera();
        prepareCamera();
        mCamera.startPreview();
    }
}
