package im.hipe.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Address book entry offered on the invite screen. Client-only: built from the contacts
 * provider, never sent as JSON. Equality is identity, since it is used as a map key.
 */
public class InviteContact extends Contact {
    public ArrayList<String> emails;
    /**
     * Starred in the address book; starred contacts rank first among the suggestions.
     */
    public boolean isStarred;
    /**
     * The address book's contact count, used to rank suggestions.
     */
    public int timesContacted;

    public InviteContact() { }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    @SuppressWarnings("unchecked")
    private InviteContact(Parcel in) {
        name = in.readString();
        phones = (ArrayList<String>) in.readSerializable();
        phone = in.readString();
        rawPhone = in.readString();
        emails = (ArrayList<String>) in.readSerializable();
        isStarred = in.readByte() != 0;
        timesContacted = in.readInt();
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
        out.writeSerializable(emails);
        out.writeByte((byte) (isStarred ? 1 : 0));
        out.writeInt(timesContacted);
    }

    public static final Parcelable.Creator<InviteContact> CREATOR = new Parcelable.Creator<InviteContact>() {
        public InviteContact createFromParcel(Parcel in) {
            return new InviteContact(in);
        }

        public InviteContact[] newArray(int size) {
            return new InviteContact[size];
        }
    };
}
