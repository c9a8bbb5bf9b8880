/*
 * Shows a tabbed pager from which the user picks a background or overlay resource and hands it to
 * the parent compose fragment. onCreate builds the fixed action tabs and starts a cached assets
 * request. When that request answers, onAssetsGot appends one grid tab per resource list and binds
 * the adapter; onCreateView also binds it if the lists arrived before the view. Selecting the
 * library or camera tab launches an external picker or camera, and onActivityResult shrinks image
 * results through an offline request. Each chosen resource ends in onResourceSelected, and mTabs,
 * mCurrentPosition and mIsInResourceRequest are shared between the lifecycle callbacks and the
 * request listeners.
 */
package im.hipe.fragment;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import im.hipe.Constants;
import im.hipe.Intents;
import im.hipe.R;
import im.hipe.activity.BaseActivity;
import im.hipe.activity.MessageListActivity;
import im.hipe.adapter.ResourceItem;
import im.hipe.application.HipeApplication;
import im.hipe.controller.ResourceItemController;
import im.hipe.model.AssetsObject;
import im.hipe.model.AssetsResponse;
import im.hipe.model.DialogUserStatus;
import im.hipe.model.FavoriteObject;
import im.hipe.model.GetFavoritesResponse;
import im.hipe.model.HipeException;
import im.hipe.model.ResourceList;
import im.hipe.model.ResourceObject;
import im.hipe.model.ResourceType;
import im.hipe.request.AssetsRequest;
import im.hipe.request.BaseRequestListener;
import im.hipe.request.offline.ReduceBmpSizeRequest;
import im.hipe.utils.MimeTypeUtils;
import im.hipe.view.PagerSlidingTabStrip;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Subclasses supply getResourceType and getResourcesFromAssets. The type decides whether a camera
 * tab comes before the library tab, where the pager starts, and whether a pick becomes a
 * background or an overlay.
 */
abstract class ComposeResourcesFragment extends BaseComposeControlFragment implements
		ViewPager.OnPageChangeListener, ResourceItemController.OnResourceSelectedListener {

    /*
     * Save/Restore state constants
     */
    private static final String EXTRA_SAVED_STATE = "saved_state";
    public static final String TAG = "hipe.ComposeResourcesFragment";
    private TextView tvClose;
    /**
     * Page the fragment wants shown. It is kept even while the pager has no adapter, so onResume
     * and the saved state can still apply it.
     */
    private int mCurrentPosition;
    /**
     * Tab model the adapter reads by position: the action tabs first, then one DEFAULT tab per
     * asset list. It must be rebuilt before the adapter is notified.
     */
    private List<ResourceTab> mTabs;

    private ViewPager mViewPager;
    private View mProgressView;

    /**
     * Single list object shared with the favorite tab. onFavoritesGot refills its list in place,
     * so the tab keeps pointing at current data.
     */
    private ResourceList mFavoriteList;
    private ResourceTab mLibraryTab;
    private ResourceTab mSearchTab;
    private ResourceTab mFavoriteTab;
    private ResourceTab mCameraTab;
    private ResourcesAdapter mAdapter;
    private PagerSlidingTabStrip vTabs;
    private Uri mCapturedImageUri;

    /**
     * Chooses which asset lists become DEFAULT tabs, one tab per returned list, in order.
     */
    protected abstract ArrayList<ResourceList> getResourcesFromAssets(AssetsObject assets);
    /**
     * True from requestAssets until the assets listener answers by success, failure or handled
     * error. onCreateView uses it to avoid a second request and to leave the progress view up.
     */
    private boolean mIsInResourceRequest = false;
    /**
     * Holds RES_FROM_LIBRARY or RES_FROM_CAMERA from the latest successful activity result.
     */
    private int mResourceFrom;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.v(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        // This start page may be replaced by the saved page in onViewStateRestored.
        mCurrentPosition = getInitialPosition();
        // The action tabs carry no resource list; only DEFAULT and FAVORITE tabs have grids.
        mCameraTab = new ResourceTab(ResourceTab.Type.CAMERA, null);
        mLibraryTab = new ResourceTab(ResourceTab.Type.LIBRARY, null);
        mSearchTab = new ResourceTab(ResourceTab.Type.SEARCH, null);
        mFavoriteList = new ResourceList();
        mFavoriteList.list = new ArrayList<ResourceObject>();
        mFavoriteTab = new ResourceTab(ResourceTab.Type.FAVORITE, mFavoriteList);
        mTabs = new ArrayList<ResourceTab>();
        // Only the action tabs exist until the assets arrive.
        addMainTabs();

        getMessagesActivity().getSpiceManager();
        // This runs before any view exists, so showProgress inside requestAssets does nothing
        // here; onCreateView decides the progress view's state.
        requestAssets();
    }

    protected int getInitialPosition() {
        // Points at the first tab after the action tabs. Backgrounds have camera (0) and library
        // (1), so they start at 2; overlays have only library (0), so they start at 1.
        return getResourceType() == ResourceType.OVERLAYS ? 1 : 2;
    }

    
    /**
     * Number of tabs addMainTabs adds. A tab count above this means asset tabs are present.
     */
    private int getMainTabsCount() {
        return getResourceType() == ResourceType.OVERLAYS ? 1 : 2;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.v(TAG, "onCreateView");

        final View view = inflater.inflate(R.layout.compose_resources, container, false);
        
        tvClose = (TextView) view.findViewById(R.id.tvClose);
        // Close returns to the compose controls without choosing anything.
        tvClose.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getComposeFragment().showComposeControl();
			}
		});
        
        initTimerViews(view);
        mProgressView = view.findViewById(R.id.vProgress);
        mViewPager = (ViewPager) view.findViewById(R.id.viewPager);
        vTabs = (PagerSlidingTabStrip) view.findViewById(R.id.vTabs);
        // A fresh adapter is made for each view. It is bound to the pager only once asset tabs
        // exist, either here or in onAssetsGot.
        mAdapter = new ResourcesAdapter();

        // Asset tabs are already present, for example from a response handled before this view was
        // created, so bind now.
        if (mTabs.size() > getMainTabsCount()) {
            setupAdapter();
        }

        // There are no asset tabs and none on the way, for example after an earlier failure, so
        // ask again.
        if (!mIsInResourceRequest && mTabs.size() <= getMainTabsCount()) {
            requestAssets();
        }

        // While a request is pending, the progress view keeps its layout state until onAssetsGot
        // or a failure hides it.
        if (!mIsInResourceRequest) {
            hideProgress();
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.v(TAG, "onResume");
        // Moves to the remembered page only when asset tabs exist. setupAdapter itself always
        // jumps to the initial page, so this restores the saved one.
        if (mViewPager.getAdapter() != null && mTabs.size() > getMainTabsCount()) {
            mViewPager.setCurrentItem(mCurrentPosition, false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.v(TAG, "onSaveInstanceState");
        // The pager position and the camera's output file survive recreation; tabs are rebuilt
        // from the assets request.
        SavedState state = new SavedState();
        state.mCurrentPosition = mCurrentPosition;
        state.mCapturedImageUri = mCapturedImageUri;
        outState.putParcelable(EXTRA_SAVED_STATE, state);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        Log.v(TAG, "onViewStateRestored");
        // The bundle is null on first creation. Otherwise it holds the state written by
        // onSaveInstanceState, and the page is stored even if the pager is not bound yet.
        if (savedInstanceState != null) {
            SavedState state = savedInstanceState.getParcelable(EXTRA_SAVED_STATE);
            setCurrentPosition(state.mCurrentPosition);
            mCapturedImageUri = state.mCapturedImageUri;
        }
    }

    /**
     * Records the page and, if the pager is bound, jumps there without animation. An unbound pager
     * picks the page up in onResume.
     */
    private void setCurrentPosition(int position) {
        mCurrentPosition = position;
        if (mViewPager.getAdapter() != null) {
            mViewPager.setCurrentItem(mCurrentPosition, false);
        }
    }

    /**
     * Asks for the assets through the activity's SpiceManager. The cache key and the 1800000 ms
     * (30 minutes) expiry let a cached response younger than 30 minutes be reused.
     */
    private void requestAssets() {
        showProgress();
        final SpiceManager spiceManager = getMessagesActivity().getSpiceManager();
        final AssetsRequest assetsRequest = new AssetsRequest();
        final String cacheKey = assetsRequest.createCacheKey();
        long cacheExpireDuration = 1800000;
        RequestListener<AssetsResponse> listener = new AssetsRequestListener(getMessagesActivity());
        mIsInResourceRequest = true;
        spiceManager.execute(assetsRequest, cacheKey, cacheExpireDuration, listener);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // The position is stored first so that onResourceSelected can tell the user is on an
        // action tab.
        mCurrentPosition = position;

        // Action tabs act on selection instead of showing content: selecting the library or camera
        // tab launches the external app at once, and other tabs just show their page.
        if (mTabs != null && mTabs.get(position) != null) {
        	ResourceTab.Type type = mTabs.get(position).getType();
	        if (type == ResourceTab.Type.LIBRARY) {
	            openLibrary();
	        } else if (type == ResourceTab.Type.CAMERA) {
	        	openCamera();
	        }
        }

    }

    @Override
    public void onPageScrollStateChanged(int state)
    {
    }

    /**
     * The grid's add tile reuses the library picker.
     */
    private void addItem() {
        openLibrary();
    }

    @Override
    public void onResourceSelected(ResourceItem resourceItem) {
        // An item of type TYPE_ADD is the add tile, not a resource.
        if (resourceItem.type == ResourceItem.TYPE_ADD) {
            addItem();
        } else {
            onResourceSelected(resourceItem.resource);
        }
    }

    /**
     * BACKGROUNDS sets the background. Every other type, including OVERLAYS, sets the overlay.
     */
    private void onResourceSelected(ResourceObject resourceObject) {
        if (getResourceType() == ResourceType.BACKGROUNDS) {
            getComposeFragment().setBackground(resourceObject);
        } else {
            getComposeFragment().setOverlay(resourceObject);
        }
        // If the pick came from an action tab (a position below the initial page), the pager
        // leaves it, so a later tap on that tab is a page change again. For backgrounds, position
        // 1 (library) becomes 2.
        if (mCurrentPosition < getInitialPosition()) {
            setCurrentPosition(getInitialPosition());
        }
        getComposeFragment().showComposeControl();
    }

    private void openLibrary() {
        // Before KitKat (API 19) ACTION_GET_CONTENT is used. From KitKat on, ACTION_OPEN_DOCUMENT
        // with CATEGORY_OPENABLE asks for documents that can be opened as streams.
        Intent intent = new Intent();
        intent.setType("image/*");

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
        {
            intent.setAction(Intent.ACTION_GET_CONTENT);
        }
        else
        {
            intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
        }

        // The chooser lets the user pick which app provides the image, and the result comes back
        // as REQ_SELECT_CONTENT.
        Intent photoPickerIntent = Intent.createChooser(intent, getString(R.string.compose_pick_a_source));
        dispatchStartActivityForResult(photoPickerIntent, Constants.REQ_SELECT_CONTENT);
    }

    private void openCamera() {
        // Reports the take-picture status through the activity before the camera opens.
        getMessagesActivity().trySendStatus(DialogUserStatus.TAKE_PICTURE);

        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        String dirPath = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM).getAbsolutePath();

        String fileName = System.currentTimeMillis() + "camera.jpg";
        File file = new File(dirPath, fileName);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
        // The camera result usually carries no URI, so the output file is remembered here and read
        // back for REQ_TAKE_PHOTO. The millisecond prefix makes names like "1234camera.jpg"
        // unique per shot.
        mCapturedImageUri = Uri.fromFile(file);
        dispatchStartActivityForResult(cameraIntent, Constants.REQ_TAKE_PHOTO);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that arrive after the fragment was detached are dropped before any field or view
        // is touched.
        if (isDetached()) {
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);

        // Library results carry the picked URI in the intent; camera results use the saved output
        // file instead.
        if (requestCode == Constants.REQ_SELECT_CONTENT) {
            if (resultCode == Activity.RESULT_OK) {
                // mResourceFrom records the source, library or camera. It is set
                // before reduceImage() because the listener copies it when the reduced image
                // arrives.
                mResourceFrom = Constants.RES_FROM_LIBRARY;
                Intents.logExtras(data, true);
                Uri selectedImageUri = data.getData();
                if (selectedImageUri != null) {
                    onContentSelectedFromLibrary(selectedImageUri);
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                Log.w(TAG, "Photo was not selected.");
                // A cancelled pick sends the pager back from the library tab to the first asset
                // tab.
                setCurrentPosition(getInitialPosition());
                Toast.makeText(getActivity(), "Photo was not selected.", Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == Constants.REQ_TAKE_PHOTO) {
            if (resultCode == Activity.RESULT_OK) {
                mResourceFrom = Constants.RES_FROM_CAMERA;
                Intents.logExtras(data, true);
                // This is restored by onViewStateRestored if the fragment was recreated while the
                // camera app ran.
                Uri selectedImageUri = mCapturedImageUri;
                if (selectedImageUri != null) {
                    // Camera shots skip the MIME check and always go through reduction.
                    reduceImage(selectedImageUri);

                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                Log.w(TAG, "Photo cancelled");
                // A cancelled shot sends the pager back from the camera tab to the first asset
                // tab.
                setCurrentPosition(getInitialPosition());
                Toast.makeText(getMessagesActivity(), "Photo cancelled.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Receives the string result of ReduceBmpSizeRequest and turns it into the selected resource.
     * On failure nothing is selected and the pager stays where it is.
     */
    private class ReduceBmpSizeRequestListener implements RequestListener<String> {

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            Log.e(TAG, "Error in reducing bmp", spiceException);
            HipeApplication.sendStackTrace(spiceException);
            Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onRequestSuccess(String s) {
            final ResourceObject resource = new ResourceObject(s);
            resource.resourceFrom = mResourceFrom;
            onResourceSelected(resource);
        }
    }

    /**
     * Runs on the activity's offline SpiceManager and passes the URI as a string. The result
     * arrives on ReduceBmpSizeRequestListener.
     */
    private void reduceImage(Uri selectedImageUri) {
        SpiceManager spiceManager = getMessagesActivity().getOfflineSpiceManager();
        ReduceBmpSizeRequest request = new ReduceBmpSizeRequest(selectedImageUri.toString());
        ReduceBmpSizeRequestListener requestListener = new ReduceBmpSizeRequestListener();
        spiceManager.execute(request, requestListener);
    }

    /**
     * Shrinks the pick only when it is known to be an image. Content URIs are typed by the
     * ContentResolver, and other schemes by MimeTypeUtils from the URI string. Anything else, such
     * as a content URI with no type, is selected as its raw URI string without reduction.
     */
    private void onContentSelectedFromLibrary(Uri selectedImageUri) {
        if ("content".equalsIgnoreCase(selectedImageUri.getScheme())) {
            final ContentResolver contentResolver = getActivity().getContentResolver();
            final String mimeType = contentResolver.getType(selectedImageUri);
            if (mimeType != null && MimeTypeUtils.isImage(mimeType)) {
                reduceImage(selectedImageUri);
                return;
            }
        } else {
            // canDetermineMimeType guards isImage. If the type cannot be found, the URI falls
            // through unreduced.
            if (MimeTypeUtils.canDetermineMimeType(getActivity(), selectedImageUri.toString())) {
                if (MimeTypeUtils.isImage(selectedImageUri.toString())) {
                    reduceImage(selectedImageUri);
                    return;
                }
            }
        }

        final ResourceObject resourceObject = new ResourceObject(selectedImageUri.toString());
        resourceObject.resourceFrom = mResourceFrom;
        onResourceSelected(resourceObject);
    }


    /**
     * Rebuilds the tab model from scratch: the action tabs, then one DEFAULT tab per list in
     * response order. With backgrounds and three lists, mTabs becomes camera, library, list0,
     * list1, list2.
     */
    private void onAssetsGot(AssetsObject assets) {
        hideProgress();

        if (mTabs.isEmpty()) {
            mTabs = new ArrayList<ResourceTab>();
        } else {
            mTabs.clear();
        }

        addMainTabs();

        final List<ResourceList> resources = getResourcesFromAssets(assets);
        for (final ResourceList resourceList : resources) {
            final ResourceTab resourceTab = new ResourceTab(ResourceTab.Type.DEFAULT, resourceList);
            mTabs.add(resourceTab);
        }

        // Binds the pager the first time tabs arrive while a view exists. If no view exists yet,
        // onCreateView binds it later.
        if (mViewPager != null && mViewPager.getAdapter() == null) {
            setupAdapter();
        }

        // Both the tab strip and the adapter are refreshed, so titles, icons and pages match the
        // new mTabs.
        if (vTabs != null) {
            vTabs.notifyDataSetChanged();
        }
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Needs the pager, strip, adapter and mTabs to be set. The starting page is the first asset
     * tab, not the saved one, which onResume applies.
     */
    private void setupAdapter() {
        mViewPager.setAdapter(mAdapter);
        vTabs.setViewPager(mViewPager);
        mViewPager.setCurrentItem(getInitialPosition(), false);
        vTabs.setOnPageChangeListener(this);
    }

    /**
     * Action tabs come first: camera then library for every non-overlay type, and library alone
     * for overlays. getMainTabsCount and getInitialPosition rely on this order.
     */
    private void addMainTabs() {
        if (getResourceType() != ResourceType.OVERLAYS) {
            mTabs.add(mCameraTab);
        }
        mTabs.add(mLibraryTab);
    }

    /**
     * Clears and refills the shared favorite list in place, keeping the object the favorite tab
     * references. It then pushes the list to the favorite page if that page is live.
     */
    private void onFavoritesGot(GetFavoritesResponse response) {
        final List<FavoriteObject> favorites = response.favorites;
        final ArrayList<ResourceObject> favoriteResources = mFavoriteList.list;
        favoriteResources.clear();

        for (final FavoriteObject favoriteObject : favorites) {
            favoriteResources.add(favoriteObject.pic);
        }

        mAdapter.updateFavorites(favoriteResources);
    }

    /**
     * Every outcome clears mIsInResourceRequest so onCreateView may request again; only success
     * rebuilds the tabs.
     */
    private class AssetsRequestListener extends BaseRequestListener<AssetsResponse> {


        public AssetsRequestListener(BaseActivity baseActivity) { super(baseActivity); }

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            mIsInResourceRequest = false;
            hideProgress();
            super.onRequestFailure(spiceException);
        }

        @Override
        public boolean handleError(HipeException hipeException) {
            mIsInResourceRequest = false;
            return false;
        }

        @Override
        public void onRequestSuccess(AssetsResponse response) {
        	mIsInResourceRequest = false;
            // A null response leaves the tabs unchanged.
            if (response != null) {
                onAssetsGot(response.assets);
            }
            
        }
    }

    /**
     * Routes a successful favorites response into onFavoritesGot.
     */
    private class FavoritesRequestListener extends BaseRequestListener<GetFavoritesResponse> {
        public FavoritesRequestListener(BaseActivity baseActivity) {
            super(baseActivity);
        }

        @Override
        public boolean handleError(HipeException hipeException) {
            return false;
        }

        @Override
        public void onRequestSuccess(GetFavoritesResponse getFavoritesResponse) {
            onFavoritesGot(getFavoritesResponse);
        }
    }

    /**
     * Pairs a tab's role with its resource list. In this fragment only DEFAULT and FAVORITE tabs
     * are built with a list; the action tabs get null.
     */
    private static class ResourceTab {
        public enum Type {
            DEFAULT,
            FAVORITE,
            SEARCH,
            LIBRARY,
            CAMERA
        }
        private Type mType;
        private ResourceList mResourceList;

        public ResourceTab(@NotNull Type type, ResourceList resourceList) {
            mType = type;
            mResourceList = resourceList;
        }

        public Type getType() {
            return mType;
        }

        public ResourceList getResourceList() {
            return mResourceList;
        }
    }

    /**
     * Pager adapter over mTabs. It uses the child fragment manager, so the pages belong to this
     * fragment. DEFAULT and FAVORITE positions get resource grids; action tabs get an empty
     * Fragment and show an icon instead of a title.
     */
    private class ResourcesAdapter extends FragmentPagerAdapter implements PagerSlidingTabStrip.IconTabProvider {

        /**
         * Pages built by getItem, keyed by position and removed in destroyItem. updateFavorites
         * searches only these.
         */
        private SparseArray<Fragment> mFragments = new SparseArray<Fragment>();

        public ResourcesAdapter() {
            super(getChildFragmentManager());
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            mFragments.delete(position);
        }

        @Override
        public Fragment getItem(int position) {
            final ResourceTab.Type type = getType(position);
            final ResourceList resources = getResourceList(position);
            final Fragment f;
            switch (type) {
                case DEFAULT:
                    f = createResourceGridFragment(resources.list, getResourceType(), false);
                    break;
                case FAVORITE:
                    f = createResourceGridFragment(resources.list, getResourceType(), true);
                    break;
                // Library, search and camera tabs need no content, because selecting them launches
                // an action.
                default:
                    f = new Fragment();
                    break;
            }
            mFragments.append(position, f);
            return f;
        }

        private ResourceGridFragment createResourceGridFragment(ArrayList<ResourceObject> resources,
                                                                ResourceType resourceType,
                                                                boolean isFavorites) {
            ResourceGridFragment resourceGridFragment = new ResourceGridFragment(resources, resourceType, isFavorites);
            // Grid selections come back to onResourceSelected(ResourceItem) on this fragment.
            resourceGridFragment.setListener(ComposeResourcesFragment.this);

            return resourceGridFragment;
        }

        @Override
        public int getCount() {
            // Changes to mTabs reach the pager only after notifyDataSetChanged, as onAssetsGot
            // does.
            return mTabs.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            final ResourceTab.Type type = getType(position);
            String title = "";
            // Icon tabs fall through with an empty title, and a DEFAULT tab without a list also
            // gets an empty title.
            switch (type) {
                case DEFAULT:
                    final ResourceList resourceList = getResourceList(position);
                    title = resourceList == null ? "" : resourceList.name;
                    break;
                case FAVORITE:
                    title = getString(R.string.compose_favorite);
                    break;
            }
            return title;
        }

        @Override
        public int getPageIconResId(int position) {
            int iconResId;
            switch (getType(position)) {
                case LIBRARY:
                    iconResId = R.drawable.ic_library;
                    break;
                case SEARCH:
                    iconResId = R.drawable.ic_search;
                    break;
                case CAMERA:
                    iconResId = R.drawable.ic_camera;
                    break;
                // 0 marks the tabs that isIcon reports as text tabs.
                default:
                    iconResId = 0;
                    break;
            }
            return iconResId;
        }

        @Override
        public boolean isIcon(int position) {
            ResourceTab.Type type = getType(position);
            return type == ResourceTab.Type.LIBRARY || type == ResourceTab.Type.SEARCH || type == ResourceTab.Type.CAMERA;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
        }

        protected ResourceList getResourceList(int position) {
            return mTabs.get(position).getResourceList();
        }

        private ResourceTab.Type getType(int position) {
            return mTabs.get(position).getType();
        }

        /**
         * Updates the first tracked FAVORITE page. If that page hasn't been built, nothing happens
         * here, and the grid later starts from the refilled shared list.
         */
        void updateFavorites(ArrayList<ResourceObject> favorites) {

            for (int i = 0; i < mFragments.size(); i++) {
                final ResourceTab.Type type = getType(mFragments.keyAt(i));
                if (type == ResourceTab.Type.FAVORITE) {
                    final ResourceGridFragment fragment = (ResourceGridFragment) mFragments.get(mFragments.keyAt(i));
                    fragment.updateList(favorites);
                    break;
                }
            }
        }
    }

    /*
     * Helper methods
     */

    private MessageListActivity getMessagesActivity() {
        // Assumes the host activity is a MessageListActivity; the spice managers and the status
        // call come from it.
        return (MessageListActivity) getActivity();
    }

    private ComposeFragment getComposeFragment() {
        // Assumes this fragment is a child of ComposeFragment.
        return (ComposeFragment) getParentFragment();
    }

    protected void showProgress() {
        // The null check matters because requestAssets can run from onCreate, before onCreateView
        // has found the view.
        if (mProgressView != null) {
            mProgressView.setVisibility(View.VISIBLE);
        }
    }

    protected void hideProgress() {
        if (mProgressView != null) {
            mProgressView.setVisibility(View.GONE);
        }
    }

    /*
     * Parcelable inner class
     */

    /**
     * Saves the current page position and the file the camera app was asked to write.
     */
    private static final class SavedState implements Parcelable {

        int mCurrentPosition;
        Uri mCapturedImageUri;

        public SavedState() {
        }

        @Override
        public int describeContents() { return 0; }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The field order here must match the Parcel constructor: the int first, then the Uri.
            dest.writeInt(mCurrentPosition);
            dest.writeParcelable(mCapturedImageUri, flags);
        }

        /**
         * Bundle.getParcelable recreates the state through this CREATOR.
         */
        public static Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel source) {
                return new SavedState(source);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        private SavedState(Parcel in) {
            mCurrentPosition = in.readInt();
            // Uri's class loader is passed so the Uri can be read back from the parcel.
            mCapturedImageUri = in.readParcelable(Uri.class.getClassLoader());
        }
    }
    
    /**
     * Decides the tab layout, the start page, and whether picks become backgrounds or overlays;
     * ComposeOverlayFragment returns OVERLAYS.
     */
    @NotNull
    public abstract ResourceType getResourceType();
}
