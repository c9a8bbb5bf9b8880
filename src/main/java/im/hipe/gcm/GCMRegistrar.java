package im.hipe.gcm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

/**
 * Registration of this device for push messages through Google Services Framework, and the
 * registration id it gave.
 */
public final class GCMRegistrar {

	private static final String GSF_PACKAGE = "com.google.android.gsf";
	private static final String PERMISSION_SEND = "com.google.android.c2dm.permission.SEND";
	private static final String PREFS = "gcm";
	private static final String PREF_REG_ID = "regId";

	private GCMRegistrar() {
	}

	/**
	 * @throws UnsupportedOperationException when the device has no Google Services Framework
	 */
	public static void checkDevice(Context context) {
		try {
			context.getPackageManager().getPackageInfo(GSF_PACKAGE, 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new UnsupportedOperationException("Device does not have package " + GSF_PACKAGE);
		}
	}

	/**
	 * @throws IllegalStateException when the manifest lacks the app's C2D_MESSAGE permission or a
	 *             receiver guarded by the push SEND permission
	 */
	public static void checkManifest(Context context) {
		PackageManager pm = context.getPackageManager();
		String packageName = context.getPackageName();
		String permission = packageName + ".permission.C2D_MESSAGE";
		try {
			pm.getPermissionInfo(permission, 0);
			PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_RECEIVERS);
			if (info.receivers != null) {
				for (ActivityInfo receiver : info.receivers) {
					if (PERMISSION_SEND.equals(receiver.permission)) {
						return;
					}
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("Application does not define permission " + permission);
		}
		throw new IllegalStateException("No receiver allowed to receive " + PERMISSION_SEND);
	}

	/**
	 * @return the stored registration id, or "" when there is none
	 */
	public static String getRegistrationId(Context context) {
		return prefs(context).getString(PREF_REG_ID, "");
	}

	static void setRegistrationId(Context context, String registrationId) {
		prefs(context).edit().putString(PREF_REG_ID, registrationId).commit();
	}

	/**
	 * Asks Google Services Framework for a registration id; the answer comes to
	 * GCMBroadcastReceiver.
	 */
	public static void register(Context context, String... senderIds) {
		Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER");
		intent.setPackage(GSF_PACKAGE);
		intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
		intent.putExtra("sender", TextUtils.join(",", senderIds));
		context.startService(intent);
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
