package im.hipe.controller;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenteren.imageControl.ContentLoadTask;
import com.fenteren.imageControl.ImageLoader;
import com.fenteren.imageControl.Utils;

import im.hipe.R;
import im.hipe.adapter.ResourceItem;
import im.hipe.loader.LoadContentTaskFactory;
import im.hipe.view.ContentView;
import im.hipe.view.content.CacheableComposeContent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Binds one cell of the resource grid: a thumbnail of a resource (compose_resource_item), or the
 * "add" cell (compose_resource_footer) for ResourceItem.TYPE_ADD. A tap reports the item to the
 * listener.
 */
public class ResourceItemController {

    /**
     * Told which cell was tapped. An item of type ResourceItem.TYPE_ADD asks for a new resource.
     */
    public interface OnResourceSelectedListener {
        void onResourceSelected(ResourceItem item);
    }

    private final ViewGroup mContainer;
    private final ImageLoader mImageLoader;
    private final int mCellWidth;
    private final int mCellHeight;

    private ResourceItem mItem;
    private OnResourceSelectedListener mListener;
    /**
     * Type of the cell layout now inflated in the container, or -1 for none.
     */
    private int mCellType = -1;
    private ContentView vContent;
    private String mLoadedUrl;

    /**
     * @param container the empty frame the cell is inflated into
     * @param cellWidth width of the thumbnail, in pixels
     * @param cellHeight height of the thumbnail, in pixels
     */
    public ResourceItemController(@NotNull ViewGroup container, @NotNull ImageLoader imageLoader,
                                  int cellWidth, int cellHeight) {
        mContainer = container;
        mImageLoader = imageLoader;
        mCellWidth = cellWidth;
        mCellHeight = cellHeight;
        mContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mItem != null && mListener != null) {
                    mListener.onResourceSelected(mItem);
                }
            }
        });
    }

    public void setListener(@Nullable OnResourceSelectedListener listener) {
        mListener = listener;
    }

    /**
     * Shows the item, or leaves an empty, untappable space for null (the end of the last row).
     */
    public void bind(@Nullable ResourceItem item) {
        mItem = item;
        if (item == null) {
            mContainer.setVisibility(View.INVISIBLE);
            return;
        }
        mContainer.setVisibility(View.VISIBLE);
        if (mCellType != item.type) {
            inflateCell(item.type);
        }
        if (item.type == ResourceItem.TYPE_DEFAULT) {
            loadThumbnail(item.resource.getUrl());
        }
    }

    private void inflateCell(int type) {
        mContainer.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(mContainer.getContext());
        int layout = type == ResourceItem.TYPE_ADD ? R.layout.compose_resource_footer : R.layout.compose_resource_item;
        inflater.inflate(layout, mContainer, true);
        View content = mContainer.findViewById(R.id.vContent);
        ViewGroup.LayoutParams params = content.getLayoutParams();
        params.width = mCellWidth;
        params.height = mCellHeight;
        content.setLayoutParams(params);
        vContent = type == ResourceItem.TYPE_ADD ? null : (ContentView) content;
        mLoadedUrl = null;
        mCellType = type;
    }

    /**
     * Loads the picture into the cell unless the cell shows it already.
     */
    private void loadThumbnail(String url) {
        if (url == null || url.equals(mLoadedUrl)) {
            return;
        }
        mLoadedUrl = url;
        boolean isFromAssets = Utils.isFromAssets(url);
        String uri = isFromAssets ? Utils.pickOutAssetsUri(url) : url;
        ContentLoadTask.Builder<CacheableComposeContent> builder =
                LoadContentTaskFactory.createTaskBuilder(mContainer.getContext(), uri);
        builder.setView(vContent);
        vContent.setCacheableContent(null);
        if (isFromAssets) {
            mImageLoader.loadContentFromAssets(mContainer.getResources(), builder.build());
        } else {
            mImageLoader.loadContent(builder.build());
        }
    }
}
