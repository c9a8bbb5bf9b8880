/*
 * Carries a contact list as a single string under the JSON key "contacts".
 */
package im.hipe.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ContactListPost {
    @JsonProperty("contacts")
    public String contacts;
}
