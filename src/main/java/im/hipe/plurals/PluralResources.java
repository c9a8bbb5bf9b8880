package im.hipe.plurals;

import android.content.res.Resources;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Picks the plural form of a string for a count, by the plural rules of the current locale
 * (Russian has more forms than English).
 */
public class PluralResources {

    private final Resources mResources;
    private final Method mGetQuantityString;

    /**
     * @throws NoSuchMethodException when these Resources can't pick plural forms
     */
    public PluralResources(Resources resources) throws NoSuchMethodException {
        mResources = resources;
        mGetQuantityString = Resources.class.getMethod("getQuantityString", int.class, int.class);
    }

    public String getQuantityString(int id, int quantity) {
        try {
            return (String) mGetQuantityString.invoke(mResources, id, quantity);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (InvocationTargetException e) {
            throw new Resources.NotFoundException(String.valueOf(e.getCause()));
        }
    }
}
