package com.fenteren.imageControl;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView target of {@link ImageLoader#loadImage} and {@link ImageLoader#loadImageFromAssets}.
 * The loader's display reference keeps the shown bitmap from being recycled.
 */
public class CacheableImageView extends ImageView implements CacheableView<CacheableBitmapDrawable> {

	private boolean mFreeOnDetach;

	public CacheableImageView(Context context) {
		super(context);
	}

	public CacheableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CacheableImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setCacheableContent(CacheableBitmapDrawable drawable) {
		setImageDrawable(drawable);
	}

	@Override
	public void onContentSet(CacheableBitmapDrawable drawable) {
		drawable.setBeingUsed(true);
	}

	@Override
	public void onContentUnset(CacheableBitmapDrawable drawable) {
		drawable.setBeingUsed(false);
	}

	/**
	 * Off by default: the image stays while the view is out of the window.
	 */
	@Override
	public boolean isFreeOnDetach() {
		return mFreeOnDetach;
	}

	@Override
	public void setFreeOnDetach(boolean freeOnDetach) {
		mFreeOnDetach = freeOnDetach;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (mFreeOnDetach) {
			setImageDrawable(null);
		}
	}
}
