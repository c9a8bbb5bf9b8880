package im.hipe.model;

/**
 * Anything shown as a named row in a contact list: contacts, friends and groups. The contact
 * filter is bound to this type.
 */
public interface Named {

    /**
     * Display name. May be null or empty; list rows then show a placeholder.
     */
    String getName();
}
