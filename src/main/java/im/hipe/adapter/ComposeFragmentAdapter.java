/*
 * Forwards activity-level events (back press, key presses, user interaction and page changes) to
 * the fragment on a given page of a three-page ViewPager. The video and photo camera pages are
 * handled through CameraFragment, and the middle message list page through MessageListFragment.
 * Key and interaction events read the current page from vPager, while onBackPressed and
 * onPageSelected take positions from the caller. On a page change, the camera on the page left is
 * paused and the camera on the page entered is resumed. Leaving or entering the list also stops or
 * starts its video preview.
 */
package im.hipe.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.ViewGroup;

import im.hipe.fragment.CameraFragment;
import im.hipe.fragment.MessageListFragment;
import im.hipe.fragment.PhotoCameraFragment;
import im.hipe.fragment.VideoCameraFragment;

import org.jetbrains.annotations.NotNull;

/**
 * Pages are fixed at video camera, message list and photo camera. Each fragment the pager
 * instantiates, built by getItem or restored by the fragment manager, is kept in mFragments under
 * its position, so the forwarding methods reach the instances the pager shows. A page not yet
 * instantiated is absent, and those methods then do nothing or return false.
 */
public class ComposeFragmentAdapter extends FragmentPagerAdapter {

    private static final String TAG = "hipe.ComposeFragmentAdapter";
    /**
     * Only read to find the current page for key and interaction events.
     */
    private ViewPager vPager;

    public static final int VIDEO_CAMERA_POSITION = 0;
    public static final int MESSAGE_LIST_POSITION = 1;
    private SparseArray<Fragment> mFragments;
    public static final int PHOTO_CAMERA_POSITION = 2;

    public ComposeFragmentAdapter(FragmentManager fm, @NotNull ViewPager viewPager) {
        super(fm);
        mFragments = new SparseArray<Fragment>();
        vPager = viewPager;
    }

    /**
     * Each page is created at most once per adapter and then served from mFragments. Positions
     * outside 0 to 2 get null.
     */
    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case VIDEO_CAMERA_POSITION:
                if (mFragments.get(VIDEO_CAMERA_POSITION) == null) {
                    mFragments.put(VIDEO_CAMERA_POSITION, new VideoCameraFragment());
                }
                return mFragments.get(VIDEO_CAMERA_POSITION);
            case MESSAGE_LIST_POSITION:
                if (mFragments.get(MESSAGE_LIST_POSITION) == null) {
                    mFragments.put(MESSAGE_LIST_POSITION, new MessageListFragment());
                }
                return mFragments.get(MESSAGE_LIST_POSITION);
            case PHOTO_CAMERA_POSITION:
                if (mFragments.get(PHOTO_CAMERA_POSITION) == null) {
                    mFragments.put(PHOTO_CAMERA_POSITION, new PhotoCameraFragment());
                }
                return mFragments.get(PHOTO_CAMERA_POSITION);
            default:
                return null;
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // A recreated activity's pager gets its fragments back from the manager without getItem.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        // Overwrites any entry built by getItem, so mFragments holds the instance the pager
        // actually attached, including one the manager restored.
        mFragments.put(position, fragment);
        return fragment;
    }

    @Override
    public int getCount() {
        // Matches the three position constants 0, 1 and 2.
        return 3;
    }

    /**
     * Any held page other than the list must be a CameraFragment for the cast below.
     */
    public boolean onBackPressed(int currentPosition) {
        if (mFragments.get(currentPosition) == null) {
            return false;
        }
        if (currentPosition == MESSAGE_LIST_POSITION) {
            return ((MessageListFragment) mFragments.get(currentPosition)).onBackPressed();
        }
        return ((CameraFragment) mFragments.get(currentPosition)).onBackPressed();
    }

    /**
     * The message list page does not receive interaction events.
     */
    public void onUserInteraction() {
        final int currentPosition = vPager.getCurrentItem();
        if (currentPosition != MESSAGE_LIST_POSITION) {
            CameraFragment cf = (CameraFragment) mFragments.get(currentPosition);
            if (cf != null) {
                cf.onUserInteraction();
            }
        }
    }

    /**
     * The list page never consumes keys: false lets the caller fall back to its default handling.
     * The same holds in onKeyUp.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        final int currentPosition = vPager.getCurrentItem();
        if (mFragments.get(currentPosition) == null) {
            return false;
        }
        if (currentPosition == MESSAGE_LIST_POSITION) {
            return false;
        } else {
            CameraFragment cf = (CameraFragment) mFragments.get(currentPosition);
            return cf.onKeyDown(keyCode, event);
        }
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        final int currentPosition = vPager.getCurrentItem();
        if (mFragments.get(currentPosition) == null) {
            return false;
        }
        if (currentPosition == MESSAGE_LIST_POSITION) {
            return false;
        }
        CameraFragment cf = (CameraFragment) mFragments.get(currentPosition);
        return cf.onKeyUp(keyCode, event);
    }

    /**
     * Use -1 for a side with no page; that side is skipped. Swiping from 0 to 1 pauses the video
     * camera, resumes nothing, and starts the list preview. Going from 1 to 2 resumes the photo
     * camera and stops the preview. A jump from 0 to 2 pauses one camera, resumes the other, and
     * leaves the preview untouched.
     */
    public void onPageSelected(int oldPosition, int newPosition) {
        if (oldPosition != -1 && oldPosition != MESSAGE_LIST_POSITION) {
            final CameraFragment cf = (CameraFragment) mFragments.get(oldPosition);
            if (cf != null) {
                cf.onPauseCamera();
            }
        }
        if (newPosition != -1 && newPosition != MESSAGE_LIST_POSITION) {
            final CameraFragment cf = (CameraFragment) mFragments.get(newPosition);
            if (cf != null) {
                cf.onResumeCamera();
            }
        }
        if (oldPosition == MESSAGE_LIST_POSITION) {
            stopVideoPreview();
        } else if (newPosition == MESSAGE_LIST_POSITION) {
            startVideoPreview();
        }
    }

    /**
     * Has no effect, and stores nothing, if the video camera page has not been instantiated yet.
     */
    public void dontClearSavedVideosOnPause() {
        final VideoCameraFragment fragment = (VideoCameraFragment) mFragments.get(VIDEO_CAMERA_POSITION);
        if (fragment != null) {
            fragment.dontClearSavedVideosOnPause();
        }
    }

    private void startVideoPreview() {
        // Runs only when the list fragment is held along with at least one other page.
        if (mFragments.size() > 1 && mFragments.get(MESSAGE_LIST_POSITION) != null) {
            final MessageListFragment fragment = (MessageListFragment) mFragments.get(MESSAGE_LIST_POSITION);
            fragment.startVideo();
        }
    }

    private void stopVideoPreview() {
        if (mFragments.size() > 1 && mFragments.get(MESSAGE_LIST_POSITION) != null) {
            final MessageListFragment fragment = (MessageListFragment) mFragments.get(MESSAGE_LIST_POSITION);
            fragment.stopVideo();
        }
    }
}
