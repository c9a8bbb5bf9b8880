package com.fenteren.imageControl;

/**
 * Uri schemes of the loader's own sources: "drawable://&lt;resource id&gt;" for resources and
 * "assets://&lt;path inside assets&gt;" for assets, e.g. "assets://backgrounds/sea.jpg".
 */
public final class Utils {
	private static final String RESOURCE_SCHEME = "drawable://";
	private static final String ASSETS_SCHEME = "assets://";

	private Utils() {
	}

	/**
	 * Example: 0x7f020010 gives "drawable://2130837520".
	 */
	public static String getResourceUri(int resId) {
		return RESOURCE_SCHEME + resId;
	}

	public static boolean isFromResources(String url) {
		return url.startsWith(RESOURCE_SCHEME);
	}

	/**
	 * The resource id of a uri from {@link #getResourceUri(int)}.
	 */
	public static int pickOutResourceId(String url) {
		return Integer.parseInt(url.substring(RESOURCE_SCHEME.length()));
	}

	public static boolean isFromAssets(String url) {
		return url.startsWith(ASSETS_SCHEME);
	}

	/**
	 * The path inside assets, file extension included: "assets://flags/US.png" gives
	 * "flags/US.png".
	 */
	public static String pickOutAssetsUri(String url) {
		return url.substring(ASSETS_SCHEME.length());
	}
}
