/*
 * Exposes the app's C2D_MESSAGE permission name as a string constant.
 */
package im.hipe;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "im.hipe.permission.C2D_MESSAGE";
    }
}
