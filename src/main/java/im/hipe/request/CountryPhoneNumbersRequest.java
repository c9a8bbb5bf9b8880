/*
 * Builds a map of country dialling codes from the bundled diallingCodes.plist asset, although it
 * runs through the usual SpiceRequest loading method. Each top-level plist key becomes an
 * upper-cased country code and its value becomes the dialling number as text. The country's
 * display name comes from the default locale.
 */
package im.hipe.request;

import android.content.Context;
import android.content.res.AssetManager;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;
import com.octo.android.robospice.request.SpiceRequest;

import im.hipe.model.CountryPhoneNumber;
import im.hipe.model.CountryPhoneNumberMap;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class CountryPhoneNumbersRequest extends SpiceRequest<CountryPhoneNumberMap>
{
    /**
     * The constructor keeps only the asset manager taken from the context, not the context itself.
     */
    private AssetManager mAssetManager;

    public CountryPhoneNumbersRequest(@NotNull Context context)
    {
        super(CountryPhoneNumberMap.class);
        if (context == null)
        {
            throw new IllegalArgumentException("Argument for @NotNull parameter 'context' of im/hipe/request/CountryPhoneNumbersRequest.<init> must not be null");
        }

        mAssetManager = context.getAssets();
    }

    @Override
    public CountryPhoneNumberMap loadDataFromNetwork() throws Exception
    {
        InputStream is = mAssetManager.open("diallingCodes.plist");
        // The cast requires the plist root to be a dictionary; any other root type throws
        // ClassCastException and fails the request.
        NSDictionary rootDict = (NSDictionary) PropertyListParser.parse(is);
        is.close();

        CountryPhoneNumberMap map = new CountryPhoneNumberMap();

        HashMap<String, NSObject> items = rootDict.getHashMap();
        for (Map.Entry<String, NSObject> item : items.entrySet())
        {
            CountryPhoneNumber number = new CountryPhoneNumber();
            // Upper-casing matches the region codes that Locale expects: for example, "us" becomes
            // "US" and displays as that country's name in the current default language.
            number.code = item.getKey().toUpperCase();
            number.phoneNumber = item.getValue().toString();
            Locale locale = new Locale("", number.code);
            number.name = locale.getDisplayCountry();
            // Entries are keyed by the upper-cased code, so keys that differ only in case collapse
            // into one entry.
            map.put(number.code, number);
        }
        return map;
    }
}
