/*
 * Holds one dialog participant: an id, a numeric status and timing values that the server sends as
 * offsets in seconds. The JSON setters turn each offset into an epoch-second time using the device
 * clock at parse time, while the getters write the raw offsets back out. DialogObject reads
 * expires and expiresAt to choose its status, and isOnline weighs this user's activity time
 * against the matching Friend from Storage. Parcelling uses one fixed field order.
 */
package im.hipe.model;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;

import im.hipe.Storage;
import im.hipe.utils.TimeUtils;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DialogUser implements Parcelable {
    public static final long INVALID_VALUE = -1L;

    @JsonProperty("id")
    public long id;
    @JsonProperty("status")
    public int status;
    @JsonProperty("is_sclicked")
    public boolean isSclicked;
    @JsonIgnore
    public Long expires;
    /**
     * Stays null after the no-argument constructor even though expires starts at -1, because only
     * setExpires and unparcelling fill it. E.g. expires 90 parsed at second 1,000,000 gives
     * 1,000,090.
     */
    @JsonIgnore
    public Long expiresAt;
    @JsonIgnore
    public Long lastMessage;
    @JsonIgnore
    public long lastMessageAt;
    @JsonIgnore
    public Long lastActivity;
    @JsonIgnore
    public long lastActivityAt;

    @JsonIgnore
    public String tempName;

    public DialogUser() {
        expires = INVALID_VALUE;
        lastMessage = INVALID_VALUE;
        lastActivity = INVALID_VALUE;
    }

    private DialogUser(Parcel in) {
        id = in.readLong();
        status = in.readInt();
        isSclicked = in.readByte() != 0;
        expires = (Long) in.readValue(Long.class.getClassLoader());
        expiresAt = (Long) in.readValue(Long.class.getClassLoader());
        lastMessage = (Long) in.readValue(Long.class.getClassLoader());
        lastMessageAt = in.readLong();
        lastActivity = (Long) in.readValue(Long.class.getClassLoader());
        lastActivityAt = in.readLong();
    }

    /**
     * A null value keeps the previous expiresAt rather than clearing it.
     */
    @JsonSetter("expires")
    public void setExpires(Long exp) {
        expires = exp;
        if (expires != null) {
            expiresAt = System.currentTimeMillis() / 1000L + expires;
        }
    }

    @JsonSetter("last_message")
    public void setLastMessage(Long time) {
        lastMessage = time;
        // E.g. last_message 30 read at second 1,000,000 gives 999,970; null gives -1.
        lastMessageAt = lastMessage != null ? System.currentTimeMillis() / 1000L - lastMessage : INVALID_VALUE;
    }

    @JsonSetter("last_activity")
    public void setLastActivity(Long time) {
        lastActivity = time;
        lastActivityAt = lastActivity != null ? System.currentTimeMillis() / 1000L - lastActivity : INVALID_VALUE;
    }

    /**
     * The three values as received, so that a cached dialog list reads back like the server's.
     */
    @JsonGetter("expires")
    public Long getExpires() {
        return expires;
    }

    @JsonGetter("last_message")
    public Long getLastMessage() {
        return lastMessage;
    }

    @JsonGetter("last_activity")
    public Long getLastActivity() {
        return lastActivity;
    }

    /**
     * Blue is fixed, red falls along a quadratic capped at 235, and green rises with a log and has
     * a floor of 82. Time 0 gives (235, 82, 69) and time 100 gives (155, 219, 69). The log
     * argument uses integer division, so any time below 2 makes it 0, the log minus infinity, and
     * green 82.
     */
    @JsonIgnore
    public int getCountDownColor(long time) {
        final double x = time * 60.0 / 100.0;
        final double red = Math.min(235, -0.02455477 * x * x - 0.0374372 * x + 245.226);
        final double green = Math.max(82, 70.098 * Math.log(60 * time / 100) - 68.2636);
        final double blue = 69;
        return Color.rgb((int) Math.round(red), (int) Math.round(green), (int) Math.round(blue));
    }

    /**
     * Codes above 8, other than 100, come back as NONE.
     */
    @JsonIgnore
    public DialogUserStatus getStatus() {
        return DialogUserStatus.getStatus(status);
    }

    /**
     * SENDING is stored as 100 and every other status as its ordinal.
     */
    @JsonIgnore
    public void setStatus(DialogUserStatus newStatus) {
        this.status = newStatus.getInt();
    }

    /**
     * The Friend's lastActivityAt is checked when that Friend exists and is at least as recent as
     * this user's, or when this user's is -1; otherwise this user's own time is checked. A chosen
     * time of -1, or one more than 5 * TimeUtils.MINUTE old, means offline.
     */
    @JsonIgnore
    public boolean isOnline() {
        boolean result = true;
        Friend friend = Storage.instance.getFriend(id);
        boolean lastActivityIsNewestFriend = (friend != null && (friend.lastActivityAt >= lastActivityAt || lastActivityAt == INVALID_VALUE));
        if (lastActivityIsNewestFriend) {
            if (friend.lastActivityAt == INVALID_VALUE) {
                result = false;
            } else if (TimeUtils.timeIntervalSince(friend.lastActivityAt) > 5 * TimeUtils.MINUTE) {
                result = false;
            }
        } else {
            if (lastActivityAt == INVALID_VALUE) {
                result = false;
            } else if (TimeUtils.timeIntervalSince(lastActivityAt) > 5 * TimeUtils.MINUTE) {
                result = false;
            }
        }
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Keep this in step with the private constructor; boxed Longs use writeValue so that nulls
     * survive, and tempName is not written.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(id);
        out.writeInt(status);
        out.writeByte((byte) (isSclicked ? 1 : 0));
        out.writeValue(expires);
        out.writeValue(expiresAt);
        out.writeValue(lastMessage);
        out.writeLong(lastMessageAt);
        out.writeValue(lastActivity);
        out.writeLong(lastActivityAt);
    }

    public static Parcelable.Creator<DialogUser> CREATOR = new Parcelable.Creator<DialogUser>() {
        public DialogUser createFromParcel(Parcel in) {
            return new DialogUser(in);
        }

        public DialogUser[] newArray(int size) {
            return new DialogUser[size];
        }
    };
}
