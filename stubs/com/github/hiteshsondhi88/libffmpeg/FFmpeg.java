/*
 * Stand-in for the libffmpeg library (com.github.hiteshsondhi88.libffmpeg): the served library only
 * carries ffmpeg binaries built for phones. This one runs the machine's own ffmpeg (the command that
 * the system property "ffmpeg.binary" names, "ffmpeg" by default) with the app's arguments.
 */
package com.github.hiteshsondhi88.libffmpeg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FFmpeg {
    private static FFmpeg instance;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private boolean mCommandRunning;

    /**
     * The context is ignored in this stub, unlike the library, which uses it to find its binary.
     */
    public static FFmpeg getInstance(Context context) {
        if (instance == null) {
            instance = new FFmpeg();
        }
        return instance;
    }

    private static String binary() {
        return System.getProperty("ffmpeg.binary", "ffmpeg");
    }

    /**
     * Checks that ffmpeg can be run here; throws FFmpegNotSupportedException when it cannot.
     */
    public void loadBinary(LoadBinaryResponseHandler handler) throws FFmpegNotSupportedException {
        try {
            Process process = new ProcessBuilder(binary(), "-version").redirectErrorStream(true).start();
            process.getInputStream().skip(Long.MAX_VALUE);
            if (process.waitFor() != 0) {
                throw new FFmpegNotSupportedException(binary() + " -version failed");
            }
        } catch (IOException | InterruptedException e) {
            throw new FFmpegNotSupportedException(e.getMessage());
        }
        handler.onStart();
        handler.onSuccess();
        handler.onFinish();
    }

    /**
     * Runs ffmpeg with the given arguments off the main thread. The handler hears of each output line,
     * then of success or failure, on the main thread. Only one command runs at a time.
     */
    public synchronized void execute(String[] command, final FFmpegExecuteResponseHandler handler)
            throws FFmpegCommandAlreadyRunningException {
        if (mCommandRunning) {
            throw new FFmpegCommandAlreadyRunningException("An ffmpeg command is already running");
        }
        mCommandRunning = true;
        handler.onStart();

        final List<String> arguments = new ArrayList<>();
        arguments.add(binary());
        arguments.addAll(Arrays.asList(command));
        new Thread(new Runnable() {
            @Override
            public void run() {
                final StringBuilder output = new StringBuilder();
                boolean succeeded;
                try {
                    Process process = new ProcessBuilder(arguments).redirectErrorStream(true).start();
                    process.getOutputStream().close();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        output.append(line).append('\n');
                        final String message = line;
                        mMainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                handler.onProgress(message);
                            }
                        });
                    }
                    succeeded = process.waitFor() == 0;
                } catch (IOException | InterruptedException e) {
                    output.append(e);
                    succeeded = false;
                }
                final boolean success = succeeded;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (FFmpeg.this) {
                            mCommandRunning = false;
                        }
                        if (success) {
                            handler.onSuccess(output.toString());
                        } else {
                            handler.onFailure(output.toString());
                        }
                        handler.onFinish();
                    }
                });
            }
        }).start();
    }
}
