/*
 * Shows three buttons that each ask the parent ComposeFragment to switch to the background,
 * overlay or drawing control, plus a help panel. The help visibility is kept in a field, so
 * setHelpVisibility works whether or not the view exists; onCreateView applies the stored value,
 * and onDestroyView drops the view reference.
 */
package im.hipe.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import im.hipe.R;

public class ComposeControlsFragment extends Fragment {

  public static final String TAG = "hipe.ComposeControlsFragment";

  /**
   * Help starts visible until setHelpVisibility says otherwise.
   */
  private int mHelpVisibility = View.VISIBLE;
  private View vHelp;
  
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.compose_controls, container, false);
    View bBgSelect = v.findViewById(R.id.bBgSelect);
    bBgSelect.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onBgSelectClick();
      }
    });
    View bOverlaySelect = v.findViewById(R.id.bOverlaySelect);
    bOverlaySelect.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onOverlaySelectClick();
      }
    });
    View bDrawing = v.findViewById(R.id.bDrawing);
    bDrawing.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onDrawingClick();
      }
    });
    vHelp = v.findViewById(R.id.lHelps);
    vHelp.setVisibility(mHelpVisibility);
    return v;
  }

  public void onDestroyView() {
    super.onDestroyView();
    vHelp = null;
  }
  
  private void onBgSelectClick() {
    getComposeFragment().selectBackgroundControl();
  }

  private void onOverlaySelectClick() {
    getComposeFragment().selectOverlayControl();
  }

  private void onDrawingClick() {
    getComposeFragment().selectDrawingControl();
  }

  private ComposeFragment getComposeFragment() {
    // The cast requires this fragment to be nested as a child of a ComposeFragment.
    return (ComposeFragment) getParentFragment();
  }

  public void setHelpVisibility(int visibility) {
    mHelpVisibility = visibility;
    // The view is null before onCreateView and after onDestroyView; the stored value is applied on
    // the next creation.
    if (vHelp != null) {
      vHelp.setVisibility(visibility);      
    }
  }
}
