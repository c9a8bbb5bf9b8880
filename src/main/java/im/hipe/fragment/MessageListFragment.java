/*
 * Shows one dialog's messages in a vertical pager that ends with a compose page, and keeps the
 * action button, close badge, arrows, user-name strip and state label in step with the page shown
 * and the dialog's deadlines. onCreateView builds the views and registers both receivers;
 * onViewCreated then calls updateView, which reads the friends and dialog from the hosting
 * MessageListActivity and starts a GetMessageListRequest whose result lands in onMessageListGot.
 * Page changes run through onPageSelected into onComposeSelected or onMessageSelected, while
 * dialog changes arrive through the DialogObserver callbacks and local broadcasts. A single
 * CountDownTimer in mTimer re-runs updateActionButton every second while a deadline runs, and
 * onDestroy unregisters the receivers and cancels it.
 */
package im.hipe.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.aretha.slidemenu.SlideMenu;
import com.fenteren.imageControl.CacheableImageView;
import com.fenteren.libraries.view.animation.AnimUtils;

import im.hipe.Constants;
import im.hipe.Intents;
import im.hipe.R;
import im.hipe.Storage;
import im.hipe.activity.BaseActivity;
import im.hipe.activity.MessageListActivity;
import im.hipe.adapter.MessagesAdapter;
import im.hipe.model.DialogObject;
import im.hipe.model.DialogStatus;
import im.hipe.model.DialogUser;
import im.hipe.model.DialogUserStatus;
import im.hipe.model.Friend;
import im.hipe.model.HipeException;
import im.hipe.model.Message;
import im.hipe.model.MessageList;
import im.hipe.request.BaseRequestListener;
import im.hipe.request.GetMessageListRequest;
import im.hipe.service.EventBroadcastReceiver;
import im.hipe.utils.DialogUtils;
import im.hipe.view.MessagesViewPager;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

public class MessageListFragment extends ParentFragment implements EventBroadcastReceiver.DialogObserver,
        ViewPager.OnPageChangeListener {

    private static final String TAG = "hipe.MessageListFragment";

    private static final boolean DEBUG = false;

    private static final boolean TESTING_MESSAGES = false;

    /**
     * Milliseconds the user-name strip stays up before HideUserNamesAction fades it; each
     * showUserNames call restarts this wait.
     */
    private static final int HIDE_USER_NAMES_DELAY = 3000;

    private View lMainControls;

    private SlideMenu mSlideMenu;

    private MessagesViewPager vpVertical;

    private View bClose;

    private View bAction;

    private TextView tvAction;

    private View lAdditionAction;

    private TextView tvAdditionAction;

    private ImageView ivAdditionAction;

    private TextView tvClose;

    private View bNewMessage;

    private View bNewMessageUp;

    private TextView tvState;

    private View lUserNames;

    private TextView tvGroupUserName;

    private TextView tvForwardUserName;

    private TextView tvTimeLeft;

    private Resources res;

    private MessagesAdapter mAdapter;

    private ArrayList<Friend> mFriends;

    private DialogObject mDialog;

    /**
     * Index of the page the pager shows, kept by updateView and onPageSelected; most controls
     * compare it with the adapter's count and compose position.
     */
    private int mCurrentPosition;

    private EventBroadcastReceiver mEventReceiver;

    private Receiver mReceiver;

    /**
     * Set when messages the user has not seen are known to exist; onNewMessage turns it into a
     * new-message button and clears it, and reaching the page before compose clears it too.
     */
    private boolean mHasNewMessage = false;

    /**
     * The one running countdown, or null; startTimer creates a timer only while this is null, and
     * stopTimer and Timer.onFinish reset it.
     */
    private Timer mTimer;

    private View vTimeIsUp;

    private CacheableImageView ivBg;

    private View ivMessagePrev;

    private View ivMessageNext;

    private TextView tvAddContact;

    private Handler mHandler;

    private TextView tvForwardedFrom;

    /**
     * One shared instance, so removeCallbacks in showUserNames can cancel the hide still pending
     * from an earlier call.
     */
    private HideUserNamesAction mHideUserNamesAction;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created here in onCreate, before any view exists, so showUserNames always has a handler
        // to post to.
        mHandler = new Handler();
        mHideUserNamesAction = new HideUserNamesAction();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Cached on attach and read by showUserNames, onMessageSelected, updateNewDialogCount and
        // the deadline code.
        res = getResources();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.slide_menu_lay, container, false);

        mSlideMenu = (SlideMenu) v.findViewById(R.id.slideMenu);
        // Both layouts are attached inside the SlideMenu; the share menu frame is filled later by
        // initMenu.
        inflater.inflate(R.layout.messages_base_lay, mSlideMenu, true);
        inflater.inflate(R.layout.share_menu_frame, mSlideMenu, true);

        ivBg = (CacheableImageView) v.findViewById(R.id.ivMessageBg);
        ivBg.setImageResource(R.drawable.bg_welcome);

        ivMessagePrev = v.findViewById(R.id.ivMessagePrev);
        ivMessageNext = v.findViewById(R.id.ivMessageNext);

        lMainControls = v.findViewById(R.id.lMainControls);

        bClose = v.findViewById(R.id.bClose);

        bClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

        tvClose = (TextView) v.findViewById(R.id.tvClose);
        tvTimeLeft = (TextView) v.findViewById(R.id.tvTimeLeft);

        tvAction = (TextView) v.findViewById(R.id.tvAction);
        bAction = v.findViewById(R.id.bAction);
        bAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onActionClicked();
            }
        });

        lAdditionAction = v.findViewById(R.id.lAdditionAction);
        lAdditionAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAdditionActionClicked();
            }
        });

        tvAdditionAction = (TextView) v.findViewById(R.id.tvAdditionAction);
        ivAdditionAction = (ImageView) v.findViewById(R.id.ivAdditionAction);

        tvState = (TextView) v.findViewById(R.id.tvState);
        tvState.setVisibility(View.GONE);

        tvAddContact = (TextView) v.findViewById(R.id.tvAddContact);
        tvAddContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addContact();
            }
        });
        tvAddContact.setVisibility(View.GONE);

        bNewMessage = v.findViewById(R.id.lNewMessage);
        bNewMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNewMessageClicked();
            }
        });
        bNewMessage.setVisibility(View.GONE);

        bNewMessageUp = v.findViewById(R.id.lNewMessageUp);
        bNewMessageUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNewMessageClicked();
            }
        });
        bNewMessageUp.setVisibility(View.GONE);

        lUserNames = v.findViewById(R.id.lUserNames);
        tvGroupUserName = (TextView) v.findViewById(R.id.tvMessageUserName);
        tvForwardedFrom = (TextView) v.findViewById(R.id.tvForwardedFrom);
        tvForwardUserName = (TextView) v.findViewById(R.id.tvForwardUserName);
        lUserNames.setVisibility(View.GONE);

        vTimeIsUp = v.findViewById(R.id.lTimeIsUp);

        View bYes = v.findViewById(R.id.bTimeIsUpYes);
        bYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTimeIsUpYes();
            }
        });

        View bNo = v.findViewById(R.id.bTimeIsUpNo);
        bNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTimeIsUpNo();
            }
        });

        vTimeIsUp.setVisibility(View.GONE);

        vpVertical = (MessagesViewPager) v.findViewById(R.id.vpMessages);

        // The child fragment manager keeps the page fragments nested in this fragment's lifecycle.
        mAdapter = new MessagesAdapter(getChildFragmentManager());

        vpVertical.setAdapter(mAdapter);
        // Page changes from the pager go to mAdapter; this fragment is registered with the adapter
        // through setListener below, not with the pager.
        vpVertical.setOnPageChangeListener(mAdapter);

        mAdapter.setListener(this);

        // Delivers onNewDialog and onDialogUpdated to this fragment until onDestroy unregisters
        // it.
        mEventReceiver = new EventBroadcastReceiver(getActivity());
        mEventReceiver.setDialogObserver(this);
        mEventReceiver.register();

        registerReceiver();

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The share menu is added before updateView, which sets whether the SlideMenu is enabled
        // for the first page.
        initMenu();

        updateView();
    }

    private void initMenu() {
        FragmentManager fm = getChildFragmentManager();
        Fragment menuFragment = new ShareMenuFragment();
        fm.beginTransaction().add(R.id.shareFrame, menuFragment).commit();
    }

    private void updateView() {
        // Runs on view creation and again on ACTION_ON_NEW_INTENT, so a new intent to the activity
        // reloads the dialog shown here.
        mFriends = getMessageListActivity().getFriends();

        mDialog = getMessageListActivity().getDialog();
        if (mDialog != null) {
            requestGetMessages();

            long dialogUserId = mDialog.dialogUser.id;
            // The add-contact link is shown only when the other user is not a friend.
            if (Storage.instance.isFriend(dialogUserId)) {
                tvAddContact.setVisibility(View.GONE);
            } else {
                tvAddContact.setVisibility(View.VISIBLE);
            }

            // For group dialogs the extra button shows the member count with a user icon and opens
            // the member list when tapped.
            if (mDialog.isGroup) {
                lAdditionAction.setVisibility(View.VISIBLE);
                int userCount = mDialog.users.size();
                tvAdditionAction.setText(String.valueOf(userCount));
                ivAdditionAction.setImageResource(R.drawable.ic_user_white);
            } else {
                lAdditionAction.setVisibility(View.GONE);
            }
        } else {
            lAdditionAction.setVisibility(View.GONE);
        }

        // count - 2 is the spot this class treats as the last message, the same test as
        // isCurrentPositionLastMessage. With 5 pages it is 3. It is clamped to 0 when there are
        // fewer than 2 pages.
        mCurrentPosition = mAdapter.getCount() - 2;
        if (mCurrentPosition < 0) {
            mCurrentPosition = 0;
        }
        vpVertical.setCurrentItem(mCurrentPosition, false);
        // On a message page that message becomes the activity's current one and the slide menu is
        // enabled; on the compose page there is no current message and the menu stays disabled.
        if (mCurrentPosition != mAdapter.getComposePosition()) {
            Message message = mAdapter.getMessages().get(mCurrentPosition);

            getMessageListActivity().setCurrentMessage(message);

            onMessageSelected(message);

            setMenuEnabled(true);
        } else {
            getMessageListActivity().setCurrentMessage(null);

            setMenuEnabled(false);
        }

        // These three refreshes depend on mCurrentPosition, so they run only after the position
        // has been chosen above.
        updateActionButton();
        updateNewDialogCount();
        updateArrows();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public boolean onBackPressed() {
        // The back press counts as handled exactly when the adapter says so.
        return mAdapter.onBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregisters the local receiver, then the event receiver, then cancels any countdown, so
        // no callback reaches this fragment after it is destroyed.
        unregisterReceiver();

        if (mEventReceiver != null) {
            mEventReceiver.unregister();
            mEventReceiver = null;
        }

        stopTimer();
    }

    private void registerReceiver() {
        // Listens only for in-process broadcasts through LocalBroadcastManager; each action added
        // here has a case in Receiver.onReceive.
        mReceiver = new Receiver();

        final IntentFilter filter = new IntentFilter();
        filter.addAction(MessageListActivity.ACTION_ON_NEW_INTENT);
        filter.addAction(MessageListActivity.ACTION_ENABLE_ACTION_BUTTON);
        filter.addAction(MessageListActivity.ACTION_ENABLE_VERTICAL_SCROLLING);
        filter.addAction(MessageListActivity.ACTION_SHOW_MAIN_CONTROLS);
        filter.addAction(MessageListActivity.ACTION_HIDE_MAIN_CONTROLS);
        filter.addAction(MessageListActivity.ACTION_SET_DISALLOW_INTERCEPT);
        filter.addAction(MessageListActivity.ACTION_OPEN_MENU);
        filter.addAction(MessageListActivity.ACTION_CLOSE_MENU);
        filter.addAction(MessageListActivity.ACTION_ASK);

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mReceiver, filter);
    }

    private void unregisterReceiver() {
        if (mReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

    private void requestGetMessages() {
        // The pager is hidden before the null check, so it stays hidden until a message list
        // arrives in onMessageListGot.
        vpVertical.setVisibility(View.GONE);

        if (mDialog == null) {
            return;
        }

        // The progress shown here is hidden again at the start of onMessageListGot.
        getMessageListActivity().showProgress();

        GetMessageListRequest request = new GetMessageListRequest(mDialog.oid);
        GetMessageListRequestListener listener = new GetMessageListRequestListener(getMessageListActivity());

        // Executed by the activity's getSpiceManager(); on success the listener hands the list to
        // onMessageListGot.
        getMessageListActivity().getSpiceManager().execute(request, listener);
    }

    private void onMessageListGot(ArrayList<Message> messages) {
        getMessageListActivity().hideProgress();

        vpVertical.setVisibility(View.VISIBLE);

        mAdapter.setMessages(messages);

        // Starts from the same last-message spot as updateView and never goes below 0.
        int newPosition = Math.max(0, mAdapter.getCount() - 2);

        // Walk back over unread messages from other users to the first one of them
        Message message;
        // Walks back over unread messages from other users to the first one. Example with count 6:
        // start at 4; message 3 unread moves to 2, message 2 read or own gives 3, and 3 < 4 sets
        // mHasNewMessage. The message at the start spot is never tested, and if every message down
        // to index 0 qualifies the loop ends at 0 without setting the flag.
        while (newPosition > 0) {
            newPosition--;
            message = messages.get(newPosition);
            // A message counts as unread when it comes from another user and was created at or
            // after the own user's lastActivityAt.
            if (message.getUserId() != mDialog.ownUser.id && message.getCreatedAt() >= mDialog.ownUser.lastActivityAt) {
                continue;
            }

            newPosition++;

            if (newPosition < mAdapter.getCount() - 2) {
                mHasNewMessage = true;
            }

            break;
        }

        // When the pager already sits at the target, setting the same item fires no page change,
        // so onPageSelected is called directly to refresh the controls.
        if (mCurrentPosition == newPosition) {
            onPageSelected(newPosition);
        } else {
            vpVertical.setCurrentItem(newPosition, false);
        }

        // Also covers a flag set earlier by onDialogUpdated before it asked for a reload.
        if (mHasNewMessage) {
            onNewMessage();
        }
    }

    private void closeMenu() {
        mSlideMenu.close(true);
    }

    private void openMenu() {
        mSlideMenu.open(true, true);
    }

    public void hideMainControls() {
        lMainControls.setVisibility(View.GONE);
    }

    public void showMainControls() {
        lMainControls.setVisibility(View.VISIBLE);
    }

    /**
     * Sends the CLOSE status to the other side before the activity finishes.
     */
    private void close() {
        getMessageListActivity().trySendStatus(DialogUserStatus.CLOSE);

        getActivity().finish();
    }

    public void setViewPagerScrolling(boolean enable) {
        // Turns touch scrolling of the pager on or off, driven by
        // ACTION_ENABLE_VERTICAL_SCROLLING.
        vpVertical.setTouchable(enable);
    }

    public void setDisallowIntercept(boolean disallowIntercept) {
        vpVertical.requestDisallowInterceptTouchEvent(disallowIntercept);
    }

    private void setMenuEnabled(boolean enable) {
        mSlideMenu.setEnabled(enable);
    }

    private void onActionClicked() {
        // On the compose page the adapter handles the tap; on any message page the tap moves to
        // the compose page, with animation, to reply.
        if (mAdapter.getPageType(mCurrentPosition) == MessagesAdapter.PageType.COMPOSE) {
            mAdapter.onActionClicked();
        } else {
            vpVertical.setCurrentItem(mAdapter.getComposePosition(), true);
        }
    }

    private void onAdditionActionClicked() {
        Intent intent = Intents.showGroupUserList(getActivity(), mDialog);
        startActivity(intent);

        getActivity().overridePendingTransition(android.R.anim.fade_in, 0);
    }

    private void addContact() {
        final DialogUser dialogUser = mDialog.dialogUser;
        final long userId = dialogUser.id;

        Intent intent = Intents.showAddContact(getActivity(), userId);
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

        // The link is hidden at once; updateView shows it again if the user is still not a friend
        // when the view reloads.
        tvAddContact.setVisibility(View.GONE);
    }

    private void onNewMessageClicked() {
        // Jumps to the page just before compose, clamped to 0 when there is no such page.
        int newMessagePosition = mAdapter.getComposePosition() - 1;
        if (newMessagePosition < 0) {
            newMessagePosition = 0;
        }

        vpVertical.setCurrentItem(newMessagePosition, true);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // The compose branch disables the menu, hides the name strip and clears the current
        // message; the message branch enables the menu and makes that message current.
        mCurrentPosition = position;

        if (mAdapter.getPageType(mCurrentPosition) == MessagesAdapter.PageType.COMPOSE) {
            setMenuEnabled(false);

            onComposeSelected();
            getMessageListActivity().setCurrentMessage(null);

            hideUserNames();
        } else {
            setMenuEnabled(true);

            Message message = mAdapter.getMessages().get(position);
            onMessageSelected(message);
            getMessageListActivity().setCurrentMessage(message);
        }

        updateArrows();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    private boolean isCurrentPositionLastMessage() {
        // With count 5, positions 3 and 4 both count as last, so the next arrow is hidden on both.
        return mCurrentPosition >= mAdapter.getCount() - 2;
    }

    private boolean isCurrentPositionFirst() {
        return mCurrentPosition == 0;
    }

    private void updateArrows() {
        // The previous arrow is hidden on the first page and on the compose page; the next arrow
        // is hidden from count - 2 on.
        ivMessagePrev.setVisibility((!isCurrentPositionFirst() && mAdapter.getComposePosition() != mCurrentPosition)
                ? View.VISIBLE : View.GONE);
        ivMessageNext.setVisibility(!isCurrentPositionLastMessage() ? View.VISIBLE : View.GONE);
    }

    public void setEnabledActionButton(boolean isEnabled) {
        // Enabled state and text colour change together: white when enabled, translucent white
        // when not.
        tvAction.setEnabled(isEnabled);
        if (isEnabled) {
            tvAction.setTextColor(getResources().getColor(R.color.white));
        } else {
            tvAction.setTextColor(getResources().getColor(R.color.white_translucent));
        }
    }

    public DialogObject getDialog() {
        return mDialog;
    }

    public ArrayList<Friend> getFriends() {
        return mFriends;
    }

    public void startVideo() {
        mAdapter.startVideo();
    }

    public void stopVideo() {
        mAdapter.stopVideo();
    }

    private void onComposeSelected() {
        // Horizontal scrolling in the activity is allowed only while the compose page shows;
        // onMessageSelected turns it off again.
        setHorizontalScroll(true);

        // A dialog whose time is up keeps the locked button; otherwise the button reads send and
        // is enabled only when the compose content is not empty.
        if (mDialog != null && mDialog.status == DialogStatus.TIME_IS_UP) {
            showTimeIsUp();
        } else {
            tvAction.setText(R.string.send);
            setEnabledActionButton(mAdapter.hasComposeNotEmptyContent());
        }

        lAdditionAction.setVisibility(View.GONE);

        // Every arrival on the compose page sends the THINKING status again.
        getMessageListActivity().trySendStatus(DialogUserStatus.THINKING);
    }

    private void onMessageSelected(@NotNull Message message) {
        setHorizontalScroll(false);

        if (mDialog != null && mDialog.status == DialogStatus.TIME_IS_UP) {
            showTimeIsUp();
        } else {
            tvAction.setText(R.string.reply);
            setEnabledActionButton(true);
        }

        if (mDialog != null && mDialog.isGroup) {
            // The group button comes back here because onComposeSelected hid it.
            lAdditionAction.setVisibility(View.VISIBLE);
        }

        final long myUid = Storage.instance.getMyUid();
        // The sender's name is shown for group dialogs or dialogs with more than two users, and
        // never on the user's own messages. Example: a non-group dialog with 3 users and a message
        // from another user shows the name.
        final boolean showGroupUserName = (mDialog.isGroup || mDialog.users.size() > 2)
                && message.getUserId() != myUid;

        // showUserNames throws when both names are null; this branch reaches it only when at least
        // one of them is set.
        if (message.getForwardUser() == null && !showGroupUserName) {
            hideUserNames();
        } else {
            final String forwardUserName = message.getForwardUser() == null ? null : message.getForwardUser().name;
            final String groupUserName;
            if (showGroupUserName) {
                // Senders who are not friends get a generic string in place of a name.
                if (Storage.instance.isFriend(message.getUserId())) {
                    groupUserName = Storage.instance.getFriendName(message.getUserId());
                } else {
                    groupUserName = res.getString(R.string.message_mysterious_user);
                }
            } else {
                groupUserName = null;
            }

            showUserNames(groupUserName, forwardUserName);
        }

        // Reaching the page before compose counts as reading the newest message: the new-message
        // buttons go, the close label returns, and the adapter is asked to send the read status
        // for this page.
        if (mCurrentPosition == mAdapter.getComposePosition() - 1) {
            if (bNewMessage.getVisibility() == View.VISIBLE || bNewMessageUp.getVisibility() == View.VISIBLE) {
                mHasNewMessage = false;
                bNewMessage.setVisibility(View.GONE);
                bNewMessageUp.setVisibility(View.GONE);
                tvClose.setVisibility(View.VISIBLE);
            }

            mAdapter.trySendStatusWasRead(mCurrentPosition);
        }
    }

    private void setHorizontalScroll(boolean enable) {
        // Horizontal scrolling is handled by the activity, so the request travels as a local
        // broadcast carrying the enable flag.
        Intent intent = new Intent(MessageListActivity.ACTION_ENABLE_HORIZONTAL_SCROLLING);
        intent.putExtra(MessageListActivity.EXTRA_ENABLE_SCROLLING, enable);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    private void onNewMessage() {
        // Cleared first, so one arrival produces one button. Below count - 1 the down button
        // shows; otherwise the up button shows in place of the close label.
        mHasNewMessage = false;

        if (mCurrentPosition < mAdapter.getCount() - 1) {
            bNewMessage.setVisibility(View.VISIBLE);
        } else {
            bNewMessageUp.setVisibility(View.VISIBLE);
            tvClose.setVisibility(View.GONE);
        }
    }

    /**
     * Locks the action button: time-up text, hidden seconds, time-up colour, disabled, and a CLOSE
     * status sent on every call.
     */
    private void showTimeIsUp() {
        tvAction.setText(R.string.compose_time_is_up1);
        tvTimeLeft.setVisibility(View.GONE);

        bAction.setBackgroundColor(getResources().getColor(R.color.compose_time_is_up));

        setEnabledActionButton(false);

        getMessageListActivity().trySendStatus(DialogUserStatus.CLOSE);
    }

    private void showDialogExpired() {
        // Shows the overlay whose yes button only dismisses it and whose no button finishes the
        // activity; setFilterTouchesWhenObscured makes it drop touches while another window covers
        // it.
        vTimeIsUp.setVisibility(View.VISIBLE);
        vTimeIsUp.setFilterTouchesWhenObscured(true);
    }

    private void onTimeIsUpYes() {
        vTimeIsUp.setVisibility(View.GONE);
    }

    private void onTimeIsUpNo() {
        getMessageListActivity().finish();
    }

    private void updateNewDialogCount() {
        int newDialogCount = Storage.instance.getNewDialogCount();

        // The dialog on screen is not counted when its status is RECEIVED. Example: 3 new dialogs
        // with this one RECEIVED gives a badge of 2.
        if (mDialog != null && mDialog.status == DialogStatus.RECEIVED) {
            newDialogCount--;
        }

        // At zero or below the badge becomes the plain close icon on a transparent background;
        // otherwise it shows the number on the badge colour with no icon.
        if (newDialogCount <= 0) {
            bClose.setBackgroundColor(Color.TRANSPARENT);

            tvClose.setText("");
            tvClose.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_dialog_close, 0, 0, 0);
        } else {
            bClose.setBackgroundColor(res.getColor(R.color.compose_new_dialog_count));

            tvClose.setText(String.valueOf(newDialogCount));
            tvClose.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
    }

    private void updateDialogUserStateView() {
        // The label is hidden with no dialog, for groups, for expired or time-up dialogs, and when
        // the other user's status is NONE; groups still get their deadline checked through
        // startTimeForGroupDialogUser.
        if (mDialog == null
                || mDialog.isGroup
                || mDialog.status == DialogStatus.EXPIRED
                || mDialog.status == DialogStatus.TIME_IS_UP
                || (mDialog.dialogUser != null && mDialog.dialogUser.getStatus() == DialogUserStatus.NONE)) {
            tvState.setVisibility(View.GONE);

            if (mDialog != null && mDialog.isGroup) {
                startTimeForGroupDialogUser();
            }
        } else {
            tvState.setVisibility(View.VISIBLE);

            DialogUserStatus dialogUserStatus = mDialog.dialogUser.getStatus();

            int statusTextId = DialogUtils.getStatusTextId(dialogUserStatus);

            Long expires;
            if (mDialog.dialogUser.expiresAt != null) {
                // expiresAt is compared with seconds since the epoch, so the result is seconds
                // left. Example: expiresAt 1000 at now 940 gives 60 and the label reads status
                // text then (60).
                expires = mDialog.dialogUser.expiresAt - (System.currentTimeMillis() / 1000);
            } else {
                expires = null;
            }

            // No deadline, or a difference of exactly -1, shows the status text alone with no
            // count.
            if (expires == null || expires == -1) {
                tvState.setText(statusTextId);
            } else {
                long countDown = Math.max(0, expires);

                String statusText = String.format("%s (%d)", res.getString(statusTextId), countDown);
                tvState.setText(statusText);

                // At zero only an expired dialog shows the overlay and sends the expiry event; a
                // running count starts the timer when none runs.
                if (countDown <= 0) {
                    if (mDialog.status == DialogStatus.EXPIRED) {
                        showDialogExpired();
                        onDialogExpired();
                    }
                } else {
                    startTimer(countDown);
                }
            }
        }
    }

    /**
     * Same deadline arithmetic as updateDialogUserStateView for group dialogs, which have no state
     * label.
     */
    private void startTimeForGroupDialogUser() {
        if (mDialog != null) {
            Long expires;
            if (mDialog.dialogUser.expiresAt != null) {
                expires = mDialog.dialogUser.expiresAt - (System.currentTimeMillis() / 1000);
            } else {
                expires = null;
            }

            if (expires == null || expires == -1) {
                return;
            }

            long countDown = Math.max(0, expires);

            if (countDown <= 0) {
                if (mDialog.status == DialogStatus.EXPIRED) {
                    showDialogExpired();
                    onDialogExpired();
                }
            } else {
                startTimer(countDown);
            }
        }
    }

    private void updateActionButton() {
        if (mDialog != null) {
            // Lets the dialog recompute its own liveness and status before any of the views below
            // read mDialog.status.
            mDialog.checkIsAlive();
            mDialog.updateStatus();
        }

        updateDialogUserStateView();

        // A null own-user expires means no running deadline: the seconds are hidden and the button
        // gets its send colour.
        if (mDialog == null || mDialog.ownUser == null || mDialog.ownUser.expires == null) {
            tvTimeLeft.setVisibility(View.GONE);
            bAction.setBackgroundColor(res.getColor(R.color.compose_action_bg_send));
        } else if (mDialog.status == DialogStatus.TIME_IS_UP) {
            showTimeIsUp();
        } else {
            // Seconds left on the own user's deadline, never below 0.
            long countDown = Math.max(0, mDialog.ownUser.expiresAt - System.currentTimeMillis() / 1000);

            tvTimeLeft.setVisibility(View.VISIBLE);

            // The text is rewritten only when the shown second differs.
            if (countDown != Long.valueOf(tvTimeLeft.getText().toString())) {
                tvTimeLeft.setText(String.valueOf(countDown));
            }

            if (countDown <= 0) {
                // Clearing expires sends later calls to the first branch, so expiry or time-up is
                // handled once for this deadline.
                mDialog.ownUser.expires = null;
                if (mDialog.status == DialogStatus.EXPIRED) {
                    showDialogExpired();
                    onDialogExpired();
                } else {
                    showTimeIsUp();
                    onDialogTimeIsUp();
                }
            } else {
                // The button colour follows the remaining seconds through
                // DialogUtils.getCountDownColor.
                bAction.setBackgroundColor(DialogUtils.getCountDownColor(countDown));

                startTimer(countDown);
            }
        }
    }

    private void startTimer(long countDown) {
        if (mTimer == null) {
            // Lasts 5 seconds beyond the deadline and ticks every second. Example: countDown 10
            // gives 15000 ms. A call while a timer runs is ignored.
            mTimer = new Timer(countDown * 1000 + 5000, 1000);
            mTimer.start();
        }
    }

    private void onDialogExpired() {
        // The broadcast goes out only while a timer is set, and stopTimer clears it, so each
        // countdown yields at most one expiry broadcast.
        if (mTimer != null) {
            stopTimer();

            Intent intent = new Intent(Constants.ACTION_DIALOG_EXPIRED);
            intent.putExtra(Constants.EXTRA_DIALOG_OID, mDialog.oid);
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        }
    }

    private void onDialogTimeIsUp() {
        // Same one-shot rule as onDialogExpired, for the time-up broadcast.
        if (mTimer != null) {
            stopTimer();

            Intent intent = new Intent(Constants.ACTION_DIALOG_TIME_IS_UP);
            intent.putExtra(Constants.EXTRA_DIALOG_OID, mDialog.oid);
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        }
    }

    private void stopTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    @Override
    public void onNewDialog(@NotNull DialogObject dialog) {
        // A new dialog only changes the close badge count.
        updateNewDialogCount();
    }

    @Override
    public void onDialogUpdated(@NotNull DialogObject newDialog) {
        // Updates arriving while the activity is gone or finishing are dropped, since the code
        // below needs the activity.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        // Updates for other dialogs only refresh the close badge.
        if (mDialog == null || !mDialog.equals(newDialog)) {
            updateNewDialogCount();
            return;
        }

        DialogObject oldDialog = mDialog;

        mDialog = newDialog;
        // The activity is given the same new object so both sides read one dialog.
        getMessageListActivity().setDialog(mDialog);

        if (newDialog.lastMessage != null) {
            int currentPosition = mCurrentPosition;
            // When the current page is the compose page, the index handed back to the pager after
            // the append is one higher.
            if (currentPosition == mAdapter.getComposePosition()) {
                currentPosition++;
            }

            mAdapter.getMessages().add(newDialog.lastMessage);
            mAdapter.notifyDataSetChanged();

            vpVertical.setCurrentItem(currentPosition, false);

            onNewMessage();
        } else {
            // An update without a last message keeps the previous one.
            mDialog.lastMessage = oldDialog.lastMessage;
        }

        // A changed message count triggers a full reload; the flag makes onMessageListGot show the
        // new-message button afterwards.
        if (newDialog.messageCount != oldDialog.messageCount) {
            mHasNewMessage = true;

            requestGetMessages();
        }

        updateActionButton();
        // The shown dialog's new status decides whether it is left out of the count.
        updateNewDialogCount();
    }

    private void showUserNames(String groupUserName, String forwardUserName) {
        // At least one name is required; a call with both null throws.
        if (groupUserName == null && forwardUserName == null) {
            throw new IllegalArgumentException("Both arguments can not be null in same time.");
        }

        lUserNames.setVisibility(View.VISIBLE);

        // The strip height depends on which names are present: forward only, sender only, or both.
        final int layHeight;
        if (groupUserName == null) {
            layHeight = res.getDimensionPixelSize(R.dimen.messages_forward_user_only_height);
        } else if (forwardUserName == null) {
            layHeight = res.getDimensionPixelSize(R.dimen.messages_group_user_name_only_height);
        } else {
            layHeight = res.getDimensionPixelSize(R.dimen.messages_both_forward_and_group_user_name_height);
        }

        tvGroupUserName.setVisibility(groupUserName == null ? View.GONE : View.VISIBLE);
        tvForwardedFrom.setVisibility(forwardUserName == null ? View.GONE : View.VISIBLE);
        tvForwardUserName.setVisibility(forwardUserName == null ? View.GONE : View.VISIBLE);

        final ViewGroup.LayoutParams lp = lUserNames.getLayoutParams();
        lp.height = layHeight;

        lUserNames.requestLayout();

        tvForwardUserName.setText(forwardUserName);
        tvGroupUserName.setText(groupUserName);

        // Restarts the fade delay, so the strip stays up HIDE_USER_NAMES_DELAY after the latest
        // call.
        mHandler.removeCallbacks(mHideUserNamesAction);
        mHandler.postDelayed(mHideUserNamesAction, HIDE_USER_NAMES_DELAY);
    }

    private void hideUserNames() {
        // The fade runs only when the strip is showing, so repeated calls do not replay the
        // animation.
        if (lUserNames.getVisibility() != View.GONE) {
            AnimUtils.hide(lUserNames, android.R.anim.fade_out);
        }
    }

    private MessageListActivity getMessageListActivity() {
        // The host must be a MessageListActivity; any other host makes this cast throw a
        // ClassCastException.
        return (MessageListActivity) getActivity();
    }

    private final class Receiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts arriving while the activity is gone or finishing are ignored.
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }

            final String action = intent.getAction();

            switch (action) {
                case MessageListActivity.ACTION_ON_NEW_INTENT:
                    updateView();
                    break;

                case MessageListActivity.ACTION_SHOW_MAIN_CONTROLS:
                    showMainControls();
                    break;

                case MessageListActivity.ACTION_HIDE_MAIN_CONTROLS:
                    hideMainControls();
                    break;

                case MessageListActivity.ACTION_ENABLE_VERTICAL_SCROLLING:
                    boolean enableScrolling = intent.getBooleanExtra(MessageListActivity.EXTRA_ENABLE_SCROLLING, false);
                    setViewPagerScrolling(enableScrolling);
                    break;

                case MessageListActivity.ACTION_ENABLE_ACTION_BUTTON:
                    boolean enableActionButton = intent.getBooleanExtra(MessageListActivity.EXTRA_ENABLE_ACTION_BUTTON, false);
                    // While the dialog is expired or its time is up, the request is ignored and
                    // the button stays as showTimeIsUp left it.
                    if (mDialog != null
                            && (mDialog.status == DialogStatus.EXPIRED || mDialog.status == DialogStatus.TIME_IS_UP)) {
                    } else {
                        setEnabledActionButton(enableActionButton);
                    }
                    break;

                case MessageListActivity.ACTION_SET_DISALLOW_INTERCEPT:
                    boolean disallowIntercept = intent.getBooleanExtra(MessageListActivity.EXTRA_DISALLOW_INTERCEPT, false);
                    setDisallowIntercept(disallowIntercept);
                    break;

                case MessageListActivity.ACTION_OPEN_MENU:
                    openMenu();
                    break;

                case MessageListActivity.ACTION_CLOSE_MENU:
                    closeMenu();
                    break;

                case MessageListActivity.ACTION_ASK: {
                    // Asking moves to the compose page with animation.
                    vpVertical.setCurrentItem(mAdapter.getComposePosition(), true);
                    break;
                }
            }
        }
    }

    /**
     * Each tick, and the finish, refreshes the deadline views through updateExpiresTime.
     */
    private class Timer extends CountDownTimer {

        public Timer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            updateExpiresTime();
        }

        @Override
        public void onFinish() {
            // stopTimer clears mTimer. After that a late finish does nothing. A timer that ends by
            // itself clears mTimer before its last update, so a countdown still running, or the
            // next one, starts a timer of its own.
            if (mTimer == this) {
                mTimer = null;
                updateExpiresTime();
            }
        }

        private void updateExpiresTime() {
            // Seconds left, taken from the own user's deadline when set, else the other user's,
            // else 0.
            long expires = 0;

            if (mDialog != null && mDialog.dialogUser.expires != null) {
                expires = mDialog.dialogUser.expiresAt - (System.currentTimeMillis() / 1000);
            }

            if (mDialog != null && mDialog.ownUser.expires != null) {
                expires = mDialog.ownUser.expiresAt - (System.currentTimeMillis() / 1000);
            }

            // Refreshes the views first; this may stop the timer or start a new one.
            updateActionButton();

            // Tells other listeners the dialog id and the seconds left on each tick.
            Intent intent = new Intent(Constants.ACTION_DIALOG_TIMER_INTERRUPT);
            intent.putExtra(Constants.EXTRA_DIALOG_OID, mDialog.oid);
            intent.putExtra(Constants.EXTRA_DIALOG_EXPIRES, expires);
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

            // Only an exact 0, which includes having no deadline, recomputes the status. Called
            // from onFinish, mTimer is already null, so the expiry and time-up broadcasts go out
            // only if updateActionButton started a new timer.
            if (expires == 0) {
                mDialog.updateStatus();

                if (mDialog.status == DialogStatus.EXPIRED) {
                    onDialogExpired();
                } else if (mDialog.status == DialogStatus.TIME_IS_UP) {
                    onDialogTimeIsUp();
                }
            }
        }
    }

    private class GetMessageListRequestListener extends BaseRequestListener<MessageList> {

        public GetMessageListRequestListener(BaseActivity activity) {
            super(activity);
        }

        @Override
        public boolean handleError(HipeException error) {
            return false;
        }

        @Override
        public void onRequestSuccess(MessageList messageList) {
            // Hands the loaded messages to the fragment, which replaces the adapter's list and
            // picks the start page.
            MessageListFragment.this.onMessageListGot(messageList.messages);
        }
    }

    private final class HideUserNamesAction implements Runnable {

        @Override
        public void run() {
            // Runs after HIDE_USER_NAMES_DELAY unless a newer showUserNames call removed it first.
            hideUserNames();
        }
    }

}
