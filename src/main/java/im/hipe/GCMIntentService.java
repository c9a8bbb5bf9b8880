/*
 * Receives GCM push messages and turns them into system notifications grouped by type, saving each
 * group's pending notifications to a private file so they can still be stacked after the service
 * is recreated. onCreate builds the Retrofit service and loads the saved groups. onMessage parses
 * the JSON "data" extra, appends it to one of three lists chosen by type, posts a single or
 * stacked notification under that type's id, then saves. Tapping or dismissing a notification
 * broadcasts to ClearNotificationReceiver, which hands the intent to runIntentInService and, on
 * tap, opens the splash screen.
 */
package im.hipe;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.fenteren.libraries.utils.WHPLog;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import im.hipe.activity.SplashActivity;
import im.hipe.application.HipeApplication;
import im.hipe.gcm.GCMBaseIntentService;
import im.hipe.gcm.GCMRegistrar;
import im.hipe.model.NotificationObject;
import im.hipe.request.Hipe;
import im.hipe.request.PostDeviceRequest;
import im.hipe.service.RetrofitErrorHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;

import retrofit.ErrorHandler;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.converter.Converter;
import retrofit.converter.JacksonConverter;

public class GCMIntentService extends GCMBaseIntentService implements ErrorHandler {
	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

	private static final String TYPE_MESSAGE = "message";

	private static final String TYPE_FRIEND_REGISTERED = "friend_registered";

	/**
	 * These ids are both notification ids and PendingIntent request codes. Every push of a type
	 * replaces the previous notification of that type, and delete intents use the negated value so
	 * they never collide with content intents.
	 */
	private static final int ID_FRIEND_REGISTERED = 9001;

	private static final int ID_MESSAGE = 9000;

	private static final int ID_DEFAULT = 9002;

	public static final boolean DEBUG = true;

	public static final String NOTIF_FILE_NAME = "notifications.hipe";

	public static final String SCREEN_DIALOG_LIST = "dialog_list";
	public static final String SCREEN_SETTINGS = "settings";
	public static final String SCREEN_INVITE = "invite";

	private NotificationManager mNotificationManager;
	/**
	 * Time of the last notification sound, in milliseconds. It starts at 0, so the first
	 * notification after the service is created always plays a sound.
	 */
	private long mPrevAlarmSound;

	private ObjectMapper mObjectMapper;

	private Hipe mRequestService;

	/**
	 * 30 * 1000 = 30000 ms. A notification arriving within this window after the last sounded one
	 * is shown silently.
	 */
	private static final int NOTIFICATION_SOUND_DELAY = 30 * 1000; // 30 seconds

	public GCMIntentService() {
		super(SENDER_ID);
	}

	@Override
	public void onCreate() {
		Log.d("hipe.GCMBaseIntentService", "onCreate");
		super.onCreate();
		mObjectMapper = new ObjectMapper();
		// Null map entries are left out when the service writes JSON, both in request bodies and
		// in the saved notification file.
		mObjectMapper.configure(SerializationFeature.WRITE_NULL_MAP_VALUES, false);
		Converter converter = new JacksonConverter(mObjectMapper);
		RestAdapter restAdapter = new RestAdapter.Builder()
				.setServer(BuildConfig.serverUrl())
				.setConverter(converter)
				.setLogLevel(RestAdapter.LogLevel.FULL)
				.setErrorHandler(new RetrofitErrorHandler(converter))
				.setRequestInterceptor(new RequestInterceptor() {
					@Override
					public void intercept(RequestFacade request) {
						// Added to every request, so each URL differs by the current time in
						// milliseconds.
						request.addQueryParam("timestamp", String.valueOf(System.currentTimeMillis()));
						request.addHeader(
								"User-Agent",
								HipeApplication.getUserAgent());
					}
				}).build();
		mRequestService = restAdapter.create(Hipe.class);

		// loadData leaves mNotificationData null when the file is missing or unreadable, so the
		// empty fallback below keeps the lists non-null for onMessage.
		loadData();

		if (mNotificationData == null)
			mNotificationData = new NotificationData();

		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onRegistered(Context context, String regId) {
		Log.d("hipe.GCMBaseIntentService", "onRegistered " + regId);
		SharedPreferences pref = context.getSharedPreferences("push", MODE_PRIVATE);
		pref.edit().putBoolean("reg", true).apply();
		registerPushId(regId);
	}

	@Override
	protected void onUnregistered(Context context, String regId) {
		unregisterPushId();
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		Log.d("hipe.GCMBaseIntentService", "onMessage");
		Intents.logExtras(intent, DEBUG);
		// A push is shown only when the screen is locked or the app is in the background.
		// Otherwise it is logged and dropped without being stored.
		if (HipeApplication.isDeviceLocked(context) || !HipeApplication.isAppForeground(context)) {
			String json = intent.getStringExtra("data");
			NotificationObject notification = null;
			try {
				// If parsing throws, notification stays null and the push is ignored.
				notification = mObjectMapper.readValue(json, NotificationObject.class);
			} catch (IOException e) {
				Log.e("hipe.GCMBaseIntentService", "", e);
			}
			if (notification != null) {
				Log.d("hipe.GCMBaseIntentService", notification.toString());
				switch (notification.type) {
					case TYPE_MESSAGE:
						onMessage(notification, mNotificationData.messages);
						break;
					case TYPE_FRIEND_REGISTERED:
						onMessage(notification, mNotificationData.registeredFriends);
						break;
					default:
						onMessage(notification, mNotificationData.others);
						break;
				}
			}
		}
	}

	@Override
	protected void onClearedNotifications(Context context, Intent intent) {
		Log.d("hipe.GCMBaseIntentService", "onClearedNotifications");
		Intents.logExtras(intent, DEBUG);
		// getTypeId maps any unknown type to ID_DEFAULT, matching the default branch below that
		// clears the others list.
		String type = intent.getStringExtra(Constants.EXTRA_TYPE);
		int id = getTypeId(type);
		mNotificationManager.cancel(id);
		switch (type) {
			case TYPE_MESSAGE:
				mNotificationData.messages.clear();
				break;
			case TYPE_FRIEND_REGISTERED:
				mNotificationData.registeredFriends.clear();
				break;
			default:
				mNotificationData.others.clear();
				break;
		}
		// Persists the emptied list, so a later push of this type starts a fresh single
		// notification instead of a stack.
		saveChanges();
	}

	@Override
	protected void onError(Context context, String errorId) {
		Log.e("hipe.GCMBaseIntentService", "ERROR! id = " + errorId);
	}

	private void registerPushId(String id) {
		try {
			// Exceptions are caught and only logged, so a failed upload leaves the "reg"
			// preference set to true all the same.
			PostDeviceRequest.request(this, mRequestService, id);
		} catch (RetrofitError e) {
			Log.e("hipe.GCMBaseIntentService", "Error in registering device: url = "
					+ e.getUrl() + "\n response = " + e.getResponse() + " \n", e.getCause());
		} catch (Exception e) {
			Log.e("hipe.GCMBaseIntentService", "Error in registering device", e);
		}
	}

	private void unregisterPushId() {
	}

	/**
	 * If the first checkDevice throws, the method returns quietly with nothing registered. After
	 * that, the registration id is only logged, and register is called whether or not an id
	 * already exists.
	 */
	public static void onLogin(Context context) {
		try {
			GCMRegistrar.checkDevice(context.getApplicationContext());
		} catch (Exception e) {
			return;
		}

		GCMRegistrar.checkDevice(context.getApplicationContext());
		GCMRegistrar.checkManifest(context.getApplicationContext());
		String regId = GCMRegistrar.getRegistrationId(context.getApplicationContext());
		if (regId.length() == 0) {
			Log.e("PushServ", "got 0 lenght push id " + regId);
		} else {
			Log.d("PushServ", "got push id " + regId);
		}
		GCMRegistrar.register(context.getApplicationContext(), SENDER_ID);
	}

	@Override
	public Throwable handleError(RetrofitError cause) {
		// Returns null for every error.
		return null;
	}

	/**
	 * Duplicates are detected through NotificationObject.equals. A repeat is neither shown again
	 * nor saved. Example: the first message posts a plain notification. The second makes the list
	 * size 2 and posts a stacked one whose lines are both messages and whose body is the newest
	 * message.
	 */
	private void onMessage(NotificationObject notification, List<NotificationObject> list) {
		if (!list.contains(notification)) {
			list.add(notification);
			String type = notification.type;
			if (list.size() > 1) {
				List<String> lines = getMessagesStackedList(list);
				String body = notification.message;
				String stackedString = getDefaultStackedString(list);
				showNotification(getIco(type), notification.title, body, stackedString, lines, type,
						getTypeId(type), notification.screen);
			} else {
				showNotification(getIco(type), notification.title, notification.message, type, getTypeId(type),
						notification.screen);
			}
			saveChanges();
		}
	}

	/**
	 * Lines keep list order, oldest first, one per stored notification.
	 */
	private List<String> getMessagesStackedList(List<NotificationObject> list) {
		ArrayList<String> messages = new ArrayList<String>(list.size());
		for (NotificationObject notificationObject : list) {
			messages.add(notificationObject.message);
		}
		return messages;
	}

	/**
	 * Joins the titles with newlines and adds no trailing newline, so titles "A" and "B" give
	 * "A\nB".
	 */
	private String getDefaultStackedString(List<NotificationObject> list) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.size(); i++) {
			NotificationObject notificationObject = list.get(i);
			sb.append(notificationObject.title);
			if (i != list.size() - 1) {
				sb.append('\n');
			}
		}
		return sb.toString();
	}

	/**
	 * Only "message" pushes get their own icon. Every other type shares the default one.
	 */
	private int getIco(String type) {
		switch (type) {
			case TYPE_MESSAGE:
				return R.drawable.ic_stat_notify_message;
			default:
				return R.drawable.ic_stat_notify_default;
		}
	}

	/**
	 * Passes null for the stacked text and lines, so neither expanded style is applied.
	 */
	private void showNotification(int iconId, String title, String body, String type, int id, String screen) {
		showNotification(iconId, title, body, null, null, type, id, screen);
	}

	private void showNotification(int iconId, String title, String body, String stackedString,
			List<String> lines, String type, int id, String screen) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		Log.d("hipe.GCMBaseIntentService", "making notification : ");
		Log.d("hipe.GCMBaseIntentService", "title = " + title);
		Log.d("hipe.GCMBaseIntentService", "body = " + body);
		// Title "Bob" and body "hi" give "Bob hi". A null body gives just the title, a null title
		// just the body. When body is null, the title is then shown as content text and no content
		// title is set.
		final String tickerString = body == null ? title : title == null ? body : (title + " " + body);
		if (body == null) {
			body = title;
			title = null;
		}
		Uri alarmSound = null;
		// Sound is throttled, but lights and vibration still apply to every notification.
		if (System.currentTimeMillis() - mPrevAlarmSound > NOTIFICATION_SOUND_DELAY) {
			alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			mPrevAlarmSound = System.currentTimeMillis();
		}

		// @formatter:off
		 builder.setSmallIcon(iconId)
				 .setDefaults(Notification.DEFAULT_LIGHTS)
				 .setContentTitle(title)
				 .setContentText(body)
				 .setTicker(tickerString)
				 .setVibrate(new long[] { 100, 200 })
				 .setAutoCancel(false)
				 .setDeleteIntent(getDeleteIntent(type))
				 .setContentIntent(getNotificationAction(type, screen));
		 // Without a sound URI the builder sets none, because setDefaults covers only lights.
		 if (alarmSound != null)
			 builder.setSound(alarmSound);
		// @formatter:on
		if (stackedString != null && isStackingSupported()) {
			NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
			bigTextStyle.bigText(stackedString);
			builder.setStyle(bigTextStyle);
		}
		// When both stacked text and lines are given, as onMessage always does for stacks, this
		// second setStyle replaces the big-text style. The inbox lines are what is shown on Jelly
		// Bean and later.
		if (lines != null && lines.size() > 0 && isStackingSupported()) {
			NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
			for (String line : lines) {
				inboxStyle.addLine(line);
			}
			builder.setStyle(inboxStyle);
		}
		Notification notification = builder.build();
		// If build returns null, nothing is posted. The manager is re-fetched and logged instead.
		if (notification == null) {
			mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			Log.e("hipe.GCMBaseIntentService", mNotificationManager + " ");
		} else {
			// Guards against a null manager before posting under the per-type id.
			if (mNotificationManager == null) {
				mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			}
			mNotificationManager.notify(id, notification);
		}
	}

	private static boolean isStackingSupported() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}

	/**
	 * Tapping broadcasts to ClearNotificationReceiver with EXTRA_TRANSIT set. FLAG_UPDATE_CURRENT
	 * makes the pending intent stored under this type's request code carry the newest screen
	 * extra.
	 */
	private PendingIntent getNotificationAction(String type, String screen) {
		Intent clearNotificationIntent = new Intent(this, ClearNotificationReceiver.class);
		clearNotificationIntent.setAction(Constants.ACTION_NOTIFICATION_CLEARED);
		clearNotificationIntent.putExtra(Constants.EXTRA_TYPE, type);
		clearNotificationIntent.putExtra(Constants.EXTRA_TRANSIT, true);
		clearNotificationIntent.putExtra(Constants.EXTRA_SCREEN, screen);
		return PendingIntent.getBroadcast(this, getTypeId(type), clearNotificationIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
	}

	protected PendingIntent getDeleteIntent(String type) {
		Intent clearNotificationIntent = new Intent(this, ClearNotificationReceiver.class);
		clearNotificationIntent.setAction(Constants.ACTION_NOTIFICATION_CLEARED);
		clearNotificationIntent.putExtra(Constants.EXTRA_TYPE, type);
		// The type as data URI, together with the negated request code, keeps this delete intent
		// distinct from the tap intent of the same type. Dismissing then only clears and does not
		// navigate.
		clearNotificationIntent.setData(Uri.parse(String.valueOf(type)));
		return PendingIntent.getBroadcast(this, getTypeId(type) * -1, clearNotificationIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private static int getTypeId(String type) {
		switch (type) {
			case TYPE_MESSAGE:
				return ID_MESSAGE;
			case TYPE_FRIEND_REGISTERED:
				return ID_FRIEND_REGISTERED;
			default:
				return ID_DEFAULT;
		}
	}

	/**
	 * Holds the three per-type lists shared by onMessage, onClearedNotifications and saveChanges.
	 * It is filled in onCreate before any callback uses it.
	 */
	private NotificationData mNotificationData;

	private void loadData() {
		FileInputStream inputStream = null;
		try {
			Log.d("hipe.GCMBaseIntentService", "try to open file");
			File file = getFileStreamPath(NOTIF_FILE_NAME);
			if (file.exists()) {
				inputStream = openFileInput(NOTIF_FILE_NAME);
				// Jackson fills the public lists of NotificationData from the JSON written by
				// saveChanges.
				mNotificationData = mObjectMapper.readValue(inputStream, NotificationData.class);
				if (mNotificationData != null) {
					Log.d("hipe.GCMBaseIntentService", "was read " + mNotificationData);
				} else {
					Log.d("hipe.GCMBaseIntentService", "was read null");
				}
			}
		} catch (IOException e) {
			WHPLog.w("hipe.GCMBaseIntentService", "", e);
			// A corrupt or unreadable file is discarded here. onCreate then replaces it with empty
			// lists, and the next save overwrites the file.
			mNotificationData = null;
		} finally {
			// Runs even when the file does not exist and inputStream is still null.
			IOUtils.closeQuietly(inputStream);
		}

	}

	/**
	 * A null state removes the file. Otherwise the whole state is rewritten, replacing the
	 * previous contents in private mode.
	 */
	private void saveChanges() {
		if (mNotificationData == null) {
			deleteFile(NOTIF_FILE_NAME);
			Log.i("hipe.GCMBaseIntentService", "deleted file");
		} else {
			FileOutputStream fos;
			try {
				fos = openFileOutput(NOTIF_FILE_NAME, MODE_PRIVATE);
				mObjectMapper.writeValue(fos, mNotificationData);
				// On a write error the stream is not closed here, and the error is only logged.
				fos.close();
				Log.i("hipe.GCMBaseIntentService", "wrote");
			} catch (IOException e) {
				Log.w("hipe.GCMBaseIntentService", "", e);
			}
		}
	}

	/**
	 * Serialized through its public fields. The default initializers give empty lists when the
	 * JSON lacks a field.
	 */
	public static class NotificationData {
		public List<NotificationObject> messages = new ArrayList<NotificationObject>();

		public List<NotificationObject> registeredFriends = new ArrayList<NotificationObject>();

		public List<NotificationObject> others = new ArrayList<NotificationObject>();

		@Override
		public String toString() {
			// Prints only list sizes, so the logs do not hold message text.
			return "NotificationData{" +
					"messages=" + messages.size() +
					", registeredFriends=" + registeredFriends.size() +
					", others=" + others.size() +
					'}';
		}
	}

	public static class ClearNotificationReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("hipe.GCMBaseIntentService", "onReceive");
			Intents.logExtras(intent, DEBUG);
			// Every tap or dismissal is passed to runIntentInService with this service's class
			// name, carrying the type extra.
			runIntentInService(context, intent, context.getPackageName() + ".GCMIntentService");
			// Only the tap intent sets EXTRA_TRANSIT, so a dismissal stops after the forwarding
			// above.
			boolean hasAction = intent.getBooleanExtra(Constants.EXTRA_TRANSIT, false);
			if (hasAction) {
				String type = intent.getStringExtra(Constants.EXTRA_TYPE);
				String screen = intent.getStringExtra(Constants.EXTRA_SCREEN);
				try {
					// A canceled pending intent is logged and reported with a short toast instead
					// of crashing the receiver.
					createNotificationAction(context, type, screen).send();
				} catch (PendingIntent.CanceledException e) {
					Log.w("hipe.GCMBaseIntentService", "", e);
					Toast.makeText(context, "CanceledException thrown", Toast.LENGTH_SHORT).show();
				}
			}
		}

		/**
		 * The returned pending intent always opens SplashActivity with the screen extra (possibly
		 * null). It uses the type's request code, so pushes of one type share a single launch
		 * intent.
		 */
		private static PendingIntent createNotificationAction(Context context, String type, String screen) {
			Log.v("hipe.GCMBaseIntentService", "createNotificationAction: type=" + type + ", screen="
					+ screen);
			Intent intent = Intents.showDialogListActivity(context);
			// A push without a screen opens the dialog list. SCREEN_INVITE and unknown screens keep
			// the dialog list intent.
			switch (screen == null ? SCREEN_DIALOG_LIST : screen) {
				case SCREEN_DIALOG_LIST:
					intent = Intents.showDialogListActivity(context);
					break;
				case SCREEN_SETTINGS:
					intent = Intents.showSettings(context);
					break;
				case SCREEN_INVITE:
					break;
			}
			intent.putExtra("refresh", true);
			Intent notificationIntent = new Intent(context, SplashActivity.class);
			notificationIntent.putExtra(Constants.EXTRA_SCREEN, screen);
			// Reuses a splash instance already on top and clears activities above an existing one,
			// rather than stacking another copy.
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			return PendingIntent.getActivity(context, getTypeId(type), notificationIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);
		}

	}
}
