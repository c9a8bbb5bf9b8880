package im.hipe.device;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

/**
 * The device's notification shade: the notifications the app has posted, as text, and a finger
 * that taps one (its content action) or swipes it away (it goes, and its delete action is sent).
 */
public final class NotificationShade {

    private NotificationShade() {
    }

    /** One line for each posted notification: id, title, text and the stacked lines. */
    public static String shown(Application app) {
        StringBuilder sb = new StringBuilder();
        for (StatusBarNotification posted : manager(app).getActiveNotifications()) {
            Bundle extras = posted.getNotification().extras;
            sb.append("notification ").append(posted.getId()).append(": \"").append(extras.getCharSequence(Notification.EXTRA_TITLE))
                    .append("\" \"").append(extras.getCharSequence(Notification.EXTRA_TEXT)).append('"');
            CharSequence[] lines = extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
            if (lines != null) {
                sb.append(" lines ").append(String.join(" | ", lines));
            }
            sb.append('\n');
        }
        return sb.toString();
    }

    /** Taps ("tap") or swipes away ("dismiss") the newest notification, or the one with that id. */
    public static void act(Application app, String action, String id) {
        StatusBarNotification found = null;
        for (StatusBarNotification posted : manager(app).getActiveNotifications()) {
            if (id.isEmpty() ? found == null || posted.getPostTime() >= found.getPostTime() : posted.getId() == Integer.parseInt(id)) {
                found = posted;
            }
        }
        if (found == null) {
            throw new IllegalArgumentException("no notification " + id);
        }
        PendingIntent intent;
        if ("tap".equals(action)) {
            intent = found.getNotification().contentIntent;
        } else if ("dismiss".equals(action)) {
            manager(app).cancel(found.getTag(), found.getId());
            intent = found.getNotification().deleteIntent;
        } else {
            throw new IllegalArgumentException("notification tap or notification dismiss");
        }
        try {
            if (intent != null) {
                intent.send();
            }
        } catch (PendingIntent.CanceledException e) {
            throw new IllegalStateException(e);
        }
    }

    private static NotificationManager manager(Application app) {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
