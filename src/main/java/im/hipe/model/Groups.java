package im.hipe.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

/**
 * JSON wrapper for a "groups" array; unknown keys are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Groups {
    @JsonProperty("groups")
    public ArrayList<Group> groups;

    public Groups() { }
}
