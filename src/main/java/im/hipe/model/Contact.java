/*
 * Holds an address-book contact's name and phone data for JSON, leaving null fields out, and
 * passes it between Android components as a Parcelable; the name also serves Named and toString.
 */
package im.hipe.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Contact implements Parcelable, Named {

    @JsonProperty("name")
    public String name;
    @JsonProperty("phones")
    public ArrayList<String> phones;
    @JsonProperty("phone")
    public String phone;
    @JsonProperty("raw_phone")
    public String rawPhone;

    public Contact() {
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(name);
        // The list is written as a Serializable at this position and read back with
        // readSerializable.
        out.writeSerializable(phones);
        out.writeString(rawPhone);
    }

    /**
     * Reads in writeToParcel's order; phone is not written, so a rebuilt contact has phone null.
     */
    private Contact(Parcel in) {
        name = in.readString();
        phones = (ArrayList<String>) in.readSerializable();
        rawPhone = in.readString();
    }

    /**
     * The platform finds this field by name to rebuild contacts from a Parcel.
     */
    public static final Parcelable.Creator<Contact> CREATOR = new Parcelable.Creator<Contact>() {
        public Contact createFromParcel(Parcel in) {
            return new Contact(in);
        }

        public Contact[] newArray(int size) {
            return new Contact[size];
        }
    };
}
