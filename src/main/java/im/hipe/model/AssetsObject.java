/*
 * Jackson binds the "backgrounds" and "overlays" arrays of a JSON object into two lists and skips
 * any other keys.
 */
package im.hipe.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AssetsObject {
    @JsonProperty("backgrounds")
    public ArrayList<ResourceList> backgrounds;
    @JsonProperty("overlays")
    public ArrayList<ResourceList> overlays;
}
