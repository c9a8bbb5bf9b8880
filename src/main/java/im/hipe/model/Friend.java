package im.hipe.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;

import java.util.ArrayList;

/**
 * A contact who is a user of the app: the Contact fields (name as the current user calls them,
 * phones, raw phone) plus the account behind it. Has its own parcel format, since Contact's
 * leaves out fields.
 * <p>
 * "stability" is excluded from JSON: it is Parcelable.getStability(), not data.
 */
@JsonIgnoreProperties(value = {"stability"}, ignoreUnknown = true)
public class Friend extends Contact {
    @JsonProperty("user")
    public User user;
    /**
     * How often the current user talks to this friend. Above zero makes a "best friend".
     */
    @JsonProperty("popularity")
    public int popularity;
    /**
     * Absolute time of the friend's last activity, in epoch seconds, or -1
     * (DialogUser.INVALID_VALUE) when unknown. Set from the JSON "last_activity".
     */
    @JsonIgnore
    public long lastActivityAt = DialogUser.INVALID_VALUE;

    public Friend() { }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    @SuppressWarnings("unchecked")
    private Friend(Parcel in) {
        name = in.readString();
        phones = (ArrayList<String>) in.readSerializable();
        phone = in.readString();
        rawPhone = in.readString();
        user = in.readParcelable(User.class.getClassLoader());
        popularity = in.readInt();
        lastActivityAt = in.readLong();
    }

    /**
     * last_activity is an age in seconds. Example: 60 read at second 1000 gives lastActivityAt
     * 940. Null gives -1.
     */
    @JsonSetter("last_activity")
    public void setLastActivity(Long time) {
        lastActivityAt = time != null ? System.currentTimeMillis() / 1000L - time : DialogUser.INVALID_VALUE;
    }

    /**
     * Writes every field, Contact's included; Contact's own writeToParcel is not used.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(name);
        out.writeSerializable(phones);
        out.writeString(phone);
        out.writeString(rawPhone);
        out.writeParcelable(user, flags);
        out.writeInt(popularity);
        out.writeLong(lastActivityAt);
    }

    public static final Parcelable.Creator<Friend> CREATOR = new Parcelable.Creator<Friend>() {
        public Friend createFromParcel(Parcel in) {
            return new Friend(in);
        }

        public Friend[] newArray(int size) {
            return new Friend[size];
        }
    };
}
