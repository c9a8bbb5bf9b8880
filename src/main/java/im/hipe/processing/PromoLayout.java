/*
 * Shows a promo code as centered white 80px text in one fixed 740x100 pixel view placed 935 pixels
 * from the top. initView creates that view on the first layout pass. setCode only stores the
 * string, and updateView copies it into the view, so the code must be set before updateView, and
 * updateView must run after initView. The layout is not async, so Renderer draws it at once.
 */
package im.hipe.processing;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import im.hipe.utils.TypefaceUtils;
import im.hipe.view.HipeTextView;

/**
 * Layout for promo items. Shows promo code.
 */
public class PromoLayout extends HipeLayout {

    private TextView tvText;

    private int mWidth;
    private int mHeight;

    private String mCode;

    public PromoLayout(Context context) {
        super(context);
    }

    public PromoLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PromoLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setCode(String code) {
        this.mCode = code;
    }

    @Override
    protected void initView() {
        // Code view
        LayoutParams params = new LayoutParams(740, 100);
        params.topMargin = 935;
        tvText = new HipeTextView(getContext());
        tvText.setLayoutParams(params);
        tvText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 80);
        tvText.setTextColor(Color.WHITE);
        tvText.setGravity(Gravity.CENTER);
        TypefaceUtils.setTypefaceFromAttrs(tvText, TypefaceUtils.TypefaceAttr.MYRIAD_PRO,
                TypefaceUtils.TextStyleAttr.BLACK);
        addView(tvText);
    }

    @Override
    public void updateView() {
        // A null code leaves whatever text the view already shows.
        if (mCode != null) {
            tvText.setText(mCode);
        }
    }
}
