/*
 * Adapts a list of DialogObject rows for an Android list, drawing each row according to its
 * DialogStatus and handling taps on rows. Callers feed it through addDialog, updateDialog and the
 * sending/failed helpers, which put new rows at index 0 and then call notifyDataSetChanged;
 * getView then binds the row through updateView and one handler per status. Rows in timed states
 * register in mTimerViews and start a one-second Handler tick that re-binds just those views, and
 * each re-bind can schedule the next tick. Tapping an expired row shows its stats, and three
 * seconds later a collapse animation removes the row and asks the server to delete the dialog.
 */
package im.hipe.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.fenteren.imageControl.CacheableImageView;
import com.fenteren.imageControl.ImageLoader;
import com.octo.android.robospice.SpiceManager;

import im.hipe.Intents;
import im.hipe.R;
import im.hipe.Storage;
import im.hipe.activity.BaseActivity;
import im.hipe.model.DialogObject;
import im.hipe.model.DialogStatus;
import im.hipe.model.DialogUser;
import im.hipe.model.DialogUserStatus;
import im.hipe.model.Friend;
import im.hipe.model.Group;
import im.hipe.model.HipeException;
import im.hipe.model.MessageRequest;
import im.hipe.model.OkResponse;
import im.hipe.request.BaseRequestListener;
import im.hipe.request.DeleteDialogRequest;
import im.hipe.utils.DialogUtils;
import im.hipe.utils.TimeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Works on the UI thread: mHandler, the timer and the delete callbacks all post to the Looper of
 * the thread that built the adapter, and the maps below are plain HashMaps.
 */
public class DialogListAdapter extends BaseAdapter implements SectionIndexer,
        AdapterView.OnItemClickListener {

    private static final String TAG = "hipe.DialogListAdapter";
    /**
     * Delay in milliseconds between revealing an expired row's stats and starting its collapse.
     */
    private static final int DELETE_DURATION = 3000; // 3 seconds
    private static final int ANIMATION_DURATION = 200; // 0.2 seconds
    private static final int SECOND = 1000;

    private Handler mHandler;
    /**
     * The single pending one-second tick, or null when none is queued; startTimer checks it so
     * that at most one tick is posted at a time.
     */
    private Timer mTimer;
    /**
     * Newest dialogs sit at index 0 because every add path inserts there.
     */
    private List<DialogObject> mDialogs = new ArrayList<DialogObject>();
    /**
     * Dialogs waiting for their delayed collapse, mapped to the row view that shows them now;
     * updateView keeps the view current as rows are recycled.
     */
    private HashMap<DialogObject, View> mPositionsToDelete = new HashMap<DialogObject, View>();
    /**
     * Row views that need a refresh on the next tick, keyed by view so a recycled row belongs to
     * only one dialog at a time.
     */
    private HashMap<View, DialogObject> mTimerViews = new HashMap<View, DialogObject>();
    /**
     * Cache key and request kept for each failed dialog so the retry button can resend it.
     */
    private HashMap<DialogObject, RetryHelper> mRetryHelpers = new HashMap<DialogObject, RetryHelper>();
    private BaseActivity mActivity;
    private LayoutInflater mInflater;
    private ImageLoader mImageLoader;
    private RetryListener mRetryListener;

    public DialogListAdapter(@NotNull BaseActivity activity) {
        mActivity = activity;
        mInflater = (LayoutInflater) mActivity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mImageLoader = ImageLoader.getWrappedInstance(activity);
        // Handler() binds to the Looper of the calling thread, so the adapter must be built on the
        // UI thread for its posted work to touch views.
        mHandler = new Handler();
    }

    public void setRetryListener(RetryListener listener) {
        mRetryListener = listener;
    }

    /**
     * Keeps the given list itself rather than a copy, and does not call notifyDataSetChanged; the
     * caller has to refresh.
     */
    public void setDialogs(List<DialogObject> dialogs) {
        mDialogs = dialogs;
    }

    /**
     * Three outcomes: an equal dialog already listed is updated in place; a live SENDING
     * placeholder with the same id is replaced at its position; otherwise the dialog goes to the
     * top. addDialog and updateDialog call each other only in the branch the other one rules out,
     * so the pair never loops.
     */
    public void addDialog(DialogObject dialog) {
        Log.v(TAG, "addDialog: " + dialog);
        if (mDialogs.contains(dialog)) {
            updateDialog(dialog);
        } else {
            final DialogObject sendingDialog = getSendingDialog(dialog);
            if (sendingDialog != null) {
                updateSendingDialog(dialog, sendingDialog);
            } else {
                dialog.checkIsAlive();
                dialog.updateStatus();
                mDialogs.add(0, dialog);
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Merges a fresh copy over the listed one: a null lastMessage or name in the incoming object
     * is filled from the old entry before the old entry is replaced, so partial server updates
     * keep what the row already showed.
     */
    public void updateDialog(DialogObject dialog) {
        Log.v(TAG, "updateDialog: " + dialog);
        if (!mDialogs.contains(dialog)) {
            addDialog(dialog);
        } else {
            int position = mDialogs.indexOf(dialog);
            DialogObject oldDialog = mDialogs.get(position);
            if (dialog.lastMessage == null) {
                dialog.lastMessage = oldDialog.lastMessage;
            }
            if (dialog.name == null) {
                dialog.name = oldDialog.name;
            }

            dialog.checkIsAlive();
            dialog.updateStatus();
            mDialogs.set(position, dialog);
            notifyDataSetChanged();
        }
    }

    /**
     * Finds the local placeholder made by addSendingDialog or addSendingGroupDialog, which is
     * live, SENDING and has the same id; the first match wins.
     */
    private DialogObject getSendingDialog(@NotNull DialogObject dialog) {
        for (DialogObject object : mDialogs) {
            if (object.id != null && object.id.equals(dialog.id)
                    && object.isAlive && object.status == DialogStatus.SENDING) {
                return object;
            }
        }

        return null;
    }

    /**
     * Swaps in the server's dialog at the placeholder's index so the row keeps its place in the
     * list.
     */
    private void updateSendingDialog(DialogObject dialog,
            DialogObject sendingDialog) {
        int position = mDialogs.indexOf(sendingDialog);
        dialog.updateStatus();
        mDialogs.set(position, dialog);
        notifyDataSetChanged();
    }

    /**
     * Marks every live or sending row with this id as SENDING_FAILED and stores a RetryHelper for
     * each. Returns false without touching the list or notifying when nothing matches.
     */
    public boolean onDialogFailed(@NotNull String dialogId,
            @NotNull String cacheKey, @NotNull MessageRequest messageRequest) {
        boolean found = false;

        for (DialogObject dialog : mDialogs) {
            if ((dialog.isAlive || dialog.status == DialogStatus.SENDING)
                    && dialogId.equals(dialog.id)) {
                found = true;

                dialog.status = DialogStatus.SENDING_FAILED;
                RetryHelper helper = new RetryHelper(cacheKey, messageRequest);
                mRetryHelpers.put(dialog, helper);
            }
        }

        if (found) {
            notifyDataSetChanged();
        }

        return found;
    }

    /**
     * Builds a failed row from scratch for a friend, with the friend's name as tempName so the row
     * has a label before Storage knows the user.
     */
    public void addFailedDialog(@NotNull String dialogId,
            @NotNull Friend friend, @NotNull String cacheKey,
            @NotNull MessageRequest messageRequest) {
        DialogObject dialogObject = new DialogObject();
        dialogObject.id = dialogId;
        dialogObject.isAlive = true;
        dialogObject.status = DialogStatus.SENDING_FAILED;

        DialogUser dialogUser = new DialogUser();
        dialogObject.dialogUser = dialogUser;

        dialogUser.id = friend.user.id;
        dialogUser.tempName = friend.name;
        dialogUser.setStatus(DialogUserStatus.SENDING);

        mDialogs.add(0, dialogObject);
        RetryHelper helper = new RetryHelper(cacheKey, messageRequest);
        mRetryHelpers.put(dialogObject, helper);
        notifyDataSetChanged();
    }

    /**
     * Flips matching live rows back to SENDING, as when a retry starts; returns whether any row
     * matched.
     */
    public boolean onDialogSending(@NotNull String dialogId) {
        boolean found = false;

        for (DialogObject dialog : mDialogs) {
            if (dialog.isAlive && dialogId.equals(dialog.id)) {
                found = true;
                dialog.status = DialogStatus.SENDING;
            }
        }

        if (found) {
            notifyDataSetChanged();
        }

        return found;
    }

    public void addSendingDialog(@NotNull String dialogId,
            @NotNull Friend friend) {
        DialogObject dialogObject = new DialogObject();
        dialogObject.id = dialogId;
        dialogObject.isAlive = true;
        dialogObject.status = DialogStatus.SENDING;

        DialogUser dialogUser = new DialogUser();
        dialogObject.dialogUser = dialogUser;

        dialogUser.id = friend.user.id;
        dialogUser.tempName = friend.name;
        dialogUser.setStatus(DialogUserStatus.SENDING);

        mDialogs.add(0, dialogObject);
        notifyDataSetChanged();
    }

    public void addSendingGroupDialog(@NotNull String dialogId) {
        DialogObject dialogObject = new DialogObject();
        dialogObject.id = dialogId;
        dialogObject.isAlive = true;
        dialogObject.status = DialogStatus.SENDING;
        dialogObject.isGroup = true;

        mDialogs.add(0, dialogObject);
        notifyDataSetChanged();
    }

    /**
     * One progress value serves every row in flight: failed rows are moved back to SENDING first,
     * then each SENDING row takes the value.
     */
    public void setProgress(float progress) {
        for (DialogObject dialog : mDialogs) {
            if (dialog.status == DialogStatus.SENDING_FAILED) {
                dialog.status = DialogStatus.SENDING;
            }

            if (dialog.status == DialogStatus.SENDING) {
                Log.v(TAG, "setProgress: " + progress + " for " + dialog);
                dialog.progress = progress;
            }
        }

        notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetInvalidated() {
        // Every visible row is re-bound after a data change, and getView registers it again if it
        // still needs ticks.
        mTimerViews.clear();
        super.notifyDataSetInvalidated();
    }

    @Override
    public void notifyDataSetChanged() {
        mTimerViews.clear();
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mDialogs.size();
    }

    @Override
    @NotNull
    public DialogObject getItem(int position) {
        return mDialogs.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids shift when rows are added or removed.
        return position;
    }

    @Override
    @Nullable
    public View getView(int position, View convertView, final ViewGroup parent) {

        // reuse views
        if (convertView == null) {
            convertView = createView(parent);
        }

        // A recycled view may still be registered under the dialog it showed before; dropping it
        // here stops the timer from redrawing it with stale data, and updateView registers it
        // again when needed.
        mTimerViews.remove(convertView);
        updateView(position, convertView);

        return convertView;
    }

    /**
     * Inflates one row and caches its child views in a ViewHolder set as the tag, which every
     * later step reads through getTag.
     */
    public View createView(final ViewGroup parent) {
        View v = mInflater.inflate(R.layout.dialog_list_item, parent, false);

        ViewHolder holder = new ViewHolder();
        v.setTag(holder);

        holder.tvName = (TextView) v.findViewById(R.id.tvName);
        holder.tvState = (TextView) v.findViewById(R.id.tvState);
        holder.tvOpponentTime = (TextView) v.findViewById(R.id.tvOpponentTime);

        holder.ivOnline = (CacheableImageView) v.findViewById(R.id.ivOnline);
        // The online mark image is loaded once per inflated row; updateView only toggles its
        // visibility.
        mImageLoader.loadImage(getResources(), R.drawable.ic_online_mark,
                holder.ivOnline);

        holder.progressBar = (ProgressBar) v.findViewById(R.id.progressBar);

        holder.ivIcon = (CacheableImageView) v.findViewById(R.id.ivIcon);
        holder.tvTimeLeft = (TextView) v.findViewById(R.id.tvTimeLeft);
        holder.bRetry = v.findViewById(R.id.bRetry);
        holder.ivRetry = (CacheableImageView) v.findViewById(R.id.ivRetry);

        holder.vGutterTop = v.findViewById(R.id.vGutterTop);
        holder.vGutterBottom = v.findViewById(R.id.vGutterBottom);

        holder.vAnimator = (ViewAnimator) v.findViewById(R.id.vAnimator);
        holder.vDefaultFrame = v.findViewById(R.id.vDefaultFrame);
        holder.vExpiredStats = v.findViewById(R.id.vExpiredStats);
        holder.tvDuration = (TextView) v.findViewById(R.id.tvDuration);
        holder.tvMessageCount = (TextView)v.findViewById(R.id.tvMessageCount);

        return v;
    }

    private void updateView(final int position, final View v) {
        // SENDING, SENDING_FAILED and EXPIRED are set by this adapter, so checkIsAlive and
        // updateStatus are skipped for them and the status stays as set; other statuses are
        // recomputed on each bind.
        final DialogObject dialog = getItem(position);
        if (dialog.status != DialogStatus.SENDING
                && dialog.status != DialogStatus.SENDING_FAILED
                && dialog.status != DialogStatus.EXPIRED) {
            dialog.checkIsAlive();
            dialog.updateStatus();
        }

        // Keeps the pending-delete map in step with recycling. If this dialog waits for deletion,
        // the new view is recorded. If this view was recorded for another dialog, that entry is
        // dropped, and the later deleteItemWithAnimation then removes that dialog without
        // animation.
        if (mPositionsToDelete.containsKey(dialog)) {
            // position has been updated
            // update it everywhere
            mPositionsToDelete.put(dialog, v);
        } else if (mPositionsToDelete.containsValue(v)) {
            DialogObject toRemove = null;
            for (Map.Entry<DialogObject, View> e : mPositionsToDelete.entrySet()) {
                if (e.getValue() == v) {
                    toRemove = e.getKey();
                    break;
                }
            }

            if (toRemove != null) {
                mPositionsToDelete.remove(toRemove);
            }
        }

        ViewHolder holder = (ViewHolder) v.getTag();
        // Recycled rows carry visibility from their last state, so each optional widget starts
        // hidden and the state handler below shows only what it needs.
        holder.tvTimeLeft.setVisibility(View.GONE);
        holder.tvOpponentTime.setVisibility(View.GONE);
        holder.ivIcon.setVisibility(View.GONE);
        holder.bRetry.setVisibility(View.GONE);
        holder.progressBar.setVisibility(View.GONE);

        // The first row has no top gutter.
        if (position == 0) {
            holder.vGutterTop.setVisibility(View.GONE);
        } else {
            holder.vGutterTop.setVisibility(View.VISIBLE);
        }

        if (dialog.isGroup) {
            // A group name comes from Storage when the group is known, otherwise Group.makeName
            // builds one from the dialog's name and id.
            Group group = Storage.instance.getGroup(dialog.id);
            String name;
            if (group == null) {
                name = Group.makeName(dialog.name, dialog.id);
            } else {
                name = group.getName();
            }
            holder.tvName.setText(name);
            holder.tvName.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.ic_group, 0, 0, 0);
            holder.ivOnline.setVisibility(View.GONE);
        } else {
            DialogUser dialogUser = dialog.dialogUser;
            long dialogUserId = dialogUser.id;
            // Friends get their stored name; anyone else shows the generic unknown-user string.
            if (Storage.instance.isFriend(dialogUserId)) {
                String name = Storage.instance.getFriendName(dialogUserId);
                holder.tvName.setText(name);
            } else {
                holder.tvName.setText(R.string.message_mysterious_user);
            }
            holder.tvName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            boolean isOnline = dialog.dialogUser.isOnline();
            holder.ivOnline.setVisibility(isOnline ? View.VISIBLE : View.GONE);
        }

        // Expired rows are left alone here because onExpiredState picks the child itself from
        // showStats.
        if (dialog.status != DialogStatus.EXPIRED) {
            // reset state if needed
            showWithoutAnimation(0, holder.vAnimator);
        }

        switch (dialog.status) {
        case SENDING:
            onSendingState(holder, v, dialog);
            break;

        case SENDING_FAILED:
            onSendingFailedState(holder, v, dialog);
            break;

        case RECEIVING:
            onReceivingState(holder, v, dialog);
            break;

        case RECEIVED:
            onReceivedState(holder, v, dialog);
            break;

        case NEED_REPLY:
            onNeedReplyState(holder, v, dialog);
            // NEED_REPLY, SENT, WAS_READ and TIME_IS_UP also pass through checkAlive after their
            // handler.
            checkAlive(v, dialog);
            break;

        case SENT:
            onSentState(holder, v, dialog);
            checkAlive(v, dialog);
            break;

        case EXPIRED:
            onExpiredState(holder, v, dialog);
            break;

        case WAS_READ:
            onWasReadState(holder, v, dialog);
            checkAlive(v, dialog);
            break;

        case TIME_IS_UP:
            onTimeIsUp(holder, v, dialog);
            checkAlive(v, dialog);
            break;

        case NONE:
            onNoneState(holder, v, dialog);
            break;
        }
    }

    private void checkAlive(final View v, final DialogObject dialog) {
    }

    /**
     * Switches the animator child at once on recycled rows: the chosen child is made visible, the
     * others GONE, and any running animation on each child is cleared.
     */
    private void showWithoutAnimation(int childIndex, ViewAnimator vAnimator) {
        vAnimator.setDisplayedChild(childIndex);

        int count = vAnimator.getChildCount();
        for (int i = 0; i < count; ++i) {
            View child = vAnimator.getChildAt(i);
            if (i == childIndex) {
                child.setVisibility(View.VISIBLE);
            } else {
                child.setVisibility(View.GONE);
            }

            child.clearAnimation();
        }
    }

    private void onSendingState(final ViewHolder holder, final View v,
            final DialogObject dialog) {
        int bgColor = getResources().getColor(R.color.messages_sending);
        v.setBackgroundColor(bgColor);
        holder.tvState.setText(R.string.message_sending);
        holder.progressBar.setVisibility(View.VISIBLE);
        // Progress is stored as a fraction and scaled by 100, so 0.42 becomes 42.
        holder.progressBar.setProgress((int) (dialog.progress * 100));
        holder.ivIcon.setVisibility(View.GONE);
    }

    private void onSendingFailedState(final ViewHolder holder, final View v,
            final DialogObject dialog) {
        int bgColor = getResources()
                .getColor(R.color.messages_sending_failed);
        v.setBackgroundColor(bgColor);
        holder.tvState.setText(R.string.message_wasn_sent);
        holder.bRetry.setVisibility(View.VISIBLE);

        // The failed row labels itself from tempName or makeName, since the sending paths fill
        // those and Storage may not know the user yet.
        if (dialog.isGroup) {
            String groupName = Group.makeName(dialog.name, dialog.id);
            holder.tvName.setText(groupName);
        } else {
            if (dialog.dialogUser.tempName != null) {
                holder.tvName.setText(dialog.dialogUser.tempName);
            } else {
                holder.tvName.setText(R.string.message_mysterious_user);
            }
        }

        mImageLoader.loadImage(getResources(), R.drawable.ic_message_retry,
                holder.ivRetry);
        // The listener is set again on every bind and holds the current dialog, so a recycled row
        // retries the dialog it shows now.
        holder.bRetry.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                retrySending(dialog);
            }
        });
    }

    private void onReceivingState(final ViewHolder holder, final View v,
            final DialogObject dialog) {
        holder.tvState.setText(R.string.message_receiving);
    }

    private void onReceivedState(final ViewHolder holder, final View v,
            final DialogObject dialog) {
        // Registers for ticks so the "time ago" text keeps counting up each second.
        startTimer();
        mTimerViews.put(v, dialog);

        int bgColor = getResources().getColor(R.color.messages_new);
        v.setBackgroundColor(bgColor);

        String timeAgo = null;
        // Elapsed seconds are now in epoch seconds minus the last message time: with now at 1000
        // and a last message at 940, getTimeAgo gets 60. Groups read lastMessage.getCreatedAt,
        // one-to-one rows read dialogUser.lastMessageAt.
        if (dialog.isGroup) {
            timeAgo = TimeUtils.getTimeAgo(
                    getResources(),
                    System.currentTimeMillis() / 1000
                            - dialog.lastMessage.getCreatedAt());
        } else {
            timeAgo = TimeUtils.getTimeAgo(
                    getResources(),
                    System.currentTimeMillis() / 1000
                            - dialog.dialogUser.lastMessageAt);
        }

        holder.tvState.setText(getString(R.string.message_new) + " " + timeAgo);

        holder.ivIcon.setVisibility(View.VISIBLE);
        mImageLoader.loadImage(getResources(), R.drawable.ic_message_new,
                holder.ivIcon);
    }

    private void onNeedReplyState(final ViewHolder holder, final View v,
            final DialogObject dialog) {
        // Seconds left on the own user's reply window, clamped at zero; expiresAt 1000 with now at
        // 990 gives 10. Once it reaches zero the row turns EXPIRED and is drawn as such without
        // being registered for ticks.
        long countDown = 0;
        if (dialog.ownUser != null && dialog.ownUser.expires != null) {
            countDown = dialog.ownUser.expiresAt
                    - System.currentTimeMillis() / 1000;
        }
        countDown = Math.max(0, countDown);

        if (countDown <= 0) {
            dialog.status = DialogStatus.EXPIRED;
            onExpiredState(holder, v, dialog);
        } else {
            startTimer();
            mTimerViews.put(v, dialog);

            // The row colour follows the remaining seconds through DialogUtils.getCountDownColor.
            int color = DialogUtils.getCountDownColor(countDown);
            v.setBackgroundColor(color);

            holder.tvState.setText(R.string.message_answering_opened);
            holder.tvTimeLeft.setVisibility(View.VISIBLE);

            int timerValue;
            // The shown number is read back so the heartbeat animation plays only when the value
            // changes, once per second rather than on every re-bind; empty text gives -1, so the
            // first display always animates.
            if (TextUtils.isEmpty(holder.tvTimeLeft.getText())) {
                timerValue = -1;
            } else {
                timerValue = Integer.valueOf(holder.tvTimeLeft.getText()
                        .toString());
            }

            if (timerValue != countDown) {
                holder.tvTimeLeft.setText(String.valueOf(countDown));
                holder.tvTimeLeft.clearAnimation();
                holder.tvTimeLeft.startAnimation(AnimationUtils.loadAnimation(mActivity, R.anim.heartbeat));
            }
        }
    }

    private void onSentState(final ViewHolder holder, final View v,
            final DialogObject dialog) {
        // Registered for ticks so the "sent ... ago" text stays current.
        startTimer();
        mTimerViews.put(v, dialog);

        int bgColor = getResources().getColor(R.color.messages_sent);
        v.setBackgroundColor(bgColor);

        String timeAgo = TimeUtils.getTimeAgo(
                getResources(),
                System.currentTimeMillis() / 1000
                        - dialog.ownUser.lastMessageAt);
        holder.tvState.setText(getString(R.string.message_sent) + " " + timeAgo);

        holder.ivIcon.setVisibility(View.VISIBLE);
        mImageLoader.loadImage(getResources(), R.drawable.ic_message_sent,
                holder.ivIcon);
    }

    private void onExpiredState(final ViewHolder holder, final View v,
            final DialogObject dialog) {
        int bgColor = getResources().getColor(R.color.messages_expired);
        v.setBackgroundColor(bgColor);
        holder.tvState.setText(R.string.message_not_answered);
        holder.ivIcon.setVisibility(View.VISIBLE);
        mImageLoader.loadImage(getResources(), R.drawable.ic_message_expired,
                holder.ivIcon);

        // showStats is set by onExpiredClicked, so a row whose stats were revealed keeps showing
        // them after being re-bound.
        if (dialog.showStats) {
            showWithoutAnimation(1, holder.vAnimator);
        } else {
            showWithoutAnimation(0, holder.vAnimator);
        }
    }

    /**
     * needWritingActivity starts true and is cleared only by the states that show a fixed icon;
     * every other case, including group rows, ends with the animated dots.
     */
    private void onWasReadState(final ViewHolder holder, final View v,
            final DialogObject dialog) {
        boolean needWritingActivity = true;

        // Groups have no per-user countdown, so they show a generic answering text but still tick.
        if (dialog.isGroup) {
            holder.tvState.setText(R.string.message_somebody_is_answering);
            int bgColor = getResources().getColor(
                    R.color.messages_group_answering);
            v.setBackgroundColor(bgColor);

            startTimer();
            mTimerViews.put(v, dialog);
        } else {
            // Seconds until the other user's deadline, clamped at zero; a null expiresAt counts as
            // zero and turns the row EXPIRED.
            long countdown = 0;
            if (dialog.dialogUser.expiresAt != null) {
                countdown = dialog.dialogUser.expiresAt
                        - System.currentTimeMillis() / 1000;
            }
            countdown = Math.max(0, countdown);

            if (countdown <= 0) {
                dialog.status = DialogStatus.EXPIRED;
                onExpiredState(holder, v, dialog);
                return;
            }

            startTimer();
            mTimerViews.put(v, dialog);

            holder.tvOpponentTime.setVisibility(View.VISIBLE);
            holder.tvOpponentTime.setText(getString(R.string.message_sec,
                    countdown));

            // blend the background colour according to the remaining seconds
            float red = 129f + (46f - 129) * countdown / 100f;
            // Each channel moves linearly with countdown: 0 s gives rgb(129,128,132) and 100 s
            // gives rgb(46,174,230). With 50 s red is 129 - 83*0.5 = 87.5, rounded to 88, green
            // 151 and blue 181.
            float green = 128f + (174f - 128) * countdown / 100f;
            float blue = 132f + (230 - 132) * countdown / 100f;
            int bgColor = Color.rgb(Math.round(red), Math.round(green),
                    Math.round(blue));
            v.setBackgroundColor(bgColor);

            DialogUserStatus dialogUserStatus = dialog.dialogUser.getStatus();
            // The other user's answering step picks the status text; NONE, WAS_READ and CLOSE show
            // the static opened icon, every other step leaves the dots on.
            switch (dialogUserStatus) {
            case NONE:
            case WAS_READ:
                holder.tvState.setText(R.string.message_answering_was_read);

                holder.ivIcon.setVisibility(View.VISIBLE);
                mImageLoader.loadImage(getResources(),
                        R.drawable.ic_message_opened, holder.ivIcon);
                needWritingActivity = false;
                break;

            case CHOOSE_BG:
                holder.tvState.setText(R.string.message_answering_bg);
                break;

            case CHOOSE_OVERLAY:
                holder.tvState.setText(R.string.message_answering_overlay);
                break;

            case DRAW_SOMETHING:
                holder.tvState.setText(R.string.message_answering_draw);
                break;

            case TAKE_PICTURE:
                holder.tvState.setText(R.string.message_answering_picture);
                break;

            case WRITE_TEXT:
                holder.tvState.setText(R.string.message_answering_write);
                break;

            case THINKING:
                holder.tvState.setText(R.string.message_answering_thinking);
                break;

            case SENDING:
                holder.tvState.setText(R.string.message_answering_sending);
                break;

            case CLOSE:
                holder.tvState.setText(R.string.message_answering_close);

                holder.ivIcon.setVisibility(View.VISIBLE);
                mImageLoader.loadImage(getResources(),
                        R.drawable.ic_message_opened, holder.ivIcon);
                needWritingActivity = false;
                break;
            }
        }

        if (needWritingActivity) {
            holder.ivIcon.setVisibility(View.VISIBLE);
            holder.ivIcon.setImageResource(R.drawable.animated_dots);
        }
    }

    private void onTimeIsUp(final ViewHolder holder, final View v,
            final DialogObject dialog) {
        int bgColor = getResources().getColor(R.color.messages_time_is_up);
        v.setBackgroundColor(bgColor);
        holder.tvState.setText(R.string.message_group_not_answered);
        holder.ivIcon.setVisibility(View.VISIBLE);
        mImageLoader.loadImage(getResources(), R.drawable.ic_group_lost,
                holder.ivIcon);
    }

    private void onNoneState(final ViewHolder holder, final View v,
            final DialogObject dialog) {

    }

    /**
     * Resources and strings always come from the activity given to the constructor.
     */
    private Resources getResources() {
        return mActivity.getResources();
    }

    private String getString(int resId) {
        return getResources().getString(resId);
    }

    private String getString(int resId, Object... args) {
        return getResources().getString(resId, args);
    }

    public class ViewHolder {
        public TextView tvName;
        public TextView tvState;
        public TextView tvOpponentTime;
        public CacheableImageView ivOnline;
        public ProgressBar progressBar;

        public CacheableImageView ivIcon;
        public TextView tvTimeLeft;

        public View bRetry;
        public CacheableImageView ivRetry;

        public View vGutterTop;
        public View vGutterBottom;

        // alive stats values
        public ViewAnimator vAnimator;
        public View vDefaultFrame;
        public View vExpiredStats;
        public TextView tvDuration;
        public TextView tvMessageCount;
        
        /**
         * Measured height saved by collapse and restored when the collapse ends, so a recycled
         * view does not stay at height 0.
         */
        public int initialHeight;
    }

    /**
     * Receives a retry tap with the cache key and request stored when the dialog failed.
     */
    public interface RetryListener {
        public void onRetry(@NotNull DialogObject dialog,
                @NotNull String cacheKey, @NotNull MessageRequest resend);
    }

    @Override
    public Object[] getSections() {
        // A single null section to which every position maps, so fast-scroll sees one section for
        // the whole list.
        return new Object[1];
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        return 0;
    }

    @Override
    public int getSectionForPosition(int position) {
        return 0;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, final View view, int position,
            long id) {
        // check status -> do appropriate action
        final DialogObject dialog = getItem(position);

        // Rows with an opened conversation go to the dialog screen, EXPIRED rows reveal their
        // stats, and any other status ignores the tap.
        switch (dialog.status) {
        case RECEIVED:
        case NEED_REPLY:
        case SENT:
        case WAS_READ:
        case TIME_IS_UP:
            openDialog(dialog);
            break;

        case EXPIRED:
            onExpiredClicked(view, dialog, position);
            break;
        }
    }

    /**
     * Acts only on the first tap: showStats is set before the animated showNext so later binds
     * keep the stats frame, the count and alive time are filled, and the row is queued for
     * deletion.
     */
    private void onExpiredClicked(final View view, final DialogObject dialog,
            final int position) {

        ViewHolder holder = (ViewHolder) view.getTag();
        if (!dialog.showStats) {
            dialog.showStats = true;
            holder.vAnimator.showNext();

            holder.tvMessageCount.setText(String.valueOf(dialog.messageCount));
            holder.tvDuration.setText(TimeUtils.dialogAliveTime(
                    dialog.createdAt, dialog.updatedAt));

            scheduleDeleteAnimation(view, position);
        }
    }

    /**
     * The dialog, not the position, is captured because rows can shift in the three seconds before
     * the runnable runs.
     */
    private void scheduleDeleteAnimation(final View view, final int position) {
        final DialogObject dialog = getItem(position);
        mPositionsToDelete.put(dialog, view);

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // the position can change meanwhile, so the dialog is passed
                deleteItemWithAnimation(dialog);
            }
        }, DELETE_DURATION);
    }

    /**
     * Without a recorded view, or while the activity is finishing, there is nothing to animate, so
     * the dialog is removed at once if still listed. Otherwise the recorded view collapses and the
     * listener finishes the removal.
     */
    private void deleteItemWithAnimation(final DialogObject dialog) {
        final int position = mDialogs.indexOf(dialog);
        Log.v(TAG, "deleteItemWithAnimation: " + position + " for dialog: "
                + dialog);

        if (mActivity.isFinishing() || mPositionsToDelete.get(dialog) == null) {
            // this method must remove the item from its position at the end
            if (position >= 0) {
                mDialogs.remove(position);
                notifyDataSetChanged();
            }            
            return;
        }

        final View view = mPositionsToDelete.get(dialog);

        Animation.AnimationListener animationListener = new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            // Position and view are read again because the list and the recycled views may have
            // changed during the collapse.
            public void onAnimationEnd(Animation animation) {
            	final int position = mDialogs.indexOf(dialog);
            	final View view = mPositionsToDelete.get(dialog);
            	
                if(view!=null) {
                	ViewHolder holder = (ViewHolder) view.getTag();
                    // The collapsed view will be recycled for other rows, so its saved height is
                    // restored before the list is rebuilt.
                    view.getLayoutParams().height = holder.initialHeight;
                    view.requestLayout();                    
                    view.invalidate();
                }
                
                // A list replaced meanwhile may no longer hold the dialog.
                if (position >= 0) {
                    DialogObject removedDialog = mDialogs.remove(position);
                    notifyDataSetChanged();
                    // The server delete uses the removed dialog's oid, not the id used for
                    // matching rows elsewhere.
                    requestDeleteDialog(removedDialog.oid);
                }
            }
        };
     
        collapse(view, animationListener);
    }

    /**
     * Shrinks the row's layout height linearly to zero over ANIMATION_DURATION: with a 120 px row
     * and interpolatedTime 0.25 the height is 120 - 30 = 90. The final frame sets exactly 0 to
     * avoid rounding leftovers.
     */
    private void collapse(final View v, Animation.AnimationListener listener) {
        final int initialHeight = v.getMeasuredHeight();
        ViewHolder holder = (ViewHolder) v.getTag();
        holder.initialHeight = initialHeight;

        Animation anim = new Animation() {

            @Override
            protected void applyTransformation(float interpolatedTime,
                    Transformation t) {
                if (interpolatedTime == 1) {
                    v.getLayoutParams().height = 0;
                    v.requestLayout();
                } else {
                    v.getLayoutParams().height = initialHeight
                            - (int) (initialHeight * interpolatedTime);
                    v.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                // Tells the framework that the animation changes the view's bounds, since it
                // rewrites the layout height on each frame.
                return true;
            }
        };

        if (listener != null) {
            anim.setAnimationListener(listener);
        }
        anim.setDuration(ANIMATION_DURATION);
        v.startAnimation(anim);
    }

    /**
     * Runs the delete through the activity's SpiceManager with a listener tied to the activity.
     */
    private void requestDeleteDialog(String dialogOid) {
        SpiceManager manager = mActivity.getSpiceManager();
        DeleteDialogRequest request = new DeleteDialogRequest(dialogOid);
        DeleteDialogRequestListener listener = new DeleteDialogRequestListener(
                mActivity);
        manager.execute(request, listener);
    }

    private class DeleteDialogRequestListener extends
            BaseRequestListener<OkResponse> {
        public DeleteDialogRequestListener(BaseActivity baseActivity) {
            super(baseActivity);
        }

        @Override
        public void onRequestSuccess(OkResponse okResponse) {
        }

        @Override
        public boolean handleError(HipeException error) {
            return false;
        }
    }

    private void openDialog(DialogObject dialog) {
        Intent intent = Intents.openDialog(mActivity, dialog);
        mActivity.startActivity(intent);
    }

    /**
     * Posts a tick one second ahead only when none is pending, so many registering rows still
     * share one tick.
     */
    private void startTimer() {
        if (mTimer == null) {
            mTimer = new Timer();
            mHandler.postDelayed(mTimer, SECOND);
        }
    }

    private class Timer implements Runnable {

        @Override
        public void run() {
            // mTimer is cleared before redrawing so that the updateView calls below can post the
            // next tick; the ticking continues only while some row still registers.
            mTimer = null;
            onTimerInterrupted();
        }
    }

    private void onTimerInterrupted() {
        // No redraws once the activity is finishing, which also ends the chain of ticks; views
        // whose dialog has left the list are skipped.
        if (!mActivity.isFinishing()) {
            for (Map.Entry<View, DialogObject> e : mTimerViews.entrySet()) {
                View v = e.getKey();
                DialogObject dialog = e.getValue();
                int position = mDialogs.indexOf(dialog);

                if (position != -1) {
                    updateView(position, v);
                }
            }
        }
    }

    /**
     * Pairs the cache key with the message request kept for a failed dialog.
     */
    private class RetryHelper {
        public String mCacheKey;
        public MessageRequest mMessageRequest;

        RetryHelper(String cacheKey, MessageRequest request) {
            mCacheKey = cacheKey;
            mMessageRequest = request;
        }
    }

    /**
     * Without a listener the tap does nothing; otherwise the dialog's stored key and request are
     * passed on.
     */
    private void retrySending(DialogObject dialog) {
    	if(mRetryListener!=null) {
    		RetryHelper helper = mRetryHelpers.get(dialog);
    		mRetryListener.onRetry(dialog, helper.mCacheKey, helper.mMessageRequest);
    	}
    }
}
