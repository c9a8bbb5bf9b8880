/*
 * User activity states with int codes: SENDING is 100 and the rest use their ordinals.
 */
package im.hipe.model;

import android.util.Log;

public enum DialogUserStatus {
    NONE, WAS_READ, WRITE_TEXT, TAKE_PICTURE, CHOOSE_BG, DRAW_SOMETHING, CHOOSE_OVERLAY, CLOSE, THINKING, SENDING;

    private static final String TAG = "hipe.DialogUserStatus";

    public int getInt() {
        return this == SENDING ? 100 : ordinal();
    }

    /**
     * Codes 0 to 8 map by ordinal and 100 maps to SENDING; anything above 8 is logged and read as
     * NONE, so 9 never decodes to SENDING.
     */
    public static DialogUserStatus getStatus(int status) {
        if (status == 100) {
            return DialogUserStatus.SENDING;
        } else if (status > values().length - 2){
            Log.w(TAG, "Unknown status: " + status);
            return DialogUserStatus.NONE;
        } else {
            return DialogUserStatus.values()[status];
        }
    }
}
