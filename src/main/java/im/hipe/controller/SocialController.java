/*
 * Base fragment for social-network buttons. Its subclass builds the view, which becomes a single
 * click target. A click runs the subclass's action at once when checkConnection succeeds;
 * otherwise it starts connect() and defers the action. Subclasses must call onConnected after a
 * successful connection so that the deferred action runs.
 */
package im.hipe.controller;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenteren.imageControl.ImageLoader;

import im.hipe.activity.BaseActivity;
import im.hipe.model.SocialType;

import org.jetbrains.annotations.NotNull;

public abstract class SocialController extends Fragment implements View.OnClickListener {


    private ImageLoader mImageLoader;
    private View.OnClickListener mOnClickListener;
    /**
     * Set only when a click found no connection, and cleared by onConnected before the action
     * runs, so a second onConnected call does nothing.
     */
    private boolean mConnectBeforeAction = false;
    private SocialType mSocialType;


    public SocialController(@NotNull SocialType socialType) {
        super();
        mSocialType = socialType;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mImageLoader = ImageLoader.getWrappedInstance(getActivity());
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = createView(inflater, container, savedInstanceState);
        // The whole created view handles clicks through onClick below.
        v.setOnClickListener(this);
        return v;
    }


    @Override
    public void onClick(View v) {
        if (checkConnection()) {
            performAction();
        } else {
            mConnectBeforeAction = true;
            connect();
        }
    }


    protected ImageLoader getImageLoader() {
        return mImageLoader;
    }


    protected void onConnected() {
        if (mConnectBeforeAction) {
            mConnectBeforeAction = false;
            performAction();
        }
    }


    public SocialType getSocialType() {
        return mSocialType;
    }


    public BaseActivity getBaseActivity() {
        // Unchecked cast, so the host activity must be a BaseActivity.
        return (BaseActivity) getActivity();
    }


    protected abstract View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);
    protected abstract boolean checkConnection();
    protected abstract void performAction();
    protected abstract void connect();


}
