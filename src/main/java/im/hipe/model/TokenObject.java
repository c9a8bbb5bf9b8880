package im.hipe.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The session credentials sent with every authorised request. Kept in Storage and in the
 * RoboSpice cache; never sent as a body.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TokenObject {
    @JsonProperty("uid")
    public long uid;
    @JsonProperty("token")
    public String token;

    public TokenObject() { }

    public TokenObject(long uid, String token) {
        this.uid = uid;
        this.token = token;
    }
}
