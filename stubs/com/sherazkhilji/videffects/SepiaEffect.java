/*
 * Stand-in for VidEffects' SepiaEffect (see VideoSurfaceView).
 */
package com.sherazkhilji.videffects;

import com.sherazkhilji.videffects.interfaces.ShaderInterface;

public class SepiaEffect implements ShaderInterface {
}
