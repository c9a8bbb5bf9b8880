package im.hipe.gcm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives push messages and registration results and hands them to the app's GCMIntentService.
 */
public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		GCMBaseIntentService.runIntentInService(context, intent, context.getPackageName() + ".GCMIntentService");
		setResult(Activity.RESULT_OK, null, null);
	}
}
