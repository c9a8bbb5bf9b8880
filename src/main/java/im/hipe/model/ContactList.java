/*
 * Jackson reads the "contacts" array of a JSON object into a list of Contact and ignores other
 * keys.
 */
package im.hipe.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ContactList {
    @JsonProperty("contacts")
    public ArrayList<Contact> contacts;
}
