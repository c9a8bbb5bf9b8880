package im.hipe.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Payload of a push message (the "data" extra), also kept in the list of shown notifications.
 * Equal when all four fields are equal, so a repeated push is shown once.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class NotificationObject {
    /**
     * "message", "friend_registered" or another kind; each kind has its own notification.
     */
    @JsonProperty("type")
    public String type;
    @JsonProperty("title")
    public String title;
    @JsonProperty("message")
    public String message;
    /**
     * Screen to open on tap: "dialog_list", "settings" or "invite".
     */
    @JsonProperty("screen")
    public String screen;

    public NotificationObject() { }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof NotificationObject)) {
            return false;
        }
        NotificationObject notification = (NotificationObject) other;
        return equal(type, notification.type)
                && equal(title, notification.title)
                && equal(message, notification.message)
                && equal(screen, notification.screen);
    }

    @Override
    public int hashCode() {
        int result = type == null ? 0 : type.hashCode();
        result = 31 * result + (title == null ? 0 : title.hashCode());
        result = 31 * result + (message == null ? 0 : message.hashCode());
        result = 31 * result + (screen == null ? 0 : screen.hashCode());
        return result;
    }

    private static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public String toString() {
        return "NotificationObject{type=" + type + ", title=" + title + ", message=" + message
                + ", screen=" + screen + "}";
    }
}
