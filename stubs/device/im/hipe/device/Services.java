package im.hipe.device;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import com.octo.android.robospice.SpiceService;
import com.octo.android.robospice.request.CachedSpiceRequest;
import com.octo.android.robospice.request.listener.SpiceServiceAdapter;

import im.hipe.service.JacksonService;
import im.hipe.service.OfflineSpiceService;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part that Android does for the app and Robolectric leaves out: services bound when
 * the app binds them (and watched, so that the host knows when their requests are done), and the
 * main looper run while background threads work.
 */
public final class Services {

    private Services() {
    }

    /**
     * Creates the app's bound services and answers bindService with their binders.
     */
    @SafeVarargs
    public static void bind(Application app, Class<? extends Service>... extra) {
        sRequests.clear();
        bind(app, JacksonService.class);
        bind(app, OfflineSpiceService.class);
        for (Class<? extends Service> serviceClass : extra) {
            bind(app, serviceClass);
        }
    }

    /** Requests the app's RoboSpice services have taken and not finished yet. */
    private static final Set<Object> sRequests = Collections.synchronizedSet(new HashSet<>());

    /** Whether the app's RoboSpice services are working on a request. */
    public static boolean busy() {
        return !sRequests.isEmpty();
    }

    private static void bind(Application app, Class<? extends Service> serviceClass) {
        Intent intent = new Intent(app, serviceClass);
        Service service = Robolectric.buildService(serviceClass, intent).create().get();
        if (service instanceof SpiceService) {
            ((SpiceService) service).addSpiceServiceListener(new SpiceServiceAdapter() {
                @Override
                public void onRequestAdded(CachedSpiceRequest<?> request, RequestProcessingContext context) {
                    sRequests.add(request);
                }

                @Override
                public void onRequestProcessed(CachedSpiceRequest<?> request, RequestProcessingContext context) {
                    sRequests.remove(request);
                }
            });
        }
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
