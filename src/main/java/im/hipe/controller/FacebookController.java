package im.hipe.controller;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.fenteren.imageControl.CacheableImageView;

import im.hipe.R;
import im.hipe.model.SocialType;

/**
 * Facebook tile of the social tape. The tile is connected while the active Facebook session is
 * open; connecting logs in through the Facebook SDK, and the action waiting for the login runs once
 * the session opens. Subclasses post to Facebook in performAction.
 */
public abstract class FacebookController extends SocialController {


    private static final String TAG = "hipe.FacebookController";

    /**
     * Created in onCreate. Receives the fragment's life cycle, so the SDK can keep the active
     * session and the pending dialog calls in step with it.
     */
    protected UiLifecycleHelper mUiHelper;
    private Session.StatusCallback mStatusCallback = new SessionStatusCallback();


    public FacebookController() {
        super(SocialType.FACEBOOK);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUiHelper = new UiLifecycleHelper(getActivity(), mStatusCallback);
        mUiHelper.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        mUiHelper.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mUiHelper.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        mUiHelper.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mUiHelper.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mUiHelper.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mUiHelper.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.social_item, container, false);
        CacheableImageView ivIcon = (CacheableImageView) v.findViewById(R.id.ivIcon);
        getImageLoader().loadImage(getResources(), R.drawable.ic_facebook, ivIcon);
        TextView tvName = (TextView) v.findViewById(R.id.tvName);
        tvName.setText(R.string.facebook);
        return v;
    }

    @Override
    protected boolean checkConnection() {
        Session session = Session.getActiveSession();
        return session != null && session.isOpened();
    }

    /**
     * Opens the active session, showing the Facebook login when no token is cached. The login
     * result comes back through onActivityResult.
     */
    @Override
    protected void connect() {
        Session.openActiveSession(getActivity(), this, true, mStatusCallback);
    }


    /**
     * Registered both with the UI helper and with the opened session, so it can be called twice
     * for one change; onConnected runs the waiting action only once.
     */
    private final class SessionStatusCallback implements Session.StatusCallback {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            if (exception != null) {
                Log.w(TAG, "Facebook session " + state, exception);
            }
            if (session.isOpened()) {
                onConnected();
            }
        }
    }

}
