/*
 * Maps each recording speed to a duration multiplier, EPIC 2 down to LAPSE 0.6, and scales a 16000
 * Hz base rate by it, e.g. FAST gives 12000.
 */
package com.braviza.filmizaade.recording;

public enum SpeedType {
    EPIC, SLOW, NORM, FAST, LAPSE;

    public static float getDurationCoef(SpeedType speed) {
        switch (speed) {
            case EPIC:
                return 2f;
            case SLOW:
                return 1.5f;
            case NORM:
                return 1f;
            case FAST:
                return 0.75f;
            case LAPSE:
                return 0.6f;
        }
        return 1f;
    }

    public static int getSoundPlaybackRate(SpeedType speed) {
        return Math.round(16000 * getDurationCoef(speed));
    }
}
