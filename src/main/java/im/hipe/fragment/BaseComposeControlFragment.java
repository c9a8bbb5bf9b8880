package im.hipe.fragment;

import android.content.Intent;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import im.hipe.R;
import im.hipe.activity.MessageListActivity;
import im.hipe.model.DialogObject;

/**
 * Base of the controls shown over the compose page (resources, drawing, text, cameras). It keeps
 * the optional tvTimeLeft view of the control showing the seconds left in the user's own turn,
 * and starts activities for results so the result comes back to this nested fragment.
 */
public abstract class BaseComposeControlFragment extends Fragment {

    private static final long TIMER_INTERVAL = 1000;

    private final Handler mHandler = new Handler();
    private TextView tvTimeLeft;
    private boolean mIsResumed;

    private final Runnable mTimerTick = new Runnable() {
        @Override
        public void run() {
            updateTimerViews();
        }
    };

    /**
     * Finds the countdown view of this control, if its layout has one, and shows the time left.
     * It ticks every second while the fragment is resumed.
     */
    protected void initTimerViews(View root) {
        tvTimeLeft = (TextView) root.findViewById(R.id.tvTimeLeft);
        updateTimerViews();
    }

    /**
     * The countdown is shown only while the own user of the dialog has an expiry, as on the
     * message list. It stops at 0; the message list handles the end of the turn.
     */
    private void updateTimerViews() {
        mHandler.removeCallbacks(mTimerTick);
        if (tvTimeLeft == null) {
            return;
        }
        MessageListActivity activity = getMessageListActivity();
        DialogObject dialog = activity == null ? null : activity.getDialog();
        if (dialog == null || dialog.ownUser == null || dialog.ownUser.expires == null
                || dialog.ownUser.expiresAt == null) {
            tvTimeLeft.setVisibility(View.GONE);
            return;
        }
        long countDown = Math.max(0, dialog.ownUser.expiresAt - System.currentTimeMillis() / 1000);
        tvTimeLeft.setVisibility(View.VISIBLE);
        tvTimeLeft.setText(String.valueOf(countDown));
        if (countDown > 0 && mIsResumed) {
            mHandler.postDelayed(mTimerTick, TIMER_INTERVAL);
        }
    }

    /**
     * Starts the activity through the top-most ancestor fragment, which belongs to the activity
     * and so gets the result; ParentFragment then passes it down to this fragment.
     */
    protected void dispatchStartActivityForResult(Intent intent, int requestCode) {
        Fragment top = this;
        while (top.getParentFragment() != null) {
            top = top.getParentFragment();
        }
        top.startActivityForResult(intent, requestCode);
    }

    protected MessageListActivity getMessageListActivity() {
        return (MessageListActivity) getActivity();
    }

    @Override
    public void onResume() {
        super.onResume();
        mIsResumed = true;
        updateTimerViews();
    }

    @Override
    public void onPause() {
        super.onPause();
        mIsResumed = false;
        mHandler.removeCallbacks(mTimerTick);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mHandler.removeCallbacks(mTimerTick);
        tvTimeLeft = null;
    }
}
