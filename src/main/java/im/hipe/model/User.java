package im.hipe.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A registered (or temporary) account. Parcelable because it travels inside Friend and Message
 * parcels.
 * <p>
 * "stability" is excluded from JSON: it is Parcelable.getStability(), not data.
 */
@JsonIgnoreProperties(value = {"stability"}, ignoreUnknown = true)
public class User implements Parcelable {
    @JsonProperty("id")
    public long id;
    /**
     * The user's public id, which others can use to add them as a friend.
     */
    @JsonProperty("code")
    public String code;
    @JsonProperty("phone")
    public String phone;
    /**
     * Set for users the server created for a phone number that has not registered yet. Messages
     * to them are delivered by SMS.
     */
    @JsonProperty("is_temporary")
    public boolean isTemporary;
    @JsonProperty("name")
    public String name;

    public User() { }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    private User(Parcel in) {
        id = in.readLong();
        code = in.readString();
        phone = in.readString();
        isTemporary = in.readByte() != 0;
        name = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(id);
        out.writeString(code);
        out.writeString(phone);
        out.writeByte((byte) (isTemporary ? 1 : 0));
        out.writeString(name);
    }

    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        public User[] newArray(int size) {
            return new User[size];
        }
    };
}
