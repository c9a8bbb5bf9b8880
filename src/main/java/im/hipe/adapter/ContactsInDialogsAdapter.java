/*
 * Presents a contact list with section header rows and a create-group row added on top of the rows
 * of ContactsAdapter. getInnerPosition turns a list position into a superclass position. It walks
 * the sections in order (best friends, groups, registered friends, all contacts) and subtracts the
 * header rows passed so far, or returns INVALID_POSITION for a header. getItemViewType, getView
 * and onItemClick all go through that mapping, so its section order must stay in step with
 * getHeadersCount and isCreateGroupItem. SectionIndexer is answered with a single section.
 */
package im.hipe.adapter;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import im.hipe.Intents;
import im.hipe.R;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Special ListAdapter that has extra items like AllContacts header and a CreateGroup button.
 * The main part is similar to {@link im.hipe.adapter.ContactsAdapter} adapter.
 */
public class ContactsInDialogsAdapter extends ContactsAdapter implements SectionIndexer {

    /**
     * The view types must stay within 0..2, the range declared by getViewTypeCount, because
     * ListView recycles views per type index.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_CREATE_GROUP = 2;

    /**
     * Returned by getInnerPosition for header rows and for the create-group row, which have no
     * superclass position.
     */
    private static final int INVALID_POSITION = -1;

    /**
     * @param context Context object.
     * @param listener Listener for "invite by SMS" functionality.
     */
    public ContactsInDialogsAdapter(@NotNull Activity context, ShowViaSmsListener listener) {
        super(context, listener);
        setCreateGroupButton(true);
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        // The create-group check comes first because getInnerPosition also returns
        // INVALID_POSITION for that row; without it the button would be drawn as a header.
        return isCreateGroupItem(position) ? TYPE_CREATE_GROUP : getInnerPosition(position) == INVALID_POSITION ? TYPE_HEADER : TYPE_ITEM;
    }

    @Override
    public int getCount() {
        // Adds one row for each non-empty section header, and the groups header that always sits
        // above the create-group row, on top of the superclass rows.
        return super.getCount() + getHeadersCount();
    }

    private int getHeadersCount() {
        int count = 0;
        if (!mObjects.bestFriends.isEmpty())
            count++;
        if (!mObjects.registered.isEmpty())
            count++;
        if (!mObjects.allContacts.isEmpty())
            count++;
        // Counted unconditionally, matching the groups header row that getInnerPosition always
        // reserves.
        count++;
        return count;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (getItemViewType(position) != TYPE_HEADER) {
            if (getItemViewType(position) == TYPE_CREATE_GROUP) {
                createGroup();
            } else {
                // Item rows are forwarded with the superclass position, so the superclass resolves
                // the same contact it drew in getView.
                int innerPosition = getInnerPosition(position);
                super.onItemClick(parent, view, innerPosition, id);
            }
        }
    }

    @Nullable
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        int innerPosition = getInnerPosition(position);
        // The groups header lies above the create-group row, which has no section of its own.
        if (type == TYPE_HEADER && isCreateGroupItem(position + 1)) {
            TextView tvHeader = (TextView) getHeaderView(0, convertView, parent);
            tvHeader.setText(R.string.contacts_header_groups);
            return tvHeader;
        }
        return type == TYPE_ITEM ? super.getView(innerPosition, convertView, parent) :
               type == TYPE_CREATE_GROUP ? createCreateGroupView(convertView, parent) :
               getHeaderView(getInnerPosition(position + 1), convertView, parent);
    }

    private View createCreateGroupView(View convertView, ViewGroup parent) {
        // Only a freshly inflated row gets the padding and click listener; a recycled convertView
        // of this type is returned unchanged.
        if (convertView == null) {
            Resources res = mContext.getResources();
            convertView = mInflater.inflate(R.layout.create_group_item, parent, false);
            convertView.setPadding(0, res.getDimensionPixelSize(R.dimen.contacts_header_margin), 0, 0);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    createGroup();
                }
            });
        }
        return convertView;
    }

    private void createGroup() {
        Intent intent = Intents.showCreateGroup(mContext);
        mContext.startActivity(intent);
        // Called right after startActivity so the slide animation applies to this launch.
        mContext.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left_small);
    }

    private boolean isCreateGroupItem(int position) {
        // The button follows the optional best friends header, the best friends rows and the
        // groups header; three best friends give 1 + 1 + 3 = 5, so position 5 is the button.
        int delta = (mObjects.bestFriends.isEmpty() ? 0 : 1) + 1 + getBestFriendsCount();
        return position == delta;
    }

    /**
     * Example with two best friends and one group: position 0 is a header, 1 and 2 map to 0 and 1,
     * 3 and 4 are the groups header and create-group row, and 5 maps to 2.
     */
    private int getInnerPosition(int position) {
        int size = 0;
        int headers = 0;
        int bestFriendsHeader = mObjects.bestFriends.isEmpty() ? 0 : 1;
        int registeredHeader = mObjects.registered.isEmpty() ? 0 : 1;
        int allContactsHeader = mObjects.allContacts.isEmpty() ? 0 : 1;
        // header best friends
        size += bestFriendsHeader;
        headers += bestFriendsHeader;
        if (position < size)
            return INVALID_POSITION;
        // best friends
        size += getBestFriendsCount();
        if (position < size)
            return position - headers;
        // header groups + create group
        size += 2;
        headers += 2;
        if (position < size)
            return INVALID_POSITION;
        // groups
        size += getGroupCount();
        if (position < size)
            return position - headers;
        // header registered
        size += registeredHeader;
        headers += registeredHeader;
        if (position < size)
            return INVALID_POSITION;
        // other friends
        size += getOtherFriendCount();
        if (position < size)
            return position - headers;
        // header allContacts
        size += allContactsHeader;
        headers += allContactsHeader;
        if (position < size)
            return INVALID_POSITION;
        // allContacts
        return position - headers;
    }

    @Override
    public Object[] getSections() {
        // A one-element array holding null; with every position and section mapped to 0, the index
        // has one unnamed section.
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
}
