/*
 * Records one take: its video file, camera side, speed, optional speed-adjusted copy, and
 * wall-clock start and stop times that measure its length.
 */
package com.braviza.filmizaade.recording;

import java.io.File;
import java.io.Serializable;

public class Track implements Serializable {
    public File video;
    public boolean isFrontCamera = true;
    public SpeedType speed = SpeedType.NORM;
    public File videoWithAdjustedSpeed;
    public long startRecordingTime = 0L;
    public long stopRecordingTime = 0L;

    public void startRecord() {
        startRecordingTime = System.currentTimeMillis();
    }

    public void startRecordDelayed(long delay) {
        // Puts the start in the future, so getDuration stays 0 until the delay has passed.
        startRecordingTime = System.currentTimeMillis() + delay;
    }

    public void stopRecord() {
        stopRecordingTime = System.currentTimeMillis();
    }

    public long getDuration() {
        // Not started gives 0, running gives time since start, stopped gives stop minus start;
        // e.g. start 1000 and stop 4500 give 3500. A negative result from a delayed start is
        // clamped to 0.
        long duration = startRecordingTime == 0 ? 0 :
                stopRecordingTime != 0 ? stopRecordingTime - startRecordingTime :
                        System.currentTimeMillis() - startRecordingTime;
        if (duration < 0) {
            return 0;
        } else {
            return duration;
        }
    }

    public void release() {
        if (video != null) {
            video.delete();
        }
        if (videoWithAdjustedSpeed != null) {
            videoWithAdjustedSpeed.delete();
        }
    }
}
