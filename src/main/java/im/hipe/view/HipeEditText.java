/*
 * Reads typeface and textStyle once, while inflating, and hands them to
 * TypefaceUtils.setTypefaceFromAttrs. The one-argument constructor, used for views built in code,
 * skips this and keeps the platform font.
 */
package im.hipe.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.EditText;

import im.hipe.R;
import im.hipe.utils.TypefaceUtils;

/**
 * EditText in one of the app's own fonts, chosen in XML with typeface and textStyle, as in
 * HipeTextView.
 */
public class HipeEditText extends EditText {

    public HipeEditText(Context context) {
        super(context);
    }

    public HipeEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public HipeEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        // In the layout editor's preview the attributes are not read and the platform font stays.
        if (isInEditMode()) {
            return;
        }
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.HipeEditText);
        int typeface = a.getInt(R.styleable.HipeEditText_typeface, TypefaceUtils.TypefaceAttr.MYRIAD_PRO);
        // A missing textStyle arrives as -1 and is passed on unchanged.
        int textStyle = a.getInt(R.styleable.HipeEditText_textStyle, -1);
        a.recycle();
        TypefaceUtils.setTypefaceFromAttrs(this, typeface, textStyle);
    }
}
