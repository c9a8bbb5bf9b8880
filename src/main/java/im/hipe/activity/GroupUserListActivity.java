/*
 * Screen listing the users of one dialog, which arrives as EXTRA_DIALOG, with a star toggle that
 * saves or removes the dialog as a group and a rename button that opens the rename screen. Turning
 * the star on sends a PostGroupRequest followed by a GetGroupsRequest, and turning it off sends a
 * DeleteGroupRequest. While either chain runs, mStarIsInProgress reverts further toggles until a
 * listener clears it. updateTopControls and updateGroupName redraw the star, the rename button and
 * the title from Storage whenever group state changes. A local broadcast receiver and an
 * EventBroadcastReceiver, registered in onCreate and released in onDestroy, keep the list, title
 * and dialog object current.
 */
package im.hipe.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import im.hipe.Constants;
import im.hipe.Intents;
import im.hipe.R;
import im.hipe.Storage;
import im.hipe.adapter.GroupUserAdapter;
import im.hipe.model.DialogObject;
import im.hipe.model.Group;
import im.hipe.model.Groups;
import im.hipe.model.HipeException;
import im.hipe.model.OkResponse;
import im.hipe.request.BaseRequestListener;
import im.hipe.request.DeleteGroupRequest;
import im.hipe.request.GetGroupsRequest;
import im.hipe.request.PostGroupRequest;
import im.hipe.service.EventBroadcastReceiver;
import im.hipe.view.CheckedImageButton;

import org.jetbrains.annotations.NotNull;

public class GroupUserListActivity extends BaseActivity implements EventBroadcastReceiver.DialogObserver {
    private static final String TAG = "hipe.GroupUserListActivity";

    private ImageView ivRename;

    private CheckedImageButton ivStar;
    /**
     * True from the moment a star request is sent until its chain ends in success or failure;
     * while true, taps are reverted instead of sending requests.
     */
    private boolean mStarIsInProgress = false;

    private TextView tvTitle;

    private ListView vList;

    private GroupUserAdapter mAdapter;

    private DialogObject mDialogObject;

    /**
     * Held in a field so updateTopControls can detach and reattach this same listener around its
     * programmatic setChecked calls.
     */
    private CheckedImageButton.OnCheckedChangeListener mStarCheckListener = new CheckedImageButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CheckedImageButton buttonView, boolean isChecked) {
            onStarCheckedChanged(isChecked);
        }
    };

    private Receiver mReceiver;

    private EventBroadcastReceiver mEventReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.group_user_list);

        View vClose = findViewById(R.id.lAdditionAction);
        vClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        View vAction = findViewById(R.id.vAction);
        vAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onActionClick();
            }
        });


        vList = (ListView) findViewById(R.id.list);


        // Required, because the adapter, the title and every Storage lookup key off this object's
        // id and oid.
        mDialogObject = getIntent().getParcelableExtra(Constants.EXTRA_DIALOG);
        if (mDialogObject == null) {
            throw new IllegalArgumentException("EXTRA_DIALOG can not be null!");
        }

        mAdapter = new GroupUserAdapter(this, mDialogObject);

        vList.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();

        ivStar = (CheckedImageButton) findViewById(R.id.ivStar);
        ivStar.setOnCheckedChangeListener(mStarCheckListener);

        ivRename = (ImageView) findViewById(R.id.ivRename);
        ivRename.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRenameClicked();
            }
        });

        tvTitle = (TextView) findViewById(R.id.tvTitle);
        // The title must be filled before the star can be used, because creating a group takes its
        // name from tvTitle.
        updateGroupName();

        updateTopControls();

        mReceiver = new Receiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Constants.ACTION_DIALOG_EXPIRED);
        filter.addAction(Constants.ACTION_DIALOG_TIMER_INTERRUPT);
        filter.addAction(Constants.ACTION_GROUP_RENAMED);
        // Expiry and timer-interrupt broadcasts refresh the list; rename broadcasts, such as the
        // one GroupActivity sends, update the title.
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, filter);

        mEventReceiver = new EventBroadcastReceiver(this);
        mEventReceiver.setDialogObserver(this);
        mEventReceiver.register();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The null checks and clearing make a repeated teardown do nothing.
        if (mReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
            mReceiver = null;
        }

        if (mEventReceiver != null) {
            mEventReceiver.unregister();
            mEventReceiver = null;
        }


    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        overridePendingTransition(0, android.R.anim.fade_out);
    }

    /**
     * Asks MessageListActivity to act through a local broadcast, then closes this screen.
     */
    private void onActionClick() {
        Intent intent = new Intent(MessageListActivity.ACTION_ASK);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        onBackPressed();
    }


    /**
     * New dialogs are ignored because this screen shows a single existing dialog.
     */
    @Override
    public void onNewDialog(@NotNull DialogObject dialog) {

    }

    @Override
    public void onDialogUpdated(@NotNull DialogObject newDialog) {
        // Updates for other dialogs are ignored; the match is by oid, not by id.
        if (newDialog.oid.equals(mDialogObject.oid)) {
            //======we have to update dialog for not losing top messages:==========
            DialogObject oldDialog = mDialogObject;

            mDialogObject = newDialog;
            // If an update carries no last message, the previous one is kept, so the adapter still
            // has it after setDialog.
            if (newDialog.lastMessage == null) {
                newDialog.lastMessage = oldDialog.lastMessage;
            }


            mAdapter.setDialog(newDialog);
        }
    }

    //=================================GROUP NAME========================================
    private void updateTopControls() {
        // The star mirrors whether Storage holds a group for this dialog id: when present it is
        // checked and rename is shown, when absent it is unchecked and rename is hidden.
        Group group = Storage.instance.getGroup(mDialogObject.id);
        // The listener is removed so that the setChecked calls below do not reach
        // onStarCheckedChanged and send a request.
        ivStar.setOnCheckedChangeListener(null);
        if (group == null) {
            ivStar.setChecked(false);
            ivRename.setVisibility(View.GONE);
        } else {
            ivStar.setChecked(true);
            ivRename.setVisibility(View.VISIBLE);
        }
        ivStar.setOnCheckedChangeListener(mStarCheckListener);
    }

    private void updateGroupName() {
        Group group = Storage.instance.getGroup(mDialogObject.id);
        String name;
        if (group == null) {
            // With no stored group, the title comes from Group.makeName applied to the dialog's
            // name and id.
            name = Group.makeName(mDialogObject.name, mDialogObject.id);
        } else {
            name = group.getName();
        }
        tvTitle.setText(name);
    }

    private void onStarCheckedChanged(boolean isChecked) {

        // While a request is pending, the tap is undone by setting the opposite state, and no
        // further request is sent.
        if (mStarIsInProgress) {
            //final ivStar.isChecked() will return us correct checked state:
            ivStar.setChecked(!isChecked);
        } else {
            mStarIsInProgress = true;

            if (isChecked) {
                // The group is created under the title currently shown, which updateGroupName
                // filled in.
                final String groupName = tvTitle.getText().toString();

                PostGroupRequest request = new PostGroupRequest(groupName, mDialogObject.id);
                PostGroupRequestListener listener = new PostGroupRequestListener();
                getSpiceManager().execute(request, listener);
            } else {
                // Deleting needs the stored group's oid; an unchecked star with no stored group is
                // treated as an illegal state.
                Group group = Storage.instance.getGroup(mDialogObject.id);
                if (group == null) {
                    throw new IllegalStateException("Group with dialogId " + mDialogObject.id + " is null!");
                }

                DeleteGroupRequest request = new DeleteGroupRequest(group.oid);
                DeleteGroupRequestListener listener = new DeleteGroupRequestListener();
                getSpiceManager().execute(request, listener);
            }

        }
    }

    /**
     * On failure the controls are redrawn from Storage, so the star returns to the state Storage
     * records; only then is the flag cleared.
     */
    private void onStarUpdateFailed() {
        updateTopControls();
        mStarIsInProgress = false;
    }

    private void onRenameClicked() {
        // Rename is only visible when a group exists, as set by updateTopControls; if Storage has
        // no group here, this throws.
        Group group = Storage.instance.getGroup(mDialogObject.id);
        if (group == null) {
            throw new IllegalStateException("Group with dialogId " + mDialogObject.id + " is null!");
        }


        String groupName = group.getName();

        Intent intent = Intents.showRenameGroup(this, mDialogObject.id, groupName);
        startActivity(intent);
    }

    private final class DeleteGroupRequestListener extends BaseRequestListener<OkResponse> {
        public DeleteGroupRequestListener() {
            super(GroupUserListActivity.this);
        }

        @Override
        public boolean handleError(HipeException error) {
            onStarUpdateFailed();
            return false;
        }

        @Override
        public void onRequestSuccess(OkResponse okResponse) {
            mStarIsInProgress = false;
            // The group is dropped from the cache by dialog id before the redraw, so
            // updateTopControls unchecks the star and hides rename.
            Storage.instance.getGroups().remove(mDialogObject.id);

            updateTopControls();

            // Other screens learn which dialog lost its group through the dialog id extra.
            Intent intent = new Intent(Constants.ACTION_GROUP_DELETED);
            intent.putExtra(Constants.EXTRA_DIALOG_ID, mDialogObject.id);
            LocalBroadcastManager.getInstance(GroupUserListActivity.this).sendBroadcast(intent);
        }
    }

    /**
     * Second stage of turning the star on; the Groups result is not read here, and the controls
     * are redrawn from Storage.
     */
    private final class GetGroupsRequestListener extends BaseRequestListener<Groups> {
        public GetGroupsRequestListener() {
            super(GroupUserListActivity.this);
        }

        @Override
        public boolean handleError(HipeException error) {
            onStarUpdateFailed();
            return false;
        }

        @Override
        public void onRequestSuccess(Groups groups) {
            // The flag stays set across both the post and the get request, and it is cleared only
            // here or in onStarUpdateFailed.
            mStarIsInProgress = false;

            updateTopControls();

            Intent intent = new Intent(Constants.ACTION_GROUP_CREATED);
            LocalBroadcastManager.getInstance(GroupUserListActivity.this).sendBroadcast(intent);
        }
    }

    private final class PostGroupRequestListener extends BaseRequestListener<OkResponse> {
        public PostGroupRequestListener() {
            super(GroupUserListActivity.this);
        }

        @Override
        public boolean handleError(HipeException error) {
            onStarUpdateFailed();
            return false;
        }

        @Override
        public void onRequestSuccess(OkResponse okResponse) {
            // A successful post does not end the chain: a groups fetch follows, and only its
            // listener clears mStarIsInProgress and redraws the controls.
            GetGroupsRequest request = new GetGroupsRequest();
            GetGroupsRequestListener listener = new GetGroupsRequestListener();
            getSpiceManager().execute(request, listener);
        }
    }

    //=======================RECEIVER===============================================

    private class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            switch (action) {
                case Constants.ACTION_DIALOG_EXPIRED:
                case Constants.ACTION_DIALOG_TIMER_INTERRUPT: {
                    // The list refreshes only when the broadcast's oid matches this dialog's oid.
                    String dialogOid = intent.getStringExtra(Constants.EXTRA_DIALOG_OID);

                    if (mAdapter != null && dialogOid.equals(mDialogObject.oid)) {
                        mAdapter.notifyDataSetChanged();
                    }
                    break;
                }

                case Constants.ACTION_GROUP_RENAMED: {
                    // The name is stored on the dialog object, but updateGroupName shows a stored
                    // Group's own name when one exists and uses the dialog name only when none
                    // does.
                    mDialogObject.name = intent.getStringExtra(Constants.EXTRA_GROUP_NAME);
                    updateGroupName();

                    break;
                }
            }
        }

    }
}
