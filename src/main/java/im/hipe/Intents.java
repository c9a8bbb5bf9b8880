/*
 * Static factory methods that build Intents for this app's screens and named actions. Each method
 * fills that target's extras and returns the Intent without starting it. Every factory passes its
 * finished Intent through logExtras, so the log shows the final extras, with the SMS code masked.
 * Three factories (dialog list, welcome, logout) share getClearBackStackFlags so the launched
 * activity replaces the existing back stack. Most factories need a Context to resolve the target
 * class or package name.
 */
package im.hipe;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import im.hipe.activity.AddContactActivity;
import im.hipe.activity.AuthConformationActivity;
import im.hipe.activity.AuthNewPasswordActivity;
import im.hipe.activity.ContactsActivity;
import im.hipe.activity.DialogListActivity;
import im.hipe.activity.GroupActivity;
import im.hipe.activity.GroupUserListActivity;
import im.hipe.activity.InviteActivity;
import im.hipe.activity.MessageListActivity;
import im.hipe.activity.RenameFriendActivity;
import im.hipe.activity.SettingsActivity;
import im.hipe.activity.WebActivity;
import im.hipe.activity.WelcomeActivity;
import im.hipe.model.DialogObject;
import im.hipe.model.Friend;
import im.hipe.model.Group;
import im.hipe.model.Message;

import java.util.ArrayList;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * builds intents for activities and actions
 */
public class Intents {

    private static final String TAG = "hipe.Intents";

    /**
     * Compile-time switch for extras logging. When false, the bundle overload returns at once, and
     * the intent overload also returns unless overrideSettings is true.
     */
    public static final boolean LOG_EXTRAS = true;

    /**
     * Writes one debug line per key in the form "key : value". A null bundle logs nothing.
     */
    public static void logExtras(@Nullable final Bundle bundle) {
        if (!LOG_EXTRAS) return;

        if (bundle != null) {
            final Set<String> keys = bundle.keySet();
            for (final String key : keys) {
                // Only the SMS code key is masked, so that value is printed as asterisks and never
                // reaches the log; every other key prints its value.
                if (Constants.EXTRA_SMS_CODE.equals(key)) {
                    Log.d(TAG, key + " : ***");
                } else {
                    // The value is concatenated through its toString, so a list extra prints its
                    // elements' toString forms inside brackets.
                    Log.d(TAG, key + " : " + bundle.get(key));
                }
            }
        }
    }

    public static void logExtras(@Nullable final Intent intent) {
        logExtras(intent, false);
    }

    /**
     * An absent intent is logged at verbose level. An intent without extras returns null from
     * getExtras, which the bundle overload then skips silently.
     */
    public static void logExtras(@Nullable final Intent intent, boolean overrideSettings) {
        if (!overrideSettings && !LOG_EXTRAS) return;

        if (intent == null) {
            Log.v(TAG, "intent is null");
        } else {
            final Bundle extras = intent.getExtras();
            logExtras(extras);
        }
    }

    @NotNull
    public static Intent showWebActivity(@NotNull final Context context,
                                         final String url,
                                         final String title) {
        // url and title are not checked; a null is stored under its key as a null extra.
        final Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra(Constants.EXTRA_URL, url);
        intent.putExtra(Constants.EXTRA_TITLE, title);
        logExtras(intent);
        return intent;
    }

    @NotNull
    public static Intent showAuthConformationActivity(@NotNull final Context context,
            @NotNull final String phoneNumber) {
        Log.d(TAG, "showAuthConformationActivity");
        final Intent intent = new Intent(context, AuthConformationActivity.class);
        intent.putExtra(Constants.EXTRA_PHONE_NUMBER, phoneNumber);
        logExtras(intent);
        return intent;
    }

    @NotNull
    public static Intent showAuthNewPasswordActivity(@NotNull final Context context,
            @NotNull final String phoneNumber,
            @NotNull final String smsCode) {
        Log.d(TAG, "showAuthNewPasswordActivity");
        final Intent intent = new Intent(context, AuthNewPasswordActivity.class);
        // The phone number and the SMS code travel together; logExtras masks only the code.
        intent.putExtra(Constants.EXTRA_PHONE_NUMBER, phoneNumber);
        intent.putExtra(Constants.EXTRA_SMS_CODE, smsCode);
        logExtras(intent);
        return intent;
    }

    @NotNull
    public static Intent showDialogListActivity(@NotNull final Context context) {
        Log.d(TAG, "showDialogListActivity");
        final Intent intent = new Intent(context, DialogListActivity.class);
        // setFlags replaces any existing flags rather than adding to them, so the intent carries
        // exactly the clear-back-stack set.
        intent.setFlags(getClearBackStackFlags());
        logExtras(intent);
        return intent;
    }

    /**
     * Overload with no extras; getExtras returns null here, so logExtras prints nothing for it.
     */
    @NotNull
    public static Intent showMessagesActivity(@NotNull final Context context) {
        Log.d(TAG, "showMessagesActivity");
        final Intent intent = new Intent(context, MessageListActivity.class);
        logExtras(intent);
        return intent;
    }

    @NotNull
    public static Intent showMessagesActivity(@NotNull final Context context,
                                              @NotNull final ArrayList<Friend> friends,
                                              @NotNull final ArrayList<Group> groups) {
        Log.d(TAG, "showMessagesActivity");
        final Intent intent = new Intent(context, MessageListActivity.class);
        // An ArrayList matches putExtra(String, Serializable), so each list travels as a
        // Serializable extra and its elements must be serializable too.
        intent.putExtra(Constants.EXTRA_FRIENDS, friends);
        intent.putExtra(Constants.EXTRA_GROUPS, groups);
        logExtras(intent);
        return intent;
    }

    @NotNull
    public static Intent showSettings(final Context context) {
        Log.d(TAG, "showSettings");
        final Intent intent = new Intent(context, SettingsActivity.class);
        logExtras(intent);
        return intent;
    }

    @NotNull
    public static Intent showWelcomeActivity(@NotNull final Context context) {
        Log.d(TAG, "showWelcomeActivity");
        final Intent intent = new Intent(context, WelcomeActivity.class);
        intent.setFlags(getClearBackStackFlags());
        logExtras(intent);
        return intent;
    }

    @NotNull
    public static Intent getLogoutIntent(@NotNull final Activity context) {
        Log.d(TAG, "getLogoutIntent");
        // Uses the package's launcher intent, so logout lands on whatever activity the launcher
        // would start rather than on a named screen.
        final Intent intent = context.getBaseContext().getPackageManager().getLaunchIntentForPackage(context.getBaseContext().getPackageName());
        intent.setFlags(getClearBackStackFlags());
        logExtras(intent);
        return intent;
    }

    @NotNull
    public static Intent showSelectContact(@NotNull final Context context,
                                           @NotNull final Message message, int requestId) {
        Log.d(TAG, "showSelectContact");
        // Shares ContactsActivity with showSelectGroupContacts. This variant carries the message
        // and request id instead of the group-selection flag.
        final Intent intent = new Intent(context, ContactsActivity.class);
        intent.putExtra(Constants.EXTRA_MESSAGE, message);
        intent.putExtra(Constants.EXTRA_REQUEST_ID, requestId);
        logExtras(intent);
        return intent;
    }

    @NotNull
    public static Intent sendMessage(@NotNull final Context context,
                                     @NotNull final Message message,
                                     @NotNull final ArrayList<Friend> friends,
                                     @NotNull final ArrayList<Group> groups) {
        Log.d(TAG, "sendMessage");
        // setPackage limits this implicit action to components in the caller's own package, so the
        // message and recipient lists stay inside the app.
        final Intent intent = new Intent(Constants.ACTION_SEND_MESSAGE);
        intent.setPackage(context.getPackageName());
        intent.putExtra(Constants.EXTRA_MESSAGE, message);
        intent.putExtra(Constants.EXTRA_FRIENDS, friends);
        intent.putExtra(Constants.EXTRA_GROUPS, groups);
        logExtras(intent);
        return intent;
    }

    @NotNull
    public static Intent openDialog(@NotNull final Context context,
                                    @NotNull final DialogObject dialog) {
        Log.d(TAG, "opedDialog");
        final Intent intent = new Intent(context, MessageListActivity.class);
        intent.putExtra(Constants.EXTRA_DIALOG, dialog);
        logExtras(intent);
        return intent;
    }

    @NotNull
    public static Intent showAddContact(final Context context) {
        Log.d(TAG, "showAddContact");
        final Intent intent = new Intent(context, AddContactActivity.class);
        logExtras(intent);
        return intent;
    }

    @NotNull
    public static Intent showAddContact(@NotNull final Context context, final long userId) {
        // Only negative ids are rejected, so zero passes, unlike showRenameFriend. For example, -1
        // throws IllegalArgumentException before anything is logged.
        if (userId < 0)
            throw new IllegalArgumentException("user id can not be negative");
        Log.d(TAG, "showAddContact with user id");
        final Intent intent = new Intent(context, AddContactActivity.class);
        intent.putExtra(Constants.EXTRA_USER_ID, userId);
        logExtras(intent);
        return intent;
    }

    @NotNull
    public static Intent showRenameFriend(@NotNull final Context context, long friendId) {
        Log.d(TAG, "showRenameFriend");
        // This check runs after the debug log, so a rejected id such as 0 still logs the method
        // name before IllegalArgumentException is thrown.
        if (friendId <= 0)
            throw new IllegalArgumentException("Illegal friendId: " + friendId);
        final Intent intent = new Intent(context, RenameFriendActivity.class);
        intent.putExtra(Constants.EXTRA_FRIEND_ID, friendId);
        logExtras(intent);
        return intent;
    }

    @NotNull
    public static Intent actionFriendRenamed(long friendId, @NotNull final String name) {
        Log.d(TAG, "actionFriendRenamed");
        if (friendId <= 0)
            throw new IllegalArgumentException("Illegal friendId: " + friendId);
        // Takes no Context and sets no package or component, so this intent names only the action
        // and carries the id and the new name.
        final Intent intent = new Intent(Constants.ACTION_FRIEND_RENAMED);
        intent.putExtra(Constants.EXTRA_FRIEND_ID, friendId);
        intent.putExtra(Constants.EXTRA_NAME, name);
        logExtras(intent);
        return intent;
    }

    @NotNull
    public static Intent showInviteFriends(@NotNull final Context context) {
        Log.d(TAG, "showInviteFriends");
        final Intent intent = new Intent(context, InviteActivity.class);
        logExtras(intent);
        return intent;
    }

    @NotNull
    public static Intent showSelectGroupContacts(@NotNull final Context context, @NotNull String groupName) {
        Log.d(TAG, "showSelectGroupContacts");
        final Intent intent = new Intent(context, ContactsActivity.class);
        intent.putExtra(Constants.EXTRA_GROUP_NAME, groupName);
        // This boolean flag marks the group-selection use of ContactsActivity, beside the group
        // name.
        intent.putExtra(Constants.EXTRA_SELECT_GROUP_CONTACTS, true);
        logExtras(intent);
        return intent;
    }

    @NotNull
    public static Intent showCreateGroup(@NotNull final Context context) {
        // Delegates with a null name, which leaves EXTRA_GROUP_NAME out of the intent rather than
        // storing a null.
        return showCreateGroup(context, null);
    }

    @NotNull
    public static Intent showCreateGroup(@NotNull final Context context, String groupName) {
        Log.d(TAG, "showCreateGroup");
        final Intent intent = new Intent(context, GroupActivity.class);
        if (groupName != null)
            intent.putExtra(Constants.EXTRA_GROUP_NAME, groupName);
        // GroupActivity is shared with showRenameGroup. The EXTRA_ACTION string, "create" or
        // "rename", is the extra that tells the two apart.
        intent.putExtra(Constants.EXTRA_ACTION, "create");
        logExtras(intent);
        return intent;
    }

    @NotNull
    public static Intent showRenameGroup(@NotNull final Context context, @NotNull final String dialogId, String groupName) {
        Log.d(TAG, "showRenameGroup");
        final Intent intent = new Intent(context, GroupActivity.class);
        if (groupName != null)
            intent.putExtra(Constants.EXTRA_GROUP_NAME, groupName);
        intent.putExtra(Constants.EXTRA_ACTION, "rename");
        // Rename also carries the dialog id, which create never sets.
        intent.putExtra(Constants.EXTRA_DIALOG_ID, dialogId);
        logExtras(intent);
        return intent;
    }

    @NotNull
    public static Intent showGroupUserList(@NotNull final Context context, @NotNull final DialogObject dialog) {
        Log.d(TAG, "showGroupUserList");
        final Intent intent = new Intent(context, GroupUserListActivity.class);
        intent.putExtra(Constants.EXTRA_DIALOG, dialog);
        logExtras(intent);
        return intent;
    }

    /**
     * On Honeycomb and later, NEW_TASK | CLEAR_TASK empties the whole task before the activity
     * starts. Older releases lack CLEAR_TASK, so NEW_TASK | CLEAR_TOP is used, which only clears
     * activities above an existing instance of the target.
     */
    private static int getClearBackStackFlags() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) ? Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK : Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP;
    }
}
