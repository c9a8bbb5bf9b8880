package im.hipe;

public final class BuildConfig {
    public final static boolean DEBUG = false;

    /**
     * Base URL of the app's REST server; the system property "hipe.server" points it elsewhere.
     */
    public static String serverUrl() {
        return System.getProperty("hipe.server", "https://messenger.example/api");
    }
}
