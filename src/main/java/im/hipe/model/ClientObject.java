/*
 * Holds a client record (a uid, a token, two timestamps kept as strings and a locale) that is read
 * from JSON and passed between Android components as a Parcelable.
 */
package im.hipe.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ClientObject implements Parcelable {

    @JsonProperty("uid")
    public long uid;
    @JsonProperty("token")
    public String token;
    @JsonProperty("create_timestamp")
    public String createTimestamp;
    @JsonProperty("active_timestamp")
    public String activeTimestamp;
    @JsonProperty("locale")
    public String locale;

    public ClientObject() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order must match the private constructor field for field, because swapping two
        // writes shifts every later read.
        out.writeLong(uid);
        out.writeString(token);
        out.writeString(createTimestamp);
        out.writeString(activeTimestamp);
        out.writeString(locale);
    }

    /**
     * The platform finds this static field by name and calls createFromParcel for each object.
     */
    public static Parcelable.Creator<ClientObject> CREATOR = new Parcelable.Creator<ClientObject>() {
        public ClientObject createFromParcel(Parcel in) {
            return new ClientObject(in);
        }

        public ClientObject[] newArray(int size) {
            return new ClientObject[size];
        }
    };

    /**
     * Reads the long uid first and then the four strings, in the order writeToParcel wrote them.
     */
    private ClientObject(Parcel in) {
        uid = in.readLong();
        token = in.readString();
        createTimestamp = in.readString();
        activeTimestamp = in.readString();
        locale = in.readString();
    }
}
