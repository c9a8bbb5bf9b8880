/*
 * Describes a push device in JSON and leaves null fields out. The user id and creation time are
 * set only from incoming "user_id" and "created_at"; they have no getter, so they are not
 * serialized.
 */
package im.hipe.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class Device {
    @JsonProperty("token")
    public String token;
    /**
     * Defaults to "android", so it is sent unless a caller sets it to null.
     */
    @JsonProperty("platform")
    public String platform = "android";
    @JsonProperty("locale")
    public String locale;
    @JsonIgnore
    private long userId;
    @JsonProperty("dev")
    public boolean dev;
    @JsonIgnore
    private long createdAt;
    @JsonProperty("comment")
    public String comment;

    public Device() { }

    @JsonSetter("user_id")
    public void setUserId(long uid) {
        this.userId = uid;
    }

    @JsonSetter("created_at")
    public void setCreatedAt(long time) {
        this.createdAt = time;
    }
}
