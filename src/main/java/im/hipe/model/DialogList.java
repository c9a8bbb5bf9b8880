/*
 * Jackson reads the "dialogs" array into DialogObject entries and skips any other keys of the
 * response.
 */
package im.hipe.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DialogList {
    @JsonProperty("dialogs")
    public ArrayList<DialogObject> dialogs;
}
