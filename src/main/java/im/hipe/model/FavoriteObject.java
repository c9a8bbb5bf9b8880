package im.hipe.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One favorite asset of the current user.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FavoriteObject {
    @JsonProperty("pic")
    public ResourceObject pic;

    public FavoriteObject() { }
}
