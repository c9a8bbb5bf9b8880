/*
 * Builds the list of share or invite targets in a fixed order, keeping Facebook, other and copy
 * always and the remaining apps only when their package is installed. Position 0 is the Facebook
 * entry. Its view is a frame that hosts an invite or share controller fragment chosen by Type,
 * while every other row shows an icon and a label looked up in mSocials. In INVITE mode the count
 * drops the last item, which is COPY because it is last in the order and always present. Clicks
 * are passed to OnSocialClickListener with the position and the item.
 */
package im.hipe.adapter;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fenteren.imageControl.CacheableImageView;
import com.fenteren.imageControl.ImageLoader;

import im.hipe.R;
import im.hipe.activity.BaseActivity;
import im.hipe.controller.FacebookController;
import im.hipe.controller.InviteFacebookController;
import im.hipe.controller.ShareFacebookController;
import im.hipe.model.SocialType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SocialAdapter extends ArrayAdapter<SocialAdapter.Item> {
    private static final String TAG = "hipe.SocialAdapter";
    /**
     * The order fixes positions. FACEBOOK must stay first, since position 0 is treated as the
     * Facebook frame, and COPY last, since INVITE mode hides the final item.
     */
    private static SocialType[] sSocialOrder = new SocialType[]{
            SocialType.FACEBOOK,
            SocialType.INSTAGRAM,
            SocialType.WHATS_APP,
            SocialType.VK,
            SocialType.TWITTER,
            SocialType.OTHER,
            SocialType.COPY
    };
    /**
     * Chooses the Facebook controller class and whether the last item is counted.
     */
    private final Type mType;
    private OnSocialClickListener mListener;
    /**
     * Holds the icon and name for every type in sSocialOrder, all filled in the constructor, so
     * lookups in updateView find an entry.
     */
    private Map<SocialType, SocialInfo> mSocials = new HashMap<SocialType, SocialInfo>();
    private LayoutInflater mInflater;
    private ImageLoader mImageLoader;
    private BaseActivity mActivity;
    private FragmentManager mFragmentManager;
    private Resources res;

    /**
     * The item list must be handed to super before the body runs, which is why createItems is
     * static.
     */
    public SocialAdapter(@NotNull BaseActivity context, @NotNull FragmentManager fm, @NotNull Type type) {
        super(context, R.layout.social_item, createItems(context));

        mSocials.put(SocialType.FACEBOOK, new SocialInfo(SocialType.FACEBOOK, R.drawable.ic_facebook, R.string.facebook));
        mSocials.put(SocialType.INSTAGRAM, new SocialInfo(SocialType.INSTAGRAM, R.drawable.ic_instagmram, R.string.instagram));
        mSocials.put(SocialType.WHATS_APP, new SocialInfo(SocialType.WHATS_APP, R.drawable.ic_whats_app, R.string.whats_app));
        mSocials.put(SocialType.VK, new SocialInfo(SocialType.VK, R.drawable.ic_vk, R.string.vkontakte));
        mSocials.put(SocialType.TWITTER, new SocialInfo(SocialType.TWITTER, R.drawable.ic_twitter, R.string.twitter));
        mSocials.put(SocialType.OTHER, new SocialInfo(SocialType.OTHER, R.drawable.ic_other_social, R.string.other));
        mSocials.put(SocialType.COPY, new SocialInfo(SocialType.COPY, R.drawable.ic_copy, R.string.copy));

        mType=type;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mImageLoader = ImageLoader.getWrappedInstance(context);
        res = context.getResources();
        mActivity = context;
        mFragmentManager=fm;
    }

    public void setOnItemClickListener(OnSocialClickListener listener) {
        mListener = listener;
    }

    /**
     * FACEBOOK, OTHER and COPY are always added. Each other type is added only if its package is
     * installed, so the list keeps sSocialOrder with the missing apps left out.
     */
    private static List<Item> createItems(Context context) {
        ArrayList<Item> items = new ArrayList<Item>();
        for (SocialType socialType : sSocialOrder) {
            switch (socialType) {
                case FACEBOOK:
                case OTHER:
                case COPY:
                    items.add(new Item(socialType));
                    break;
                default:
                    String packageName = socialType.getPackageName();
                    boolean isExist = isPackageExisted(context, packageName);
                    if (isExist) {
                        items.add(new Item(socialType));
                    }
            }
        }
        return items;
    }

    /**
     * With five items, SHARE reports 5 and INVITE reports 4, leaving out COPY.
     */
    @Override
    public int getCount() {
        return mType == Type.SHARE ? super.getCount() : super.getCount() - 1;
    }

    /**
     * The Facebook frame at position 0 has a type of its own, so it and the items never stand in
     * for each other as recycled views.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Only position 0, the Facebook frame, uses type 0.
     */
    @Override
    public int getItemViewType(int position) {
        return position == 0 ? 0 : 1;
    }

    /**
     * A recycled convertView always has the same view type as the position, so a Facebook frame
     * and an icon row are never swapped.
     */
    @Override
    public
    @Nullable
    View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = createView(position, parent);
        }
        updateView(position, convertView);
        return convertView;
    }


    /**
     * The Facebook frame gets the id facebookFrame so that the fragment replace can target it.
     * Only item rows get a ViewHolder tag.
     */
    private View createView(int position, ViewGroup parent) {
        Item item = getItem(position);
        View v;
        if (item.getSocialType() == SocialType.FACEBOOK) {
            v = mInflater.inflate(R.layout.social_frame, parent, false);
            v.setId(R.id.facebookFrame);
            final FacebookController facebookController;
            if (mType == Type.INVITE) {
                facebookController = new InviteFacebookController();
            } else {
                facebookController = new ShareFacebookController();
            }
            // A new controller fragment replaces any earlier one each time this view is created. The
            // tape sits in a list header, which joins the window only when the list lays out, so
            // the commit waits until the frame is attached and the manager can find its container.
            v.post(new Runnable() {
                @Override
                public void run() {
                    mFragmentManager.beginTransaction().replace(R.id.facebookFrame, facebookController).commit();
                }
            });
        } else {
            v = mInflater.inflate(R.layout.social_item, parent, false);
            ViewHolder holder = new ViewHolder();
            v.setTag(holder);
            holder.ivIcon = (CacheableImageView) v.findViewById(R.id.ivIcon);
            holder.tvName = (TextView) v.findViewById(R.id.tvName);
        }
        return v;
    }

    /**
     * The click listener is set again on each bind because a recycled view may now stand for a
     * different position. Position 0 is the Facebook frame, which has no holder tag, so it is not
     * bound further.
     */
    private void updateView(final int position, View v) {
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemClick(position);
            }
        });
        if (position != 0) {
            ViewHolder holder = (ViewHolder) v.getTag();
            Item item = getItem(position);
            SocialType socialType = item.getSocialType();
            SocialInfo info = mSocials.get(socialType);
            mImageLoader.loadImage(res, info.getIconResId(), holder.ivIcon);
            holder.tvName.setText(info.getNameTextId());
        }
    }

    private void onItemClick(int position) {
        if (mListener != null) {
            Item item = getItem(position);
            mListener.onSocialClick(position, item);
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException when no package of that name is installed, which
     * becomes false here.
     */
    public static boolean isPackageExisted(Context context, String targetPackage) {
        PackageManager packageManager = context.getPackageManager();
        try {
            packageManager.getPackageInfo(targetPackage, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

    /**
     * INVITE uses InviteFacebookController and hides COPY, while SHARE uses
     * ShareFacebookController and shows every item.
     */
    public enum Type {
        INVITE,
        SHARE
    }

    public static interface OnSocialClickListener {
        void onSocialClick(int position, Item socialType);
    }

    /**
     * One entry in the list, identified only by its social type.
     */
    public static class Item {
        SocialType mSocialType;

        public Item(SocialType socialType) {
            mSocialType = socialType;
        }

        public SocialType getSocialType() {
            return mSocialType;
        }
    }

    /**
     * Pairs a type with its icon drawable and name string resources.
     */
    private static class SocialInfo {
        private SocialType mType;
        private int mIconResId;
        private int mNameTextId;

        private SocialInfo(SocialType type, int iconResId, int nameTextId) {
            mType = type;
            mIconResId = iconResId;
            mNameTextId = nameTextId;
        }

        public SocialType getType() {
            return mType;
        }

        public int getIconResId() {
            return mIconResId;
        }

        public int getNameTextId() {
            return mNameTextId;
        }
    }

    /**
     * Caches the icon and name views of an item row, stored in its tag.
     */
    private static final class ViewHolder {
        CacheableImageView ivIcon;
        TextView tvName;
    }
}
