/*
 * Answers contact, phone and e-mail queries from CSV lines held in ENTRIES, with contact ids that
 * are list positions plus one.
 */
package im.hipe.device;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Device stand-in: the phone's address book (the contacts provider, authority
 * com.android.contacts), read from address-book.csv beside this class. Each line is
 * "name,starred,times contacted,phones separated by ;,emails separated by ;". It answers the
 * three tables the app reads: contacts, phone numbers and e-mail addresses.
 */
public class AddressBook extends ContentProvider {

    /** The entries, as lines of the file; tests may add more. */
    public static final List<String[]> ENTRIES = new ArrayList<>();

    static {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                AddressBook.class.getResourceAsStream("address-book.csv"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                if (!line.isEmpty() && !line.startsWith("#")) {
                    ENTRIES.add((line + ",").split(",", -1));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    private static String[] split(String list) {
        return list.isEmpty() ? new String[0] : list.split(";");
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String path = uri.getPath();
        MatrixCursor cursor;
        if (Phone.CONTENT_URI.getPath().equals(path) || Email.CONTENT_URI.getPath().equals(path)) {
            boolean phones = Phone.CONTENT_URI.getPath().equals(path);
            cursor = new MatrixCursor(new String[]{Phone.CONTACT_ID, Phone.NUMBER, Phone.DISPLAY_NAME});
            for (int id = 0; id < ENTRIES.size(); id++) {
                String[] entry = ENTRIES.get(id);
                for (String value : split(phones ? entry[3] : entry[4])) {
                    cursor.addRow(new Object[]{String.valueOf(id + 1), value, entry[0]});
                }
            }
        } else {
            cursor = new MatrixCursor(new String[]{Contacts._ID, Contacts.DISPLAY_NAME, Contacts.HAS_PHONE_NUMBER,
                    Contacts.STARRED, Contacts.TIMES_CONTACTED});
            for (int id = 0; id < ENTRIES.size(); id++) {
                String[] entry = ENTRIES.get(id);
                cursor.addRow(new Object[]{String.valueOf(id + 1), entry[0], split(entry[3]).length > 0 ? "1" : "0",
                        Integer.valueOf(entry[1]), Integer.valueOf(entry[2])});
            }
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
