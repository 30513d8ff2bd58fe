/*
 * Stand-in for libffmpeg's exception (see FFmpeg): ffmpeg cannot be run here.
 */
package com.github.hiteshsondhi88.libffmpeg.exceptions;

public class FFmpegNotSupportedException extends Exception {
    public FFmpegNotSupportedException(String message) {
        super(message);
    }
}
