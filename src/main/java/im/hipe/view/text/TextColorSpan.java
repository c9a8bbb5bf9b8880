/*
 * A character span that sets the paint colour to the one given at construction each time the text
 * is drawn, so the spanned characters draw in it.
 */
package im.hipe.view.text;

import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.UpdateAppearance;

/**
 * Draws the spanned text in one colour.
 */
public class TextColorSpan extends CharacterStyle implements UpdateAppearance {

    private final int mColor;

    public TextColorSpan(int color) {
        mColor = color;
    }

    @Override
    public void updateDrawState(TextPaint tp) {
        tp.setColor(mColor);
    }
}
