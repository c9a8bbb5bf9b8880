/*
 * Runs the app's main screen: one pull-to-refresh list that joins the dialog list, a
 * create-message row, three header rows and a selectable contacts list, and sends the messages
 * handed to it. A message that arrives by intent or local broadcast is first saved with the
 * offline spice manager under a cache key that Storage records. Only after that save succeeds does
 * a PutMessageRequest send it, and a successful send deletes both the key and the cached copy. Any
 * key still in Storage therefore marks a failed send, which findFailedMessageRequests reloads and
 * shows as a retryable dialog row. mProgressRequests tracks the pending contacts and dialog loads,
 * so the progress bar and the pull indicator clear only when that set is empty.
 */
package im.hipe.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.commonsware.cwac.merge.MergeAdapter;
import com.fenteren.imageControl.ContentLoadTask;
import com.fenteren.imageControl.ImageLoader;
import com.fenteren.imageControl.Utils;
import com.fenteren.libraries.view.animation.AnimUtils;
import com.flurry.android.FlurryAgent;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import im.hipe.Constants;
import im.hipe.Intents;
import im.hipe.R;
import im.hipe.Storage;
import im.hipe.adapter.ContactsAdapter;
import im.hipe.adapter.ContactsInDialogsAdapter;
import im.hipe.adapter.DialogListAdapter;
import im.hipe.application.HipeApplication;
import im.hipe.controller.SelectContactsController;
import im.hipe.loader.GifGenerator;
import im.hipe.model.AvailableContacts;
import im.hipe.model.DialogList;
import im.hipe.model.DialogObject;
import im.hipe.model.DialogResponse;
import im.hipe.model.Friend;
import im.hipe.model.Group;
import im.hipe.model.HipeException;
import im.hipe.model.Message;
import im.hipe.model.MessageRequest;
import im.hipe.model.SmsToken;
import im.hipe.model.User;
import im.hipe.request.BaseRequestListener;
import im.hipe.request.GetDialogListRequest;
import im.hipe.request.GetFriendListRequest;
import im.hipe.request.PutMessageRequest;
import im.hipe.request.SaveMessageRequest;
import im.hipe.service.EventBroadcastReceiver;
import im.hipe.view.ContentView;
import im.hipe.view.content.CacheableComposeContent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Acts as the listener for its own list and adapters: taps, pull-to-refresh, contact selection,
 * the via-SMS bar, retries of failed sends, and dialog events from EventBroadcastReceiver.
 */
public class DialogListActivity extends BaseActivity implements ContactsAdapter.ShowViaSmsListener, AdapterView.OnItemClickListener,
        ContactsAdapter.OnContactSelectedListener, EventBroadcastReceiver.DialogObserver, DialogListAdapter.RetryListener, PullToRefreshBase.OnRefreshListener<ListView> {

    private ImageLoader mImageLoader;
    private LayoutInflater mInflater;
    /**
     * Starts hidden. onContactSelected slides it in while at least one contact is selected, and
     * continueSending hides it again.
     */
    private View bSend;
    /**
     * Shown and hidden through showViaSms, which the contacts adapter calls. Tapping it toggles
     * lSmsInfo, and its background colour shows whether that info is open.
     */
    private View lViaSms;
    private PullToRefreshListView vList;
    private MergeAdapter mMergeAdapter;
    private DialogListAdapter mDialogListAdapter;
    private ContactsAdapter mContactsAdapter;

    private EventBroadcastReceiver mEventReceiver;
    private ActionReceiver mActionReceiver;

    /**
     * The kitten, its counter badge and the badge text nudge the user toward settings until
     * Storage reports settings as completed.
     */
    private TextView tvKittenCounter;
    private ContentView vKitten;
    private View lKittenCounter;
    private View lSmsInfo;
    /**
     * Each dialog or contacts load adds its type here, and its success or error handler removes
     * it. Because it is a set, adding a type twice still needs only one removal. For example,
     * onRefresh adds CONTACTS and requestContacts(true) adds it again, yet one onContactsGot
     * clears it.
     */
    private Set<RequestType> mProgressRequests = new HashSet<RequestType>();
    /**
     * Set to true on the first onResume and never cleared here. It lets onApplicationDeployed
     * refresh only after the screen has been resumed at least once.
     */
    private boolean mIsStarted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A user who is not logged in is sent to the splash screen. The method returns before any
        // view, request or receiver is set up, which is why onDestroy checks each receiver for
        // null.
        if (!Storage.instance.isLogin()) {
            Intent intent = new Intent(this, SplashActivity.class);
            startActivity(intent);
            finish();
            return;
        }

        HipeApplication.checkForUpdates(this);
        HipeApplication.checkForCrashes(this);
        mImageLoader = ImageLoader.getWrappedInstance(this);

        mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        setContentView(R.layout.dialog_list_lay);

        bSend = findViewById(R.id.bSend);
        // Must start GONE, because onContactSelected only animates the button in when it finds it
        // GONE.
        bSend.setVisibility(View.GONE);
        bSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });

        lViaSms = findViewById(R.id.lViaSms);
        lViaSms.setVisibility(View.GONE);
        lViaSms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSmsInfo();
            }
        });

        lSmsInfo = findViewById(R.id.tvSmsInfo);
        lSmsInfo.setVisibility(View.GONE);
        lSmsInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSmsInfo();
            }
        });

        vList = (PullToRefreshListView)findViewById(R.id.list);

        // The order of addition fixes the row order: dialogs, the create-message row, the settings
        // header, the search header, the actions header, then contacts. onItemClick maps positions
        // back through this adapter.
        mMergeAdapter = new MergeAdapter();

        // The activity is the adapter's retry listener, so a tapped retry on a failed row reaches
        // onRetry.
        mDialogListAdapter = new DialogListAdapter(this);
        mDialogListAdapter.setRetryListener(this);
        mMergeAdapter.addAdapter(mDialogListAdapter);
        // The create-message row is built from the dialog adapter's own row view, so it looks like
        // a dialog row.
        View vCreateMessage = createCreateMessageView();
        vCreateMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCreateMessage();
            }
        });
        mMergeAdapter.addView(vCreateMessage);

        View vSettingsHeader = createSettingsHeader();
        mMergeAdapter.addView(vSettingsHeader);

        mMergeAdapter.addView(createSearchHeader());

        View vActionsHeader = createActionsHeader();
        mMergeAdapter.addView(vActionsHeader);

        mContactsAdapter = new ContactsInDialogsAdapter(this, this);
        mContactsAdapter.setOnContactSelectedListener(this);
        mMergeAdapter.addAdapter(mContactsAdapter);

        // Clicks go through onItemClick, which routes them to the dialog or contacts adapter.
        // Header rows handle their own taps through the listeners set when they are built.
        vList.setAdapter(mMergeAdapter);
        vList.setOnItemClickListener(this);
        vList.setOnRefreshListener(this);
        // Leaves the list out of the refreshing state, so isRefreshing is false and the loads
        // below show the ordinary progress bar instead.
        vList.onRefreshComplete();

        initKitten();
        // The base activity is given the progress bar and starts with it hidden. requestDialogList
        // shows it again while DIALOGS is pending.
        ProgressBar progressBar = (ProgressBar)findViewById(R.id.progressBar);
        setProgressView(progressBar);
        hideProgress();

        // Starts the initial loads. requestFriends passes no listener, so its result only fills
        // the cache and has no effect on mProgressRequests. requestDialogList adds DIALOGS to the
        // pending set.
        requestFriends();
        updateContacts();
        requestFriends();
        requestDialogList();
        requestContacts();

        // Dialog events from this receiver arrive in onNewDialog and onDialogUpdated.
        mEventReceiver = new EventBroadcastReceiver(this);
        mEventReceiver.setDialogObserver(this);
        mEventReceiver.register();

        // Local broadcasts for renames, group changes, finish requests and message sends.
        // ActionReceiver hands each one to onReceive on the UI thread.
        mActionReceiver = new ActionReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Constants.ACTION_FRIEND_RENAMED);
        filter.addAction(Constants.ACTION_GROUP_CREATED);
        filter.addAction(Constants.ACTION_GROUP_RENAMED);
        filter.addAction(Constants.ACTION_GROUP_DELETED);
        filter.addAction(Constants.ACTION_NEED_FINISH);
        filter.addAction(Constants.ACTION_SEND_MESSAGE);
        LocalBroadcastManager.getInstance(this).registerReceiver(mActionReceiver, filter);

        // The launch intent goes through the same path as later ones, so a message or screen extra
        // given at launch is handled. Failed sends left from earlier runs are then looked up and
        // shown as failed rows.
        onNewIntent(getIntent());
        findFailedMessageRequests();
        setShouldStopServicesOnStop(false);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A Message extra means a send. The friend and group lists may be missing, and they become
        // empty lists because requestPutMessage loops over both and expects neither to be null.
        Message msg = intent.getParcelableExtra(Constants.EXTRA_MESSAGE);
        if (msg != null) {
            List<Friend> friends = intent.getParcelableArrayListExtra(Constants.EXTRA_FRIENDS);
            List<Group> groups = intent.getParcelableArrayListExtra(Constants.EXTRA_GROUPS);
            if (friends == null) {
                friends = Collections.emptyList();
            }
            if (groups == null) {
                groups = Collections.emptyList();
            }
            // Scrolls to the first row of the list.
            vList.getRefreshableView().smoothScrollToPosition(0);
            Log.v(TAG, "onNewIntent: friends.size = " + friends.size() + "; groups.size = " + groups.size());
            requestPutMessage(friends, groups, msg);
        }

        // Only the value "settings" opens a screen. Any other value leaves intentScreen null, so
        // nothing starts.
        String screen = intent.getStringExtra(Constants.EXTRA_SCREEN);
        if (screen != null) {
            Intent intentScreen = null;
            switch (screen) {
                case "settings":
                    intentScreen = Intents.showSettings(this);
                    break;
            }
            if (intentScreen != null) {
                startActivity(intentScreen);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        mIsStarted = true;

        updateKitten();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each receiver is unregistered only if onCreate got far enough to register it. The field
        // is then set to null, so a second call does nothing.
        if (mEventReceiver != null) {
            mEventReceiver.unregister();
            mEventReceiver = null;
        }
        if (mActionReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mActionReceiver);
            mActionReceiver = null;
        }
    }

    /**
     * Reuses the dialog adapter's row view and its ViewHolder tag. It hides every dialog-specific
     * part (times, state, online mark, retry button, progress) and leaves only the icon and the
     * create-message label on a distinct background.
     */
    private View createCreateMessageView() {
        Resources res = getResources();
        View v = mDialogListAdapter.createView(vList.getRefreshableView());
        DialogListAdapter.ViewHolder holder = (DialogListAdapter.ViewHolder)v.getTag();

        int bgColor = res.getColor(R.color.messages_create);
        v.setBackgroundColor(bgColor);

        holder.tvName.setText(R.string.message_create);
        holder.tvName.setTextColor(res.getColor(R.color.messages_create_textColor));
        holder.tvTimeLeft.setVisibility(View.GONE);
        holder.tvOpponentTime.setVisibility(View.GONE);
        holder.tvState.setVisibility(View.GONE);
        holder.ivOnline.setVisibility(View.GONE);
        holder.bRetry.setVisibility(View.GONE);
        holder.progressBar.setVisibility(View.GONE);

        holder.ivIcon.setVisibility(View.VISIBLE);
        mImageLoader.loadImage(res, R.drawable.ic_message_create, holder.ivIcon);

        return v;
    }

    private View createSettingsHeader() {
        // Inflated against the list so the layout params fit it, but not attached, because the
        // MergeAdapter supplies the view as a row itself.
        View v = mInflater.inflate(R.layout.contacts_header_settings, vList.getRefreshableView(), false);
        View vSettings = v.findViewById(R.id.tvSettings);
        vSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSettings();
            }
        });

        return v;
    }

    private View createSearchHeader() {
        View v = mInflater.inflate(R.layout.contacts_header_search, vList.getRefreshableView(), false);
        EditText etSearch = (EditText)v.findViewById(R.id.etSearch);
        // Every change to the search text re-filters the contacts adapter. The dialog rows are not
        // filtered.
        etSearch.addTextChangedListener(new SearchingTextWatcher());
        return v;
    }

    private View createActionsHeader() {
        View v = mInflater.inflate(R.layout.contacts_header_actions, vList.getRefreshableView(), false);
        View vInviteFriends = v.findViewById(R.id.tvInviteFriends);
        vInviteFriends.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInviteFriend();
            }
        });
        View vAddContact = v.findViewById(R.id.tvAddContact);
        vAddContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddContact();
            }
        });
        return v;
    }

    /**
     * Loads the kitten drawable through GifGenerator into the ContentView as animated content. It
     * starts the badge as "!" on the attention background, and makes both the kitten and the badge
     * open settings. Both are hidden straight away if Storage says settings were completed.
     */
    private void initKitten() {
        vKitten = (ContentView)findViewById(R.id.vKitten);


        String kittenUri = Utils.getResourceUri(R.drawable.kitten);
        ContentLoadTask.Builder<CacheableComposeContent> builder = new ContentLoadTask.Builder<CacheableComposeContent>();
        builder.setContentGenerator(GifGenerator.getInstance());
        builder.setUri(kittenUri);
        builder.setView(vKitten);

        mImageLoader.loadContent(builder.build());

        lKittenCounter = findViewById(R.id.lKittenCounter);
        lKittenCounter.setBackgroundResource(R.drawable.bg_attention);

        tvKittenCounter = (TextView)findViewById(R.id.tvKittenCounter);
        tvKittenCounter.setText("!");

        lKittenCounter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSettings();
            }
        });

        vKitten.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSettings();
            }
        });


        if (Storage.instance.isWasInSettingsCompleted()) {
            vKitten.setVisibility(View.GONE);
            lKittenCounter.setVisibility(View.GONE);
        }
    }

    /**
     * Runs on every resume and after each contacts load. Completed settings hide both views.
     * Otherwise the badge shows the attention background with either "!" or the number of friends
     * still missing, and once enough friends exist it shows the counter background with a check
     * icon and no text.
     */
    private void updateKitten() {
        int friendsCount = Storage.instance.getFriendCount();
        if (Storage.instance.isWasInSettingsCompleted()) {
            vKitten.setVisibility(View.GONE);
            lKittenCounter.setVisibility(View.GONE);
        } else {
            if (friendsCount < SettingsActivity.FRIENDS_TO_COMPLETE) {
                vKitten.setVisibility(View.VISIBLE);
                lKittenCounter.setVisibility(View.VISIBLE);
                lKittenCounter.setBackgroundResource(R.drawable.bg_attention);
                if (Storage.instance.isWasInSettingsAttention()) {
                    // Shows how many friends are still missing. For example, with a threshold of 5
                    // and 2 stored friends, the badge reads "3". Before the user has seen the
                    // settings attention state, the badge shows "!" instead.
                    String text = String.valueOf(SettingsActivity.FRIENDS_TO_COMPLETE - friendsCount);
                    tvKittenCounter.setText(text);
                } else {
                    tvKittenCounter.setText("!");
                }
            } else {
                vKitten.setVisibility(View.VISIBLE);
                lKittenCounter.setVisibility(View.VISIBLE);
                lKittenCounter.setBackgroundResource(R.drawable.bg_counter);
                tvKittenCounter.setText("");
                tvKittenCounter.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check, 0, 0, 0);
            }
        }
    }

    /**
     * Fired by the pull gesture, by a created group and by onApplicationDeployed. Both types are
     * added before any load starts, so a fast reply to one cannot empty the set and end the
     * refresh early. The contacts reload is forced.
     */
    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        mProgressRequests.add(RequestType.CONTACTS);
        mProgressRequests.add(RequestType.DIALOGS);
        requestFriends();
        requestDialogList();
        requestContacts(true);
    }

    /**
     * Removes the finished type and ends the pull indicator once no load is pending. Handlers call
     * tryHideProgress first, so by this point the type is usually gone already and only the
     * emptiness check matters.
     */
    private void tryHideRefreshing(RequestType requestType) {
        mProgressRequests.remove(requestType);
        if (mProgressRequests.isEmpty()) {
            vList.onRefreshComplete();
        }
    }

    /**
     * If other loads are still pending and the list is not in a pull refresh, the progress bar is
     * kept visible. During a pull refresh the pull indicator stands in for it.
     */
    private void tryHideProgress(RequestType requestType) {
        mProgressRequests.remove(requestType);
        if (mProgressRequests.isEmpty()) {
            hideProgress();
        } else {
            if (!vList.isRefreshing()) {
                showProgress();
            }
        }

    }

    /**
     * Marks CONTACTS as pending before the base request starts. The second argument is true only
     * when the list is not refreshing.
     */
    @Override
    protected void requestContacts(boolean forced) {
        mProgressRequests.add(RequestType.CONTACTS);
        requestContacts(forced, !vList.isRefreshing());
    }

    private void requestDialogList() {
        mProgressRequests.add(RequestType.DIALOGS);
        // During a pull refresh the pull indicator already shows activity, so the progress bar
        // stays hidden.
        if (!vList.isRefreshing()) {
            showProgress();
        }
        GetDialogListRequest request = new GetDialogListRequest();
        RequestListener<DialogList> listener = new GetDialogListRequestListener(this);
        String key = request.createCacheKey();
        // Any cached copy counts as expired, so a network load always follows.
        getSpiceManager().getFromCacheAndLoadFromNetworkIfExpired(request, key,
                DurationInMillis.ALWAYS_EXPIRED, listener);
    }

    /**
     * Marks the dialog of each recipient as sending. A friend's dialog id is derived from the uid,
     * and a group's is taken from the group. If the adapter has no such dialog yet, a new sending
     * row is added. The request is then only saved, and the network send starts once
     * SaveMessageRequestListener reports that the save succeeded.
     */
    private void requestPutMessage(@NotNull List<Friend> friends, @NotNull List<Group> groups, @NotNull Message message) {
        for (Friend friend : friends) {
            User user = friend.user;
            long uid = user.id;
            // Skips the user's own uid, so sending to a list that includes the user creates no
            // dialog with the user.
            if (uid != Storage.instance.getMyUid()) {
                String dialogId = MessageRequest.createDialogId(uid);
                boolean change = mDialogListAdapter.onDialogSending(dialogId);
                if (!change) {
                    mDialogListAdapter.addSendingDialog(dialogId, friend);
                }
            }
        }

        for (Group group : groups) {
            String dialogId = group.dialogId;
            boolean change = mDialogListAdapter.onDialogSending(dialogId);
            if (!change) {
                mDialogListAdapter.addSendingGroupDialog(dialogId);
            }
        }
        MessageRequest messageRequest = new MessageRequest(groups, friends, message);
        saveMessageRequestInCache(messageRequest);
    }

    /**
     * Saves the request through the offline spice manager under the key the save request provides.
     * On success the listener records the key in Storage and starts the network send.
     */
    private String saveMessageRequestInCache(@NotNull MessageRequest messageRequest) {
        SpiceManager spiceManager = getOfflineSpiceManager();
        SaveMessageRequest request = new SaveMessageRequest(messageRequest);
        String cacheKey = request.getCacheKey();
        RequestListener<MessageRequest> listener = new SaveMessageRequestListener(cacheKey);
        spiceManager.execute(request, cacheKey, DurationInMillis.ALWAYS_RETURNED, listener);
        return cacheKey;
    }

    /**
     * Retry path: the saved request is read back by its key. The same listener then records the
     * key again and resends.
     */
    private void restoreMessageRequestFromCache(@NotNull String cacheKey) {
        SpiceManager spiceManager = getOfflineSpiceManager();
        RequestListener<MessageRequest> listener = new SaveMessageRequestListener(cacheKey);
        // With getFromCache, the cached copy is returned regardless of its age.
        spiceManager.getFromCache(MessageRequest.class, cacheKey, DurationInMillis.ALWAYS_RETURNED, listener);
    }

    /**
     * Each key Storage still holds belongs to a send that has not succeeded. Each one is read from
     * the offline cache, and each hit becomes a failed row. An empty key set reads nothing.
     */
    private void findFailedMessageRequests() {
        SpiceManager spiceManager = getOfflineSpiceManager();
        Set<String> cacheKeys = Storage.instance.getMessageCacheKeys();
        for (String cacheKey : cacheKeys) {
            RequestListener<MessageRequest> listener = new FindFailedMessageRequestListener(cacheKey);
            spiceManager.getFromCache(MessageRequest.class, cacheKey, DurationInMillis.ALWAYS_RETURNED, listener);
        }

    }

    /**
     * Walks only the request's friends, skipping the user's own uid. An existing dialog is flagged
     * through onDialogFailed, otherwise a failed row is added. Both store the cache key and
     * request so that a retry can find them.
     */
    private void onFailedMessageRequestFound(@NotNull String cacheKey, @NotNull MessageRequest messageRequest) {

        List<Friend> friends = messageRequest.getFriends();
        for (Friend friend : friends) {
            User user = friend.user;
            long uid = user.id;
            if (uid != Storage.instance.getMyUid()) {
                String dialogId = MessageRequest.createDialogId(uid);
                boolean change = mDialogListAdapter.onDialogFailed(dialogId, cacheKey, messageRequest);
                if (!change) {
                    mDialogListAdapter.addFailedDialog(dialogId, friend, cacheKey, messageRequest);
                }
            }
        }
    }

    /**
     * Only the cache key is used here. The request is reloaded from the offline cache instead of
     * reusing the messageRequest argument.
     */
    @Override
    public void onRetry(@NotNull DialogObject dialog, @NotNull String cacheKey, @NotNull MessageRequest messageRequest) {
        restoreMessageRequestFromCache(cacheKey);
    }

    /**
     * The network send. One listener both handles the result and receives upload progress, which
     * it forwards to the dialog adapter.
     */
    private void requestPutMessage(@NotNull MessageRequest messageRequest, @NotNull String cacheKey) {
        SpiceManager spiceManager = getSpiceManager();
        PutMessageRequest request = new PutMessageRequest(this, messageRequest);
        PutMessageRequestListener listener = new PutMessageRequestListener(this, cacheKey);
        request.setProgressListener(listener);
        spiceManager.execute(request, listener);
    }

    /**
     * No listener is passed, so the reply only refreshes the cached friend list for other readers.
     * ALWAYS_EXPIRED forces a network load on every call.
     */
    private void requestFriends() {
        long uid = Storage.instance.getMyUid();
        GetFriendListRequest request = new GetFriendListRequest(uid);
        String key = request.createCacheKey();
        getSpiceManager().getFromCacheAndLoadFromNetworkIfExpired(request, key,
                DurationInMillis.ALWAYS_EXPIRED, null);
    }

    private void onDialogListGot(@NotNull DialogList dialogList) {
        // Storage gets the dialogs as a set, where entries equal under DialogObject.equals
        // collapse to one. The adapter gets the list in server order.
        HashSet<DialogObject> dialogs = new HashSet<DialogObject>(dialogList.dialogs);
        Storage.instance.setDialogs(dialogs);

        mDialogListAdapter.setDialogs(dialogList.dialogs);
        mDialogListAdapter.notifyDataSetChanged();

        // Failed sends are looked up again after the new list is set, so their dialogs are marked
        // as failed in it.
        findFailedMessageRequests();
    }

    @Override
    public void onNewDialog(@NotNull DialogObject dialog) {
        mDialogListAdapter.addDialog(dialog);
    }

    @Override
    public void onDialogUpdated(@NotNull DialogObject dialog) {
        mDialogListAdapter.updateDialog(dialog);
    }

    @Override
    protected void onContactsGot(AvailableContacts availableContacts) {
        // Both the progress bar and the pull indicator are updated, because either one may be
        // showing for this load.
        tryHideProgress(RequestType.CONTACTS);
        tryHideRefreshing(RequestType.CONTACTS);

        mContactsAdapter.setContacts(availableContacts);
        mContactsAdapter.notifyDataSetChanged();
        updateKitten();
    }

    @Override
    protected void onErrorInGetContactsRequest() {
        tryHideProgress(RequestType.CONTACTS);
        tryHideRefreshing(RequestType.CONTACTS);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // skip the pull-to-refresh header row
        position--;

        // Asks the merge adapter which piece owns the row. Taps on the create-message row or the
        // headers match neither adapter, so nothing happens here for them.
        ListAdapter adapter = mMergeAdapter.getAdapter(position);
        if (adapter instanceof ContactsInDialogsAdapter) {
            ContactsInDialogsAdapter contactsAdapter = (ContactsInDialogsAdapter)adapter;
            // The merged position becomes one local to the piece, by subtracting the position the
            // merge adapter reports for this row's section.
            int sectionPosition = getSectionPosition(position);
            contactsAdapter.onItemClick(parent, view, position - sectionPosition, id);
        } else if (adapter instanceof DialogListAdapter) {
            DialogListAdapter dialogListAdapter = (DialogListAdapter)adapter;
            int sectionPosition = getSectionPosition(position);
            dialogListAdapter.onItemClick(parent, view, position - sectionPosition, id);
        }
    }

    private int getSectionPosition(int position) {
        int section = mMergeAdapter.getSectionForPosition(position);
        return mMergeAdapter.getPositionForSection(section);
    }

    /**
     * Ignores its arguments and looks only at whether any contact is still selected. Visibility is
     * checked first, so repeated selections do not replay the slide animation.
     */
    @Override
    public void onContactSelected(Object contact, boolean selected) {
        if (mContactsAdapter.getSelectedPositions().isEmpty()) {
            if (bSend.getVisibility() == View.VISIBLE) {
                AnimUtils.hide(bSend, R.anim.slide_out_bottom);
            }
        } else {
            if (bSend.getVisibility() == View.GONE) {
                AnimUtils.show(bSend, R.anim.slide_in_bottom);
            }
        }
    }

    private void showSendingViaSms() {
        // Animates only when the visibility actually changes, so repeated showViaSms(true) calls
        // do not restart the animation.
        if (lViaSms.getVisibility() != View.VISIBLE) {
            AnimUtils.show(lViaSms, R.anim.slide_in_bottom_fade_in);
        }
    }

    private void hideSendingViaSms() {
        if (lViaSms.getVisibility() != View.GONE) {
            AnimUtils.hide(lViaSms, R.anim.slide_out_bottom_fade_out);
        }
    }

    /**
     * Toggles the SMS info. While it is open, the via-SMS bar uses its selected colour, and
     * hideSmsInfo restores the normal colour.
     */
    private void showSmsInfo() {
        if (lSmsInfo.getVisibility() == View.VISIBLE) {
            hideSmsInfo();
        } else {
            AnimUtils.show(lSmsInfo, android.R.anim.fade_in);
            int bgColor = getResources().getColor(R.color.contacts_via_sms_s);
            lViaSms.setBackgroundColor(bgColor);
        }
    }

    private void hideSmsInfo() {
        AnimUtils.hide(lSmsInfo, android.R.anim.fade_out);
        int bgColor = getResources().getColor(R.color.contacts_via_sms_n);
        lViaSms.setBackgroundColor(bgColor);
    }

    @Override
    public void showViaSms(boolean show) {
        if (show) {
            showSendingViaSms();
        } else {
            hideSendingViaSms();
        }
    }

    /**
     * The controller turns the current selection into friends and groups. continueSending then
     * clears the selection and hides the send button and the via-SMS bar before opening the messages screen.
     */
    private void send() {
        SelectContactsController.SelectContactsCallback callback = new SelectContactsController.SelectContactsCallback() {
            @Override
            public void onContactsSelected(@NotNull ArrayList<Friend> friends, @NotNull ArrayList<Group> groups) {
                continueSending(friends, groups);
            }
        };
        SelectContactsController ctrl = new SelectContactsController(this, callback);
        ctrl.select(mContactsAdapter);
    }

    private void continueSending(ArrayList<Friend> friends, ArrayList<Group> groups) {
        mContactsAdapter.clearSelection();
        if (bSend.getVisibility() == View.VISIBLE) {
            AnimUtils.hide(bSend, R.anim.slide_out_bottom);
        }
        hideSendingViaSms();
        Intent intent = Intents.showMessagesActivity(this, friends, groups);
        startActivity(intent);
    }

    /**
     * Opens the messages screen with no recipients chosen.
     */
    private void showCreateMessage() {
        Intent intent = Intents.showMessagesActivity(this);
        startActivity(intent);
    }

    private void showSettings() {
        Intent intent = Intents.showSettings(this);
        // The request code identifies the settings screen. overridePendingTransition must follow
        // startActivityForResult to take effect.
        startActivityForResult(intent, Constants.REQ_TRACKING_CLOSING);
        overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_none);
    }

    /**
     * Opens the invite screen with a right-to-left slide, the same transition showAddContact uses.
     */
    private void showInviteFriend() {
        Intent intent = Intents.showInviteFriends(this);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    private void showAddContact() {
        Intent intent = Intents.showAddContact(this);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * Runs on the UI thread through ActionReceiver. A rename without a friend id extra passes -1.
     */
    private void onReceive(Intent data) {
        String action = data.getAction();
        switch (action) {
            case Constants.ACTION_FRIEND_RENAMED:
                long friendId = data.getLongExtra(Constants.EXTRA_FRIEND_ID, -1);
                String name = data.getStringExtra(Constants.EXTRA_NAME);
                onFriendRenamed(friendId, name);
                break;

            case Constants.ACTION_NEED_FINISH:
                finish();
                break;

            // A send broadcast carries the same extras as an intent and reuses the onNewIntent
            // path.
            case Constants.ACTION_SEND_MESSAGE:
                onNewIntent(data);
                break;

            case Constants.ACTION_GROUP_CREATED:
                // Puts the list into its refreshing state without scrolling to the header. Then it
                // reloads, so the new group appears and the loads use the pull indicator instead
                // of the progress bar.
                vList.setRefreshing(false);
                onRefresh(vList);
                break;


            case Constants.ACTION_GROUP_RENAMED:
                // Replaces the adapter's groups with all the groups Storage now holds, renamed
                // ones included.
                mContactsAdapter.setGroups(Storage.instance.getGroups().values());
                break;

            case Constants.ACTION_GROUP_DELETED:
                String dialogId = data.getStringExtra(Constants.EXTRA_DIALOG_ID);
                mContactsAdapter.onGroupDeleted(dialogId);
                break;
        }
    }

    /**
     * For a stored friend the name is changed in Storage and both lists are redrawn. Otherwise
     * (e.g. a contact just added) friends and dialogs are reloaded from the server. Either way the
     * contacts are reloaded, which also renews their cache for the other screens.
     */
    private void onFriendRenamed(long friendId, String name) {
        if (!Storage.instance.isFriend(friendId)) {
            requestFriends();
            requestDialogList();
        } else {
            Storage.instance.renameFriend(friendId, name);
            mDialogListAdapter.notifyDataSetChanged();
            mContactsAdapter.notifyDataSetChanged();
        }
        requestContacts(true);
    }

    private void sendMessageViaSMS(ArrayList<SmsToken> authTokens) {
        // The SMS sending screen opens only when the server returned at least one token.
        if (authTokens.size()>0) {
            Intent toSMSSending = new Intent(this, SmsSendingActivity.class);
            toSMSSending.putExtra(Constants.EXTRA_SMS_TOKENS, authTokens);
            startActivity(toSMSSending);
        }
    }

    @Override
    protected void onApplicationDeployed() {
        super.onApplicationDeployed();
        if (mIsStarted) {
            // Shows the pull indicator, scrolled into view, and reloads everything, but only once
            // the screen has been resumed.
            vList.setRefreshing(true);
            onRefresh(vList);
        }
    }

    /**
     * Both the success and error paths clear DIALOGS from the progress and refresh bookkeeping.
     * Only success passes the list on.
     */
    private class GetDialogListRequestListener extends BaseRequestListener<DialogList> {

        public GetDialogListRequestListener(BaseActivity activity) {
            super(activity);
        }

        @Override
        public void onRequestSuccess(DialogList dialogList) {
            tryHideProgress(RequestType.DIALOGS);
            tryHideRefreshing(RequestType.DIALOGS);
            onDialogListGot(dialogList);
        }

        @Override
        public boolean handleError(HipeException ex) {
            tryHideProgress(RequestType.DIALOGS);
            tryHideRefreshing(RequestType.DIALOGS);
            return false;
        }
    }

    private class SearchingTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int selectionStart, int selectionEnd, int oldScriptRun) {}

        /**
         * Filters with the full current query on each change, so there is no work for the before
         * and after callbacks.
         */
        @Override
        public void onTextChanged(CharSequence query, int selectionStart, int selectionEnd, int newScriptRun) {
            mContactsAdapter.getFilter().filter(query);
        }

        @Override
        public void afterTextChanged(Editable s) { }
    }

    /**
     * Tied to the cache key of the send it reports on. On failure, the base handling runs and then
     * the stored keys are scanned again, so this send, whose key is still stored, shows as a
     * failed row. On success it logs an analytics event, opens SMS sending for the returned
     * tokens, and removes the key and the cached copy, so the send is not found as failed later.
     */
    private class PutMessageRequestListener extends BaseRequestListener<DialogResponse> implements PutMessageRequest.ProgressListener {
        private String mCacheKey;
        public PutMessageRequestListener(@NotNull BaseActivity activity, @NotNull String cacheKey) {
            super(activity);
            mCacheKey = cacheKey;
        }

        @Override
        public boolean handleError(HipeException ex) {
            return false;
        }

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            super.onRequestFailure(spiceException);
            findFailedMessageRequests();
        }


        @Override
        public void onRequestSuccess(DialogResponse dialogResponse) {
            FlurryAgent.logEvent("Action_MessageSent");
            sendMessageViaSMS(dialogResponse.authTokens);
            Storage.instance.removeMessageCacheKey(mCacheKey);
            SpiceManager spiceManager = getOfflineSpiceManager();
            spiceManager.removeDataFromCache(MessageRequest.class, mCacheKey);
        }

        @Override
        public void onProgress(float progress) {
            mDialogListAdapter.setProgress(progress);
        }
    }

    /**
     * Turns one cached request into a failed row. A null result, meaning nothing is cached under
     * the key, and any cache error are only logged.
     */
    private class FindFailedMessageRequestListener implements RequestListener<MessageRequest> {

        private String mCacheKey;

        FindFailedMessageRequestListener(@NotNull String cacheKey) {
            mCacheKey = cacheKey;
        }

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            Log.e(TAG, "WTF! Find failed message request failed: ", spiceException);
        }

        @Override
        public void onRequestSuccess(MessageRequest messageRequest) {
            if (messageRequest != null) {
                Log.w(TAG, "failed message found: " + messageRequest);
                onFailedMessageRequestFound(mCacheKey, messageRequest);
            } else {
                Log.e(TAG, "messageRequest in find failed message request is null");
            }
        }
    }

    /**
     * Serves both the first save and the reload on retry. Success records the key before sending,
     * so a send that then fails can still be found. A failed save is only logged: the message is
     * neither recorded nor sent.
     */
    private class SaveMessageRequestListener implements RequestListener<MessageRequest> {

        private String mCacheKey;

        SaveMessageRequestListener(@NotNull String cacheKey) {
            mCacheKey = cacheKey;
        }

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            Log.e(TAG, "WTF! Save message request failed: ", spiceException);
        }

        @Override
        public void onRequestSuccess(MessageRequest messageRequest) {
            Storage.instance.saveMessageCacheKey(mCacheKey);
            requestPutMessage(messageRequest, mCacheKey);
        }
    }

    private class ActionReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, final Intent intent) {
            // On the main thread the action is handled at once. Any other thread posts it to the
            // UI thread, because handling touches views and adapters.
            if (Looper.getMainLooper() == Looper.myLooper()) {
                DialogListActivity.this.onReceive(intent);
            } else {
                DialogListActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogListActivity.this.onReceive(intent);
                    }
                });
            }
        }
    }

    /**
     * The kinds of load tracked in mProgressRequests. Friend loads are not tracked.
     */
    private enum RequestType {
        CONTACTS,
        DIALOGS,
    }
}
