/*
 * Holds a message layer's rotation and x/y scale as JSON fields, with value equality, so
 * Subview.equals can compare two layers' transforms by content.
 */
package im.hipe.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;

/**
 * Rotation and scale of a message layer.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Transform {
    /**
     * Rotation in radians.
     */
    @JsonProperty("rotate")
    public float rotate;
    /**
     * Scale factors {x, y}.
     */
    @JsonProperty("scale")
    public float[] scale;

    public Transform() { }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Transform)) {
            return false;
        }
        Transform transform = (Transform) other;
        // Float.compare treats NaN as equal to NaN and 0.0 as unequal to -0.0, which matches the
        // floatToIntBits hash; Arrays.equals also matches two null scale arrays.
        return Float.compare(rotate, transform.rotate) == 0 && Arrays.equals(scale, transform.scale);
    }

    @Override
    public int hashCode() {
        return 31 * Float.floatToIntBits(rotate) + Arrays.hashCode(scale);
    }
}
