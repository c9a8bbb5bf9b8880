package im.hipe;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
