/*
 * Base for the app's screens, giving each one shared request handling, dialogs, a progress view
 * and a per-screen visibility state. Two RoboSpice managers start in onStart and stop in onStop,
 * or in onDestroy once setShouldStopServicesOnStop(false) is called. Lifecycle callbacks and the
 * navigation and finish overrides all drive changeActivityState, which reports OPENED and
 * MINIMIZED to HipeApplication and uses its returned code to fire application-level hooks. Opening
 * or restoring the app schedules a contacts upload ten seconds later. If the server reports new
 * contacts, contacts are reloaded from the network and the result goes to hooks subclasses can
 * override.
 */
package im.hipe.activity;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;

import com.flurry.android.FlurryAgent;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.DurationInMillis;

import im.hipe.R;
import im.hipe.Storage;
import im.hipe.application.HipeApplication;
import im.hipe.dialog.DialogFactory;
import im.hipe.model.AvailableContacts;
import im.hipe.model.HipeException;
import im.hipe.model.PostNewContactsResponse;
import im.hipe.request.BaseRequestListener;
import im.hipe.request.GetContactsRequest;
import im.hipe.request.PostNewContactsRequest;
import im.hipe.service.JacksonService;
import im.hipe.service.OfflineSpiceService;

import org.jetbrains.annotations.NotNull;

public abstract class BaseActivity extends FragmentActivity {

    /**
     * One manager is bound to JacksonService for network requests and one to OfflineSpiceService;
     * both are always started and stopped together.
     */
    private SpiceManager mSpiceManager = new SpiceManager(JacksonService.class);
    private SpiceManager mOfflineSpiceManager = new SpiceManager(OfflineSpiceService.class);

    /**
     * Built for each instance from the runtime class, so an AuthRegistrationActivity gets
     * "hipe.AuthRegistrationActivity".
     */
    public final String TAG = "hipe." + this.getClass().getSimpleName();

    private View mProgressView;
    private AlertDialog mAlertDialog;
    private AlertDialog mErrorDialog;

    /**
     * Starts as LEFT, so the first onResume is a LEFT to OPENED change that is reported to
     * HipeApplication.
     */
    private ActivityState mActivityState = ActivityState.LEFT;
    private boolean mShouldStopServicesOnStop = true;
    /**
     * True until the managers start. It guards onStart so that managers still running because
     * their stop was put off are not started twice.
     */
    private boolean mWasServiceStopped = true;
    /**
     * Created in onCreate on the main thread; it carries the delayed contacts uploads.
     */
    private Handler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler = new Handler();
    }

    @Override
    protected void onResume() {
        changeActivityState(ActivityState.OPENED);
        super.onResume();
    }

    @Override
    protected void onPause() {
        changeActivityState(ActivityState.MINIMIZED);
        super.onPause();
    }

    @Override
    protected void onStart() {
        // Each start opens an analytics session and logs the screen's simple class name as an
        // event; onStop ends the session.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
        FlurryAgent.logEvent(getClass().getSimpleName());
        // Example with the stop-on-stop flag false: the first onStart starts both managers and
        // clears this flag, onStop leaves them running, a later onStart skips starting them, and
        // onDestroy finally stops them.
        if (mWasServiceStopped) {
            mWasServiceStopped = false;
            mSpiceManager.start(this);
            mOfflineSpiceManager.start(this);
        }
        super.onStart();
    }

    @Override
    protected void onStop() {
        FlurryAgent.onEndSession(this);
        if (mShouldStopServicesOnStop) {
            mWasServiceStopped = true;
            mSpiceManager.shouldStop();
            mOfflineSpiceManager.shouldStop();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A contacts upload still waiting from onApplicationOpened/onApplicationDeployed.
        mHandler.removeCallbacksAndMessages(null);
        // When stopping was put off past onStop, this is where the managers stop.
        if (!mShouldStopServicesOnStop) {
            mWasServiceStopped = true;
            mSpiceManager.shouldStop();
            mOfflineSpiceManager.shouldStop();
        }
    }

    /**
     * @param shouldStopServicesOnStop if true then request services will be stopped when activity stop on
     *                                 {@link #onStop()}  otherwise it will be stopped on {@link #onDestroy()}
     */
    protected void setShouldStopServicesOnStop(boolean shouldStopServicesOnStop) {
        mShouldStopServicesOnStop = shouldStopServicesOnStop;
    }

    public SpiceManager getSpiceManager() {
        return mSpiceManager;
    }

    public SpiceManager getOfflineSpiceManager() {
        return mOfflineSpiceManager;
    }

    public void showErrorDialog(CharSequence message) {
        showErrorDialog(message, null);
    }

    /**
     * Only one error dialog is shown at a time. While mErrorDialog is non-null, later calls show
     * nothing and their message and dismiss listener are dropped. The field is reset when the dialog
     * closes, by OK, the Back key or a touch outside it.
     */
    public void showErrorDialog(CharSequence message, final DialogInterface.OnDismissListener onDismissListener) {
        if (mErrorDialog == null) {
            AlertDialog.Builder builder;
            builder = DialogFactory.createAlertDialogBuilder(this);
            builder.setMessage(message)
                    .setTitle(R.string.error)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (mErrorDialog != null) {
                                mErrorDialog.dismiss();
                                mErrorDialog = null;
                            }
                        }
                    });
            mErrorDialog = builder.create();
            mErrorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // The identity check keeps a late dismiss of an older dialog from clearing a
                    // newer one stored in the field. The caller's listener still runs for the
                    // dialog it was given with.
                    if (mErrorDialog == dialog) {
                        mErrorDialog = null;
                    }
                    if (onDismissListener != null) {
                        onDismissListener.onDismiss(dialog);
                    }
                }
            });
            mErrorDialog.show();
        }
    }

    public void showDialog(CharSequence title, CharSequence message) {
        // Same single-dialog rule as showErrorDialog: while mAlertDialog is set, further calls are
        // dropped with their title and message.
        if (mAlertDialog == null) {
            AlertDialog.Builder builder;
            builder = DialogFactory.createAlertDialogBuilder(this);
            builder.setMessage(message)
                    .setTitle(title)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (mAlertDialog != null) {
                                mAlertDialog.dismiss();
                                mAlertDialog = null;
                            }
                        }
                    });
            // builder.show() creates and shows the dialog in one step, so the dismiss listener
            // below is attached after it is already visible.
            mAlertDialog = builder.show();
            // The Back key or a touch outside closes it without OK.
            mAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (mAlertDialog == dialog) {
                        mAlertDialog = null;
                    }
                }
            });
        }
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private AlertDialog.Builder createAlertDialogBuilderICS() {
        return new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
    }

    protected void setProgressView(View progressView) {
        mProgressView = progressView;
    }

    public void showProgress() {
        // With no progress view set this does nothing, and the visibility check skips updates that
        // would change nothing; hideProgress works the same way.
        if (mProgressView != null && mProgressView.getVisibility() != View.VISIBLE) {
            mProgressView.setVisibility(View.VISIBLE);
        }
    }

    public void hideProgress() {
        if (mProgressView != null && mProgressView.getVisibility() != View.GONE) {
            mProgressView.setVisibility(View.GONE);
        }
    }

    protected void updateContacts() {
        long myUid = Storage.instance.getMyUid();
        // An INVALID_UID is logged and no request is sent.
        if (myUid == Storage.INVALID_UID) {
            Log.w(TAG, "updateContacts: INVALID_UID");
            return;
        }
        PostNewContactsRequest request = new PostNewContactsRequest(this, myUid);
        PostContactsRequestListener listener = new PostContactsRequestListener(this);
        // RoboSpice returns a cached result stored under this key if it is younger than 180000 ms
        // (3 minutes) instead of posting again, so app openings within that time do not upload
        // again.
        getSpiceManager().execute(request, request.createCacheKey(), 180000L, listener);
    }

    /**
     * Reached only when an upload reports at least one new contact, for example newContacts of 2.
     */
    protected void onContactsUpdated(int newContacts) {
        // Remove cache key to load data from network
        Storage.instance.setAvailableContactsCacheKey(null);
        // The true argument forces a network load, with progress shown.
        requestContacts(true);
    }

    protected void requestContacts() {
        requestContacts(false, true);
    }

    protected void requestContacts(boolean onlyRemote) {
        requestContacts(onlyRemote, true);
    }

    protected void requestContacts(boolean onlyRemote, boolean needProgress) {
        // Passing false skips showProgress. The listener hides progress either way, which does
        // nothing if it was never shown.
        if (needProgress) {
            showProgress();
        }
        long uid = Storage.instance.getMyUid();
        GetContactsRequest request = new GetContactsRequest(this, uid);
        GetContactsRequestListener listener = new GetContactsRequestListener(this);
        if (onlyRemote) {
            // Loaded from the network and written to the cache, so later cached reads see it.
            getSpiceManager().execute(request, request.createCachedKey(), DurationInMillis.ALWAYS_EXPIRED, listener);
        } else {
            // A key kept in Storage takes precedence; otherwise the request derives one. The
            // cached copy is served, and a network load follows when it is older than 600000 ms
            // (10 minutes).
            String cacheKey = Storage.instance.getContactsCacheKey();
            if (cacheKey == null) {
                cacheKey = request.createCachedKey();
            }
            getSpiceManager().getFromCacheAndLoadFromNetworkIfExpired(request, cacheKey, 600000L, listener);
        }
    }

    protected void onContactsGot(AvailableContacts contacts) {
        // Child classes can override this method
    }

    protected void onErrorInGetContactsRequest() {
        // Child classes can override this method
    }

    /**
     * Each navigation and finish override from here down marks this activity LEFT before passing
     * the call on. From OPENED that change is not reported to HipeApplication. Because LEFT
     * ignores MINIMIZED, the onPause that follows does not report the app as minimized.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        changeActivityState(ActivityState.LEFT);
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public void startActivityFromFragment(Fragment fragment, Intent intent, int requestCode) {
        changeActivityState(ActivityState.LEFT);
        super.startActivityFromFragment(fragment, intent, requestCode);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        changeActivityState(ActivityState.LEFT);
        super.startActivityForResult(intent, requestCode, options);
    }

    @Override
    public void startActivity(Intent intent) {
        changeActivityState(ActivityState.LEFT);
        super.startActivity(intent);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void startActivity(Intent intent, Bundle options) {
        changeActivityState(ActivityState.LEFT);
        super.startActivity(intent, options);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void startActivities(Intent[] intents) {
        changeActivityState(ActivityState.LEFT);
        super.startActivities(intents);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void startActivities(Intent[] intents, Bundle options) {
        changeActivityState(ActivityState.LEFT);
        super.startActivities(intents, options);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void startActivityFromFragment(@NotNull android.app.Fragment fragment, Intent intent, int requestCode) {
        changeActivityState(ActivityState.LEFT);
        super.startActivityFromFragment(fragment, intent, requestCode);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void startActivityFromFragment(@NotNull android.app.Fragment fragment, Intent intent, int requestCode,
                                          Bundle options) {
        changeActivityState(ActivityState.LEFT);
        super.startActivityFromFragment(fragment, intent, requestCode, options);
    }

    @Override
    public void onBackPressed() {
        changeActivityState(ActivityState.LEFT);
        super.onBackPressed();
    }

    @Override
    public void finish() {
        changeActivityState(ActivityState.LEFT);
        super.finish();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void finishAffinity() {
        changeActivityState(ActivityState.LEFT);
        super.finishAffinity();
    }

    @Override
    public void finishActivity(int requestCode) {
        changeActivityState(ActivityState.LEFT);
        super.finishActivity(requestCode);
    }

    /**
     * Worked trace: pressing Home runs onPause, which moves OPENED to MINIMIZED, and a returned 2
     * fires onApplicationMinimized; coming back runs onResume, which moves MINIMIZED to OPENED,
     * and a 3 fires onApplicationDeployed. A request for the current state returns at once. Pairs
     * the switch does not handle, such as LEFT to MINIMIZED or MINIMIZED to LEFT, leave the state
     * unchanged.
     */
    protected void changeActivityState(ActivityState newState) {
        if (mActivityState == newState) {
            return;
        }
        ActivityState oldState = mActivityState;
        switch (oldState) {
            case LEFT:
                if (newState == ActivityState.OPENED) {
                    int appState = HipeApplication.changeApplicationState(HipeApplication.ApplicationState.OPENED);
                    // The new state is stored before any hook runs, so a hook already sees OPENED.
                    mActivityState = newState;
                    // 1: the application has just been opened
                    if (appState == 1) {
                        onApplicationOpened();
                    }
                }
                break;
            case OPENED:
                if (newState == ActivityState.MINIMIZED) {
                    int appState = HipeApplication.changeApplicationState(HipeApplication.ApplicationState.MINIMIZED);
                    mActivityState = newState;
                    // 2: the application has just been minimized
                    if (appState == 2) {
                        onApplicationMinimized();
                    }
                } else if (newState == ActivityState.LEFT) {
                    mActivityState = newState;
                }
                break;
            case MINIMIZED:
                if (newState == ActivityState.OPENED) {
                    int appState = HipeApplication.changeApplicationState(HipeApplication.ApplicationState.OPENED);
                    mActivityState = newState;
                    // 3: the application has just been restored from the minimized state
                    if (appState == 3) {
                        onApplicationDeployed();
                    }
                }
                break;
        }

    }

    protected void onApplicationOpened() {
        Log.d(TAG, "onApplicationOpened");
        // The upload runs 10 seconds later on the main thread through mHandler; onDestroy drops it
        // if the activity is destroyed first.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateContacts();
            }
        }, 10_000);
    }

    protected void onApplicationMinimized() {
        Log.d(TAG, "onApplicationMinimized");
    }

    protected void onApplicationDeployed() {
        Log.d(TAG, "onApplicationDeployed");
        // Same delayed upload as onApplicationOpened, here after a return from the minimized
        // state.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateContacts();
            }
        }, 10_000);
    }

    protected void onApplicationLeft() {
        Log.d(TAG, "onApplicationLeft");
    }

    private class GetContactsRequestListener extends BaseRequestListener<AvailableContacts> {

        public GetContactsRequestListener(BaseActivity baseActivity) {
            super(baseActivity);
        }

        @Override
        public boolean handleError(HipeException error) {
            // Progress is hidden and the subclass hook is told; returning false reports the error
            // as not handled here.
            BaseActivity.this.hideProgress();
            BaseActivity.this.onErrorInGetContactsRequest();
            return false;
        }

        @Override
        public void onRequestSuccess(AvailableContacts contacts) {
            BaseActivity.this.hideProgress();
            // A null result still hides progress but skips onContactsGot.
            if (contacts != null) {
                BaseActivity.this.onContactsGot(contacts);
            }
        }
    }

    private class PostContactsRequestListener extends BaseRequestListener<PostNewContactsResponse> {

        PostContactsRequestListener(BaseActivity activity) {
            super(activity);
        }

        @Override
        public boolean handleError(HipeException error) {
            // A failed upload calls the same hook as a failed contacts load, so a subclass cannot
            // tell the two apart through this hook.
            BaseActivity.this.onErrorInGetContactsRequest();
            return false;
        }

        @Override
        public void onRequestSuccess(PostNewContactsResponse response) {
            int newContacts = response.getNewContacts();
            // Zero or fewer new contacts ends here with no reload.
            if (newContacts > 0) {
                BaseActivity.this.onContactsUpdated(newContacts);
            }
        }

    }

    /**
     * This screen's own visibility: OPENED after onResume, MINIMIZED after onPause, and LEFT at
     * first and once it navigates away or finishes.
     */
    private enum ActivityState {
        LEFT, OPENED, MINIMIZED
    }
}
