/*
 * Turns second counts into display text: a localized "time ago" phrase, an elapsed time as mm:ss
 * or hh:mm:ss, and the seconds since a timestamp. All durations are in seconds, and MINUTE, HOUR
 * and DAY hold those second counts. The plural resources used by getTimeAgo are created on first
 * use and kept in a static field.
 */
package im.hipe.utils;

import android.content.res.Resources;
import android.util.Log;

import im.hipe.R;
import im.hipe.plurals.PluralResources;

public class TimeUtils {

    private static final String TAG = "hipe.TimeUtils";
    public static int MINUTE = 60;
    public static int HOUR = MINUTE * 60;
    public static int DAY = HOUR * 24;
    private static PluralResources sPluralResources;

    /**
     * Convert seconds into human-readable format
     */
    public static String getTimeAgo(Resources res, long duration) {
        String result = "";
        // If creating the plural resources fails, the field stays null, so the next call tries
        // again; this call returns the empty string.
        if (sPluralResources == null) {
            try {
                sPluralResources = new PluralResources(res);
            } catch (NoSuchMethodException e) {
                Log.e(TAG, "getTimeAgo failed", e);
                return result;
            }
        }
        // Anything under 5 seconds, including zero or negative values, gives the "now" text.
        if (duration < 5) {
            result = res.getString(im.hipe.R.string.times_now);
        } else {
            String formattedTime;

            if (duration < MINUTE) {
                formattedTime = sPluralResources.getQuantityString(
		    R.plurals.times_second, (int) duration);
            } else if (duration < HOUR) {
                // Integer division truncates: 150 seconds becomes 2 minutes.
                duration /= MINUTE;
                formattedTime = sPluralResources.getQuantityString(
			R.plurals.times_minute, (int) duration);
            } else if (duration < DAY) {
                duration /= HOUR;
                formattedTime = sPluralResources.getQuantityString(
		    R.plurals.times_hour, (int) duration);
            } else {
                duration /= DAY;
                formattedTime = sPluralResources.getQuantityString(
                        R.plurals.times_day, (int) duration);
            }
            // The number is already in the chosen unit, so 7200 seconds becomes "2" joined with
            // the hour plural form.
            result = res.getString(R.string.message_time_ago,
             	                   duration + " " + formattedTime);
        }
        return result;
    }

    /**
     * Returns FormattedTime from seconds
     */
    public static String dialogAliveTime(long creationSec, long updateSec){

        long timeInterval = updateSec - creationSec;

        // Example: 3725 seconds gives 5 seconds, 62 % 60 = 2 minutes and 1 hour, formatted
        // "01:02:05"; 125 seconds has no hours and gives "02:05".
        int seconds = (int)(timeInterval % MINUTE);
        int minutes = (int)(timeInterval / MINUTE % 60);
        int hours = (int)(timeInterval / HOUR);

        return hours > 0 ? String.format("%02d:%02d:%02d", hours, minutes, seconds) : String.format("%02d:%02d", minutes, seconds);
    }

    public static long timeIntervalSince(long time) {
        // Dividing milliseconds by 1000 gives epoch seconds, so time must also be in epoch
        // seconds.
        return System.currentTimeMillis()/1000 - time;
    }

}
