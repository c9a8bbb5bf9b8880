/*
 * Configures the resource picker for overlays: the OVERLAYS type leaves only the library tab
 * before the asset tabs, which are built from the response's overlay lists.
 */
package im.hipe.fragment;

import im.hipe.model.AssetsObject;
import im.hipe.model.ResourceList;
import im.hipe.model.ResourceType;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

public class ComposeOverlayFragment extends ComposeResourcesFragment {
	
	public static final String TAG = "hipe.ComposeOverlayFragment";

	@Override
	@NotNull
	public ResourceType getResourceType() {
		return ResourceType.OVERLAYS;
	}

	@Override
	protected ArrayList<ResourceList> getResourcesFromAssets(
			AssetsObject assets) {
		return assets.overlays;
	}
}
