package com.fenteren.imageloader;

public final class Manifest {
    public static final class permission {
        /**
         * Same permission string as in com.fenteren.libraries.Manifest.
         */
        public static final String C2D_MESSAGE="im.hipe.permission.C2D_MESSAGE";
    }
}
