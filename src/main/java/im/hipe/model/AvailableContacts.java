/*
 * Bundles best friends, registered friends, plain contacts and groups into one object, with one
 * JSON key for each list.
 */
package im.hipe.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

public class AvailableContacts {
    @JsonProperty("bestFriends")
    public final ArrayList<Friend> bestFriends;
    @JsonProperty("registered")
    public final ArrayList<Friend> registered;
    @JsonProperty("allContacts")
    public final ArrayList<Contact> allContacts;
    @JsonProperty("groups")
    public final ArrayList<Group> groups;

    public AvailableContacts() {
        bestFriends = new ArrayList<Friend>();
        registered = new ArrayList<Friend>();
        allContacts = new ArrayList<Contact>();
        groups = new ArrayList<Group>();
    }

    /**
     * Copies each list into a new ArrayList holding the same elements, so adding or removing in
     * one holder leaves the other alone.
     */
    public AvailableContacts(AvailableContacts other) {
        bestFriends = new ArrayList<Friend>(other.bestFriends);
        registered = new ArrayList<Friend>(other.registered);
        allContacts = new ArrayList<Contact>(other.allContacts);
        groups = new ArrayList<Group>(other.groups);
    }

    /**
     * Keeps the given lists themselves, so later changes the caller makes to them show through
     * here.
     */
    public AvailableContacts(ArrayList<Friend> bestFriends, ArrayList<Friend> registered, ArrayList<Contact> allContacts, ArrayList<Group> groups) {
        this.bestFriends = bestFriends;
        this.registered = registered;
        this.allContacts = allContacts;
        this.groups = groups;
    }

    /**
     * E.g. 2 best friends, 5 registered, 10 contacts and 1 group give 18.
     */
    public int size() {
        return bestFriends.size() + registered.size() + allContacts.size() + groups.size();
    }

    @Override
    public String toString() {
        return super.toString() + "{" + "size=" + size() + "}";
    }

}
