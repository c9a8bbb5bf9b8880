package im.hipe.adapter;

import android.graphics.Color;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.ViewGroup;

import im.hipe.fragment.ComposeFragment;
import im.hipe.fragment.MessageFragment;
import im.hipe.model.Message;
import im.hipe.model.Subview;
import im.hipe.model.SubviewType;
import im.hipe.model.Transform;

import java.util.ArrayList;

/**
 * Pager adapter of {@link im.hipe.fragment.MessageFragment} instances with an extra last page
 * for the {@link im.hipe.fragment.ComposeFragment}.
 * It also manages video playback of the selected page.
 */
public class MessagesAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {

    private static final String TAG = "hipe.MessageAdapter";
    private static final boolean DEBUG = true;
    private static final int STATE_UPDATE_DELAY = 300;

    public enum PageType {VIEW, COMPOSE}

    public static final long ID_COMPOSE = -1;

    private int mCurrentPosition;
    private ArrayList<Message> mMessages = new ArrayList<>();
    private ArrayList<Fragment> mFragments = new ArrayList<>();

    private ViewPager.OnPageChangeListener mListener;

    /**
     * The handler binds to the looper of the constructing thread, so retries run on that thread.
     */
    private Handler mHandler = new Handler();
    private SendStatusWasReadAction mSendStatusWasReadAction;

    public MessagesAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * Sets new collection of {@link im.hipe.model.Message}.
     *
     * @param messages Messages collection.
     */
    public void setMessages(ArrayList<Message> messages) {
        mMessages = messages;
        notifyDataSetChanged();
    }

    /**
     * Returns collection of {@link im.hipe.model.Message}.
     *
     * @return messages.
     */
    public ArrayList<Message> getMessages() {
        return mMessages;
    }

    /**
     * Deletes collection of {@link im.hipe.model.Message}.
     */
    public void clear() {
        mMessages.clear();
        notifyDataSetChanged();
    }

    /**
     * Sets {@link android.support.v4.view.ViewPager.OnPageChangeListener}.
     *
     * @param listener Listener.
     */
    public void setListener(ViewPager.OnPageChangeListener listener) {
        mListener = listener;
    }

    public PageType getPageType(int position) {
        return position == getComposePosition() ? PageType.COMPOSE : PageType.VIEW;
    }

    /**
     * Extra page for composing new messages inside a group.
     *
     * @return Position of "Compose" entry of pager adapter.
     */
    public int getComposePosition() {
        // The compose page is always last; with no messages it is position 0.
        return getCount() - 1;
    }

    /**
     * Returns the id of the page.
     *
     * @param position Page position.
     * @return Id will be "-1" for {@link #getComposePosition()} page.
     */
    @Override
    public long getItemId(int position) {
        // FragmentPagerAdapter tags fragments by this id. Messages with equal hashCode reuse one
        // fragment; the fixed -1 keeps a single compose fragment.
        return position == getComposePosition() ? ID_COMPOSE : mMessages.get(position).hashCode();
    }

    @Override
    public int getItemPosition(Object object) {
        int result;
        if (object instanceof ComposeFragment) {
            int position = mFragments.indexOf(object);
            result = position == getComposePosition() ? PagerAdapter.POSITION_UNCHANGED : PagerAdapter.POSITION_NONE;
        } else {
            MessageFragment fragment = (MessageFragment) object;
            Message message = fragment.getMessage();
            long updatedAt = message.getCreatedAt();

            int position = mFragments.indexOf(fragment);
            result = mMessages.size() > position && mMessages.get(position) != null &&
                     mMessages.get(position).getCreatedAt() == updatedAt ?
                PagerAdapter.POSITION_UNCHANGED :
                PagerAdapter.POSITION_NONE;
        }
        return result;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment;
        PageType pageType = getPageType(position);
        if (pageType == PageType.COMPOSE) {
            Log.d(TAG, "create compose fragment");
            fragment = new ComposeFragment();
        } else {
            fragment = new MessageFragment(mMessages.get(position));
        }
        return fragment;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // add fragment to a list of created fragments to be able to notify them about its actual state later
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        // Pads with nulls so set() works when pages are instantiated out of order.
        while (mFragments.size() <= position)
            mFragments.add(null);
        mFragments.set(position, fragment);

        if (getPageType(position) == PageType.VIEW) {
            MessageFragment messageFragment = (MessageFragment) fragment;
            // A reused fragment holding a different message pauses its video before switching.
            if (!mMessages.get(position).equals(messageFragment.getMessage())) {
                messageFragment.pauseVideo();
                messageFragment.setMessage(mMessages.get(position));
            }
            // if page already selected, start video.
            // otherwise page will start video after selection.
            if (mCurrentPosition == position) {
                messageFragment.startVideo();
            }
        } else if (getPageType(position) == PageType.COMPOSE) {
            ComposeFragment composeFragment = (ComposeFragment) fragment;
            // if page already selected, start video.
            // otherwise page will start video after selection.
            if (mCurrentPosition == position) {
                composeFragment.startVideo();
            }
        }

        if (fragment instanceof ComposeFragment) {
            Log.d(TAG, "instantiateItem - ComposeFragment");
        }

        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Log.d(TAG, "destroyItem: " + position);
        super.destroyItem(container, position, object);
        // mark an old item as not active
        if (position < mFragments.size())
            mFragments.set(position, null);

        if (object instanceof ComposeFragment) {
            Log.d(TAG, "destroyItem: - ComposeFragment");
        }
    }

    @Override
    public int getCount() {
        // One page per message plus the compose page.
        return mMessages.size() + 1;
    }

    /**
     * Passes the back press to the ComposeFragment if it is the current page.
     *
     * @return result of the ComposeFragment's onBackPressed(), false if there is no ComposeFragment on the current page.
     */
    public boolean onBackPressed() {
        boolean result = false;
        PageType pageType = getPageType(mCurrentPosition);
        if (pageType == PageType.COMPOSE) {
            // The slot is null once the page is destroyed; the result then stays false.
            ComposeFragment fragment = mFragments.isEmpty() ? null : (ComposeFragment) mFragments.get(mCurrentPosition);
            if (fragment != null)
                result = fragment.onBackPressed();
        }
        return result;
    }

    /**
     * @return false for "empty" or inactive(yet not created or already destroyed) ComposeFragment.
     */
    public boolean hasComposeNotEmptyContent() {
        boolean result = false;
        if (mFragments.isEmpty()) {
            Log.w(TAG, "fragments isEmpty");
        } else {
            int position = getComposePosition();
            // The compose slot may lie past the list end if that page was never instantiated.
            Object object = position < mFragments.size() ? mFragments.get(position) : null;
            if (object instanceof ComposeFragment) {
                ComposeFragment composeFragment = (ComposeFragment) object;
                result = composeFragment.hasNotEmptyContent();
            }
        }
        return result;
    }

    /**
     * Sends message if current fragment is ComposeFragment.
     */
    public void onActionClicked() {
        if (!mFragments.isEmpty() && getPageType(mCurrentPosition) == PageType.COMPOSE) {
            ComposeFragment fragment = (ComposeFragment) mFragments.get(mCurrentPosition);
            fragment.sendMessage();
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (mListener != null)
            mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }

    @Override
    public void onPageSelected(int position) {
        // The old index is saved first, because mCurrentPosition must already be updated when
        // startVideo() runs.
        int oldPosition = mCurrentPosition;
        mCurrentPosition = position;

        if (mListener != null)
            mListener.onPageSelected(position);

        stopVideo(oldPosition);
        startVideo();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (mListener != null)
            mListener.onPageScrollStateChanged(state);
    }

    /**
     * Notify active fragment about it started to get focus. Fragment should start the video in such case.
     */
    public void startVideo() {
        // No-op if the page is not instantiated yet; instantiateItem starts the video once it is.
        if (mCurrentPosition < mFragments.size()) {
            Fragment fragment = mFragments.get(mCurrentPosition);
            if (fragment != null) {
                if (fragment instanceof MessageFragment) {
                    MessageFragment messageFragment = (MessageFragment) fragment;
                    messageFragment.startVideo();
                } else {
                    // The list holds only MessageFragment or ComposeFragment, so any other
                    // fragment is treated as compose.
                    ComposeFragment messageFragment = (ComposeFragment) fragment;
                    messageFragment.startVideo();
                }
            }
        }
    }

    /**
     * Pauses the video of the current page.
     */
    public void stopVideo() {
        stopVideo(mCurrentPosition);
    }

    /**
     * Notify selected fragment about it got a blur. Fragment should pause the video in such case.
     *
     * @param position position
     */
    public void stopVideo(int position) {
        if (position < mFragments.size()) {
            Fragment fragment = mFragments.get(position);
            if (fragment != null) {
                if (fragment instanceof MessageFragment) {
                    MessageFragment messageFragment = (MessageFragment) fragment;
                    messageFragment.pauseVideo();
                } else {
                    ComposeFragment composeFragment = (ComposeFragment) fragment;
                    composeFragment.pauseVideo();
                }
            }
        }
    }

    /**
     * Tries to make the {@link MessageFragment} at the position send its "was read" state.
     * If the fragment is not created yet, retries after {@link #STATE_UPDATE_DELAY}.
     *
     * @return true if the fragment was notified.
     */
    public boolean trySendStatusWasRead(int position) {
        boolean updated;
        // Retries only when the list is too short. A tracked slot that is null (its page was
        // destroyed; selecting it again asks anew) or not a MessageFragment is left alone.
        if (position < mFragments.size()) {
            Object object = mFragments.get(position);
            if (object == null || !(object instanceof MessageFragment)) {
                return false;
            }
            MessageFragment fragment = (MessageFragment) object;
            fragment.tryToSendStateWasRead();
            updated = true;
        } else {
            // Only one retry is pending at a time; a new request cancels the previous one, so only
            // the latest position is retried.
            if (mSendStatusWasReadAction != null) {
                mHandler.removeCallbacks(mSendStatusWasReadAction);
            }

            mSendStatusWasReadAction = new SendStatusWasReadAction(position);
            mHandler.postDelayed(mSendStatusWasReadAction, STATE_UPDATE_DELAY);
            updated = false;
        }
        return updated;
    }

    private final class SendStatusWasReadAction implements Runnable {

        final int mPosition;

        SendStatusWasReadAction(int position) {
            mPosition = position;
        }

        @Override
        public void run() {
            boolean result = trySendStatusWasRead(mPosition);
            // On a retry, trySendStatusWasRead has already posted a new action and replaced the
            // field. Retries repeat every 300 ms until the fragment exists.
            if (result)
                mSendStatusWasReadAction = null;
        }
    }

    private void createMessagesForTesting() {
        Message message = new Message();
        ArrayList<Subview> subviews = new ArrayList<>();

        Subview subview = new Subview();
        subview.url = "http://static.example/upload/2014-04-17/0ac7e488-de38-4a82-bd5e-63c5cb62b948.svg";
        subview.type = SubviewType.DRAWING.ordinal();
        subview.size = new float[]{1.0f, 1.0f};
        subview.center = new float[]{0.5f, 0.5f};
        subview.transform = new Transform();
        subview.transform.rotate = 0f;
        subview.transform.scale = new float[]{1.0f, 1.0f};
        subviews.add(subview);

        message.setSubviews(subviews);
        mMessages.add(message);

        // second

        message = new Message();
        subviews = new ArrayList<>();
        message.setSubviews(subviews);

        subview = new Subview();
        subview.url = "http://static.example/assets/Backgrounds/Romantic/love-111.jpg";
        subview.type = SubviewType.BACKGROUND.ordinal();
        subview.size = new float[]{1.0f, 1.0f};
        subview.center = new float[]{0.5f, 0.5f};
        subview.transform = new Transform();
        subview.transform.rotate = 0f;
        subview.transform.scale = new float[]{1.0f, 1.0f};
        subviews.add(subview);

        subview = new Subview();
        subview.type = SubviewType.TEXT.ordinal();
        subview.text = "Hi from Android";
        subview.fontSize = 62.0f;
        subview.fontId = 3;
        subview.textColor = Color.BLACK;
        subview.size = new float[]{0.85f, 0.2981f};
        subview.center = new float[]{0.4731f, 0.6262f};
        subview.transform = new Transform();
        subview.transform.rotate = -0.02843f;
        subview.transform.scale = new float[]{1.0f, 1.0f};
        subviews.add(subview);

        mMessages.add(message);
    }
}
