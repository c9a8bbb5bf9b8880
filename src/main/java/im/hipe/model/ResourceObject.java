package im.hipe.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A picture or video that can become a background or overlay: a server asset, or a local file
 * picked from the library or taken with the camera.
 * <p>
 * "stability" is excluded from JSON: it is Parcelable.getStability(), not data.
 */
@JsonIgnoreProperties(value = {"stability"}, ignoreUnknown = true)
public class ResourceObject implements Parcelable {
    /**
     * Id of a local resource, one that is not a server asset.
     */
    private static final long LOCAL_ID = -1L;

    @JsonProperty("id")
    private long mId = LOCAL_ID;
    @JsonProperty("url")
    private String mUrl;
    /**
     * Where a local resource came from: 1 the library, 2 the camera, 0 a server asset.
     * Client-only.
     */
    @JsonIgnore
    public int resourceFrom;

    public ResourceObject() { }

    /**
     * A local resource (id -1) at this URL.
     */
    public ResourceObject(String url) {
        mUrl = url;
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    private ResourceObject(Parcel in) {
        mId = in.readLong();
        mUrl = in.readString();
        resourceFrom = in.readInt();
    }

    /**
     * Server asset id, or -1 for a local file.
     */
    @JsonIgnore
    public long getId() {
        return mId;
    }

    @JsonIgnore
    public String getUrl() {
        return mUrl;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(mId);
        out.writeString(mUrl);
        out.writeInt(resourceFrom);
    }

    public static final Parcelable.Creator<ResourceObject> CREATOR = new Parcelable.Creator<ResourceObject>() {
        public ResourceObject createFromParcel(Parcel in) {
            return new ResourceObject(in);
        }

        public ResourceObject[] newArray(int size) {
            return new ResourceObject[size];
        }
    };
}
