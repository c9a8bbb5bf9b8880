/*
 * A HashMap from string keys to CountryPhoneNumber entries, under a type name of its own.
 */
package im.hipe.model;

import java.util.HashMap;

public class CountryPhoneNumberMap extends HashMap<String, CountryPhoneNumber> {
    public CountryPhoneNumberMap() { }
}
