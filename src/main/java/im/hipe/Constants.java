/*
 * Holds only static final string and int constants shared by the app, grouped by prefix: ACTION_,
 * EXTRA_, REQ_ and RES_, plus message size and recycle delay values. Each one is a compile-time
 * constant, so its value is copied into every class that uses it, and a change takes effect only
 * after those classes are recompiled.
 */
package im.hipe;

public class Constants {

	/**
	 * In this block each value equals its constant's name, so the values stay distinct as long as
	 * the names do.
	 */
	public static final String ACTION_GROUP_DELETED = "ACTION_GROUP_DELETED";
	public static final String ACTION_DIALOG_EXPIRED = "ACTION_DIALOG_EXPIRED";
	public static final String ACTION_DIALOG_UPDATED = "ACTION_DIALOG_UPDATED";
	public static final String ACTION_FRIEND_RENAMED = "ACTION_FRIEND_RENAMED";
	public static final String ACTION_GROUP_RENAMED = "ACTION_GROUP_RENAMED";
	public static final String ACTION_GROUP_CREATED = "ACTION_GROUP_CREATED";
	public static final String ACTION_CONTACTS_SELECTED = "ACTION_CONTACTS_SELECTED";
	public static final String ACTION_HIPE_ID_CHANGED = "ACTION_HIPE_ID_CHANGED";
	public static final String ACTION_SEND_MESSAGE = "ACTION_SEND_MESSAGE";
	public static final String ACTION_NEW_DIALOG = "ACTION_NEW_DIALOG";
	public static final String ACTION_DIALOG_TIMER_INTERRUPT = "ACTION_DIALOG_TIMER_INTERRUPT";
	public static final String ACTION_DIALOG_TIME_IS_UP = "ACTION_DIALOG_TIME_IS_UP";
	public static final String ACTION_NOTIFICATION_CLEARED = "ACTION_NOTIFICATION_CLEARED";
	public static final String ACTION_DIALOG_USER_CHECK_ALIVE = "ACTION_DIALOG_USER_CHECK_ALIVE";

	/**
	 * These strings are matched exactly, including letter case, so a value must be read back with
	 * the same constant it was stored under.
	 */
	public static final String EXTRA_TITLE = "EXTRA_TITLE";
	public static final String EXTRA_ACTION = "EXTRA_ACTION";
	public static final String EXTRA_FRIENDS = "EXTRA_FRIENDS";
	public static final String EXTRA_FRIEND_ID = "EXTRA_FRIEND_ID";
	public static final String EXTRA_GROUPS = "EXTRA_GROUPS";
	public static final String EXTRA_GROUP = "EXTRA_GROUP";
	public static final String EXTRA_GROUP_NAME = "EXTRA_GROUP_NAME";
	public static final String EXTRA_USER_ID = "EXTRA_USER_ID";
	public static final String EXTRA_DIALOG = "EXTRA_DIALOG";
	public static final String ACTION_NEED_FINISH = "ACTION_NEED_FINISH";
	public static final String EXTRA_DIALOG_EXPIRES = "EXTRA_DIALOG_EXPIRES";
	public static final String EXTRA_DIALOG_ID = "EXtRA_DIALOG_ID";
	public static final String EXTRA_NAME = "EXTRA_NAME";
	public static final String EXTRA_HIPE_ID = "EXTRA_HIPE_ID";
	public static final String EXTRA_COUNTRY_CODE = "EXTRA_COUNTRY_CODE";
	public static final String EXTRA_PHONE_NUMBER = "EXTRA_PHONE_NUMBER";
	public static final String EXTRA_SMS_TOKENS = "EXTRA_SMS_TOKENS";
	public static final String EXTRA_SMS_CODE = "EXTRA_SMS_CODE";
	public static final String EXTRA_REQUEST_ID = "EXTRA_REQUEST_ID";
	public static final String EXTRA_TYPE = "EXTRA_TYPE";
	public static final String EXTRA_IS_GROUP = "EXTRA_IS_GROUP";
	public static final String EXTRA_SCREEN = "EXTRA_SCREEN";
	public static final String EXTRA_URL = "EXTRA_URL";
	public static final String EXTRA_SELECT_GROUP_CONTACTS = "EXTRA_SELECT_GROUP_CONTACTS";
	public static final String EXTRA_GROUP_OID = "EXTRA_GROUP_OID";
	public static final String EXTRA_DIALOG_OID = "EXTRA_DIALOG_OID";
	public static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";
	public static final String EXTRA_IS_FOR_RECOVERY = "EXTRA_IS_FOR_RECOVERY";
	public static final String EXTRA_TRANSIT= "EXTRA_TRANSIT";

	/**
	 * Request codes run from 10 through 18 with no repeats, so a result handler can tell each
	 * request apart by its value. Any new code has to stay distinct from these.
	 */
	public static final int REQ_COUNTRY_SELECT = 10;
	public static final int REQ_GET_SMS_CODE = 11;
	public static final int REQ_SELECT_CONTENT = 12;
	public static final int REQ_TAKE_PHOTO = 13;
	public static final int REQ_SELECT_CONTACTS_FOR_COMPOSE = 14;
	public static final int REQ_TRACKING_CLOSING = 15;
	public static final int REQ_SEND_SMS = 16;
	public static final int REQ_RECOVERY_PASSWORD = 17;
	public static final int REQ_NEW_PASSWORD = 18;

	/**
	 * 640 by 960 pixels is a 2:3 width-to-height ratio. At two bytes per pixel, an image of this
	 * size takes 640 * 960 * 2 = 1,228,800 bytes.
	 */
	public static final int MESSAGE_WIDTH = 640;
	public static final int MESSAGE_HEIGHT = 960;

	/**
	 * Two distinct source codes, 1 and 2, which keeps the two values apart when compared.
	 */
	public static final int RES_FROM_LIBRARY = 1;
	public static final int RES_FROM_CAMERA = 2;

	/**
	 * Delays in milliseconds. The default of 2000 lies inside the range of 1000 to 5000 set by the
	 * min and max values.
	 */
	public static final int UNUSED_DRAWABLE_RECYCLE_DELAY_MIN_MS = 1000;
	public static final int UNUSED_DRAWABLE_RECYCLE_DELAY_MAX_MS = 5000;
	public static final int UNUSED_DRAWABLE_RECYCLE_DELAY_MS = 2000;
}
