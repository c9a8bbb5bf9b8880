/*
 * Shares the current message to Facebook in two stages. A click reaches performAction, which asks
 * a ShareController to prepare the message, and the inner ShareCallback receives the result. On
 * success continueShare turns the returned code into a link from a string resource. It then shows
 * the native share dialog, or the web Feed Dialog when the native one can't be presented, and the
 * Feed Dialog reports its outcome with toasts. Progress on the base activity is hidden after both
 * successful and failed preparation.
 */
package im.hipe.controller;

import android.os.Bundle;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;

import im.hipe.R;
import im.hipe.activity.MessageListActivity;
import im.hipe.model.Message;
import im.hipe.model.SocialType;

import org.jetbrains.annotations.NotNull;

public class ShareFacebookController extends FacebookController {


    private static final String TAG = "hipe.ShareFacebookController";
    /**
     * Created in onCreate, so performAction must not run before onCreate has completed.
     */
    private ShareController mShareController;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Routes preparation results back into this fragment: success continues the share, while
        // failure only hides progress.
        ShareController.ShareCallback callback = new ShareCallback();
        mShareController = new ShareController(getBaseActivity(), callback);
    }


    @Override
    protected void performAction() {
        // The host activity must be a MessageListActivity, because getMessageListActivity casts to
        // it without a check.
        Message message = getMessageListActivity().getCurrentMessage();
        mShareController.prepareToShare(SocialType.FACEBOOK, message);
    }

    private void continueShare(String code) {
        // The prepared code is formatted into the share_link string resource to build the URL that
        // gets shared.
        String link = getString(R.string.share_link, code);

        shareViaDialog(link);
        // Progress is hidden as soon as a dialog is shown, not when the user finishes with it.
        getBaseActivity().hideProgress();
    }

    private void shareViaDialog(String link) {
        // The native share dialog is used only when it can be presented on this device; otherwise
        // the web Feed Dialog in the else branch is the fallback.
        if (FacebookDialog.canPresentShareDialog(getActivity().getApplicationContext(),
                FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) {
            FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(getActivity())
                    .setLink(link)
                    .setName("Hipe Messenger")
                    .setFragment(this)
                    .build();
            // present() returns the pending call, and mUiHelper tracks it so that the dialog's
            // result can be handled when it comes back to this fragment, which setFragment(this)
            // made the receiver.
            mUiHelper.trackPendingDialogCall(shareDialog.present());
        } else {
            // Fallback: publish the post using the Feed Dialog
            Bundle params = new Bundle();
            // Only the link is passed here, whereas the native dialog above also sets a name.
            params.putString("link", link);

            // The Feed Dialog is built on the currently active session.
            WebDialog feedDialog = (
                    new WebDialog.FeedDialogBuilder(getActivity(),
                            Session.getActiveSession(),
                            params))
                    .setOnCompleteListener(new WebDialog.OnCompleteListener() {
                        @Override
                        public void onComplete(Bundle values,
                                               FacebookException error) {
                            // Three outcomes are reported. No error with a post_id means posted,
                            // no error without one means cancelled, a cancellation exception also
                            // means cancelled, and any other exception is shown as a posting
                            // error.
                            if (error == null) {
                                // When the story is posted, echo the success
                                String postId = values.getString("post_id");
                                if (postId != null) {
                                    Toast.makeText(getActivity(),
                                            "Posted story",
                                            Toast.LENGTH_SHORT).show();
                                } else {
                                    // User clicked the Cancel button
                                    Toast.makeText(getActivity().getApplicationContext(),
                                            "Publish cancelled",
                                            Toast.LENGTH_SHORT).show();
                                }
                            } else if (error instanceof FacebookOperationCanceledException) {
                                // User clicked the "x" button
                                Toast.makeText(getActivity().getApplicationContext(),
                                        "Publish cancelled",
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                // Generic, ex: network error
                                Toast.makeText(getActivity().getApplicationContext(),
                                        "Error posting story",
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    })
                    .build();
            feedDialog.show();
        }
    }


    private MessageListActivity getMessageListActivity() {
        // Unchecked cast, so a host activity of another type throws ClassCastException.
        return (MessageListActivity) getActivity();
    }


    /**
     * Both callbacks ignore socialType and the preview text, because this controller only ever
     * shares to Facebook.
     */
    private final class ShareCallback implements ShareController.ShareCallback {
        @Override
        public void onPrepareComplete(@NotNull SocialType socialType, @NotNull String code, String preview) {
            continueShare(code);
        }
        @Override
        public void onPrepareError(@NotNull SocialType socialType) {
            getBaseActivity().hideProgress();
        }
    }

}
