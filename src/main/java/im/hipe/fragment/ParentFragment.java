package im.hipe.fragment;

import android.content.Intent;
import android.support.v4.app.Fragment;

import java.util.List;

/**
 * A fragment that hosts child fragments. The support library of this app delivers activity
 * results only to fragments of the activity itself, so a result started by a nested fragment
 * (through its top-most ancestor) is passed down here to every child, and further down by
 * children that are ParentFragments too. Children ignore the request codes that are not theirs
 * and check isDetached() themselves.
 */
public class ParentFragment extends Fragment {

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        List<Fragment> fragments = getChildFragmentManager().getFragments();
        if (fragments != null) {
            // The list may hold nulls for removed fragments.
            for (Fragment fragment : fragments) {
                if (fragment != null) {
                    fragment.onActivityResult(requestCode, resultCode, data);
                }
            }
        }
    }
}
