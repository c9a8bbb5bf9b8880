package im.hipe.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import im.hipe.Storage;

import java.util.ArrayList;
import java.util.TreeSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A saved ("starred") group chat. Storage keys groups by dialogId, the id of the group's dialog.
 * <p>
 * "stability" is excluded from JSON: it is Parcelable.getStability(), not data.
 */
@JsonIgnoreProperties(value = {"stability"}, ignoreUnknown = true)
public class Group implements Named, Parcelable, Comparable<Group> {
    private static final String GROUP_ID_PREFIX = "group_";
    private static final String ID_SEPARATOR = "_";

    /**
     * Server object id of the group; used to rename or delete it.
     */
    @JsonProperty("oid")
    public String oid;
    /**
     * Id of the group's dialog (DialogObject.id), for example "group_3_7_9". Messages to the
     * group are sent to this id.
     */
    @JsonProperty("dialog_id")
    public String dialogId;
    @JsonProperty("name")
    public String name;
    /**
     * Uids of the members.
     */
    @JsonProperty("users")
    public ArrayList<Long> users;

    public Group() { }

    /**
     * An unsaved group of these friends and the current user: dialogId is createGroupId(friends)
     * and users holds the same uids.
     */
    public Group(@NotNull ArrayList<Friend> friends) {
        users = new ArrayList<Long>(collectUids(friends));
        dialogId = createGroupId(friends);
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    @SuppressWarnings("unchecked")
    private Group(Parcel in) {
        oid = in.readString();
        dialogId = in.readString();
        name = in.readString();
        users = in.readArrayList(Long.class.getClassLoader());
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The group dialog id for these friends plus the current user: their uids, without
     * duplicates, ascending, joined by "_" and prefixed by "group_". Example: friends 7 and 3,
     * with my uid 9, give "group_3_7_9". The server uses the same rule.
     */
    @NotNull
    public static String createGroupId(@NotNull ArrayList<Friend> friends) {
        return GROUP_ID_PREFIX + TextUtils.join(ID_SEPARATOR, collectUids(friends));
    }

    /**
     * Name to show for a group dialog. dialogName wins when not empty; otherwise the names of the
     * stored friends among the uids in dialogId, joined by ", " (the current user left out);
     * if none is known, dialogId itself.
     */
    @Nullable
    public static String makeName(@Nullable String dialogName, @Nullable String dialogId) {
        if (!TextUtils.isEmpty(dialogName) || dialogId == null) {
            return dialogName;
        }
        Storage storage = Storage.instance;
        ArrayList<String> names = new ArrayList<String>();
        if (storage != null && dialogId.startsWith(GROUP_ID_PREFIX)) {
            long myUid = storage.getMyUid();
            for (String part : dialogId.substring(GROUP_ID_PREFIX.length()).split(ID_SEPARATOR)) {
                long uid;
                try {
                    uid = Long.parseLong(part);
                } catch (NumberFormatException e) {
                    continue;
                }
                Friend friend = uid == myUid ? null : storage.getFriend(uid);
                if (friend != null && !TextUtils.isEmpty(friend.name)) {
                    names.add(friend.name);
                }
            }
        }
        return names.isEmpty() ? dialogId : TextUtils.join(", ", names);
    }

    /**
     * The friends' uids and the current user's, sorted and without duplicates. Friends without a
     * user are skipped.
     */
    private static TreeSet<Long> collectUids(@NotNull ArrayList<Friend> friends) {
        TreeSet<Long> uids = new TreeSet<Long>();
        for (Friend friend : friends) {
            if (friend.user != null) {
                uids.add(friend.user.id);
            }
        }
        uids.add(Storage.instance.getMyUid());
        return uids;
    }

    /**
     * Orders by name as String.compareTo does, with null names first.
     */
    @Override
    public int compareTo(@NotNull Group other) {
        if (name == null) {
            return other.name == null ? 0 : -1;
        }
        return other.name == null ? 1 : name.compareTo(other.name);
    }

    /**
     * The name, or "" when there is none; the contact filter matches on this.
     */
    @Override
    public String toString() {
        return name == null ? "" : name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(oid);
        out.writeString(dialogId);
        out.writeString(name);
        out.writeList(users);
    }

    public static final Parcelable.Creator<Group> CREATOR = new Parcelable.Creator<Group>() {
        public Group createFromParcel(Parcel in) {
            return new Group(in);
        }

        public Group[] newArray(int size) {
            return new Group[size];
        }
    };
}
