package im.hipe.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A shared message: its share code and the public URL it can be opened at.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ShareResponse {
    @JsonProperty("code")
    public String code;
    @JsonProperty("url")
    public String url;

    public ShareResponse() { }
}
