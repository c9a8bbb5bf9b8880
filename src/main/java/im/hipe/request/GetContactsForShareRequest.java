/*
 * Collects the device contacts the user can share with, meaning address-book entries that are not
 * already the user's friends on the server. It fetches the friend list for mUserId, reads
 * contacts, phones and emails from the Android contacts provider, and as a side effect stores a
 * friend map keyed by user id in Storage. Contacts are ranked by starred flag and contact count to
 * pick up to five suggestions. The full list is then re-sorted by name.
 */
package im.hipe.request;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import im.hipe.Storage;
import im.hipe.model.Contact;
import im.hipe.model.Friend;
import im.hipe.model.FriendList;
import im.hipe.model.InviteContact;
import im.hipe.model.InviteContacts;
import im.hipe.model.TokenObject;
import im.hipe.utils.Profiler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class GetContactsForShareRequest extends BaseRequest<InviteContacts, Hipe>
{

    private static final String TAG = "hipe.GetContactsForInviteRequest";
    /**
     * Upper bound on suggestions; fewer are taken when there are fewer contacts.
     */
    private static final int SUGGESTED_COUNT = 5;
    /**
     * Whose friend list is fetched; the caller's own uid and token come from Storage separately.
     */
    private long mUserId;
    private Context mContext;

    public GetContactsForShareRequest(Context context, final long userId)
    {
        super(InviteContacts.class, Hipe.class);
        mUserId = userId;
        mContext = context;
    }

    @Override
    public InviteContacts loadDataFromNetwork() throws Exception
    {


        TokenObject tokenObject = Storage.instance.getTokenObject();
        final long uid = tokenObject.uid;
        final String token = tokenObject.token;
        final Profiler profiler = new Profiler();
        final FriendList friendsResponse = getService().getFriends(mUserId, uid, token);

        // The friend list has to be fetched first, because the friends' phone numbers decide which
        // address-book contacts are removed.
        final InviteContacts contactList = getAddressBookContacts(friendsResponse.friends);

        // Keyed by user id, so a later friend with the same id replaces an earlier one.
        final Map<Long, Friend> friendMap = new HashMap<Long, Friend>(friendsResponse.friends.size());
        for (final Friend friend : friendsResponse.friends)
        {
            friendMap.put(friend.user.id, friend);
        }

        // Replaces the friend map shared through Storage with the freshly fetched list.
        Storage.instance.setFriendMap(friendMap);

        // Starred contacts come first, and within each group the more frequently contacted come
        // first. For example, starred/3, plain/50 and starred/10 sort to starred/10, starred/3,
        // plain/50.
        Collections.sort(contactList.mContacts, new Comparator<InviteContact>()
            {
                @Override
                public int compare(InviteContact lhs, InviteContact rhs)
                {
                    if (lhs.isStarred && rhs.isStarred)
                    {
                        return rhs.timesContacted - lhs.timesContacted;
                    }
                    else if (lhs.isStarred)
                    {
                        return -1;
                    }
                    else if (rhs.isStarred)
                    {
                        return 1;
                    }
                    else
                    {
                        return rhs.timesContacted - lhs.timesContacted;
                    }
                }
            });

        // Suggestions are copied from the front of the ranking order, so this has to run before
        // the name sort below; with only three contacts, three are added.
        for (int i = 0; i < SUGGESTED_COUNT && i < contactList.mContacts.size(); i++)
        {
            contactList.mSuggestedContacts.add(contactList.mContacts.get(i));
        }

        // The in-place name sort changes mContacts but leaves the suggestions already copied in
        // ranking order. String.compareTo makes the order case-sensitive, with uppercase before
        // lowercase.
        Collections.sort(contactList.mContacts, new Comparator<Contact>()
            {
                @Override
                public int compare(Contact lhs, Contact rhs)
                {
                    return lhs.name.compareTo(rhs.name);
                }
            });

        return contactList;
    }

    /**
     * Runs three provider queries in a fixed order. The contacts query creates entries keyed by
     * contact id, and the phone and email queries then attach data only to ids that still have an
     * entry. A contact left with neither a phone nor an email is dropped, and the returned
     * suggestions list starts empty.
     */
    public InviteContacts getAddressBookContacts(ArrayList<Friend> allFriends)
    {
        // Every friend counts here, temporary ones included. Friend phones are compared exactly as
        // stored, while device numbers have dashes and whitespace stripped first.
        final HashSet<String> registeredPhones = new HashSet<String>();
        for (final Friend friend : allFriends)
        {
            registeredPhones.add(friend.rawPhone);
        }

        final ArrayList<InviteContact> contacts = new ArrayList<InviteContact>();
        final Map<String, InviteContact> addressBookContacts = new HashMap<String, InviteContact>();
        final ContentResolver cr = mContext.getContentResolver();
        final String id = ContactsContract.Contacts._ID;
        final String name = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME;
        final String hasPhoneNumber = ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER;
        final String starred = ContactsContract.Contacts.STARRED;
        final String timesContacted = ContactsContract.CommonDataKinds.Phone.TIMES_CONTACTED;
        Cursor cur = null;
        try
        {
            cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
            final int count = cur.getCount();
            // Every contact row gets an entry whether or not it has a phone; the emptiness check
            // at the end does the pruning.
            if (count > 0)
            {
                while (cur.moveToNext())
                {
                    final String contactId = cur.getString(cur.getColumnIndex(id));
                    final String contactName = cur.getString(cur.getColumnIndex(name));
                    final String contactHasPhoneNumber = cur.getString(cur.getColumnIndex(hasPhoneNumber));
                    // The starred column is an integer, and any non-zero value counts as starred.
                    final boolean contactStarred = cur.getInt(cur.getColumnIndex(starred)) != 0;
                    final int contactTimesContacted = cur.getInt(cur.getColumnIndex(timesContacted));

                    final InviteContact contact = new InviteContact();
                    contact.name = contactName;
                    contact.phones = new ArrayList<String>();
                    contact.emails = new ArrayList<String>();
                    contact.isStarred = contactStarred;
                    contact.timesContacted = contactTimesContacted;

                    addressBookContacts.put(contactId, contact);
                }
            }
        }
        finally
        {
            if (cur != null)
            {
                cur.close();
            }
        }

        Cursor pCur = null;
        try
        {
            pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
            while (pCur.moveToNext())
            {
                final String contactId = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
                String phoneNo = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

                // For example, "+1 555-123 4567" becomes "+15551234567" before the lookup.
                phoneNo = this.formatPhoneNumber(phoneNo);
                // One number matching a friend excludes the whole contact, even if its other
                // numbers are unknown to the server. Later rows for that id then find no entry and
                // add nothing.
                if (!registeredPhones.contains(phoneNo))
                {
                    final InviteContact contact = addressBookContacts.get(contactId);
                    // Phone rows whose id was never created or has already been removed are
                    // ignored.
                    if (contact != null)
                    {
                        contact.phones.add(phoneNo);
                    }
                }
                else
                {
                    // the contact is already a friend on the server, so it is not offered for sharing
                    addressBookContacts.remove(contactId);
                }
            }
        }
        finally
        {
            if (pCur != null)
            {
                pCur.close();
            }
        }

        Cursor emailCur = null;
        try
        {
            emailCur = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, null, null, null);
            while (emailCur.moveToNext())
            {
                final String contactId = emailCur.getString(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.CONTACT_ID));
                final String email = emailCur.getString(
                    emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                // Emails attach only to contacts that are still present, so a contact removed
                // because of a friend's phone stays removed even if it has emails.
                final InviteContact contact = addressBookContacts.get(contactId);
                if (contact != null)
                {
                    contact.emails.add(email);
                }
            }
        }
        finally
        {
            if (emailCur != null)
            {
                emailCur.close();
            }
        }

        for (final InviteContact contact : addressBookContacts.values())
        {
            // A contact needs at least one phone or one email to be kept; for example, a contact
            // with only an email address is still listed.
            if (contact.phones.isEmpty() && contact.emails.isEmpty())
            {
                continue;
            }
            contacts.add(contact);
        }

        // The second list is the suggestions list, left empty here and filled by
        // loadDataFromNetwork.
        return new InviteContacts(contacts, new ArrayList<InviteContact>());
    }

    private String formatPhoneNumber(@NotNull String phoneNumber)
    {
        // A null NUMBER value from the phone query throws here and fails the whole request.
        if (phoneNumber == null)
        {
            throw new IllegalArgumentException("Argument for @NotNull parameter 'phoneNumber' of im/hipe/request/GetContactsForShareRequest.formatPhoneNumber must not be null");
        }

        // Removes only runs of dashes and whitespace; brackets, dots and plus signs stay.
        phoneNumber = phoneNumber.replaceAll("[\\-\\s]+", "");
        return phoneNumber;
    }
}
