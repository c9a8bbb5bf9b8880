package com.fenteren.imageControl;

/**
 * Presents a task under another content type, so a generator for type A can be run on behalf of
 * a task for type B. Uri, key, options, type, memory caching and progress listener are taken from
 * the source task; generator, view and listener are not, since they are typed for B.
 */
public class LoadTaskConverter<A extends CacheableContent, B extends CacheableContent>
		extends ContentLoadTask<A> {

	public LoadTaskConverter(ContentLoadTask<B> task) {
		super(task.getUri(), task.getKey(), task.getProgressListener(), task.getOptions(),
				task.getType(), task.isCachedInMemory());
	}
}
