package com.fenteren.imageControl;

/**
 * Names the disc cache file of a uri.
 */
public interface CacheNameGenerator {

	/**
	 * Must give the same name for the same uri, using only characters allowed in file names.
	 */
	String generate(String uri);
}
