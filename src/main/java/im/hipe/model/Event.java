package im.hipe.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.jetbrains.annotations.NotNull;

/**
 * One polled event: a new dialog ("dialog") or a changed one ("dialog_update"), with the dialog.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Event {

    public enum Type {
        /**
         * JSON "dialog": a dialog the client has not seen yet.
         */
        DIALOG,
        /**
         * JSON "dialog_update": a known dialog has changed.
         */
        DIALOG_UPDATE,
        /**
         * Any other or missing type.
         */
        UNKNOWN
    }

    /**
     * The JSON type as sent; see getType.
     */
    @JsonProperty("type")
    private String mType;
    @JsonProperty("event")
    public DialogObject event;

    public Event() { }

    /**
     * The type as an enum: "dialog" gives DIALOG, "dialog_update" gives DIALOG_UPDATE, anything
     * else, null included, gives UNKNOWN. Never null.
     */
    @JsonIgnore
    @NotNull
    public Type getType() {
        if ("dialog".equals(mType)) {
            return Type.DIALOG;
        } else if ("dialog_update".equals(mType)) {
            return Type.DIALOG_UPDATE;
        } else {
            return Type.UNKNOWN;
        }
    }
}
