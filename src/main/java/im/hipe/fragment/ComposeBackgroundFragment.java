/*
 * Feeds the background lists of an AssetsObject into the shared compose resource picker and
 * reports its resource type as BACKGROUNDS.
 */
package im.hipe.fragment;

import im.hipe.model.AssetsObject;
import im.hipe.model.ResourceList;
import im.hipe.model.ResourceType;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

public class ComposeBackgroundFragment extends ComposeResourcesFragment {

  public static final String TAG =
    "hipe.ComposeBackgroundFragment";

  @Override
  protected ArrayList<ResourceList> getResourcesFromAssets(AssetsObject assets) {
    return assets.backgrounds;
  }

  @Override
  @NotNull
  public ResourceType getResourceType() {
    return ResourceType.BACKGROUNDS;
  }
}
