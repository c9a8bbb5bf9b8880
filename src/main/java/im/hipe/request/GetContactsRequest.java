/*
 * Builds the contact-picker data for a user. This covers address-book contacts whose numbers are
 * not registered, friends split into best friends and other registered users, and the user's
 * groups. It fetches friends for mUserId with the stored token, reads the device contacts that
 * have phone numbers, and stores a friend map in Storage. It then loads groups through
 * GetGroupsRequest's static helper using the same service. Each list is sorted before the result
 * is returned, and the elapsed time is logged.
 */
package im.hipe.request;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.util.Log;

import im.hipe.Storage;
import im.hipe.model.AvailableContacts;
import im.hipe.model.Contact;
import im.hipe.model.ContactList;
import im.hipe.model.Friend;
import im.hipe.model.FriendList;
import im.hipe.model.Group;
import im.hipe.model.Groups;
import im.hipe.model.TokenObject;
import im.hipe.utils.Profiler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class GetContactsRequest extends BaseRequest<AvailableContacts, Hipe>
{
    private static final String TAG = "hipe.GetContactsRequest";
    /**
     * Returned by createCachedKey, so the key does not vary with mUserId.
     */
    private static final String AVAILABLE_CONTACTS_CACHE_KEY = "AVAILABLE_CONTACTS.";
    private long mUserId;
    private Context mContext;

    public GetContactsRequest(Context context, final long userId)
    {
        super(AvailableContacts.class, Hipe.class);
        mUserId = userId;
        mContext = context;
    }

    @Override
    public AvailableContacts loadDataFromNetwork() throws Exception
    {
        AvailableContacts availableContacts = new AvailableContacts();

        TokenObject tokenObject = Storage.instance.getTokenObject();
        final long uid = tokenObject.uid;
        final String token = tokenObject.token;

        final Profiler profiler = new Profiler();

        final FriendList friendsResponse = getService().getFriends(mUserId, uid, token);
        // Friends have to be fetched before the address book is read, because their phones decide
        // which device contacts are left out.
        final ContactList contactList = getAddressBookContacts(friendsResponse.friends);

        // Includes temporary friends, who are excluded from the lists built below.
        final Map<Long, Friend> friendMap = new HashMap<Long, Friend>(friendsResponse.friends.size());
        for (final Friend friend : friendsResponse.friends)
        {
            friendMap.put(friend.user.id, friend);
        }
        Storage.instance.setFriendMap(friendMap);

        availableContacts.allContacts.addAll(contactList.contacts);

        for (Friend friend : friendsResponse.friends)
        {
            // Temporary users are skipped entirely: they get no phones and appear in neither
            // bestFriends nor registered.
            if (!friend.user.isTemporary)
            {
                // Replaces any existing phones list with a single entry holding the friend's raw
                // phone.
                friend.phones = new ArrayList<String>();
                friend.phones.add(friend.rawPhone);

                // Positive popularity puts a friend in bestFriends; zero or negative puts them in
                // registered.
                if (friend.popularity > 0)
                {
                    availableContacts.bestFriends.add(friend);
                }
                else
                {
                    availableContacts.registered.add(friend);
                }
            }
        }

        // Groups load in the same background call, so a failure here fails the whole request even
        // though the friend map has already been stored.
        final Groups groups = GetGroupsRequest.getGroups(getService());
        availableContacts.groups.addAll(groups.groups);


        // Ascending popularity, so the lowest comes first; for example, 7, 2, 5 sorts to 2, 5, 7.
        Collections.sort(availableContacts.bestFriends, new Comparator<Friend>()
        {
            @Override
            public int compare(Friend lhs, Friend rhs)
            {
                return lhs.popularity - rhs.popularity;
            }
        });

        // Name sorts here and below use String.compareTo, so they are case-sensitive, with
        // uppercase before lowercase.
        Collections.sort(availableContacts.registered, new Comparator<Friend>()
        {
            @Override
            public int compare(Friend lhs, Friend rhs)
            {
                return lhs.name.compareTo(rhs.name);
            }
        });
        Collections.sort(availableContacts.allContacts, new Comparator<Contact>()
        {
            @Override
            public int compare(Contact lhs, Contact rhs)
            {
                return lhs.name.compareTo(rhs.name);
            }
        });

        // Groups are ordered by getName() rather than a field.
        Collections.sort(availableContacts.groups, new Comparator<Group>()
        {
            @Override
            public int compare(Group lhs, Group rhs)
            {
                return lhs.getName().compareTo(rhs.getName());
            }
        });

        // The profiler was created before the friend fetch; its next() value is logged as the
        // request delay.
        Log.v(TAG, "request delay: " + profiler.next());

        return availableContacts;
    }

    public String createCachedKey()
    {
        return AVAILABLE_CONTACTS_CACHE_KEY;
    }

    /**
     * Runs two provider queries. Contacts flagged as having a phone create entries keyed by id,
     * and phone rows then add stripped numbers that no registered friend uses. Contacts that end
     * up with no phones are left out.
     */
    public ContactList getAddressBookContacts(ArrayList<Friend> allFriends)
    {
        final HashSet<String> registeredPhones = new HashSet<String>();
        // Only non-temporary friends' phones count as registered, so a device number matching a
        // temporary friend is still offered.
        for (final Friend friend : allFriends)
        {
            if (!friend.user.isTemporary)
            {
                registeredPhones.add(friend.rawPhone);
            }
        }

        final ArrayList<Contact> contacts = new ArrayList<Contact>();
        final Map<String, Contact> addressBookContacts = new HashMap<String, Contact>();
        final ContentResolver cr = mContext.getContentResolver();
        final String id = ContactsContract.Contacts._ID;
        final String name = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME;
        final String hasPhoneNumber = ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER;

        Cursor cur = null;
        try
        {
            cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
            final int count = cur.getCount();
            if (count > 0)
            {
                while (cur.moveToNext())
                {
                    final String contactId = cur.getString(cur.getColumnIndex(id));
                    final String contactName = cur.getString(cur.getColumnIndex(name));
                    final String contactHasPhoneNumber = cur.getString(cur.getColumnIndex(hasPhoneNumber));

                    // HAS_PHONE_NUMBER comes back as text and is parsed; only positive values
                    // create an entry.
                    final int hasPhone = Integer.parseInt(contactHasPhoneNumber);
                    if (hasPhone > 0)
                    {
                        final Contact contact = new Contact();
                        contact.name = contactName;
                        contact.phones = new ArrayList<String>();
                        addressBookContacts.put(contactId, contact);
                    }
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

                // For example, "555 123-4567" becomes "5551234567" before the lookup.
                phoneNo = this.formatPhoneNumber(phoneNo);
                // A registered number is skipped without dropping the contact, so a contact with
                // one registered and one unregistered number still appears with the unregistered
                // one.
                if (!registeredPhones.contains(phoneNo))
                {
                    final Contact contact = addressBookContacts.get(contactId);
                    // Skips phone rows for ids absent from the first query.
                    if (contact != null)
                    {
                        contact.phones.add(phoneNo);
                    }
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

        for (final Contact contact : addressBookContacts.values())
        {
            // Contacts whose every number was registered have no phones left and are dropped here.
            if (!contact.phones.isEmpty())
            {
                contacts.add(contact);
            }
        }

        ContactList contactList = new ContactList();
        contactList.contacts = contacts;
        return contactList;
    }

    private String formatPhoneNumber(@NotNull String phoneNumber)
    {
        if (phoneNumber == null)
        {
            throw new IllegalArgumentException("Argument for @NotNull parameter 'phoneNumber' of im/hipe/request/GetContactsRequest.formatPhoneNumber must not be null");
        }

        // Removes only runs of dashes and whitespace; other characters such as brackets and plus
        // signs stay.
        phoneNumber = phoneNumber.replaceAll("[\\-\\s]+", "");
        return phoneNumber;
    }
}
