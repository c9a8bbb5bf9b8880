package im.hipe.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import im.hipe.Constants;

/**
 * Base of the push service: takes the intents that GCMBroadcastReceiver and the notification
 * receiver hand over and dispatches them to the callbacks. A wake lock is held from the hand-over
 * until the intent is handled.
 */
public abstract class GCMBaseIntentService extends IntentService {

	public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	private static final String TAG = "hipe.GCMBaseIntentService";
	private static PowerManager.WakeLock sWakeLock;

	protected GCMBaseIntentService(String senderId) {
		super("GCMIntentService-" + senderId);
	}

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	/**
	 * A notification of the app was tapped or dismissed.
	 */
	protected abstract void onClearedNotifications(Context context, Intent intent);

	@Override
	protected final void onHandleIntent(Intent intent) {
		try {
			Context context = getApplicationContext();
			String action = intent.getAction();
			if (ACTION_REGISTRATION.equals(action)) {
				String registrationId = intent.getStringExtra("registration_id");
				String error = intent.getStringExtra("error");
				if (registrationId != null) {
					GCMRegistrar.setRegistrationId(context, registrationId);
					onRegistered(context, registrationId);
				} else if (intent.getStringExtra("unregistered") != null) {
					String oldId = GCMRegistrar.getRegistrationId(context);
					GCMRegistrar.setRegistrationId(context, "");
					onUnregistered(context, oldId);
				} else {
					onError(context, error);
				}
			} else if (ACTION_RECEIVE.equals(action)) {
				onMessage(context, intent);
			} else if (Constants.ACTION_NOTIFICATION_CLEARED.equals(action)) {
				onClearedNotifications(context, intent);
			} else {
				Log.w(TAG, "unknown action " + action);
			}
		} finally {
			synchronized (GCMBaseIntentService.class) {
				if (sWakeLock != null && sWakeLock.isHeld()) {
					sWakeLock.release();
				}
			}
		}
	}

	/**
	 * Hands the intent over to the service of the given class, keeping the device awake until it
	 * is handled.
	 */
	protected static void runIntentInService(Context context, Intent intent, String className) {
		synchronized (GCMBaseIntentService.class) {
			if (sWakeLock == null) {
				PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
				sWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
			}
		}
		sWakeLock.acquire();
		intent.setClassName(context, className);
		context.startService(intent);
	}
}
