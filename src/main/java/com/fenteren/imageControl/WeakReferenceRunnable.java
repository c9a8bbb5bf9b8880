package com.fenteren.imageControl;

import java.lang.ref.WeakReference;

/**
 * A Runnable that holds its object weakly, so a posted but not yet run callback does not keep the
 * object alive. If the object has been collected by then, nothing runs.
 */
public abstract class WeakReferenceRunnable<T> implements Runnable {
	private final WeakReference<T> mObjectRef;

	public WeakReferenceRunnable(T object) {
		mObjectRef = new WeakReference<T>(object);
	}

	@Override
	public final void run() {
		final T object = mObjectRef.get();
		if (object != null) {
			run(object);
		}
	}

	public abstract void run(T object);
}
