/*
 * Country phone entry; getFlagUri puts a code into the flag path, so "de" gives "flags/de.png".
 */
package im.hipe.model;

public class CountryPhoneNumber {
    private static final String FLAG_IMAGE_URI_PATTERN = "flags/%s.png";
    public String phoneNumber;
    public String name;
    public String code;

    public static String getFlagUri(String countryCode) {
        return String.format(FLAG_IMAGE_URI_PATTERN, countryCode);
    }
}
