package im.hipe.device;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;

import java.util.concurrent.Callable;

import im.hipe.service.JacksonService;
import im.hipe.service.OfflineSpiceService;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part that Android does for the app and Robolectric leaves out: services bound when
 * the app binds them, and the main looper run while background threads work.
 */
public final class Services {

    private Services() {
    }

    /**
     * Creates the app's bound services and answers bindService with their binders.
     */
    @SafeVarargs
    public static void bind(Application app, Class<? extends Service>... extra) {
        bind(app, JacksonService.class);
        bind(app, OfflineSpiceService.class);
        for (Class<? extends Service> serviceClass : extra) {
            bind(app, serviceClass);
        }
    }

    private static void bind(Application app, Class<? extends Service> serviceClass) {
        Intent intent = new Intent(app, serviceClass);
        Service service = Robolectric.buildService(serviceClass, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, serviceClass), service.onBind(intent));
    }

    /**
     * Runs the main looper until the condition holds.
     *
     * @throws AssertionError when it does not hold within the time
     */
    public static void runUntil(Callable<Boolean> condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out after " + timeoutMillis + " ms");
                }
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
