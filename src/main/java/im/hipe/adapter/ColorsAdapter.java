/*
 * Shows an array of colour ints as a row of swatches, each an ImageView whose background is that
 * colour. One position is marked as selected: its swatch is made taller and gets a check-mark
 * image, while every other swatch is set to the normal height and has its image cleared.
 * setSelected moves the mark and asks the list to redraw, which calls getView again for each
 * visible swatch.
 */
package im.hipe.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import im.hipe.R;

import org.jetbrains.annotations.Nullable;

public class ColorsAdapter extends ArrayAdapter<Integer> {

    /**
     * Defaults to 0, so the first swatch shows as selected until setSelected is called.
     */
    private int mCurrentItem;
    private LayoutInflater mInflater;

    public ColorsAdapter(Context context, Integer[] colors) {
        super(context, R.layout.color_view, colors);
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Nullable
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Reuses a recycled row when one is given, so every visual property below must be set on
        // each call, not only on inflation.
        View vi = convertView;
        if(vi == null)
            vi = mInflater.inflate(R.layout.color_view, parent, false);

        ImageView ivColor = (ImageView)vi.findViewById(R.id.vColor);
        ViewGroup.LayoutParams params = ivColor.getLayoutParams();
        Resources res = getContext().getResources();
        int color = getItem(position);

        // Height changes only when the current value differs, so an unchanged swatch does not
        // trigger a layout pass; a recycled view may carry the other height from its last
        // position.
        if(params != null) {
            int heightS = res.getDimensionPixelSize(R.dimen.compose_color_height_s);
            int heightN = res.getDimensionPixelSize(R.dimen.compose_color_height_n);

            if(position == mCurrentItem && params.height != heightS) {
                params.height = res.getDimensionPixelSize(R.dimen.compose_color_height_s);
                ivColor.requestLayout();
            } else if(position != mCurrentItem && params.height != heightN) {
                params.height = res.getDimensionPixelSize(R.dimen.compose_color_height_n);
                ivColor.requestLayout();
            }
        }

        // The mark contrasts with the swatch: a dark mark on a bright colour, a light one
        // otherwise. Resource 0 clears a mark left on a recycled view.
        if(position == mCurrentItem) {
            boolean brightColor = isBrightColor(color);
            if (brightColor)
                ivColor.setImageResource(R.drawable.ic_selected_mark_dark);
            else
                ivColor.setImageResource(R.drawable.ic_selected_mark_light);

        } else
            ivColor.setImageResource(0);

        ivColor.setBackgroundColor(getItem(position));

        return vi;
    }

    public void setSelected(int position) {
        mCurrentItem = position;
        notifyDataSetChanged();
    }

    /**
     * Color.TRANSPARENT counts as bright, so it gets the dark mark.
     */
    private static boolean isBrightColor(int color) {
        if (Color.TRANSPARENT == color) {
            return true;
        }

        boolean rtnValue = false;

        // The weights add up to 1, so brightness runs from 0 to 255, and each squared channel is
        // at most 65025, well within int. White gives sqrt(65025) = 255, which is bright. Pure red
        // gives sqrt(65025 * .241), about 125, which is not. Pure green gives sqrt(65025 * .691),
        // about 211, which is.
        int[] rgb = { Color.red(color), Color.green(color), Color.blue(color) };

        // calculate the perceived luminance (brightness percentage) of the
        // color so we know what color the text should be that is displayed over it.
        int brightness = (int) Math.sqrt(rgb[0] * rgb[0] * .241 + rgb[1]
                * rgb[1] * .691 + rgb[2] * rgb[2] * .068);

        // color is light
        if (brightness >= 200) {
            // The cutoff is 200.
            rtnValue = true;
        }
        return rtnValue;
    }
}
