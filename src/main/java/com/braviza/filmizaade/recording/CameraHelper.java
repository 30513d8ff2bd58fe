/*
 * Static helpers for camera and media files: opening a device camera by facing direction and
 * naming timestamped image or video files in a Filmi folder under the shared Movies directory.
 * getOutputMediaFile relies on getOutputMediaDirectory and returns null when external storage is
 * not mounted, the folder cannot be made, or the type is unknown. Files are only named here, not
 * created on disk.
 */
package com.braviza.filmizaade.recording;

import android.annotation.TargetApi;
import android.hardware.Camera;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CameraHelper {
    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;

    /**
     * position is compared with CameraInfo.facing, so callers pass CAMERA_FACING_BACK or
     * CAMERA_FACING_FRONT; null comes back when no camera faces that way.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private static Camera getDefaultCamera(int position) {

        // Find the total number of cameras available
        int  numberOfCameras = Camera.getNumberOfCameras();

        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

        // Open the first camera facing the requested direction
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == position) {
                return Camera.open(i);
            }
        }

        return null;
    }

    /** Create a File for saving an image or video */
    public static File getOutputMediaFile(int type){
        File mediaStorageDir = getOutputMediaDirectory();

        if (mediaStorageDir == null){
            return null;
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS").format(new Date());
        File mediaFile;

        // Millisecond precision in the timestamp keeps two files made in the same second apart;
        // any type other than the two constants yields null.
        if (type == MEDIA_TYPE_IMAGE){
            mediaFile = new File(mediaStorageDir.getPath() + File.separator +
                    "IMG_"+ timeStamp + ".jpg");
        } else if(type == MEDIA_TYPE_VIDEO) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator +
                    "VID_" + timeStamp + ".mp4");
        } else {
            return null;
        }

        return mediaFile;
    }

    public static File getOutputMediaDirectory() {
        // Only a mounted external storage counts; read-only or absent storage returns null.
        if(!Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
            return null;
        }
        File mediaStorageDir = new File(Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "Filmi");

        if (!mediaStorageDir.exists()) {
            // mkdirs also creates missing parent folders; a failure returns null so callers know
            // no file location exists.
            if (!mediaStorageDir.mkdirs()) {
                return null;
            }
        }

        return mediaStorageDir;
    }
}
