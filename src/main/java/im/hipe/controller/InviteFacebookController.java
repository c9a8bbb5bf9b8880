package im.hipe.controller;

import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;

import im.hipe.R;
import im.hipe.Storage;
import im.hipe.model.User;

/**
 * Invite button fragment for Facebook. It posts the app link with the invite text, which carries
 * the user's code, through the native share dialog when available and the web feed dialog
 * otherwise.
 */
public class InviteFacebookController extends FacebookController {


    private static final String TAG = "hipe.InviteFacebookController";


    @Override
    protected void performAction() {
        User user = Storage.instance.getCurrentUser();
        String description = getString(R.string.invite_fb, user.code);
        String link = getString(R.string.invite_facebook_link);

        // The native dialog needs an installed Facebook app that supports it. Without one, the web
        // feed dialog runs against the active session.
        if (FacebookDialog.canPresentShareDialog(getActivity().getApplicationContext(),
                FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) {
            FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(getActivity())
                    .setLink(link)
                    .setDescription(description)
                    .setFragment(this)
                    .build();
            mUiHelper.trackPendingDialogCall(shareDialog.present());
        } else {
            Bundle params = new Bundle();
            params.putString("link", link);
            params.putString("description", description);

            WebDialog feedDialog = new WebDialog.FeedDialogBuilder(getActivity(), Session.getActiveSession(), params)
                    .setOnCompleteListener(new WebDialog.OnCompleteListener() {
                        @Override
                        public void onComplete(Bundle values, FacebookException error) {
                            if (error == null) {
                                Log.d(TAG, "Invite posted: " + values.getString("post_id"));
                            } else if (error instanceof FacebookOperationCanceledException) {
                                Log.d(TAG, "Invite cancelled");
                            } else {
                                Log.w(TAG, "Invite failed", error);
                            }
                        }
                    })
                    .build();
            feedDialog.show();
        }
    }

}
