package im.hipe.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import im.hipe.GCMIntentService;
import im.hipe.Intents;

import org.jetbrains.annotations.NotNull;

/**
 * Opens the in-app target of a link that a message subview carries. Web links go to WebActivity;
 * other links name one of the app's screens, by the same names a push notification uses
 * ("dialog_list", "settings", "invite").
 */
public final class UriInterceptions {

    private static final String TAG = "hipe.UriInterceptions";


    private UriInterceptions() {
    }

    /**
     * Starts the screen the link points at.
     * <p>
     * http and https links open in WebActivity, titled with the host. For any other link the
     * screen name is the host ("&lt;scheme&gt;://settings") or, for a bare link with no scheme,
     * the link itself ("settings").
     *
     * @return true if a screen was started (the caller then leaves the message screen); false for
     * a link this app can't open.
     */
    public static boolean handleUri(@NotNull Activity activity, @NotNull Uri uri) {
        final String scheme = uri.getScheme();

        final Intent intent;
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            intent = Intents.showWebActivity(activity, uri.toString(), uri.getHost());
        } else {
            final String screen = scheme == null ? uri.getPath() : uri.getHost();
            if (GCMIntentService.SCREEN_DIALOG_LIST.equals(screen)) {
                intent = Intents.showDialogListActivity(activity);
            } else if (GCMIntentService.SCREEN_SETTINGS.equals(screen)) {
                intent = Intents.showSettings(activity);
            } else if (GCMIntentService.SCREEN_INVITE.equals(screen)) {
                intent = Intents.showInviteFriends(activity);
            } else {
                Log.d(TAG, "not handled: " + uri);
                return false;
            }
        }

        activity.startActivity(intent);
        return true;
    }
}
