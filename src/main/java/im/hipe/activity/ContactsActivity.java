/*
 * Contact picker with two modes, chosen by intent extras. In send mode, the selected friends and
 * groups go back out in a local broadcast together with the incoming message and an optional
 * request id. In group mode, the selected friends become a new group: a PostGroupRequest is sent,
 * then the group list is fetched again, then ACTION_GROUP_CREATED is broadcast. onCreate builds
 * the views and applies the intent through onNewIntent before contacts are requested, and
 * onContactsGot then builds the adapter for the current mode. Selection passes through
 * SelectContactsController, which calls back with the chosen contacts. The adapter drives the
 * via-SMS bar through showViaSms.
 */
package im.hipe.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenteren.imageControl.CacheableImageView;
import com.fenteren.imageControl.ImageLoader;
import com.fenteren.libraries.view.animation.AnimUtils;

import im.hipe.Constants;
import im.hipe.Intents;
import im.hipe.R;
import im.hipe.adapter.ContactsAdapter;
import im.hipe.controller.SelectContactsController;
import im.hipe.model.AvailableContacts;
import im.hipe.model.Friend;
import im.hipe.model.Group;
import im.hipe.model.Groups;
import im.hipe.model.HipeException;
import im.hipe.model.Message;
import im.hipe.model.OkResponse;
import im.hipe.request.BaseRequestListener;
import im.hipe.request.GetGroupsRequest;
import im.hipe.request.PostGroupRequest;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ContactsActivity extends BaseActivity implements AdapterView.OnItemClickListener, ContactsAdapter.ShowViaSmsListener {
    private StickyListHeadersListView vList;
    /**
     * This stays null until onContactsGot runs, and send and createGroup do nothing until then.
     */
    private ContactsAdapter mAdapter;
    /**
     * Taken from the intent and put back unchanged into the send broadcast.
     */
    private Message mMessage;
    private View lViaSms, lSmsInfo;
    private TextView tvAction;
    private View lTopBar;
    private TextView tvTitle;
    private boolean mIsForCreatingGroup;
    private String mGroupName;
    /**
     * The value -1 means the caller passed no id; in that case the extra is left out of the
     * broadcast.
     */
    private int mRequestId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The result defaults to canceled because selections are reported by local broadcast, not
        // by an activity result.
        setResult(RESULT_CANCELED);
        ImageLoader imageLoader = ImageLoader.getWrappedInstance(this);

        setContentView(R.layout.contacts_lay);
        vList = (StickyListHeadersListView) findViewById(R.id.list);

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

        tvAction = (TextView) findViewById(R.id.tvAction);

        lTopBar = findViewById(R.id.lTopBar);
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        View vBack = findViewById(R.id.ivBack);
        vBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Called only after the views exist, because onNewIntent changes lTopBar, tvTitle and
        // tvAction. The same method handles later intents delivered to a running instance.
        onNewIntent(getIntent());

        CacheableImageView ivViaSms = (CacheableImageView) findViewById(R.id.ivViaSms);
        imageLoader.loadImage(getResources(), R.drawable.ic_help, ivViaSms);

        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
        setProgressView(progressBar);
        hideProgress();

        // Contacts are requested only after the mode is known, since onContactsGot reads
        // mIsForCreatingGroup.
        requestContacts();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Every extra is read again on each intent; missing ones become null, false or -1. The
        // action listener is replaced too, so a new intent can switch the mode.
        mMessage = intent.getParcelableExtra(Constants.EXTRA_MESSAGE);
        mIsForCreatingGroup = intent.getBooleanExtra(Constants.EXTRA_SELECT_GROUP_CONTACTS, false);
        mGroupName = intent.getStringExtra(Constants.EXTRA_GROUP_NAME);
        mRequestId = intent.getIntExtra(Constants.EXTRA_REQUEST_ID, -1);

        if (mIsForCreatingGroup) {
            lTopBar.setVisibility(View.VISIBLE);
            tvTitle.setText(R.string.group_members);
            tvAction.setText(R.string.group_create);
            tvAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    createGroup();
                }
            });
        } else {
            lTopBar.setVisibility(View.GONE);
            tvAction.setText(R.string.send);
            tvAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    send();
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the SMS info panel first if it is open. Otherwise, in group mode, it reopens
        // the create-group screen with the current name before this screen closes.
        if (lSmsInfo.getVisibility() == View.VISIBLE)
            hideSmsInfo();
        else {
            if (mIsForCreatingGroup) {
                Intent intent = Intents.showCreateGroup(this, mGroupName);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_left_small, R.anim.slide_out_right);
            }
            super.onBackPressed();
        }
    }

    @Override
    protected void onContactsGot(AvailableContacts contacts) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The header is used only in send mode. The header count check keeps repeated calls from
        // stacking duplicate headers.
        if (vList.getHeaderViewsCount() == 0 && !mIsForCreatingGroup) {
            View header = inflater.inflate(R.layout.send_to_header, vList.getWrappedList(), false);
            vList.addHeaderView(header);
        }

        // Each call builds a fresh adapter that replaces the previous one. This activity is passed
        // in as the ShowViaSms listener.
        mAdapter = new ContactsAdapter(this, contacts, this);
        mAdapter.setForCreatingGroup(mIsForCreatingGroup);

        vList.setAdapter(mAdapter);

        vList.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The id is used as the adapter index instead of position, because position also counts
        // header rows. Ids outside 0..count-1, such as those of header rows, are ignored.
        if (id >= 0 && id <= mAdapter.getCount() - 1)
            mAdapter.onItemClick(parent, view, (int) id, id);
    }

    private void showSendingViaSms() {
        // The visibility checks keep repeated calls from replaying the animation.
        if (lViaSms.getVisibility() != View.VISIBLE) {
            AnimUtils.show(lViaSms, R.anim.slide_in_bottom);
        }
    }

    private void hideSendingViaSms() {
        if (lViaSms.getVisibility() != View.GONE) {
            AnimUtils.hide(lViaSms, R.anim.slide_out_bottom);
        }
    }

    /**
     * Works as a toggle: a second tap hides the panel. The bar's background switches between the
     * _s and _n colors to show whether the panel is open.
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

    private void send() {
        if (mAdapter != null) {
            // SelectContactsController reads the selection from the adapter and hands the chosen
            // friends and groups to this callback.
            SelectContactsController controller = new SelectContactsController(this, new SelectContactsController.SelectContactsCallback() {
                @Override
                public void onContactsSelected(@NotNull ArrayList<Friend> friends, @NotNull ArrayList<Group> groups) {
                    if (friends == null) {
                        throw new IllegalArgumentException("Argument for @NotNull parameter 'friends' of im/hipe/activity/ContactsActivity$6.onContactsSelected must not be null");
                    }
                    if (groups == null) {
                        throw new IllegalArgumentException("Argument for @NotNull parameter 'groups' of im/hipe/activity/ContactsActivity$6.onContactsSelected must not be null");
                    }
                    continueSending(friends, groups);
                }
            });
            controller.select(mAdapter);
        }
    }

    private void continueSending(@NotNull ArrayList<Friend> friends, @NotNull ArrayList<Group> groups) {
        if (friends == null) {
            throw new IllegalArgumentException("Argument for @NotNull parameter 'friends' of im/hipe/activity/ContactsActivity.continueSending must not be null");
        }
        if (groups == null) {
            throw new IllegalArgumentException("Argument for @NotNull parameter 'groups' of im/hipe/activity/ContactsActivity.continueSending must not be null");
        }
        Intent intent = new Intent();
        intent.setAction(Constants.ACTION_CONTACTS_SELECTED);
        intent.putExtra(Constants.EXTRA_MESSAGE, mMessage);
        intent.putExtra(Constants.EXTRA_FRIENDS, friends);
        intent.putExtra(Constants.EXTRA_GROUPS, groups);
        if (mRequestId != -1)
            intent.putExtra(Constants.EXTRA_REQUEST_ID, mRequestId);
        // The broadcast is local to this app. The activity finishes right after sending it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        finish();
    }

    @Override
    public void showViaSms(boolean show) {
        if (show)
            showSendingViaSms();
        else
            hideSendingViaSms();
    }

    private void createGroup() {
        if (mAdapter != null) {
            SelectContactsController controller = new SelectContactsController(this, new SelectContactsController.SelectContactsCallback() {
                @Override
                public void onContactsSelected(@NotNull ArrayList<Friend> friends, @NotNull ArrayList<Group> groups) {
                    if (friends == null) {
                        throw new IllegalArgumentException("Argument for @NotNull parameter 'friends' of im/hipe/activity/ContactsActivity$7.onContactsSelected must not be null");
                    }
                    if (groups == null) {
                        throw new IllegalArgumentException("Argument for @NotNull parameter 'groups' of im/hipe/activity/ContactsActivity$7.onContactsSelected must not be null");
                    }
                    continueCreating(friends);
                }
            });
            controller.selectForGroup(mAdapter);
        }
    }

    private void continueCreating(ArrayList<Friend> friends) {
        showProgress();
        // The group id is derived from the selected friends alone; the groups list the callback
        // receives is not used in this mode.
        String groupId = Group.createGroupId(friends);
        PostGroupRequest request = new PostGroupRequest(mGroupName, groupId);
        PostGroupRequestListener requestListener = new PostGroupRequestListener();
        getSpiceManager().execute(request, requestListener);
    }

    private void onGroupCreated() {
        Intent intent = new Intent(Constants.ACTION_GROUP_CREATED);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        finish();
    }

    /**
     * On success the group list is fetched again before creation is reported. A failure at either
     * step only hides progress and returns false, so the screen stays open.
     */
    private final class PostGroupRequestListener extends BaseRequestListener<OkResponse> {
        public PostGroupRequestListener() {
            super(ContactsActivity.this);
        }

        @Override
        public boolean handleError(HipeException error) {
            hideProgress();
            return false;
        }

        @Override
        public void onRequestSuccess(OkResponse okResponse) {
            // Progress stays visible through this second request and is hidden in its listener.
            GetGroupsRequest request = new GetGroupsRequest();
            GetGroupsRequestListener requestListener = new GetGroupsRequestListener();
            getSpiceManager().execute(request, requestListener);
        }
    }

    private final class GetGroupsRequestListener extends BaseRequestListener<Groups> {
        public GetGroupsRequestListener() {
            super(ContactsActivity.this);
        }

        @Override
        public boolean handleError(HipeException error) {
            hideProgress();
            return false;
        }

        @Override
        public void onRequestSuccess(Groups groups) {
            hideProgress();
            // ACTION_GROUP_CREATED is broadcast with no extras, and only after the refetch
            // succeeds.
            onGroupCreated();
        }
    }
}
