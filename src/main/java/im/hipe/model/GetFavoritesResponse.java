package im.hipe.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * JSON wrapper for a "favorites" array; unknown keys are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GetFavoritesResponse {
    @JsonProperty("favorites")
    public List<FavoriteObject> favorites;

    public GetFavoritesResponse() { }
}
