package im.hipe.model;

import java.util.ArrayList;

/**
 * Result of the invite-contacts load: every inviteable contact, plus a few top-ranked ones
 * shown first as suggestions. Client-only.
 */
public class InviteContacts {
    public ArrayList<InviteContact> mContacts;
    public ArrayList<InviteContact> mSuggestedContacts;

    /**
     * Keeps the given lists themselves, not copies.
     */
    public InviteContacts(ArrayList<InviteContact> contacts, ArrayList<InviteContact> suggestedContacts) {
        mContacts = contacts;
        mSuggestedContacts = suggestedContacts;
    }
}
