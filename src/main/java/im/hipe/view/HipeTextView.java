package im.hipe.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import im.hipe.R;
import im.hipe.utils.TypefaceUtils;

/**
 * TextView in one of the app's own fonts, chosen in XML with typeface and textStyle (the values of
 * TypefaceUtils.TypefaceAttr and TypefaceUtils.TextStyleAttr). Without them it uses MyriadPro
 * regular.
 */
public class HipeTextView extends TextView {

    public HipeTextView(Context context) {
        super(context);
    }

    public HipeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public HipeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        if (isInEditMode()) {
            return;
        }
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.HipeTextView);
        int typeface = a.getInt(R.styleable.HipeTextView_typeface, TypefaceUtils.TypefaceAttr.MYRIAD_PRO);
        int textStyle = a.getInt(R.styleable.HipeTextView_textStyle, -1);
        a.recycle();
        TypefaceUtils.setTypefaceFromAttrs(this, typeface, textStyle);
    }
}
