package im.hipe.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

/**
 * A named set of assets, shown as one tab (for example "Romantic").
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ResourceList {
    /**
     * Tab title.
     */
    @JsonProperty("name")
    public String name;
    @JsonProperty("list")
    public ArrayList<ResourceObject> list;

    public ResourceList() { }
}
