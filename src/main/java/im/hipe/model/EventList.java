package im.hipe.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Reply of the event poll: the events since the last poll, possibly none.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class EventList {
    @JsonProperty("events")
    public List<Event> events;

    public EventList() { }
}
