/*
 * Models one conversation as fields bound from JSON plus client-side derived state. updateStatus
 * splits users into the other user and the current one, found through Storage.instance.getMyUid(),
 * and then picks a DialogStatus; checkIsAlive can refresh isAlive from expiry times beforehand.
 * Identity rests on oid, then id, then fakeId, in both equals and hashCode. Parcelling uses one
 * fixed field order.
 */
package im.hipe.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import im.hipe.Storage;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DialogObject implements Parcelable {
    public static final long INVALID_VALUE = -1L;

    @JsonProperty("id")
    public String id;
    @JsonProperty("oid")
    public String oid;
    @JsonProperty("is_alive")
    public boolean isAlive;
    @JsonProperty("created_at")
    public long createdAt = INVALID_VALUE;
    @JsonProperty("updated_at")
    public long updatedAt = INVALID_VALUE;
    @JsonProperty("messages_count")
    public int messageCount;
    @JsonProperty("last_message")
    public Message lastMessage;
    @JsonProperty("users")
    public ArrayList<DialogUser> users;

    /**
     * Set by updateStatus; when there are several other users, it ends up as the last of them in
     * users.
     */
    @JsonIgnore
    public DialogUser dialogUser;
    /**
     * The current user must be in users, because the group and one-to-one branches of updateStatus
     * read this field without a null check.
     */
    @JsonIgnore
    public DialogUser ownUser;
    @JsonIgnore
    public DialogStatus status;
    @JsonIgnore
    public boolean showStats;
    @JsonIgnore
    public float progress;
    /**
     * Only the Parcel constructor sets this to true; the copy constructor carries the value over.
     */
    @JsonIgnore
    public boolean isLazy;

    @JsonProperty("name")
    public String name;
    @JsonProperty("isGroup")
    public boolean isGroup;

    @JsonIgnore
    public String fakeId;

    public DialogObject() { }

    /**
     * Mirrors the order of writeToParcel exactly, so a change on either side must be made on both.
     */
    private DialogObject(Parcel in) {
        dialogUser = in.readParcelable(DialogUser.class.getClassLoader());
        ownUser = in.readParcelable(DialogUser.class.getClassLoader());
        name = in.readString();
        users = new ArrayList<DialogUser>();
        in.readTypedList(users, DialogUser.CREATOR);
        id = in.readString();
        oid = in.readString();
        isAlive = in.readByte() != 0;
        createdAt = in.readLong();
        messageCount = in.readInt();
        updatedAt = in.readLong();
        lastMessage = in.readParcelable(Message.class.getClassLoader());
        // Status is parceled as its ordinal or -1, so reordering the DialogStatus constants
        // changes what parcels decode to.
        int statusOrdinal = in.readInt();
        status = statusOrdinal == -1 ? null : DialogStatus.values()[statusOrdinal];
        showStats = in.readByte() != 0;
        isGroup = in.readByte() != 0;
        fakeId = in.readString();
        isLazy = true;
    }

    /**
     * Shallow copy: the users list, lastMessage, dialogUser and ownUser are shared with other.
     */
    public DialogObject(DialogObject other) {
        this.id = other.id;
        this.oid = other.oid;
        this.isAlive = other.isAlive;
        this.createdAt = other.createdAt;
        this.messageCount = other.messageCount;
        this.updatedAt = other.updatedAt;
        this.users = other.users;
        this.lastMessage = other.lastMessage;
        this.dialogUser = other.dialogUser;
        this.ownUser = other.ownUser;
        this.status = other.status;
        this.showStats = other.showStats;
        this.isLazy = other.isLazy;
        this.name = other.name;
        this.isGroup = other.isGroup;
        this.fakeId = other.fakeId;
    }

    /**
     * Updates isAlive only when there is a last message. The dialog is alive when some user other
     * than the last sender has no expiry or still has time left. E.g. if B, the only other user,
     * expires 30 seconds from now, the result is true, and it turns false once that moment passes.
     */
    public void checkIsAlive() {
        boolean someoneCanReply = false;
        if (lastMessage != null) {
            for (DialogUser user : users) {
                // A null expiresAt yields 0 here but counts as no limit in the test below.
                final long expires = user.expiresAt == null ? 0L : user.expiresAt - System.currentTimeMillis() / 1000L;
                final long timeLeft = Math.max(0, expires);
                if (lastMessage.getUserId() != user.id && (user.expiresAt == null || timeLeft > 0)) {
                    someoneCanReply = true;
                }
            }
            isAlive = someoneCanReply;
        }
    }

    @JsonIgnore
    public void updateStatus() {
        // isGroup is only ever set here, never cleared.
        if (users.size() > 2) {
            isGroup = true;
        }

        for (DialogUser user : users) {
            if (user.id != Storage.instance.getMyUid()) {
                dialogUser = user;
            } else {
                ownUser = user;
            }
        }

        if (!isAlive) {
            status = DialogStatus.EXPIRED;
        } else if (lastMessage == null) {
            status = DialogStatus.NONE;
        } else if (isGroup) {
            // E.g. another user with 40 seconds left and status WRITE_TEXT makes the group in
            // progress, while NONE, CLOSE or WAS_READ do not.
            boolean inProgress = false;
            for (DialogUser user : users) {
                if (user.expiresAt == null || user == ownUser) {
                    continue;
                }
                final long expires = user.expiresAt - System.currentTimeMillis() / 1000L;
                final long timeLeft = Math.max(0, expires);
                if (timeLeft > 0 && user != ownUser && !(user.getStatus() == DialogUserStatus.NONE || user.getStatus() == DialogUserStatus.CLOSE || user.getStatus() == DialogUserStatus.WAS_READ)) {
                    inProgress = true;
                }
            }
            if (lastMessage.getUserId() == Storage.instance.getMyUid()) {
                status = inProgress ? DialogStatus.WAS_READ : DialogStatus.SENT;
            } else {
                if (ownUser.expiresAt == null) {
                    status = DialogStatus.RECEIVED;
                } else {
                    // E.g. ownUser.expiresAt 20 seconds ahead gives NEED_REPLY; from that second
                    // on, timeLeft clamps to 0 and gives TIME_IS_UP.
                    final long expires = ownUser.expiresAt - System.currentTimeMillis() / 1000L;
                    final long timeLeft = Math.max(0, expires);
                    status = timeLeft > 0 ? DialogStatus.NEED_REPLY : DialogStatus.TIME_IS_UP;
                }
            }
        } else {
            // In a one-to-one dialog, the current user's SENDING state takes priority over who
            // sent the last message.
            if (ownUser.getStatus() == DialogUserStatus.SENDING) {
                status = DialogStatus.SENDING;
            } else {
                if (lastMessage.getUserId() == Storage.instance.getMyUid()) {
                    // Here the raw expires decides, not expiresAt: null on the other user means
                    // SENT, and any value, including the constructor default -1, means WAS_READ.
                    status = dialogUser.expires == null ? DialogStatus.SENT : DialogStatus.WAS_READ;
                } else {
                    status = ownUser.expires == null ? DialogStatus.RECEIVED : DialogStatus.NEED_REPLY;
                }
            }
        }
    }

    /**
     * Equality uses oid if either dialog has one, else id if either has one, else fakeId, and two
     * null fakeIds count as equal. E.g. two dialogs with oid "a" and different ids are equal, but
     * oid "a" against no oid is not.
     */
    @Override
    public boolean equals(Object other) {
        boolean result = true;
        if (other == this) {
            result = true;
        } else if (other == null) {
            result = false;
        } else if (!(other instanceof DialogObject)) {
            result = false;
        } else {
            DialogObject otherDialog = (DialogObject) other;
            if (this.oid == null && otherDialog.oid == null) {
                if (this.id == null && otherDialog.id == null) {
                    if (!(this.fakeId == null && otherDialog.fakeId == null || this.fakeId != null && this.fakeId.equals(otherDialog.fakeId))) {
                        result = false;
                    }
                } else if (this.id == null || !this.id.equals(otherDialog.id)) {
                    result = false;
                }
            } else if (this.oid == null || !this.oid.equals(otherDialog.oid)) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Mirrors equals; with no oid, id or fakeId the hash is 17.
     */
    @Override
    public int hashCode() {
        int result = 0;
        if (oid == null) {
            if (id == null && fakeId != null) {
                result = fakeId.hashCode();
            } else {
                result += (id == null ? 0 : id.hashCode()) + 17;
            }
        } else {
            // equals compares only oid when there is one, so id takes no part here.
            result = oid.hashCode() * 37;
        }
        return result;
    }

    @Override
    public String toString() {
        return "Dialog:{id:" + id + ", oid:" + oid + (status == null ? "" : ", status=" + status) + ", isGroup=" + isGroup + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeParcelable(dialogUser, flags);
        out.writeParcelable(ownUser, flags);
        out.writeString(name);
        out.writeTypedList(users);
        out.writeString(id);
        out.writeString(oid);
        out.writeByte((byte) (isAlive ? 1 : 0));
        out.writeLong(createdAt);
        out.writeInt(messageCount);
        out.writeLong(updatedAt);
        out.writeParcelable(lastMessage, 0);
        out.writeInt(status == null ? -1 : status.ordinal());
        out.writeByte((byte) (showStats ? 1 : 0));
        out.writeByte((byte) (isGroup ? 1 : 0));
        out.writeString(fakeId);
    }

    public static Parcelable.Creator<DialogObject> CREATOR = new Parcelable.Creator<DialogObject>() {
        public DialogObject createFromParcel(Parcel in) {
            return new DialogObject(in);
        }

        public DialogObject[] newArray(int size) {
            return new DialogObject[size];
        }
    };

    /**
     * Dialogs made for contacts that share a rawPhone therefore compare equal as long as neither
     * has an id or oid.
     */
    public static String createFakeId(@NotNull Contact contact) {
        return contact.rawPhone;
    }
}
