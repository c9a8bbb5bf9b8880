/*
 * Fills a list of countries, each row showing the country name with its dialling code and a flag
 * image loaded from the app's assets. Rows are inflated once and reused through a ViewHolder kept
 * in the view tag, so getView only rebinds the text and the image.
 */
package im.hipe.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fenteren.imageControl.CacheableImageView;
import com.fenteren.imageControl.ImageLoader;

import im.hipe.R;
import im.hipe.model.CountryPhoneNumber;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

public class CountrySelectAdapter extends ArrayAdapter<CountryPhoneNumber> {

    private LayoutInflater mInflater;

    private ImageLoader mImageLoader;

    public CountrySelectAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
        // The inflater and image loader are fetched once here and shared by every row.
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mImageLoader = ImageLoader.getWrappedInstance(context);
    }

    @Nullable
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = createView(parent);

        // The holder is present here because createView set it when the row was first inflated.
        ViewHolder holder = (ViewHolder) convertView.getTag();
        updateView(holder, position);

        return convertView;
    }

    private View createView(ViewGroup parent) {
        View view = mInflater.inflate(R.layout.auth_country_select_item, parent, false);
        ViewHolder holder = new ViewHolder();
        view.setTag(holder);

        holder.ivFlag = (CacheableImageView) view.findViewById(R.id.ivFlag);
        holder.tvInfo = (TextView) view.findViewById(R.id.tvCountry);

        return view;
    }

    private void updateView(ViewHolder holder, int position) {
        CountryPhoneNumber country = getItem(position);
        // Example: a country named France with phoneNumber 33 is shown as "France (+33)".
        holder.tvInfo.setText(String.format("%s (%s)", country.name, "+" + country.phoneNumber));

        // The flag path is built from the upper-cased country code, in a fixed locale so that a
        // Turkish device keeps the plain I; a null code throws here.
        String imageUri = CountryPhoneNumber.getFlagUri(country.code.toUpperCase(Locale.US));
        Resources res = getContext().getResources();
        // The flag is read from the app assets through these resources and shown in the row's
        // image view.
        mImageLoader.loadImageFromAssets(res, imageUri, holder.ivFlag);
    }

    private static class ViewHolder {
        CacheableImageView ivFlag;
        TextView tvInfo;
    }
}
