/*
 * A response that carries a dialog and an auth token from JSON; Jackson skips authTokens in both
 * directions, so it holds only what code sets directly.
 */
package im.hipe.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DialogResponse {
    @JsonProperty("dialog")
    public DialogObject dialog;
    @JsonProperty("auth_token")
    public String authToken;
    @JsonIgnore
    public ArrayList<SmsToken> authTokens;

    public DialogResponse() { }
}
