/*
 * Stand-in for libffmpeg's handler of loadBinary (see FFmpeg): the app overrides what it needs.
 */
package com.github.hiteshsondhi88.libffmpeg;

public class LoadBinaryResponseHandler {
    public void onStart() {
    }

    public void onSuccess() {
    }

    public void onFailure() {
    }

    public void onFinish() {
    }
}
