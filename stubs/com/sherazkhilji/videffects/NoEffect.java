/*
 * Stand-in for VidEffects' NoEffect (see VideoSurfaceView).
 */
package com.sherazkhilji.videffects;

import com.sherazkhilji.videffects.interfaces.ShaderInterface;

public class NoEffect implements ShaderInterface {
}
