/*
 * Stand-in for CommonsWare's cwac-merge MergeAdapter (com.commonsware.cwac:merge), which is
 * published only on CommonsWare's own repository and not served by any registry this build
 * uses. Written from what DialogListActivity calls: addAdapter, addView, getAdapter(position),
 * getSectionForPosition and getPositionForSection, and use as the ListAdapter of a list.
 */
package com.commonsware.cwac.merge;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.SectionIndexer;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows several pieces one after another in a single list: whole adapters and single views, in
 * the order they were added. A position of the merged list belongs to exactly one piece and is
 * handed to it counted from the piece's first row.
 *
 * Sections: every piece that is a {@link SectionIndexer} brings its own sections, numbered after
 * the sections of the pieces before it. Single views bring none.
 */
public class MergeAdapter extends BaseAdapter implements SectionIndexer {

    private final List<ListAdapter> mPieces = new ArrayList<ListAdapter>();
    private final DataSetObserver mObserver = new CascadeObserver();

    public MergeAdapter() {
    }

    /**
     * Appends an adapter. Its changes are passed on as changes of the merged list.
     */
    public void addAdapter(ListAdapter adapter) {
        mPieces.add(adapter);
        adapter.registerDataSetObserver(mObserver);
        notifyDataSetChanged();
    }

    /**
     * Appends one view as one row. The row is not enabled, so the list sends no item clicks for
     * it; the view handles its own clicks.
     */
    public void addView(View view) {
        addAdapter(new SingleViewAdapter(view));
    }

    /**
     * The adapter that shows the given position of the merged list, or null past the end. For a
     * row added with addView this is a private one-row adapter.
     */
    public ListAdapter getAdapter(int position) {
        for (ListAdapter piece : mPieces) {
            int count = piece.getCount();
            if (position < count) {
                return piece;
            }
            position -= count;
        }
        return null;
    }

    @Override
    public int getCount() {
        int total = 0;
        for (ListAdapter piece : mPieces) {
            total += piece.getCount();
        }
        return total;
    }

    @Override
    public Object getItem(int position) {
        for (ListAdapter piece : mPieces) {
            int count = piece.getCount();
            if (position < count) {
                return piece.getItem(position);
            }
            position -= count;
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        for (ListAdapter piece : mPieces) {
            int count = piece.getCount();
            if (position < count) {
                return piece.getItemId(position);
            }
            position -= count;
        }
        return -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        for (ListAdapter piece : mPieces) {
            int count = piece.getCount();
            if (position < count) {
                return piece.getView(position, convertView, parent);
            }
            position -= count;
        }
        return null;
    }

    /**
     * The view types of all pieces side by side: each piece's types are shifted by the type
     * counts of the pieces before it, so a recycled row only ever goes back to its own piece.
     * Single views are never recycled.
     */
    @Override
    public int getViewTypeCount() {
        int total = 0;
        for (ListAdapter piece : mPieces) {
            if (!(piece instanceof SingleViewAdapter)) {
                total += piece.getViewTypeCount();
            }
        }
        return Math.max(total, 1);
    }

    @Override
    public int getItemViewType(int position) {
        int typeOffset = 0;
        for (ListAdapter piece : mPieces) {
            int count = piece.getCount();
            if (position < count) {
                int type = piece.getItemViewType(position);
                return type == AdapterView.ITEM_VIEW_TYPE_IGNORE ? type : typeOffset + type;
            }
            position -= count;
            if (!(piece instanceof SingleViewAdapter)) {
                typeOffset += piece.getViewTypeCount();
            }
        }
        return AdapterView.ITEM_VIEW_TYPE_IGNORE;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        for (ListAdapter piece : mPieces) {
            int count = piece.getCount();
            if (position < count) {
                return piece.isEnabled(position);
            }
            position -= count;
        }
        return false;
    }

    @Override
    public Object[] getSections() {
        List<Object> sections = new ArrayList<Object>();
        for (ListAdapter piece : mPieces) {
            if (piece instanceof SectionIndexer) {
                Object[] pieceSections = ((SectionIndexer) piece).getSections();
                if (pieceSections != null) {
                    for (Object section : pieceSections) {
                        sections.add(section);
                    }
                }
            }
        }
        return sections.toArray();
    }

    /**
     * The first position of a section: the rows of all pieces before the piece that owns the
     * section, plus that piece's own answer. Example: a dialog adapter with 4 rows and one
     * section, 3 single views, then a contacts adapter with one section: section 1 gives
     * 4 + 3 + 0 = 7. A section past the last one gives the row count.
     */
    @Override
    public int getPositionForSection(int section) {
        int positionOffset = 0;
        int sectionOffset = 0;
        for (ListAdapter piece : mPieces) {
            if (piece instanceof SectionIndexer) {
                SectionIndexer indexer = (SectionIndexer) piece;
                int sectionCount = sectionCount(indexer);
                if (section < sectionOffset + sectionCount) {
                    return positionOffset + indexer.getPositionForSection(section - sectionOffset);
                }
                sectionOffset += sectionCount;
            }
            positionOffset += piece.getCount();
        }
        return positionOffset;
    }

    /**
     * The section of a position: the sections of the pieces before it plus the owning piece's
     * own answer. A row of a piece without sections belongs to the last section before it (0 if
     * there is none).
     */
    @Override
    public int getSectionForPosition(int position) {
        int sectionOffset = 0;
        for (ListAdapter piece : mPieces) {
            int count = piece.getCount();
            boolean isIndexer = piece instanceof SectionIndexer;
            if (position < count) {
                if (isIndexer) {
                    return sectionOffset + ((SectionIndexer) piece).getSectionForPosition(position);
                }
                return Math.max(sectionOffset - 1, 0);
            }
            position -= count;
            if (isIndexer) {
                sectionOffset += sectionCount((SectionIndexer) piece);
            }
        }
        return Math.max(sectionOffset - 1, 0);
    }

    private static int sectionCount(SectionIndexer indexer) {
        Object[] sections = indexer.getSections();
        return sections == null ? 0 : sections.length;
    }

    /**
     * Passes every change of a piece on as a change of the merged list.
     */
    private class CascadeObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            notifyDataSetInvalidated();
        }
    }

    /**
     * One fixed view as a one-row adapter.
     */
    private static class SingleViewAdapter extends BaseAdapter {
        private final View mView;

        SingleViewAdapter(View view) {
            mView = view;
        }

        @Override
        public int getCount() {
            return 1;
        }

        @Override
        public Object getItem(int position) {
            return mView;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return mView;
        }

        @Override
        public int getItemViewType(int position) {
            return AdapterView.ITEM_VIEW_TYPE_IGNORE;
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }
    }
}
