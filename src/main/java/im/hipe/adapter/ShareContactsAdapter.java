/*
 * Backs a sticky-header contact list in which suggested contacts come first and all contacts
 * follow, and records a multi-selection in which each selected row carries one chosen phone number
 * or email. A list position below the suggested count indexes the suggested list, and any later
 * position indexes the full list after subtracting that count. Four collections share the
 * selection state: the selected positions, the phone and email maps keyed by position, and a map
 * from contact to the position that holds its address. A contact listed in both sections therefore
 * counts as one selection. Clicks arrive through onItemClick, which toggles the row, may open a
 * dialog to pick an address, repaints the row and tells the listener.
 */
package im.hipe.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.FrameLayout;
import android.widget.TextView;

import im.hipe.R;
import im.hipe.dialog.DialogFactory;
import im.hipe.model.InviteContact;
import im.hipe.model.InviteContacts;
import im.hipe.utils.TypefaceUtils;
import im.hipe.view.HipeTextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.WrapperView;

public class ShareContactsAdapter extends BaseAdapter implements StickyListHeadersAdapter,
        AdapterView.OnItemClickListener {
    /**
     * Header ids, which also index HEADER_TEXT_RES, so their values must stay 0 and 1.
     */
    public static final int SUGGESTED_ID = 0;
    public static final int ALL_CONTACTS_ID = 1;

    /**
     * The order must match SUGGESTED_ID then ALL_CONTACTS_ID, because getHeaderView indexes this
     * array by header id.
     */
    private static final int[] HEADER_TEXT_RES = new int[]{
            R.string.invite_suggested_users,
            R.string.contacts_header_all_contacts
    };
    /**
     * Guards only setContacts.
     */
    private final Object mLock = new Object();
    /**
     * Every position lookup, count and header id is computed from mObjects.
     */
    protected InviteContacts mObjects;
    /**
     * When non-null, setContacts fills this instead of mObjects.
     */
    protected InviteContacts mOriginalValues;
    protected LayoutInflater mInflater;
    private Activity mContext;
    private Filter mFilter;
    private OnContactSelectedListener mOnContactSelectedListener;
    /**
     * Together with mSelectedEmails, holds the chosen address for each selected position; each
     * selection path puts a position into exactly one of the two maps.
     */
    private Map<Integer, String> mSelectedPhones = new HashMap<Integer, String>();
    private Map<Integer, String> mSelectedEmails = new HashMap<Integer, String>();
    private Set<Integer> mSelectedPositions = new HashSet<Integer>();
    /**
     * Maps a selected contact to the position whose address it uses, so its twin row in the other
     * section can find and show that selection. Keys follow InviteContact's own equality.
     */
    private Map<InviteContact, Integer> mSelectedContacts = new HashMap<InviteContact, Integer>();
    private boolean mIsAllSelected = false;

    /**
     * Starts with two empty lists so that a later setContacts has lists to fill.
     */
    public ShareContactsAdapter(@NotNull Activity context) {
        InviteContacts contacts = new InviteContacts(new ArrayList<InviteContact>(),
                new ArrayList<InviteContact>());
        init(context, contacts);
    }

    public ShareContactsAdapter(@NotNull Activity context, @NotNull InviteContacts contacts) {
        init(context, contacts);
    }

    private void init(@NotNull Activity context, @NotNull InviteContacts contacts) {
        mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mObjects = contacts;
    }

    public void setOnContactSelectedListener(OnContactSelectedListener onContactSelectedListener) {
        mOnContactSelectedListener = onContactSelectedListener;
    }

    /**
     * Clears and refills the existing lists rather than swapping references, so objects already
     * holding these lists see the new contents. The current selection maps are left as they are.
     */
    public void setContacts(@NotNull InviteContacts contacts) {
        synchronized (mLock) {
            if (mOriginalValues != null) {
                mOriginalValues.mSuggestedContacts.clear();
                mOriginalValues.mContacts.clear();
                mOriginalValues.mSuggestedContacts.addAll(contacts.mSuggestedContacts);
                mOriginalValues.mContacts.addAll(contacts.mContacts);
            } else {
                mObjects.mSuggestedContacts.clear();
                mObjects.mContacts.clear();
                mObjects.mSuggestedContacts.addAll(contacts.mSuggestedContacts);
                mObjects.mContacts.addAll(contacts.mContacts);
            }
        }
    }

    /**
     * Covers the suggested rows 0 to getSuggestedCount() - 1.
     */
    public void setSelectedSuggestedContacts() {
        selectContacts(0, getSuggestedCount());
    }

    /**
     * Because suggested rows come first, a contact in both sections is selected at its suggested
     * row. With suggested [A] and contacts [A, B], row 0 takes A, row 1 is skipped because A is
     * already a key, and row 2 takes B.
     */
    public void selectAll() {
        selectContacts(0, getCount());
    }

    /**
     * count is used as the exclusive end index, not a length. Positions already selected keep
     * their choice, and a contact already selected at its twin row is skipped. A new position
     * takes its first phone, or its first email if it has no phone, and throws if it has neither.
     */
    private void selectContacts(int start, int count) {
        for (int i = start; i < count; i++) {
            if (!mSelectedPositions.contains(i) && !mSelectedContacts.containsKey(getItem(i))) {
                mSelectedPositions.add(i);
                InviteContact contact = getItem(i);
                mSelectedContacts.put(contact, i);
                if (contact.phones.size() > 0) {
                    mSelectedPhones.put(i, contact.phones.get(0));
                } else if (contact.emails.size() > 0) {
                    mSelectedEmails.put(i, contact.emails.get(0));
                } else {
                    throw new IllegalStateException("Illegal contact without email and phone: " + contact.name);
                }
            }
        }
    }

    public boolean hasSelection() {
        return !mSelectedPositions.isEmpty();
    }

    /**
     * Returns the adapter's own set, so callers see later changes to it.
     */
    @NotNull
    public Set<Integer> getSelectedPositions() {
        return mSelectedPositions;
    }

    /**
     * values() is a live view of the map.
     */
    @NotNull
    public Collection<String> getSelectedEmails() {
        return mSelectedEmails.values();
    }

    @NotNull
    public Collection<String> getSelectedPhones() {
        return mSelectedPhones.values();
    }

    public void clearSelection() {
        mSelectedPhones.clear();
        mSelectedEmails.clear();
        mSelectedPositions.clear();
        mSelectedContacts.clear();
        notifyDataSetChanged();
    }

    /**
     * The header layout's root must be a HipeTextView, because the view is cast to one directly.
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
     * With 3 suggested contacts, positions 0 to 2 get SUGGESTED_ID and position 3 onward gets
     * ALL_CONTACTS_ID.
     */
    @Override
    public long getHeaderId(int position) {
        int suggestedCount = getSuggestedCount();
        return (position < suggestedCount) ? SUGGESTED_ID : ALL_CONTACTS_ID;
    }

    protected int getSuggestedCount() {
        return mObjects.mSuggestedContacts.size();
    }

    protected int getContactsCount() {
        return mObjects.mContacts.size();
    }

    @Override
    public int getCount() {
        return getSuggestedCount() + getContactsCount();
    }

    /**
     * With 3 suggested contacts, position 5 resolves to mContacts.get(2).
     */
    @Override
    public InviteContact getItem(int position) {
        InviteContact contact;
        switch ((int) getHeaderId(position)) {
            case SUGGESTED_ID:
                contact = mObjects.mSuggestedContacts.get(position);
                break;
            case ALL_CONTACTS_ID:
                contact = mObjects.mContacts.get(position - getSuggestedCount());
                break;
            default:
                throw new IllegalStateException("Illegal header id " + getHeaderId(position) + " for position " + position);
        }
        return contact;
    }

    /**
     * The id is the position itself; it is not stable across setContacts.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public
    @Nullable
    View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = createItemView(parent);
        }
        updateItemView(convertView, position);
        return convertView;
    }

    @Override
    public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
        if (position != 0) // List positions are offset by one row before the contacts
            onItemClick(view, position - 1);
    }

    /**
     * Toggles the contact at an adapter position (already shifted by one row). To deselect, the
     * address may be stored under the twin row. With suggested [A] and contacts [B, A], and A
     * selected at 0, a click on row 2 finds no entry for 2 and removes position 0. The listener is
     * notified after the removals, so it reports false.
     */
    private void onItemClick(View view, int position) {
        InviteContact contact = getItem(position);
        int identicalPosition = findIdenticalContact(position);
        if (mSelectedContacts.containsKey(contact)) {
            int positionToRemove;
            if (mSelectedPositions.contains(position)) {
                positionToRemove = position;
            } else {
                positionToRemove = identicalPosition;
            }
            mSelectedContacts.remove(contact);
            mSelectedPositions.remove(positionToRemove);
            mSelectedPhones.remove(positionToRemove);
            mSelectedEmails.remove(positionToRemove);
            notifyAboutSelection(positionToRemove);
        } else if (contact.phones.size() == 1 && contact.emails.size() == 0) {
            mSelectedContacts.put(contact, position);
            mSelectedPositions.add(position);
            mSelectedPhones.put(position, contact.phones.get(0));
            notifyAboutSelection(position);
        } else if (contact.emails.size() == 1 && contact.phones.size() == 0) {
            mSelectedContacts.put(contact, position);
            mSelectedPositions.add(position);
            mSelectedEmails.put(position, contact.emails.get(0));
            notifyAboutSelection(position);
        } else {
            showChoosePhoneDialog(view, position);
        }
        // The dialog is asynchronous, so this repaint happens before any choice is made; the
        // dialog's own click repaints again.
        updateItemView(view, position);
        // A twin row elsewhere in the list shows the same selection state, so the whole list is
        // refreshed when one exists.
        if (identicalPosition != -1) {
            notifyDataSetChanged();
        }
    }

    /**
     * Returns the position of the same contact in the other section, or -1. A suggested row maps
     * to suggestedCount + its index in mContacts; with 2 suggested contacts and index 3, that
     * gives 5. For a row in all contacts, the index in the suggested list already equals its list
     * position.
     */
    private int findIdenticalContact(int position) {
        int i = -1;
        InviteContact contact = getItem(position);
        if (position < getSuggestedCount()) {
            int index = mObjects.mContacts.indexOf(contact);
            if (index != -1) {
                i = getSuggestedCount() + index;
            }
        } else {
            i = mObjects.mSuggestedContacts.indexOf(contact);
        }
        return i;
    }

    /**
     * The selected flag is read from the address maps, so a call made after removal reports false
     * and a call made after adding reports true.
     */
    private void notifyAboutSelection(int position) {
        if (mOnContactSelectedListener != null) {
            InviteContact contact = getItem(position);
            boolean selected = mSelectedPhones.containsKey(position) || mSelectedEmails.containsKey(position);
            mOnContactSelectedListener.onContactSelected(contact, selected);
        }
    }

    /**
     * The item array holds the phones followed by the emails, so an index below phones.length is a
     * phone. With two phones and one email the items are [p0, p1, e0], and choosing item 2 stores
     * e0 as an email.
     */
    private void showChoosePhoneDialog(final View view, final int position) {
        final InviteContact contact = getItem(position);
        AlertDialog.Builder builder = DialogFactory.createAlertDialogBuilder(mContext);

        final String[] phones = contact.phones.toArray(new String[contact.phones.size()]);
        final String[] emails = contact.emails.toArray(new String[contact.emails.size()]);
        final String[] contacts = new String[phones.length + emails.length];
        System.arraycopy(phones, 0, contacts, 0, phones.length);
        System.arraycopy(emails, 0, contacts, phones.length, emails.length);
        builder.setItems(contacts, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which < phones.length) {
                    String phone = contacts[which];
                    mSelectedPhones.put(position, phone);
                } else {
                    String email = contacts[which];
                    mSelectedEmails.put(position, email);
                }
                mSelectedPositions.add(position);
                mSelectedContacts.put(contact, position);
                updateItemView(view, position);
                notifyAboutSelection(position);
            }
        });
        builder.show();
    }

    /**
     * The holder is kept in the view tag so that updateItemView can reach the child views without
     * looking them up again.
     */
    private View createItemView(ViewGroup parent) {
        View v = mInflater.inflate(R.layout.contact_item, parent, false);
        ItemHolder holder = new ItemHolder();
        holder.tvName = (HipeTextView) v.findViewById(R.id.tvName);
        holder.tvSms = (TextView) v.findViewById(R.id.tvSms);
        holder.lItem = v.findViewById(R.id.lItem);
        v.setTag(holder);
        return v;
    }

    /**
     * Repaints a row from the current selection. Row height and text size are reapplied from
     * resources each time, and layout is requested only when the height changed.
     */
    private void updateItemView(View itemView, int position) {
        // A sticky list hands its click listener the WrapperView around the row.
        if (itemView instanceof WrapperView) itemView = ((WrapperView) itemView).getItem();
        ItemHolder holder = (ItemHolder) itemView.getTag();
        InviteContact contact = getItem(position);
        holder.tvName.setText(contact.name);
        Resources res = mContext.getResources();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) holder.lItem.getLayoutParams();
        int itemHeight = res.getDimensionPixelSize(R.dimen.contacts_item_height);
        int textSize = res.getDimensionPixelSize(R.dimen.contacts_text_size);
        if (itemHeight != params.height) {
            params.height = itemHeight;
            holder.lItem.requestLayout();
        }
        holder.tvName.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        // The check is by contact rather than by position, so a twin row is painted as selected
        // too.
        if (mSelectedContacts.containsKey(contact)) {
            holder.lItem.setBackgroundColor(res.getColor(R.color.contacts_selected));
            holder.tvName.setTextColor(res.getColor(R.color.white));
            TypefaceUtils.setTypefaceFromAttrs(holder.tvName, TypefaceUtils.TypefaceAttr.MYRIAD_PRO,
                    TypefaceUtils.TextStyleAttr.REGULAR);
            holder.tvSms.setVisibility(View.VISIBLE);
            // The SMS or email label comes from the position that holds the address, which may be
            // the twin row.
            int selectedPosition = mSelectedContacts.get(contact);
            if (mSelectedPhones.containsKey(selectedPosition)) {
                holder.tvSms.setText(R.string.sms);
            } else {
                holder.tvSms.setText(R.string.email);
            }
        } else {
            holder.lItem.setBackgroundColor(res.getColor(android.R.color.transparent));
            holder.tvName.setTextColor(res.getColor(R.color.black));
            holder.tvSms.setVisibility(View.GONE);
            TypefaceUtils.setTypefaceFromAttrs(holder.tvName, TypefaceUtils.TypefaceAttr.MYRIAD_PRO,
                    TypefaceUtils.TextStyleAttr.LIGHT);
        }
        // Adds top space at the first row of each section and bottom space at the last. With one
        // suggested contact, row 0 is both first and last, and the top padding wins because it is
        // tested first.
        if (position == 0 || position == getSuggestedCount()) {
            itemView.setPadding(0, res.getDimensionPixelSize(R.dimen.contacts_header_margin), 0, 0);
        } else if (position == getSuggestedCount() - 1 || position == getCount() - 1) {
            itemView.setPadding(0, 0, 0, res.getDimensionPixelSize(R.dimen.contacts_header_margin));

        } else {
            itemView.setPadding(0, 0, 0, 0);
        }
    }

    /**
     * Receives the contact and whether it now has a chosen address.
     */
    public static interface OnContactSelectedListener {
        void onContactSelected(InviteContact contact, boolean selected);
    }

    public static interface ShowViaSmsListener {
        void showViaSms(boolean smsAvailable);
    }

    /**
     * Caches the row's child views, stored as the row's tag by createItemView.
     */
    private static class ItemHolder {
        HipeTextView tvName;
        TextView tvSms;
        View lItem;
    }
}
