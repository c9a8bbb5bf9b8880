package im.hipe.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import im.hipe.R;
import im.hipe.Storage;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A message: its layers (subviews), its sender and time, and, for a forward, the original author.
 * Equality is by value (sender, time, layers, forward author), so a reloaded copy of a message
 * equals the one already shown.
 * <p>
 * "stability" is excluded from JSON: it is Parcelable.getStability(), not data.
 */
@JsonIgnoreProperties(value = {"stability"}, ignoreUnknown = true)
public class Message implements Parcelable {
    @JsonProperty("user_id")
    private long mUserId;
    @JsonProperty("created_at")
    private long mCreatedAt;
    @JsonProperty("subviews")
    private ArrayList<Subview> mSubviews;
    @JsonProperty("forward_user")
    private User mForwardUser;

    public Message() { }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    private Message(Parcel in) {
        mUserId = in.readLong();
        mCreatedAt = in.readLong();
        if (in.readByte() != 0) {
            mSubviews = in.createTypedArrayList(Subview.CREATOR);
        }
        mForwardUser = in.readParcelable(User.class.getClassLoader());
    }

    /**
     * A new message with copies of the original's layers, to be sent again. Its forward author is
     * the original's forward author if it had one, otherwise the original's sender (with the
     * name known for that uid, if any). Sender and time are left for the server to set.
     */
    @NotNull
    public static Message createForward(@NotNull Message original) {
        Message forward = new Message();
        if (original.mSubviews != null) {
            forward.mSubviews = new ArrayList<Subview>(original.mSubviews.size());
            for (Subview subview : original.mSubviews) {
                forward.mSubviews.add(copy(subview));
            }
        }
        if (original.mForwardUser != null) {
            forward.mForwardUser = original.mForwardUser;
        } else {
            User author = new User();
            author.id = original.mUserId;
            Storage storage = Storage.instance;
            if (storage != null) {
                User me = storage.getCurrentUser();
                Friend friend = storage.getFriend(author.id);
                if (friend != null) {
                    author.name = friend.name;
                } else if (me != null && me.id == author.id) {
                    author.name = me.name;
                }
                if (author.name == null) {
                    // A forward always names its author, as a dialog names a sender who is no friend.
                    author.name = storage.mContext.getString(R.string.message_mysterious_user);
                }
            }
            forward.mForwardUser = author;
        }
        return forward;
    }

    private static Subview copy(@NotNull Subview subview) {
        Subview result = new Subview();
        result.url = subview.url;
        result.type = subview.type;
        result.size = subview.size == null ? null : subview.size.clone();
        result.center = subview.center == null ? null : subview.center.clone();
        if (subview.transform != null) {
            result.transform = new Transform();
            result.transform.rotate = subview.transform.rotate;
            result.transform.scale = subview.transform.scale == null ? null : subview.transform.scale.clone();
        }
        result.text = subview.text;
        result.fontId = subview.fontId;
        result.textColor = subview.textColor;
        result.fontSize = subview.fontSize;
        result.link = subview.link;
        return result;
    }

    @JsonIgnore
    public ArrayList<Subview> getSubviews() {
        return mSubviews;
    }

    public void setSubviews(ArrayList<Subview> subviews) {
        mSubviews = subviews;
    }

    /**
     * Uid of the sender.
     */
    @JsonIgnore
    public long getUserId() {
        return mUserId;
    }

    /**
     * Time sent, in epoch seconds.
     */
    @JsonIgnore
    public long getCreatedAt() {
        return mCreatedAt;
    }

    /**
     * Original author of a forwarded message; null for a message that is not a forward.
     */
    @JsonIgnore
    @Nullable
    public User getForwardUser() {
        return mForwardUser;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Message)) {
            return false;
        }
        Message message = (Message) other;
        return mUserId == message.mUserId
                && mCreatedAt == message.mCreatedAt
                && (mSubviews == null ? message.mSubviews == null : mSubviews.equals(message.mSubviews))
                && (mForwardUser == null ? message.mForwardUser == null
                        : message.mForwardUser != null && mForwardUser.id == message.mForwardUser.id);
    }

    @Override
    public int hashCode() {
        int result = (int) (mUserId ^ (mUserId >>> 32));
        result = 31 * result + (int) (mCreatedAt ^ (mCreatedAt >>> 32));
        result = 31 * result + (mSubviews == null ? 0 : mSubviews.hashCode());
        result = 31 * result + (mForwardUser == null ? 0 : (int) (mForwardUser.id ^ (mForwardUser.id >>> 32)));
        return result;
    }

    @Override
    public String toString() {
        return "Message{userId=" + mUserId + ", createdAt=" + mCreatedAt
                + ", subviews=" + (mSubviews == null ? "null" : String.valueOf(mSubviews.size()))
                + (mForwardUser == null ? "" : ", forwardUser=" + mForwardUser.id) + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * A presence flag precedes the subviews so that a null list stays null.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(mUserId);
        out.writeLong(mCreatedAt);
        out.writeByte((byte) (mSubviews != null ? 1 : 0));
        if (mSubviews != null) {
            out.writeTypedList(mSubviews);
        }
        out.writeParcelable(mForwardUser, flags);
    }

    public static final Parcelable.Creator<Message> CREATOR = new Parcelable.Creator<Message>() {
        public Message createFromParcel(Parcel in) {
            return new Message(in);
        }

        public Message[] newArray(int size) {
            return new Message[size];
        }
    };
}
