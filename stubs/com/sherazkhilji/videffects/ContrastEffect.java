/*
 * Stand-in for VidEffects' ContrastEffect (see VideoSurfaceView): it keeps its contrast.
 */
package com.sherazkhilji.videffects;

import com.sherazkhilji.videffects.interfaces.ShaderInterface;

public class ContrastEffect implements ShaderInterface {
    private final float mContrast;

    public ContrastEffect(float contrast) {
        mContrast = contrast;
    }
}
