package com.fenteren.libraries;

public final class Manifest {
    public static final class permission {
        /**
         * Same permission string as in com.fenteren.imageloader.Manifest.
         */
        public static final String C2D_MESSAGE="im.hipe.permission.C2D_MESSAGE";
    }
}
