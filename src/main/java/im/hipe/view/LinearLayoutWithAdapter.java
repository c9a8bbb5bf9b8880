/*
 * Builds a LinearLayout's children from an Adapter each time the adapter reports a change or
 * invalidation through the registered DataSetObserver. setAdapter only moves the observer from the
 * old adapter to the new one; no children appear until the first notification. The types map
 * remembers the view type last built at each position.
 */
package im.hipe.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.DataSetObserver;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.Adapter;
import android.widget.LinearLayout;

public class LinearLayoutWithAdapter extends LinearLayout {

    private Adapter mAdapter;

    /**
     * Maps position to the view type built there.
     */
    private SparseIntArray types = new SparseIntArray(3);

    private DataSetObserver dataSetObserver = new DataSetObserver() {

        @Override
        public void onChanged() {
            Log.v("whp.LinearLayoutWithAdapter", "onChanged");
            removeAllViews();
            Integer type;

            int i;
            int childCount = getChildCount();
            final int count = mAdapter.getCount();
            for (i = 0; i < count; ++i) {
                // Positions not yet recorded read as -1, so they always take the branch that
                // builds a fresh view and records its type.
                type = types.get(i, -1);
                final View child;
                if (!type.equals(mAdapter.getItemViewType(i))) {
                    type = mAdapter.getItemViewType(i);
                    types.put(i, type);
                    child = mAdapter.getView(i, null, LinearLayoutWithAdapter.this);
                } else {
                    // When the type is unchanged, whatever child sits at this index is removed and
                    // passed to the adapter as its convert view.
                    View convertView = getChildAt(i);
                    removeView(convertView);
                    child = mAdapter.getView(i, convertView, LinearLayoutWithAdapter.this);
                }

                addView(child, i);
            }
            if (i < childCount) {
                removeViews(i, childCount - i);
            }

            invalidate();
        }

        @Override
        public void onInvalidated() {
            // Invalidation forgets all recorded types and builds every row from scratch, with a
            // null convert view for each.
            removeAllViews();
            types.clear();

            int count = mAdapter.getCount();
            for (int i = 0; i < count; ++i) {
                View view = mAdapter.getView(i, null, LinearLayoutWithAdapter.this);
                types.put(i, mAdapter.getItemViewType(i));
                addView(view, i);
            }
        }
    };

    public LinearLayoutWithAdapter(Context context) {
        super(context);
    }

    public LinearLayoutWithAdapter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public LinearLayoutWithAdapter(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public Adapter getAdapter() {
        return mAdapter;
    }

    /**
     * Unregisters from the previous adapter so it no longer drives this layout; null leaves the
     * layout without an adapter.
     */
    public void setAdapter(Adapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(dataSetObserver);
        }
        if (adapter != null) {
            adapter.registerDataSetObserver(dataSetObserver);
        }
        mAdapter = adapter;
    }
}
