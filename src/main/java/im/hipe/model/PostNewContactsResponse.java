package im.hipe.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Result of uploading new address book numbers: how many were sent. Client-only; kept in the
 * RoboSpice cache.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PostNewContactsResponse {
    @JsonProperty("new_contacts")
    private int mNewContacts;

    public PostNewContactsResponse() { }

    public PostNewContactsResponse(int newContacts) {
        mNewContacts = newContacts;
    }

    /**
     * Count of numbers uploaded; 0 when none were new or the upload was refused.
     */
    @JsonIgnore
    public int getNewContacts() {
        return mNewContacts;
    }
}
