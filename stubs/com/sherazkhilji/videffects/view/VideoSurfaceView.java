/*
 * Stand-in for VidEffects' VideoSurfaceView, whose OpenGL renderer draws the video with a live effect.
 * This one renders nothing itself: it hands the MediaPlayer its surface, tells its listener when the
 * surface is created, and keeps the effect it is given.
 */
package com.sherazkhilji.videffects.view;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.sherazkhilji.videffects.interfaces.ShaderInterface;

public class VideoSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    public interface SurfaceStateListener {
        void onSurfaceCreated();
    }

    private MediaPlayer mMediaPlayer;
    private ShaderInterface mEffect;
    private SurfaceStateListener mSurfaceStateListener;

    public VideoSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    public void init(MediaPlayer mediaPlayer, ShaderInterface effect, SurfaceStateListener listener) {
        mMediaPlayer = mediaPlayer;
        mEffect = effect;
        mSurfaceStateListener = listener;
    }

    public void changeEffect(ShaderInterface effect) {
        mEffect = effect;
    }

    /** Resumes rendering; there is no render thread here. */
    public void onResume() {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The player draws straight onto the holder's surface, so the kept effect never alters the
        // picture.
        mMediaPlayer.setSurface(holder.getSurface());
        if (mSurfaceStateListener != null) {
            mSurfaceStateListener.onSurfaceCreated();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
