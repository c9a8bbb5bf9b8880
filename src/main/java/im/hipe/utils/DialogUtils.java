/*
 * Maps dialog state to display values: a countdown value to an RGB colour, and a user status to a
 * string resource id.
 */
package im.hipe.utils;

import android.graphics.Color;

import im.hipe.R;
import im.hipe.model.DialogUserStatus;

public class DialogUtils {

    /**
     * get color for count down indicator
     * @param min count down value
     * @return color for the count down indicator
     */
    public static int getCountDownColor(long min) {
        // With x = min*60/100, red is a falling quadratic in x capped at 235, green is a log curve
        // floored at 82, and blue stays 69. For min = 60, x = 36: red = 245.226 - 31.82 - 1.35 ≈
        // 212 and green = 70.098*ln 36 - 68.26 ≈ 183, giving rgb(212,183,69).
        double red = Math.min(235, -0.02455477 * (min * 60.0 / 100.0)*(min * 60.0 / 100.0) - 0.0374372 * (min * 60.0 / 100.0) + 245.226);
        // The log argument uses long division, so it truncates. min = 1 gives ln 0, which is
        // negative infinity, so green falls back to 82.
        double green = Math.max(82, 70.098 * Math.log(min * 60 / 100) - 68.2636);
        double blue = 69;
        int countDownColor = Color.rgb((int) Math.round(red), (int) Math.round(green), (int) blue);
        return countDownColor;
    }

    public static int getStatusTextId(DialogUserStatus filter) {
        int statusTextId;

        switch (filter) {
            case TAKE_PICTURE:
                statusTextId = R.string.message_answering_picture;
                break;
            case DRAW_SOMETHING:
                statusTextId = R.string.message_answering_draw;
                break;
            case CHOOSE_BG:
                statusTextId = R.string.message_answering_bg;
                break;
            case WRITE_TEXT:
                statusTextId = R.string.message_answering_write;
                break;
            case CLOSE:
                statusTextId = R.string.message_answering_close;
                break;
            case CHOOSE_OVERLAY:
                statusTextId = R.string.message_answering_overlay;
                break;
            case THINKING:
                statusTextId = R.string.message_answering_thinking;
                break;
            // NONE and WAS_READ share the same text.
            case NONE:
            case WAS_READ:
                statusTextId = R.string.message_answering_was_read;
                break;
            case SENDING:
                statusTextId = R.string.message_answering_sending;
                break;

            default:
                throw new IllegalArgumentException("Unknown DialogUserStatus: " + filter);
        }
        return statusTextId;
    }
}
