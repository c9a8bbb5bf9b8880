/*
 * Lists the members of one dialog, each with a display name and a status line. The status shows a
 * read countdown, a time-is-up note, how long ago the member answered, or that they have not
 * opened it yet. The constructor sorts the dialog's user list in place, putting the current user
 * first and the rest by display name. getCount and getItem read that same list through
 * mDialogObject, so setDialog swaps the data source without sorting it again. Names and friendship
 * come from Storage.
 */
package im.hipe.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import im.hipe.R;
import im.hipe.Storage;
import im.hipe.model.DialogObject;
import im.hipe.model.DialogUser;
import im.hipe.model.DialogUserStatus;
import im.hipe.utils.DialogUtils;
import im.hipe.utils.TimeUtils;

import java.util.Collections;
import java.util.Comparator;

import org.jetbrains.annotations.NotNull;

/**
 * Filled with {@link im.hipe.model.DialogUser}'s of {@link im.hipe.model.DialogObject}.
 */
public class GroupUserAdapter extends ArrayAdapter<DialogUser> {

    private static final String TAG = "hipe." + GroupUserAdapter.class.getSimpleName();

    private DialogObject mDialogObject;
    private LayoutInflater mInflater;

    /**
     * @param context Context object.
     * @param dialogObject Active dialog.
     */
    public GroupUserAdapter(@NotNull Context context, @NotNull DialogObject dialogObject) {
        // The dialog's own user list backs the adapter, so the sort below reorders the dialog's
        // list itself.
        super(context, R.layout.group_user_item, dialogObject.users);
        mDialogObject = dialogObject;
        sortUsersByName();
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    private void sortUsersByName() {
        final long myUid = Storage.instance.getMyUid();
        Collections.sort(mDialogObject.users, new Comparator<DialogUser>() {
            @Override
            public int compare(DialogUser lhs, DialogUser rhs) {
                // A current-user row compares as smaller so it comes first; others sort by the
                // name getName would display, so non-friends sharing the mysterious-user label end
                // up next to each other.
                return lhs.id == myUid ? -1 : rhs.id == myUid ? 1 : getName(lhs.id).compareTo(getName(rhs.id));
            }
        });
    }

    /**
     * The new dialog's users are shown in their existing order, since sortUsersByName is not run
     * again.
     */
    public void setDialog(@NotNull DialogObject dialog) {
        mDialogObject = dialog;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mDialogObject.users.size();
    }

    @Override
    public DialogUser getItem(int position) {
        return mDialogObject.users.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : mInflater.inflate(R.layout.group_user_item, parent, false);
        ViewHolder holder = (ViewHolder) view.getTag();
        // A holder is built when the view carries none, looking up the name and status views.
        if (holder == null) {
            holder = new ViewHolder();
            holder.tvName = (TextView) view.findViewById(R.id.tvName);
            holder.tvState = (TextView) view.findViewById(R.id.tvState);
        }
        DialogUser dialogUser = getItem(position);
        updateContactName(holder.tvName, dialogUser.id);
        updateState(holder.tvState, dialogUser);
        return view;
    }

    private void updateContactName(@NotNull TextView tvName, long uid) {
        String name = getName(uid);
        tvName.setText(name);
    }

    private String getName(long uid) {
        String name;
        // Checked before friendship, so the current user is labelled with the "you" string.
        if (uid == Storage.instance.getMyUid()) {
            name = getContext().getString(R.string.you);
        } else if (Storage.instance.isFriend(uid)) {
            name = Storage.instance.getFriendName(uid);
        } else {
            name = getContext().getString(R.string.message_mysterious_user);
        }
        return name;
    }

    private void updateState(@NotNull TextView tvState, @NotNull DialogUser user) {
        // The current user's row has no status line; a recycled row gets it back for the others.
        if (user.id == Storage.instance.getMyUid()) {
            tvState.setVisibility(View.GONE);
        } else {
            tvState.setVisibility(View.VISIBLE);
            Resources res = getContext().getResources();
            DialogUserStatus status = user.getStatus();
            int textStringId = DialogUtils.getStatusTextId(status);

            // expiresAt and the clock are both in seconds. Example: expiresAt 1000 at a clock of
            // 940 leaves 60, shown with the status text in the countdown color; at 1010 the -10 is
            // clamped to 0 and the time-is-up text is shown. A difference of exactly -1, or no
            // expiry, falls through to the later cases.
            Long timeToLive = user.expiresAt != null ?
                    user.expiresAt - System.currentTimeMillis() / 1000L : null;
            if (timeToLive != null && timeToLive != -1) {
                long timeLeftToRead = Math.max(0L, timeToLive);
                if (timeLeftToRead <= 0L) {
                    tvState.setText(R.string.compose_time_is_up1);
                    int color = res.getColor(R.color.group_time_is_up);
                    tvState.setTextColor(color);
                } else {
                    tvState.setText(textStringId);
                    int color = user.getCountDownColor(timeLeftToRead);
                    tvState.setTextColor(color);
                }
            } else if (mDialogObject.lastMessage.getUserId() == user.id) {
                // Seconds since the dialog's last message, which this member wrote, formatted by
                // TimeUtils after the "answered" label.
                long timeToAnswerInSeconds = System.currentTimeMillis() / 1000L - mDialogObject.lastMessage.getCreatedAt();
                String timeAgo = TimeUtils.getTimeAgo(res, timeToAnswerInSeconds);
                String text = String.format("%s %s", res.getString(R.string.group_answered), timeAgo);
                tvState.setText(text);
                int color = res.getColor(R.color.group_answered);
                tvState.setTextColor(color);
            } else {
                tvState.setText(R.string.group_not_opened_yet);
                int color = res.getColor(R.color.group_not_opened_yet);
                tvState.setTextColor(color);
            }
        }
    }

    private static class ViewHolder {
        TextView tvName;
        TextView tvState;
    }
}
