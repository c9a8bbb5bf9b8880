package im.hipe.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

/**
 * JSON wrapper for a "friends" array; unknown keys are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FriendList {
    @JsonProperty("friends")
    public ArrayList<Friend> friends;

    public FriendList() { }
}
