/*
 * Jackson maps the top-level "assets" key to an AssetsObject and drops any unknown keys.
 */
package im.hipe.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AssetsResponse {
    @JsonProperty("assets")
    public AssetsObject assets;
}
