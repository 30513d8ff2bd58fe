package com.braviza.filmizaade;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.braviza.filmizaade.permission.C2D_MESSAGE";
    }
}
