package im.hipe.application;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import im.hipe.BuildConfig;
import im.hipe.Storage;
import im.hipe.processing.SubviewConverter;
import im.hipe.service.EventService;
import im.hipe.utils.Normalizer;

import java.io.File;

import retrofit.RestAdapter;

/**
 * The application: creates the Storage singleton, tracks whether the app is open or minimised,
 * keeps event polling running while it is open, and holds app-wide helpers.
 */
public class HipeApplication extends Application {

    private static final String TAG = "hipe.HipeApplication";

    public static final RestAdapter.LogLevel REQUEST_LOG_LEVEL =
            BuildConfig.DEBUG ? RestAdapter.LogLevel.FULL : RestAdapter.LogLevel.NONE;

    public enum ApplicationState {
        OPENED, MINIMIZED
    }

    private static HipeApplication sInstance;
    /**
     * Null until the first activity opens.
     */
    private static ApplicationState sState;
    private static Normalizer sNormaliser;
    private static SubviewConverter sSubviewConverter;

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        sState = null;
        Storage.getInstance(this);
    }

    public static HipeApplication getInstance() {
        return sInstance;
    }

    /**
     * Writable folder for temporary files and the RoboSpice caches.
     */
    public static File getCache() {
        File cache = sInstance.getCacheDir();
        cache.mkdirs();
        return cache;
    }

    /**
     * "Hipe/&lt;versionName&gt; (Android &lt;release&gt;; &lt;model&gt;)".
     */
    public static String getUserAgent() {
        return "Hipe/" + Storage.instance.getVersion() + " (Android " + Build.VERSION.RELEASE + "; "
                + Build.MODEL + ")";
    }

    /**
     * Activities report OPENED when they resume and MINIMIZED when they are paused without
     * leaving for another activity of the app.
     *
     * @return 1 when the app has just been opened, 2 when it has just been minimised, 3 when it
     *         has just been restored from minimised, 0 when nothing changed
     */
    public static synchronized int changeApplicationState(ApplicationState newState) {
        ApplicationState oldState = sState;
        if (oldState == newState) {
            return 0;
        }
        sState = newState;
        if (newState == ApplicationState.MINIMIZED) {
            stopEvents();
            return 2;
        }
        startEvents();
        return oldState == null ? 1 : 3;
    }

    public static boolean isAppForeground(Context context) {
        return sState == ApplicationState.OPENED;
    }

    public static boolean isDeviceLocked(Context context) {
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return keyguardManager.inKeyguardRestrictedInputMode();
    }

    /**
     * Called once the session of a new login is stored.
     */
    public static void onLogin() {
        startEvents();
    }

    /**
     * Starts event polling when a session is stored.
     */
    private static void startEvents() {
        if (Storage.instance.getTokenObject() != null) {
            EventService.isStarted = true;
            sInstance.startService(new Intent(sInstance, EventService.class));
        }
    }

    /**
     * Polling ends on the service's next pass.
     */
    public static void stopEvents() {
        EventService.isStarted = false;
    }

    /**
     * Update checks need a distribution service; they are only logged.
     */
    public static void checkForUpdates(Activity activity) {
        Log.d(TAG, "checkForUpdates " + activity.getClass().getSimpleName());
    }

    /**
     * Crash reports need a reporting service; they are only logged.
     */
    public static void checkForCrashes(Activity activity) {
        Log.d(TAG, "checkForCrashes " + activity.getClass().getSimpleName());
    }

    public static void sendStackTrace() {
        Log.d(TAG, "sendStackTrace");
    }

    public static void sendStackTrace(Throwable throwable) {
        Log.e(TAG, "handled exception", throwable);
    }

    public static void sendErrorWithoutLogs(Throwable throwable) {
        Log.e(TAG, "handled exception", throwable);
    }

    public static void sendErrorMessage(String message) {
        Log.e(TAG, message);
    }

    public static synchronized Normalizer getNormaliser() {
        if (sNormaliser == null) {
            sNormaliser = new Normalizer(sInstance);
        }
        return sNormaliser;
    }

    public static synchronized SubviewConverter getSubviewConverter() {
        if (sSubviewConverter == null) {
            sSubviewConverter = new SubviewConverter(getNormaliser());
        }
        return sSubviewConverter;
    }
}
