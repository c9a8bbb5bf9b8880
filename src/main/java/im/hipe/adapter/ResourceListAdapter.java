/*
 * Groups a flat list of resource items into rows of three for a list view. Each inflated row holds
 * three ResourceItemController cells, built once and kept in the row's tag so recycled rows reuse
 * them. The cell size is fixed in the constructor by the resource type. clear and addResourceItems
 * change the items without calling notifyDataSetChanged, so the list shows their change only once
 * the caller notifies it.
 */
package im.hipe.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.fenteren.imageControl.ImageLoader;

import im.hipe.R;
import im.hipe.controller.ResourceItemController;
import im.hipe.model.ResourceType;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Lists resource items as rows of three cells (compose_resource_line). Background thumbnails have
 * the 2:3 shape of the compose area; overlay thumbnails are square.
 */
public class ResourceListAdapter extends BaseAdapter {

    private static final int ITEMS_PER_ROW = 3;
    private static final int[] ITEM_IDS = {R.id.item1, R.id.item2, R.id.item3};

    private final LayoutInflater mInflater;
    private final ImageLoader mImageLoader;
    private final List<ResourceItem> mItems;
    private final int mCellWidth;
    private final int mCellHeight;
    private ResourceItemController.OnResourceSelectedListener mListener;

    public ResourceListAdapter(@NotNull Context context, @NotNull List<ResourceItem> items,
                               @NotNull ResourceType resourceType) {
        mInflater = LayoutInflater.from(context);
        mImageLoader = ImageLoader.getWrappedInstance(context);
        // Copied, so later changes to the caller's list do not reach the adapter and clear or
        // addResourceItems do not touch it.
        mItems = new ArrayList<ResourceItem>(items);
        Resources res = context.getResources();
        if (resourceType == ResourceType.BACKGROUNDS) {
            mCellWidth = res.getDimensionPixelSize(R.dimen.compose_resource_width);
            mCellHeight = res.getDimensionPixelSize(R.dimen.compose_resource_height);
        } else {
            mCellWidth = res.getDimensionPixelSize(R.dimen.compose_resource_grid_item_w);
            mCellHeight = res.getDimensionPixelSize(R.dimen.compose_resource_grid_item_h);
        }
    }

    /**
     * Applies to the rows shown now and to those bound later.
     */
    public void setListener(@Nullable ResourceItemController.OnResourceSelectedListener listener) {
        mListener = listener;
        notifyDataSetChanged();
    }

    public void clear() {
        mItems.clear();
    }

    public void addResourceItems(@NotNull List<ResourceItem> items) {
        mItems.addAll(items);
    }

    @Override
    public int getCount() {
        // Rounds up: 7 items give (7 + 2) / 3 = 3 rows, the last holding one item; no items give
        // no rows.
        return (mItems.size() + ITEMS_PER_ROW - 1) / ITEMS_PER_ROW;
    }

    /**
     * The items of the row, up to three.
     */
    @Override
    public List<ResourceItem> getItem(int position) {
        // For row 2 of 7 items, start is 6 and end is min(9, 7) = 7, so one item. The result is a
        // view of mItems, not a copy, and becomes unusable once clear or addResourceItems changes
        // the list.
        int start = position * ITEMS_PER_ROW;
        int end = Math.min(start + ITEMS_PER_ROW, mItems.size());
        return mItems.subList(start, end);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ResourceItemController[] controllers;
        // Only a freshly inflated row looks up its cells and builds controllers; a recycled row
        // takes them back from its tag.
        if (row == null) {
            row = mInflater.inflate(R.layout.compose_resource_line, parent, false);
            controllers = new ResourceItemController[ITEMS_PER_ROW];
            for (int i = 0; i < ITEMS_PER_ROW; i++) {
                ViewGroup container = (ViewGroup) row.findViewById(ITEM_IDS[i]);
                controllers[i] = new ResourceItemController(container, mImageLoader, mCellWidth, mCellHeight);
            }
            row.setTag(controllers);
        } else {
            controllers = (ResourceItemController[]) row.getTag();
        }

        int start = position * ITEMS_PER_ROW;
        for (int i = 0; i < ITEMS_PER_ROW; i++) {
            int index = start + i;
            // Set on every bind, so recycled rows pick up a listener given by setListener after
            // they were built. Cells past the end get null, e.g. the second and third cells of the
            // last row when there are 7 items.
            controllers[i].setListener(mListener);
            controllers[i].bind(index < mItems.size() ? mItems.get(index) : null);
        }
        return row;
    }
}
