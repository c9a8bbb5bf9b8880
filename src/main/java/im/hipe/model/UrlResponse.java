package im.hipe.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A single URL, such as where an uploaded file can now be loaded from.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UrlResponse {
    @JsonProperty("url")
    public String url;

    public UrlResponse() { }
}
