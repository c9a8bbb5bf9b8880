/*
 * Shows the ResourceObjects of one ResourceType in a ListView through ResourceListAdapter, padded
 * at top and bottom by empty header and footer views of the same height. The list, type and
 * favorites flag travel in the fragment arguments; onCreate reads them back and onCreateView
 * builds the adapter items, with a leading add item in favorites mode. A selection listener may be
 * given before or after the view exists, and updateList replaces the items only once the adapter
 * has been created.
 */
package im.hipe.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import im.hipe.R;
import im.hipe.adapter.ResourceItem;
import im.hipe.adapter.ResourceListAdapter;
import im.hipe.controller.ResourceItemController;
import im.hipe.model.ResourceObject;
import im.hipe.model.ResourceType;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class ResourceGridFragment extends Fragment {

    private static final String TAG = "hipe.ResourceGridFragment";

    private static final String EXTRA_RESOURCE_LIST = "EXTRA_RESOURCE_LIST";
    private static final String EXTRA_RESOURCE_TYPE = "EXTRA_RESOURCE_TYPE";
    /**
     * When this key is absent onCreate reads false, so the two-argument constructor builds a
     * non-favorites grid.
     */
    private static final String EXTRA_IS_FAVORITES = "EXTRA_IS_FAVORITES";

    private ArrayList<ResourceObject> mResourceList;
    private ResourceType mResourceType;

    private boolean mIsFavorites=false;

    private ResourceListAdapter mAdapter;

    /**
     * Kept so that a listener set before onCreateView still reaches the adapter once it is built.
     */
    private ResourceItemController.OnResourceSelectedListener mListener;

    public ResourceGridFragment() {
    }

    public ResourceGridFragment(@NotNull ArrayList<ResourceObject> resources, @NotNull ResourceType resourceType) {
        super();
        Bundle args = new Bundle();
        args.putParcelableArrayList(EXTRA_RESOURCE_LIST, resources);
        args.putSerializable(EXTRA_RESOURCE_TYPE, resourceType);
        setArguments(args);
    }

    public ResourceGridFragment(@NotNull ArrayList<ResourceObject> resources, @NotNull ResourceType resourceType, boolean isFavorites){
        super();
        Bundle args = new Bundle();
        args.putParcelableArrayList(EXTRA_RESOURCE_LIST, resources);
        args.putSerializable(EXTRA_RESOURCE_TYPE, resourceType);
        args.putBoolean(EXTRA_IS_FAVORITES, isFavorites);
        setArguments(args);
    }

    /**
     * Takes effect at once when the adapter exists, otherwise when onCreateView creates it.
     */
    public void setListener(ResourceItemController.OnResourceSelectedListener listener) {
        mListener = listener;
        if (mAdapter != null) {
            mAdapter.setListener(listener);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Needs arguments set by one of the argument constructors; a fragment recreated by the
        // platform gets the same saved arguments back.
        mResourceList = args.getParcelableArrayList(EXTRA_RESOURCE_LIST);
        mResourceType = (ResourceType) args.getSerializable(EXTRA_RESOURCE_TYPE);
        mIsFavorites = args.getBoolean(EXTRA_IS_FAVORITES, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.compose_res_grid, container, false);

        ListView listView = (ListView) v.findViewById(R.id.lines);
        View header = new View(getActivity());
        // Header and footer both use this height, leaving equal empty space above the first row
        // and below the last.
        int headerHeight = getResources().getDimensionPixelSize(R.dimen.compose_resource_header_height);
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, headerHeight);
        header.setLayoutParams(params);
        listView.addHeaderView(header);

        View footer = new View(getActivity());
        AbsListView.LayoutParams footerParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, headerHeight);
        footer.setLayoutParams(footerParams);
        listView.addFooterView(footer);

        List<ResourceItem> items = createResourceItems(mResourceList);
        mAdapter = new ResourceListAdapter(getActivity(), items, mResourceType);
        mAdapter.setListener(mListener);
        listView.setAdapter(mAdapter);

        return v;
    }

    /**
     * Also writes the list into the arguments, so a recreated fragment shows the new list. Before
     * onCreateView, while the adapter is null, the call does nothing and neither the field nor the
     * arguments change.
     */
    public void updateList(ArrayList<ResourceObject> list) {
        if (mAdapter != null) {
            getArguments().putParcelableArrayList(EXTRA_RESOURCE_LIST, list);
            mResourceList = list;
            mAdapter.clear();
            List<ResourceItem> items = createResourceItems(list);
            mAdapter.addResourceItems(items);
            mAdapter.notifyDataSetChanged();
        }
    }

    public void notifyDataSetChanged() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    public boolean isFavorites(){
        return mIsFavorites;
    }

    /**
     * The first ResourceItem argument marks the add item (TYPE_ADD, no resource) apart from
     * resource entries (TYPE_DEFAULT). An empty favorites list still yields the add item.
     */
    protected List<ResourceItem> createResourceItems(List<ResourceObject> resourceList) {
        // Example: favorites with 3 resources gives 4 items, the add item at position 0; the same
        // list outside favorites gives 3.
        List<ResourceItem> items = new ArrayList<>();
        if (mIsFavorites){
            // leading "add new" item in favorites
            ResourceItem addItem = new ResourceItem(ResourceItem.TYPE_ADD, null);
            items.add(addItem);
        }

        for (ResourceObject resourceObject : resourceList) {
            items.add(new ResourceItem(ResourceItem.TYPE_DEFAULT, resourceObject));
        }

        return items;
    }
}
