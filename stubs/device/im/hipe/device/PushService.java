package im.hipe.device;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;

import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Google's push service on the device (Google Services Framework), which can't be had here: it is
 * installed as a package, so the app asks it for a registration; "register" answers that request
 * with a registration id and "push" delivers a push message, both as the ordered broadcasts the
 * service sends to the app.
 */
public final class PushService {

    static final String PACKAGE = "com.google.android.gsf";
    private static int sIds;

    private PushService() {
    }

    /** The push service is on the device. */
    public static void install(Application app) {
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /**
     * Answers the app's latest registration request among the intents it started outside itself.
     *
     * @return the registration id given
     */
    public static String register(Application app, List<Intent> outside) {
        for (int i = outside.size() - 1; i >= 0; i--) {
            Intent request = outside.get(i);
            if ("com.google.android.c2dm.intent.REGISTER".equals(request.getAction())) {
                outside.remove(i);
                String id = "push-" + app.getPackageName() + "-" + (++sIds);
                app.sendOrderedBroadcast(toApp(app, "com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", id), null);
                return id;
            }
        }
        throw new IllegalStateException("the app has not asked to register for push messages");
    }

    /** A push message of the server, with the JSON as its "data". */
    public static void push(Application app, String json) {
        app.sendOrderedBroadcast(toApp(app, "com.google.android.c2dm.intent.RECEIVE").putExtra("data", json), null);
    }

    private static Intent toApp(Application app, String action) {
        return new Intent(action).setPackage(app.getPackageName()).addCategory(app.getPackageName());
    }
}
