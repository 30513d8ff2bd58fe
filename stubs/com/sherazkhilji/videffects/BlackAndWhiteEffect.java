/*
 * Stand-in for VidEffects' BlackAndWhiteEffect (see VideoSurfaceView).
 */
package com.sherazkhilji.videffects;

import com.sherazkhilji.videffects.interfaces.ShaderInterface;

public class BlackAndWhiteEffect implements ShaderInterface {
}
