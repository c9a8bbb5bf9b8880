/*
 * Screen for naming a new group or renaming an existing one; the mode comes from the action extra
 * that onNewIntent reads, and onCreate calls it with the launching intent once the views are
 * bound. In create mode the action button passes the typed name on to the contact-selection screen
 * and closes this one. In rename mode it sends a PutGroupRequest with the stored group's oid,
 * disabling input and showing progress until the listener reports back. On success the cached
 * group gets the new name, an ACTION_GROUP_RENAMED local broadcast carries it to other screens,
 * and the activity closes.
 */
package im.hipe.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import im.hipe.Constants;
import im.hipe.Intents;
import im.hipe.R;
import im.hipe.Storage;
import im.hipe.model.Group;
import im.hipe.model.HipeException;
import im.hipe.model.OkResponse;
import im.hipe.request.BaseRequestListener;
import im.hipe.request.PutGroupRequest;

import org.jetbrains.annotations.Nullable;

/**
 * This activity lets user create a new group or rename existing group.
 * Has two possible actions:
 * ACTION_CREATE
 * ACTION_RENAME
 */
public class GroupActivity extends BaseActivity {
    /**
     * Values matched against Constants.EXTRA_ACTION; any other value makes onNewIntent throw.
     */
    public static final String ACTION_CREATE = "create";
    public static final String ACTION_RENAME = "rename";

    /**
     * Set by onNewIntent before any click can reach onActionClick, which switches on it.
     */
    private String mAction;

    private EditText etGroupName;
    private TextView tvAction;
    private TextView tvTitle;

    /**
     * Set only in rename mode, from the group stored under mDialogId; it is the group reference
     * the rename request receives.
     */
    @Nullable
    private String mGroupOid;

    /**
     * Storage key, set only in rename mode; onGroupRenamed looks the group up again with it after
     * the request succeeds.
     */
    @Nullable
    private String mDialogId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.create_group_lay);

        etGroupName = (EditText) findViewById(R.id.etGroupName);

        tvAction = (TextView) findViewById(R.id.tvAction);
        tvAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onActionClick();
            }
        });


        tvTitle = (TextView) findViewById(R.id.tvTitle);

        findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        View vProgress = findViewById(R.id.progressBar);
        setProgressView(vProgress);
        // Progress starts hidden; onRenameClick shows it and PutGroupRequestListener hides it.
        hideProgress();


        // Reusing onNewIntent means the first launch and later intents configure the screen the
        // same way; the views must already be bound because it writes to tvTitle, tvAction and
        // etGroupName.
        onNewIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        String action = intent.getStringExtra(Constants.EXTRA_ACTION);
        if (action == null) {
            throw new IllegalArgumentException("Constants.EXTRA_ACTION can not be null");
        }
        mAction = action;

        switch (action) {
            case ACTION_CREATE: {
                tvTitle.setText(R.string.group_create);
                tvAction.setText(R.string.next);
                break;
            }

            case ACTION_RENAME: {
                tvTitle.setText(R.string.group_rename);
                tvAction.setText(R.string.done);

                mDialogId = intent.getStringExtra(Constants.EXTRA_DIALOG_ID);
                if (mDialogId == null) {
                    throw new IllegalArgumentException("EXTRA_DIALOG_ID can not be null, if EXTRA_ACTION == ACTION_RENAME.");
                }

                // The request is sent with the group's oid, not with the dialog id.
                Group group = Storage.instance.getGroup(mDialogId);

                mGroupOid = group.oid;
                if (mGroupOid == null) {
                    throw new IllegalStateException("group oid can not be null, if EXTRA_ACTION == ACTION_RENAME!");
                }

                break;
            }

            default: {
                throw new IllegalArgumentException("Unknown EXTRA_ACTION: " + mAction);
            }
        }

        // Optional prefill with the cursor placed at the end, e.g. "Work" gives selection 4, so
        // typing appends.
        String groupName = intent.getStringExtra(Constants.EXTRA_GROUP_NAME);
        if (groupName != null) {
            etGroupName.setText(groupName);
            etGroupName.setSelection(groupName.length());
            etGroupName.requestFocus();
        }
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left_small, R.anim.slide_out_right);
    }

    private void onActionClick() {
        switch (mAction) {
            case ACTION_CREATE: {
                onCreateClick();
                break;
            }
            case ACTION_RENAME: {
                onRenameClick();
                break;
            }
        }
    }

    private void onCreateClick() {
        String groupName = etGroupName.getText().toString();

        // Group creation continues on the contact-selection screen with the typed name; finishing
        // here keeps this screen out of the back stack.
        Intent intent = Intents.showSelectGroupContacts(this, groupName);
        startActivity(intent);

        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left_small);

        finish();
    }

    private void onRenameClick() {
        String groupName = etGroupName.getText().toString();

        // Locking the field and button blocks a second request while one is in flight, and it
        // keeps the text unchanged because onGroupRenamed reads the field again after success.
        etGroupName.setEnabled(false);
        tvAction.setEnabled(false);
        showProgress();

        PutGroupRequest request = new PutGroupRequest(groupName, mGroupOid);
        PutGroupRequestListener listener = new PutGroupRequestListener();
        getSpiceManager().execute(request, listener);
    }

    /**
     * Runs only after the server accepts the rename; the cached Group is updated before the
     * broadcast so receivers reading Storage see the new name.
     */
    private void onGroupRenamed() {
        String groupName = etGroupName.getText().toString();

        Group group = Storage.instance.getGroup(mDialogId);
        group.setName(groupName);

        Intent intent = new Intent(Constants.ACTION_GROUP_RENAMED);
        intent.putExtra(Constants.EXTRA_GROUP_NAME, groupName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);


        onBackPressed();
    }

    private final class PutGroupRequestListener extends BaseRequestListener<OkResponse> {

        public PutGroupRequestListener() {
            super(GroupActivity.this);
        }

        @Override
        public boolean handleError(HipeException error) {
            // Controls are re-enabled on failure too, so the user can edit and retry.
            onRequestFinished();

            return false;
        }

        @Override
        public void onRequestSuccess(OkResponse okResponse) {
            // Controls are restored before onGroupRenamed, which closes the screen.
            onRequestFinished();

            onGroupRenamed();
        }

        private void onRequestFinished() {
            hideProgress();

            etGroupName.setEnabled(true);
            tvAction.setEnabled(true);
        }
    }
}
