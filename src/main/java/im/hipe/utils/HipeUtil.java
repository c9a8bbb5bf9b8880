package im.hipe.utils;

/**
 * Throws an AssertionError when the given condition is false.
 */
public class HipeUtil {
    /**
     * Unlike the assert keyword, this check runs whether or not JVM assertions are enabled.
     */
    public static void Assert(boolean cond) {
        if (!cond) {
            throw new AssertionError();
        }
    }
}
