package im.hipe.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;

/**
 * One layer of a message: a background, an overlay, a text or a drawing. Sizes and positions are
 * normalised to the compose canvas (0..1), so they do not depend on the screen.
 * <p>
 * "stability" is excluded from JSON: it is Parcelable.getStability(), not data.
 */
@JsonIgnoreProperties(value = {"stability"}, ignoreUnknown = true)
public class Subview implements Parcelable {
    /**
     * Content URL. Local (file:, content:) URLs are uploaded and replaced before sending.
     */
    @JsonProperty("url")
    public String url;
    /**
     * SubviewType ordinal; see getSubviewType.
     */
    @JsonProperty("type")
    public int type;
    /**
     * Normalised {width, height}.
     */
    @JsonProperty("size")
    public float[] size;
    /**
     * Normalised {x, y} of the centre.
     */
    @JsonProperty("center")
    public float[] center;
    @JsonProperty("transform")
    public Transform transform;
    @JsonProperty("text")
    public String text;
    /**
     * Font id as used by ComposeTypefaces.
     */
    @JsonProperty("font_id")
    public int fontId;
    /**
     * ARGB colour of the text.
     */
    @JsonProperty("text_color")
    public int textColor;
    /**
     * Normalised text size.
     */
    @JsonProperty("font_size")
    public float fontSize;
    /**
     * Link opened when the layer is tapped, or null.
     */
    @JsonProperty("link")
    public String link;

    public Subview() { }

    /**
     * Reads the fields in the order writeToParcel writes them. A transform is preceded by a
     * presence flag.
     */
    private Subview(Parcel in) {
        url = in.readString();
        type = in.readInt();
        size = in.createFloatArray();
        center = in.createFloatArray();
        if (in.readByte() != 0) {
            transform = new Transform();
            transform.rotate = in.readFloat();
            transform.scale = in.createFloatArray();
        }
        text = in.readString();
        fontId = in.readInt();
        textColor = in.readInt();
        fontSize = in.readFloat();
        link = in.readString();
    }

    /**
     * The type as an enum. Throws for a type outside SubviewType.
     */
    @JsonIgnore
    public SubviewType getSubviewType() {
        return SubviewType.values()[type];
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Subview)) {
            return false;
        }
        Subview subview = (Subview) other;
        return type == subview.type
                && fontId == subview.fontId
                && textColor == subview.textColor
                && Float.compare(fontSize, subview.fontSize) == 0
                && equal(url, subview.url)
                && Arrays.equals(size, subview.size)
                && Arrays.equals(center, subview.center)
                && equal(transform, subview.transform)
                && equal(text, subview.text)
                && equal(link, subview.link);
    }

    @Override
    public int hashCode() {
        int result = url == null ? 0 : url.hashCode();
        result = 31 * result + type;
        result = 31 * result + Arrays.hashCode(size);
        result = 31 * result + Arrays.hashCode(center);
        result = 31 * result + (transform == null ? 0 : transform.hashCode());
        result = 31 * result + (text == null ? 0 : text.hashCode());
        result = 31 * result + fontId;
        result = 31 * result + textColor;
        result = 31 * result + Float.floatToIntBits(fontSize);
        result = 31 * result + (link == null ? 0 : link.hashCode());
        return result;
    }

    private static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(url);
        out.writeInt(type);
        out.writeFloatArray(size);
        out.writeFloatArray(center);
        out.writeByte((byte) (transform != null ? 1 : 0));
        if (transform != null) {
            out.writeFloat(transform.rotate);
            out.writeFloatArray(transform.scale);
        }
        out.writeString(text);
        out.writeInt(fontId);
        out.writeInt(textColor);
        out.writeFloat(fontSize);
        out.writeString(link);
    }

    public static final Parcelable.Creator<Subview> CREATOR = new Parcelable.Creator<Subview>() {
        public Subview createFromParcel(Parcel in) {
            return new Subview(in);
        }

        public Subview[] newArray(int size) {
            return new Subview[size];
        }
    };
}
