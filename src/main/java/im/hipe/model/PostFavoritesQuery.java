package im.hipe.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Body of the add-favorite request: the asset and its kind.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PostFavoritesQuery {
    /**
     * "backgrounds" or "overlays", as ResourceType's lower-cased name.
     */
    @JsonProperty("type")
    public String type;
    /**
     * Asset id (ResourceObject.getId()).
     */
    @JsonProperty("id")
    public long id;

    public PostFavoritesQuery() { }
}
