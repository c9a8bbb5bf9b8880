package im.hipe.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

/**
 * JSON wrapper for a "messages" array, oldest first; unknown keys are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MessageList {
    @JsonProperty("messages")
    public ArrayList<Message> messages;

    public MessageList() { }
}
