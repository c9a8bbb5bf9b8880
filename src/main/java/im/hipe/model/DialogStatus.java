/*
 * Dialog states; DialogObject parcels them as ordinals, so constant order matters.
 */
package im.hipe.model;

public enum DialogStatus {
    NONE,
    RECEIVING,
    RECEIVED,
    NEED_REPLY,
    SENDING,
    SENDING_FAILED,
    SENT,
    EXPIRED,
    WAS_READ,
    TIME_IS_UP,
}
