/*
 * Plain holder for contact, friend and group lists, with no JSON annotations.
 */
package im.hipe.model;

import java.util.ArrayList;

public class Contacts {
    public ArrayList<Contact> contacts;
    public ArrayList<Friend> friends;
    public ArrayList<Group> groups;
}
