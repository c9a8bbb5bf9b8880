package com.fenteren.imageControl;

/**
 * A view the loader delivers content to. All calls come on the main thread.
 */
public interface CacheableView<T extends CacheableContent> {

	/**
	 * Shows the content; null clears the view.
	 */
	void setCacheableContent(T content);

	/**
	 * The loader hands this view a reference to the content: it must count one display of it.
	 */
	void onContentSet(T content);

	/**
	 * The loader takes back the reference given by {@link #onContentSet}, once a newer load has
	 * been delivered to this view.
	 */
	void onContentUnset(T content);

	/**
	 * True when the view lets go of its content as soon as it leaves the window.
	 */
	boolean isFreeOnDetach();

	void setFreeOnDetach(boolean freeOnDetach);
}
