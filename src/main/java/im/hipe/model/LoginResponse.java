package im.hipe.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Reply to login and registration: the new session and the logged-in user.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LoginResponse {
    @JsonProperty("client")
    public ClientObject client;
    @JsonProperty("user")
    public User user;

    public LoginResponse() { }
}
