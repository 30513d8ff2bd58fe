/*
 * Stand-in for VidEffects' effect type (see VideoSurfaceView): the effects here draw nothing.
 */
package com.sherazkhilji.videffects.interfaces;

public interface ShaderInterface {
}
