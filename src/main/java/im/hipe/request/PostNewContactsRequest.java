/*
 * Uploads to the server the address-book phone numbers it doesn't have yet. loadDataFromNetwork
 * fetches the user's server contact list. getNewContacts then normalizes every server and local
 * phone with formatPhoneNumber and keeps the local phone rows whose number is not in the server
 * set. The survivors are serialized to JSON and posted. The response carries how many contacts
 * were sent, or zero when nothing was new or the post was not acknowledged, and Storage's token
 * object supplies the uid and token for both calls.
 */
package im.hipe.request;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;

import im.hipe.Storage;
import im.hipe.model.Contact;
import im.hipe.model.ContactList;
import im.hipe.model.ContactListPost;
import im.hipe.model.OkResponse;
import im.hipe.model.PostNewContactsResponse;
import im.hipe.model.TokenObject;
import im.hipe.utils.Profiler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class PostNewContactsRequest extends BaseRequest<PostNewContactsResponse, Hipe> {
    private static final String TAG = "hipe.PostNewContactsRequest";
    private static final String CACHE_KEY = "PostNewContacts";

    private long mUserId;
    private Context mContext;

    public PostNewContactsRequest(@NotNull Context context, long userId) {
        super(PostNewContactsResponse.class, Hipe.class);

        if (context == null) throw new IllegalArgumentException("context can't be null");

        mContext = context;
        mUserId = userId;
    }

    /**
     * Constant key, so every instance of this request shares one cache entry, whatever mUserId is.
     */
    public String createCacheKey() {
        return CACHE_KEY;
    }

    @Override
    public PostNewContactsResponse loadDataFromNetwork() throws Exception {
        TokenObject tokenObject = Storage.instance.getTokenObject();
        long uid = tokenObject.uid;
        String token = tokenObject.token;

        Profiler profiler = new Profiler();

        // contactList.contacts must be non-null, or getNewContacts throws IllegalArgumentException
        // and the whole request fails.
        ContactList contactList = getService().getContacts(mUserId, uid, token);

        Log.v(TAG, "request contact list delay: " + profiler.next());

        ArrayList<Contact> newContacts = getNewContacts(contactList.contacts);

        Log.v(TAG, "getNexContacts delay: " + profiler.next());

        PostNewContactsResponse response;

        if (newContacts.size() > 0) {
            ContactListPost list = new ContactListPost();

            ObjectMapper mapper = new ObjectMapper();
            // The new contacts travel as a JSON string inside ContactListPost.contacts, not as a
            // nested object.
            final String json = mapper.writeValueAsString(newContacts);

            list.contacts = json;

            OkResponse okResponse = getService().postContacts(mUserId, uid, token, list);
            // The count reported is the number of contacts attempted; a non-ok answer reports 0.
            if (okResponse.isOk()) response = new PostNewContactsResponse(newContacts.size());
            else response = new PostNewContactsResponse(0);

        } else {
            response = new PostNewContactsResponse(0);
        }

        Log.v(TAG, "post request delay: " + profiler.next());

        return response;

    }

    /**
     * Strips every run of hyphens and whitespace so server and local numbers compare equal despite
     * formatting, e.g. "12 34-56" becomes "123456"; other characters such as "+" or parentheses
     * are kept.
     */
    private String formatPhoneNumber(@NotNull String number) {
        if (number == null) throw new IllegalArgumentException("phone can't be null");
        return number.replaceAll("[\\-\\s]+", "");
    }

    private ArrayList<Contact> getNewContacts(@NotNull ArrayList<Contact> serverContacts) {
        if (serverContacts == null) throw new IllegalArgumentException("server contact list can't be null");

        HashSet<String> serverPhones = new HashSet<String>(serverContacts.size());

        for (Contact contact : serverContacts) {
            // A null rawPhone on any server contact throws here and aborts the request.
            String phone = formatPhoneNumber(contact.rawPhone);
            serverPhones.add(phone);
        }

        ArrayList<Contact> newClientContactList = new ArrayList<Contact>();
        // Maps each contact _ID to its display name, but only for contacts whose HAS_PHONE_NUMBER
        // is above zero.
        Map<String, String> addressBookNames = new HashMap<String, String>();

        ContentResolver cr = mContext.getContentResolver();

        Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
        if (cur.getCount() > 0) {
            while (cur.moveToNext()) {
                String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
                String name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                if (Integer.parseInt(cur.getString(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
                    addressBookNames.put(id, name);
                }
            }
        }

        cur.close();

        // Walks every phone row on the device. A contact with several numbers yields several rows,
        // and a number found in two rows is added twice, since only the server set is checked.
        Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
        try {
            while (pCur.moveToNext()) {

                String id = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
                String unformattedPhone = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                String phone = formatPhoneNumber(unformattedPhone);

                // if the contact doesnt exist on server - than put it to request to upload
                if (!serverPhones.contains(phone)) {
                    // Null when the row's contact was not recorded in addressBookNames.
                    String name = addressBookNames.get(id);

                    Contact newContact = new Contact();
                    newContact.name = name;
                    newContact.phone = phone;

                    newClientContactList.add(newContact);
                }
            }
        } finally {
            pCur.close();
        }

        return newClientContactList;
    }



}
