package im.hipe.model;

/**
 * Kind of a message layer. Subview.type stores the ordinal, so add new values only at the end.
 */
public enum SubviewType {
    BACKGROUND,
    OVERLAY,
    TEXT,
    DRAWING
}
