/*
 * Two kinds of contact address: a phone number or an email.
 */
package im.hipe.model;

public enum ContactType {

    PHONE,
    EMAIL
}
