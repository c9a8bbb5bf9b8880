/*
 * Backs a sticky-header contact picker list that shows up to four consecutive sections (best
 * friends, groups, registered friends, all phone contacts) from one AvailableContacts holder and
 * tracks which rows the user has picked. Each flat list position is mapped to a section by
 * comparing it with running totals of section sizes, and getItem subtracts the earlier totals to
 * index into that section's list. Clicks toggle an entry in a position-keyed selection map, report
 * it to an optional selection listener, restyle the row and tell an optional SMS listener whether
 * any plain contact is selected. Filtering snapshots the unfiltered data into mOriginalValues on
 * first use and then swaps mObjects for filtered results, so later setContacts and rename calls
 * write into that snapshot once it exists.
 */
package im.hipe.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import im.hipe.R;
import im.hipe.dialog.DialogFactory;
import im.hipe.model.AvailableContacts;
import im.hipe.model.Contact;
import im.hipe.model.Friend;
import im.hipe.model.Group;
import im.hipe.model.Named;
import im.hipe.utils.TypefaceUtils;
import im.hipe.view.HipeTextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.WrapperView;

/**
 * Acts as its own item click listener, so selection only works once the list registers this
 * adapter for item clicks.
 */
public class ContactsAdapter extends BaseAdapter implements StickyListHeadersAdapter, AdapterView.OnItemClickListener,
        Filterable {
    /**
     * Section ids returned by getHeaderId; they also index HEADER_TEXT_RES and follow the order in
     * which sections appear in the list.
     */
    public static final int BEST_FRIENDS_ID = 0;
    public static final int GROUP_ID = 1;
    public static final int REGISTERED_ID = 2;
    public static final int ALL_CONTACTS_ID = 3;

    /**
     * Header text resource for each section id; the array length of 4 matches the ids 0 to 3.
     */
    private static final int[] HEADER_TEXT_RES;

    static {
        HEADER_TEXT_RES = new int[4];
        HEADER_TEXT_RES[BEST_FRIENDS_ID] = R.string.contacts_header_best_friends;
        HEADER_TEXT_RES[GROUP_ID] = R.string.contacts_header_groups;
        HEADER_TEXT_RES[REGISTERED_ID] = R.string.contacts_header_registered;
        HEADER_TEXT_RES[ALL_CONTACTS_ID] = R.string.contacts_header_all_contacts;
    }

    /**
     * Kept as an Activity because the phone chooser dialog is built from it and row styling reads
     * its resources.
     */
    protected Activity mContext;

    protected LayoutInflater mInflater;

    /**
     * Data currently displayed and the source of all position math; publishResults replaces it
     * with each filtered result.
     */
    protected AvailableContacts mObjects;

    /**
     * Unfiltered data, null until the first filtering pass; once set, setContacts and
     * onFriendRenamed write here instead of into mObjects.
     */
    protected AvailableContacts mOriginalValues;

    /**
     * Guards mOriginalValues between performFiltering, which Filter runs on a worker thread, and
     * setContacts on the caller's thread.
     */
    private final Object mLock = new Object();

    /**
     * When true, getCount adds one row after the contacts and the first group row no longer gets
     * top padding.
     */
    private boolean mHasCreateGroupButton;

    /**
     * When true the groups section is hidden: getGroupCount returns 0 and getCount counts only
     * best friends and registered friends.
     */
    private boolean mIsForCreatingGroup;

    /**
     * Keys are flat list positions rather than items; values are the phone number chosen for a
     * Contact or the dialogId of a Group.
     */
    private Map<Integer, String> mSelectedPositions = new HashMap<Integer, String>();

    private OnContactSelectedListener mOnContactSelectedListener;

    private ShowViaSmsListener mShowViaSmsListener;

    private Filter mFilter;

    /**
     * Starts with an empty AvailableContacts that setContacts or setGroups fill later.
     */
    public ContactsAdapter(@NotNull Activity context, ShowViaSmsListener showViaSmsListener) {
        this(context, new AvailableContacts(), showViaSmsListener);
    }

    public ContactsAdapter(@NotNull Activity context, @NotNull AvailableContacts contacts,
                           ShowViaSmsListener showViaSmsListener) {
        init(context, contacts);
        mShowViaSmsListener = showViaSmsListener;
    }

    /**
     * Shared setup; the inflater is used for both row and header views.
     */
    private void init(@NotNull Activity context, @NotNull AvailableContacts contacts) {
        mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mObjects = contacts;
    }

    /**
     * Removes only the first group whose dialogId matches and redraws only if one was removed. It
     * edits mObjects alone, so while a filter is active the unfiltered snapshot still holds the
     * group.
     */
    public void onGroupDeleted(@NotNull String dialogId) {
        Iterator<Group> it = mObjects.groups.iterator();
        boolean removed = false;
        while (it.hasNext()) {
            Group next = it.next();
            if (next.dialogId.equals(dialogId)) {
                it.remove();
                removed = true;
                break;
            }
        }
        if (removed) {
            notifyDataSetChanged();
        }
    }

    /**
     * Replaces the displayed groups and sorts them by Group's natural order, so group rows never
     * depend on the input order.
     */
    public void setGroups(Collection<Group> groups) {
        mObjects.groups.clear();
        mObjects.groups.addAll(groups);
        Collections.sort(mObjects.groups);
        notifyDataSetChanged();
    }

    public void setCreateGroupButton(boolean hasCreateGroupButton) {
        mHasCreateGroupButton = hasCreateGroupButton;
    }

    public void setForCreatingGroup(boolean isForCreatingGroup) {
        mIsForCreatingGroup = isForCreatingGroup;
    }

    public void setOnContactSelectedListener(OnContactSelectedListener onContactSelectedListener) {
        mOnContactSelectedListener = onContactSelectedListener;
    }

    /**
     * Copies the four lists into the existing holder rather than swapping the reference: into the
     * unfiltered snapshot once a filter has run, otherwise into the displayed data. Passing the
     * holder already in use changes nothing. No change notification is sent here, so the list
     * shows the new data only after a later notify or filter pass.
     */
    public void setContacts(@NotNull AvailableContacts contacts) {
        synchronized (mLock) {
            if (mOriginalValues != null) {
                if(mOriginalValues != contacts) {
                    mOriginalValues.bestFriends.clear();
                    mOriginalValues.allContacts.clear();
                    mOriginalValues.registered.clear();
                    mOriginalValues.groups.clear();
                    mOriginalValues.bestFriends.addAll(contacts.bestFriends);
                    mOriginalValues.registered.addAll(contacts.registered);
                    mOriginalValues.allContacts.addAll(contacts.allContacts);
                    mOriginalValues.groups.addAll(contacts.groups);
                }
            } else {
                if(mObjects != contacts) {
                    mObjects.bestFriends.clear();
                    mObjects.registered.clear();
                    mObjects.allContacts.clear();
                    mObjects.groups.clear();
                    mObjects.bestFriends.addAll(contacts.bestFriends);
                    mObjects.registered.addAll(contacts.registered);
                    mObjects.allContacts.addAll(contacts.allContacts);
                    mObjects.groups.addAll(contacts.groups);
                }
            }
        }
    }

    /**
     * Writes into the unfiltered snapshot when one exists, else into the displayed lists. Best
     * friends are searched before registered friends by user id, and the first match is renamed
     * and redrawn; with no match nothing is notified.
     */
    public void onFriendRenamed(long id, String newName) {
        AvailableContacts feed;
        if (mOriginalValues != null) {
            feed = mOriginalValues;
        } else {
            feed = mObjects;
        }
        for (Friend friend : feed.bestFriends) {
            if (friend.user.id == id) {
                friend.name = newName;
                notifyDataSetChanged();
                return;
            }
        }
        for (Friend contactFriend : feed.registered) {
            if (contactFriend.user.id == id) {
                contactFriend.name = newName;
                notifyDataSetChanged();
                return;
            }
        }
    }

    /**
     * Returns the map's live key view, so it reflects later selections and clearSelection.
     */
    @NotNull
    public Set<Integer> getSelectedPositions() {
        return mSelectedPositions.keySet();
    }

    /**
     * Friends and groups are returned unchanged; any other row is treated as a Contact, and a new
     * Contact is built with only its name and the single phone chosen for this position, which is
     * null if the position is not selected.
     */
    @NotNull
    public Object getSelectedContact(int position) {
        Object item = getItem(position);
        if (item instanceof Friend || item instanceof Group) {
            return item;
        } else {
            Contact contact = new Contact();
            contact.name = ((Contact) item).name;
            contact.rawPhone = mSelectedPositions.get(position);
            return contact;
        }
    }

    public void clearSelection() {
        mSelectedPositions.clear();
        notifyDataSetChanged();
    }

    /**
     * Reuses the recycled header view and sets its text from the position's section id.
     */
    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.contact_sticky_header, parent, false);
        }
        HipeTextView tvHeader = (HipeTextView) convertView;
        int headerId = (int) getHeaderId(position);
        tvHeader.setText(HEADER_TEXT_RES[headerId]);
        return convertView;
    }

    /**
     * Sections are contiguous, so the id comes from comparing the position with running totals.
     * Example with 2 best friends, 3 groups and 4 registered friends: positions 0 to 1 give 0, 2
     * to 4 give 1, 5 to 8 give 2, and 9 onward give 3. An empty section has an empty range and is
     * skipped.
     */
    @Override
    public long getHeaderId(int position) {
        int bestFriendsCount = getBestFriendsCount();
        int groupCount = getGroupCount();
        int otherFriendCount = getOtherFriendCount();
        // Zero here, so it adds nothing to the section bounds.
        int fakeGroupCount = 0;
        return position < bestFriendsCount ? BEST_FRIENDS_ID :
                (position < bestFriendsCount + groupCount + fakeGroupCount ? GROUP_ID :
                        (position < bestFriendsCount + groupCount + fakeGroupCount + otherFriendCount ? REGISTERED_ID : ALL_CONTACTS_ID));
    }

    protected int getBestFriendsCount() {
        return mObjects.bestFriends.size();
    }

    /**
     * In group-creation mode groups contribute no rows, which also shifts the registered and
     * all-contacts ranges down.
     */
    protected int getGroupCount() {
        return mIsForCreatingGroup ? 0 : mObjects.groups.size();
    }

    protected int getOtherFriendCount() {
        return mObjects.registered.size();
    }

    protected int getContactsCount() {
        return mObjects.allContacts.size();
    }

    /**
     * In group-creation mode only best friends and registered friends are counted, so all-contacts
     * rows are left out as well; otherwise all four sections are counted, plus one row when the
     * create-group button is enabled.
     */
    @Override
    public int getCount() {
        return mIsForCreatingGroup ? getBestFriendsCount() + getOtherFriendCount() :
                getBestFriendsCount() + getGroupCount() + getOtherFriendCount() + getContactsCount() +
                        (mHasCreateGroupButton ? 1 : 0);
    }

    /**
     * Subtracts the sizes of earlier sections to index into the position's own list. Example with
     * 2 best friends, 3 groups and 4 registered friends: position 7 has id 2 and maps to
     * registered index 7 - 2 - 3 = 2.
     */
    @Override
    public Object getItem(int index) {
        Object object;
        int fakeGroupCount = 0;
        switch ((int) getHeaderId(index)) {
            case BEST_FRIENDS_ID:
                object = mObjects.bestFriends.get(index);
                break;
            case GROUP_ID:
                object = mObjects.groups.get(index - fakeGroupCount - getBestFriendsCount());
                break;
            case REGISTERED_ID:
                object = mObjects.registered.get(index - fakeGroupCount - getBestFriendsCount() - getGroupCount());
                break;
            case ALL_CONTACTS_ID:
                object = mObjects.allContacts.get(index - fakeGroupCount - getBestFriendsCount() - getGroupCount() -
                        getOtherFriendCount());
                break;
            // getHeaderId returns only the ids 0 to 3, so this branch is not reached with the
            // mapping above.
            default:
                throw new IllegalStateException("Illegal header id " + getHeaderId(index) + " for position " + index);
        }
        return object;
    }

    /**
     * The position doubles as the id, so ids follow rows, not items, across filtering.
     */
    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * createItemView attaches the ItemHolder that updateItemView reads from the tag, so a recycled
     * view must come from this adapter.
     */
    @Override
    @Nullable
    public View getView(int position, View convertView, ViewGroup parent) {
        View res = convertView;
        if (res == null) {
            res = createItemView(parent);
        }
        updateItemView(res, position);
        return res;
    }

    /**
     * A click on a selected row deselects it. Otherwise a Contact with exactly one phone is
     * selected at once, a Contact with any other number of phones opens the phone chooser and is
     * selected only when a phone is picked, and any other item is handled as a Group keyed by its
     * dialogId. The row is restyled and the SMS listener updated in every case.
     */
    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        if (mSelectedPositions.containsKey(position)) {
            mSelectedPositions.remove(position);
            // Called after removal, so the listener receives false for this item.
            notifyAboutSelection(position);
        } else {
            final Object object = getItem(position);
            if (object instanceof Contact) {
                Contact contact = ((Contact) object);
                if (contact.phones.size() == 1) {
                    mSelectedPositions.put(position, contact.phones.get(0));
                    notifyAboutSelection(position);
                } else {
                    showChoosePhoneDialog(parent, view, position, id);
                }
            } else {
                Group group = ((Group) object);
                mSelectedPositions.put(position, group.dialogId);
                notifyAboutSelection(position);
            }
        }
        // Runs even while the chooser is open; the dialog callback restyles the row again after a
        // pick.
        updateItemView(view, position);
        checkViaSmsContacts();
    }

    /**
     * Reports the item with its current selection state, so it must run after the map has been
     * updated.
     */
    private void notifyAboutSelection(int position) {
        if (mOnContactSelectedListener != null) {
            Object item = getItem(position);
            mOnContactSelectedListener.onContactSelected(item, mSelectedPositions.containsKey(position));
        }
    }

    /**
     * Shows the contact's phones as dialog items; the callback maps the chosen index back into the
     * same array and repeats the selection steps of onItemClick. Dismissing the dialog without a
     * pick leaves the row unselected.
     */
    private void showChoosePhoneDialog(final AdapterView<?> parent, final View view, final int position, final long id) {
        final Object item = getItem(position);
        if(!(item instanceof Contact)) {
            throw new IllegalArgumentException("Contact instance isn't on position " + position);
        }
        Contact contact = (Contact) item;
        final AlertDialog.Builder builder = DialogFactory.createAlertDialogBuilder(mContext);
        // Fixed array so the index passed to onClick lines up with the displayed items.
        final String[] phones = contact.phones.toArray(new String[contact.phones.size()]);
        builder.setTitle(R.string.contacts_choose_phone)
                .setItems(phones, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String phone = phones[which];
                        mSelectedPositions.put(position, phone);
                        updateItemView(view, position);
                        notifyAboutSelection(position);
                        checkViaSmsContacts();
                    }
                })
        ;
        builder.show();
    }

    /**
     * Reports true when at least one selected row is neither a Friend nor a Group, and false
     * otherwise, including when nothing is selected.
     */
    private void checkViaSmsContacts() {
        if(mShowViaSmsListener != null) {
            boolean isShow = false;
            for (int selectedPosition : getSelectedPositions()) {
                Object object = getItem(selectedPosition);
                if (!(object instanceof Friend) && !(object instanceof Group)) {
                    isShow = true;
                    break;
                }
            }
            mShowViaSmsListener.showViaSms(isShow);
        }
    }

    /**
     * Child views are looked up once per inflated row and cached in the tag.
     */
    private View createItemView(ViewGroup parent) {
        View v = mInflater.inflate(R.layout.contact_item, parent, false);
        ItemHolder holder = new ItemHolder();
        holder.tvName = (HipeTextView) v.findViewById(R.id.tvName);
        holder.tvSms = (TextView) v.findViewById(R.id.tvSms);
        holder.lItem = v.findViewById(R.id.lItem);
        holder.ivHipeTeam = (ImageView) v.findViewById(R.id.ivHipeTeam);
        holder.tvUserCount = (TextView) v.findViewById(R.id.tvUserCount);
        v.setTag(holder);
        return v;
    }

    /**
     * Every attribute is set on each bind because recycled rows keep the previous row's height,
     * colors, typeface, visibility and padding.
     */
    private void updateItemView(View convertView, int position) {
        // A sticky list hands its click listener the WrapperView around the row.
        if (convertView instanceof WrapperView) convertView = ((WrapperView) convertView).getItem();
        ItemHolder holder = ((ItemHolder) convertView.getTag());
        Object object = getItem(position);
        // Every item type is cast to Named; a null item or an empty name shows the placeholder
        // string.
        Named named = (Named) object;
        if (named == null || TextUtils.isEmpty(named.getName())) {
            holder.tvName.setText(R.string.message_mysterious_user);
        } else {
            holder.tvName.setText(named.getName());
        }

        Resources res = mContext.getResources();

        int itemHeight;
        int textSize;
        FrameLayout.LayoutParams lItemParams = (FrameLayout.LayoutParams) holder.lItem.getLayoutParams();
        // Positions below the best-friends count form that section, which uses taller rows and
        // larger text.
        if (position < getBestFriendsCount()) {
            itemHeight = res.getDimensionPixelSize(R.dimen.contacts_best_friend_height);
            textSize = res.getDimensionPixelSize(R.dimen.contacts_best_friend_text_size);
        } else {
            itemHeight = res.getDimensionPixelSize(R.dimen.contacts_item_height);
            textSize = res.getDimensionPixelSize(R.dimen.contacts_text_size);
        }
        // Requests layout only when the height actually changes, avoiding a layout pass on every
        // bind.
        if(itemHeight != lItemParams.height) {
            lItemParams.height = itemHeight;
            holder.lItem.requestLayout();
        }
        // Pixel units, since getDimensionPixelSize has already converted the dimension.
        holder.tvName.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        // Selected rows use white text on the selection color, and the SMS label appears only for
        // plain contacts. Unselected best friends use the regular face, while all other
        // unselected rows use the light one.
        if (mSelectedPositions.containsKey(position)) {
            holder.lItem.setBackgroundColor(res.getColor(R.color.contacts_selected));
            holder.tvName.setTextColor(res.getColor(R.color.white));
            TypefaceUtils.setTypefaceFromAttrs(holder.tvName, TypefaceUtils.TypefaceAttr.MYRIAD_PRO,
                    TypefaceUtils.TextStyleAttr.REGULAR);
            if (object instanceof Friend || object instanceof Group) {
                holder.tvSms.setVisibility(View.GONE);
            } else {
                holder.tvSms.setVisibility(View.VISIBLE);
            }

            // The group's user count switches to white text and the selected icon to stay readable
            // on the selection color.
            if (object instanceof Group) {
                holder.tvUserCount.setTextColor(res.getColor(R.color.white));
                holder.tvUserCount.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_user_contact_s, 0);
            }

        } else {
            holder.lItem.setBackgroundColor(res.getColor(android.R.color.transparent));
            holder.tvName.setTextColor(res.getColor(R.color.black));
            holder.tvSms.setVisibility(View.GONE);
            if (position < getBestFriendsCount()) {
                TypefaceUtils.setTypefaceFromAttrs(holder.tvName, TypefaceUtils.TypefaceAttr.MYRIAD_PRO,
                        TypefaceUtils.TextStyleAttr.REGULAR);
            } else {
                TypefaceUtils.setTypefaceFromAttrs(holder.tvName, TypefaceUtils.TypefaceAttr.MYRIAD_PRO,
                        TypefaceUtils.TextStyleAttr.LIGHT);
            }


            // Unselected groups restore the blue count text and the normal icon.
            if (object instanceof Group) {
                holder.tvUserCount.setTextColor(res.getColor(R.color.blue));
                holder.tvUserCount.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_user_contact_n, 0);
            }
        }

        // Only groups show a count, the number of users in the group; other rows hide it.
        if (object instanceof Group) {
            Group group = (Group) object;
            holder.tvUserCount.setVisibility(View.VISIBLE);
            holder.tvUserCount.setText(String.valueOf(group.users.size()));
        } else {
            holder.tvUserCount.setVisibility(View.GONE);
        }

        // Adds a gap at section edges, with top-padding checks run first, so a row matching both
        // rules gets only top padding. Example with 2 best friends, 3 groups, 4 registered and 5
        // contacts: rows 0, 5 and 9 get top padding, as does row 2 when there is no create-group
        // button; rows 1, 8 and 13 get bottom padding; every other row gets none.
        if (position == 0 || (position == getBestFriendsCount() && !mHasCreateGroupButton)
                || position == getBestFriendsCount() + getGroupCount()
                || position == getBestFriendsCount() + getGroupCount() + getOtherFriendCount()) {
            convertView.setPadding(0, res.getDimensionPixelSize(R.dimen.contacts_header_margin), 0, 0);
        } else if (position == getBestFriendsCount() - 1
                || position == getBestFriendsCount() + getGroupCount()
                || position == getBestFriendsCount() + getGroupCount() + getOtherFriendCount() - 1
                || position == getBestFriendsCount() + getGroupCount() + getOtherFriendCount() + getContactsCount() - 1) {
            convertView.setPadding(0, 0, 0,
                    res.getDimensionPixelSize(R.dimen.contacts_header_margin));
        } else {
            convertView.setPadding(0, 0, 0, 0);
        }
    }

    /**
     * Created lazily and reused, so every caller shares one ArrayFilter.
     */
    @Override
    public Filter getFilter() {
        if (mFilter == null) {
            mFilter = new ArrayFilter();
        }
        return mFilter;
    }

    /**
     * Child views found once per inflated row and reused on each bind.
     */
    private static class ItemHolder {
        HipeTextView tvName;
        TextView tvSms;
        View lItem;
        ImageView ivHipeTeam;
        TextView tvUserCount;
    }

    /**
     * <p>An array filter constrains the content of the adapter with
     * a prefix. Each item whose text and words all fail to start with
     * the supplied prefix is removed from the list.</p>
     */
    private class ArrayFilter extends Filter {
        /**
         * On the first call it snapshots the displayed data as the unfiltered source; every pass
         * filters that snapshot, not the previous result, so both longer and shorter prefixes
         * work. A null or empty prefix yields a new holder built from the whole snapshot.
         */
        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();

            if (mOriginalValues == null) {
                synchronized (mLock) {
                    mOriginalValues = new AvailableContacts(mObjects);
                }
            }

            if (prefix == null || prefix.length() == 0) {
                AvailableContacts list;
                synchronized (mLock) {
                    list = new AvailableContacts(mOriginalValues);
                }
                results.values = list;
                results.count = list.size();
            } else {
                // Item text is lower-cased too, so matching ignores case using the default locale.
                String prefixString = prefix.toString().toLowerCase();


                // Each section list is copied under the lock and filtered outside it, so
                // setContacts waits only for the copy.
                ArrayList<Friend> bestFriends;
                synchronized (mLock) {
                    bestFriends = new ArrayList<Friend>(mOriginalValues.bestFriends);
                }
                bestFriends = filterContacts(bestFriends, prefixString);

                ArrayList<Friend> contactFriends;
                synchronized (mLock) {
                    contactFriends = new ArrayList<Friend>(mOriginalValues.registered);
                }
                contactFriends = filterContacts(contactFriends, prefixString);

                ArrayList<Contact> contactList;
                synchronized (mLock) {
                    contactList = new ArrayList<Contact>(mOriginalValues.allContacts);
                }
                contactList = filterContacts(contactList, prefixString);

                ArrayList<Group> groups;
                synchronized (mLock) {
                    groups = new ArrayList<Group>(mOriginalValues.groups);
                }
                groups = filterContacts(groups, prefixString);

                // Each filtered list keeps its original order, so rows stay in the same relative
                // order as before filtering.
                AvailableContacts rawContacts = new AvailableContacts(bestFriends, contactFriends,
                        contactList, groups);

                results.values = rawContacts;
                results.count = rawContacts.size();
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the UI thread; zero matches invalidate the list instead of sending a plain
            // change notification.
            mObjects = ((AvailableContacts) results.values);
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }

        /**
         * Keeps items whose lower-cased toString text, or any space-separated word of it, starts
         * with the prefix; getName is not used. Example: prefix "sm" keeps "John Smith" through
         * the word "smith".
         */
        private <T extends Named> ArrayList<T> filterContacts(ArrayList<T> values, String prefixString) {
            int count = values.size();
            ArrayList<T> newValues = new ArrayList<T>();

            for (int i = 0; i < count; i++) {
                T value = values.get(i);
                String valueText = value.toString().toLowerCase();
                // First match against the whole, non-splitted value
                if (valueText.startsWith(prefixString)) {
                    newValues.add(value);
                } else {
                    // Repeated spaces produce empty words, which never match because the prefix
                    // here is never empty.
                    String[] words = valueText.split(" ");
                    int wordCount = words.length;

                    // Start at index 0, in case valueText starts with space(s)
                    for (int k = 0; k < wordCount; k++) {
                        if (words[k].startsWith(prefixString)) {
                            newValues.add(value);
                            break;
                        }
                    }
                }
            }
            return newValues;
        }
    }

    /**
     * Receives the clicked item and whether it is selected after the click.
     */
    public static interface OnContactSelectedListener {
        void onContactSelected(Object object, boolean isSelected);
    }

    /**
     * Receives whether any selected row is neither a Friend nor a Group.
     */
    public static interface ShowViaSmsListener {
        void showViaSms(boolean isShow);
    }
}
