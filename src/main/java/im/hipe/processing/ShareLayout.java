/*
 * Rebuilds a message's composed picture inside the inflated share layout: a background (an image,
 * or a still from a video), an overlay, a drawing and text. The constructor looks up the child
 * views and builds a SubviewConverter scaled to the share dimensions at extra-high density.
 * initView records each displayable subview type in mLoadingSubviews, raises each matching view to
 * the top of the working area in message order, and starts its load. Each load callback places its
 * view and removes its type; when the set is empty, notifyLoadingFinished runs. isAsync returns
 * true, so Renderer waits for that before drawing.
 */
package im.hipe.processing;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.fenteren.imageControl.CacheableVideo;
import com.fenteren.imageControl.CacheableVideoView;
import com.fenteren.imageControl.ContentLoadTask;
import com.fenteren.imageControl.ImageLoader;
import com.fenteren.imageControl.Utils;

import im.hipe.R;
import im.hipe.application.HipeApplication;
import im.hipe.loader.LoadContentTaskFactory;
import im.hipe.model.Message;
import im.hipe.model.Subview;
import im.hipe.model.SubviewType;
import im.hipe.utils.CantDetermineMimeTypeException;
import im.hipe.utils.MimeTypeUtils;
import im.hipe.utils.Normalizer;
import im.hipe.view.ComposeTextView;
import im.hipe.view.ContentView;
import im.hipe.view.content.CacheableComposeContent;
import im.hipe.view.content.DrawableContent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class ShareLayout extends HipeLayout {

	private RelativeLayout lWorkingArea;
	private CacheableVideoView vVideo;
	private ContentView vBackground;
	private ContentView vOverlay;
	private ContentView vDrawing;
	private ComposeTextView tvText;

	private ArrayList<Subview> mSubviews;

	private ImageLoader mImageLoader;
	private SubviewConverter mSubviewConverter;
    private boolean mVideoLoaded;

    /**
     * Holds types rather than subviews, so two subviews of the same type share one entry, and
     * whichever finishes first removes it.
     */
    private Set<SubviewType> mLoadingSubviews = new HashSet<SubviewType>();

	private Message mMessage;

	public ShareLayout(@NotNull Context context, @NotNull Message message) {
		super(context);

		this.mMessage = message;
		this.mSubviews = mMessage.getSubviews();
		
		// Inflate view
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// With attachToRoot true, inflate returns this layout itself, so the lookups below search
		// its inflated children.
		View v = inflater.inflate(R.layout.message_share_item, this, true);

        ((ImageView) v.findViewById(R.id.ivBg)).setImageResource(R.drawable.bg_welcome);
		
		lWorkingArea = (RelativeLayout) v.findViewById(R.id.lWorkingArea);
		vVideo = (CacheableVideoView) v.findViewById(R.id.vVideo);
		vDrawing = (ContentView) v.findViewById(R.id.vDrawing);
        vDrawing.setPreventTouches(true);
		vBackground = (ContentView) v.findViewById(R.id.vBackground);
		vOverlay = (ContentView) v.findViewById(R.id.vOverlay);
        vOverlay.setPreventTouches(true);
		tvText = (ComposeTextView) v.findViewById(R.id.tvText);
        tvText.setEnabled(false);

		Resources res = context.getResources();
		int width = res.getDimensionPixelSize(R.dimen.compose_bg_share_width);
		int height = res.getDimensionPixelSize(R.dimen.compose_bg_share_height);
		float wideFactor = 1.0F;
		// The converter built on this Normalizer positions each loaded view from its subview's
		// data once its content arrives.
		Normalizer normalizer = new Normalizer(context, width, height, wideFactor, DisplayMetrics.DENSITY_XHIGH);
		mSubviewConverter = new SubviewConverter(normalizer);

		mImageLoader = ImageLoader.getWrappedInstance(context);
	} 

	@Override
	protected void initView() {
		vVideo.setVisibility(GONE);
		
		// The set is filled completely before any load starts. Text completes synchronously inside
		// setText, so if a TEXT subview were registered and loaded in the same loop, the set would
		// be {TEXT} and then empty, and loading would be reported finished while the background
		// was still pending.
		for (Subview subview : mSubviews) {
			// There's no need to wait for loading of subviews that can't be displayed 
			if (subview.getSubviewType() == SubviewType.TEXT || MimeTypeUtils
					.canDetermineMimeType(getContext(), subview.url)) {

				SubviewType subviewType = subview.getSubviewType();
                mLoadingSubviews.add(subviewType);
            }
        }

		for (Subview subview : mSubviews) {
			// Raising before loading in message order means later subviews end up drawn above
			// earlier ones.
			moveUp(subview);
			setSubview(subview);
		}
		// With nothing to wait for, no load would ever report the end.
		if (mLoadingSubviews.isEmpty()) notifyLoadingFinished();
	}

	@Override
	public void updateView() {
		// Do nothing
	}

	private void setSubview(@NotNull Subview s) {
		// Some subviews can't be loaded to ShareLayout 
		if (s.getSubviewType() == SubviewType.TEXT || MimeTypeUtils
				.canDetermineMimeType(getContext(), s.url)) {
			
			SubviewType type = s.getSubviewType();
			switch (type) {
				case BACKGROUND:
					// Only non-text subviews with a determinable mime type get here, so the
					// exception inside isMovie is not expected on this path.
					if (isMovie(s)) {
						loadVideo(s);
					} else {
						loadToView(s, vBackground);
					}
                    break;
                case OVERLAY:
                    loadToView(s, vOverlay);
                    break;
                case DRAWING:
                    loadToView(s, vDrawing);
                    break;
                case TEXT:
                    setText(s);
                    break;
			}
		}
	}

	private boolean isMovie(@NotNull Subview s) {
		String url = s.url;
		// This initial value is never returned: either the call's result replaces it or the catch
		// throws.
		boolean isMovie = true;
		try {
			isMovie = MimeTypeUtils.isMovie(getContext(), url);
		} catch (CantDetermineMimeTypeException e) {
			throw new IllegalStateException("Application can not determine mime type by"
					+ " url = " + url + ", you should cache file on device first!", e);
		}
		return isMovie;
	}

	private void loadToView(@NotNull final Subview subview, @NotNull final ContentView view) {
		// A background image hides the video view and shows the image view, so it replaces any
		// video background.
		if (subview.getSubviewType() == SubviewType.BACKGROUND) {
			vVideo.setVisibility(GONE);
			vBackground.setVisibility(VISIBLE);
		}
		// A null url shows an error toast and sends a stack trace; the exception is thrown only to
		// be caught, which gives the report a trace. No load is started.
		if (subview.url == null) {
			Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT).show();
            try {
                throw new IllegalArgumentException("Subview's url is null: " + subview);
            } catch (Exception e) {
                HipeApplication.sendStackTrace(e);
            }
		} else {
			String url = subview.url;
			boolean isFromAssets = Utils.isFromAssets(url);
			// Asset urls are reduced to the asset path here and later loaded through the assets
			// loader rather than the general one.
			if (isFromAssets) {
				url = Utils.pickOutAssetsUri(url);
			}
			ContentLoadTask.Builder<CacheableComposeContent> builder = LoadContentTaskFactory
                    .createTaskBuilder(getContext(), url);
			builder.setView(view);
			builder.setListener(new ImageLoader.SimpleOnContentLoadedListener<CacheableComposeContent>() {
				@Override
				public void onImageLoaded(CacheableComposeContent drawable) {
					// Once content arrives, the converter positions the view from the subview's
					// data, and then the subview's type is removed from the pending set.
					mSubviewConverter.setSubviewCoordinatesToContentView(subview, view);
                    tryToHideProgress(subview.getSubviewType());
				}
			});
			builder.setCachedInMemory(false);
			view.setCacheableContent(null);
            if (isFromAssets) {
                mImageLoader.loadContentFromAssets(getResources(), builder.build());
            } else {
                mImageLoader.loadContent(builder.build());
            }
		}
	}

	private void loadVideo(@NotNull final Subview s) {
        mVideoLoaded = true;
		String url = s.url;
		ContentLoadTask.Builder<CacheableVideo> builderVideo = LoadContentTaskFactory
				.createVideoTaskBuilder(url);
		builderVideo.setView(vVideo);
        builderVideo.setListener(new ImageLoader.SimpleOnContentLoadedListener<CacheableVideo>() {
            @Override
            public void onImageLoaded(CacheableVideo video) {
                mVideoLoaded = true;
                // The loaded video is not played; its full-screen thumbnail becomes the background
                // image, so a rendered bitmap shows a still frame.
                Bitmap thumb = ThumbnailUtils.createVideoThumbnail(video.getUri(),
                        MediaStore.Images.Thumbnails.FULL_SCREEN_KIND);
                vBackground.setVisibility(VISIBLE);
                vVideo.setVisibility(GONE);
                vBackground.setContent(new DrawableContent(new BitmapDrawable(getResources(), thumb)));
                mSubviewConverter.setSubviewCoordinatesToContentView(s, vBackground);
                tryToHideProgress(SubviewType.BACKGROUND);
            }
        });
		// Until the video loads, the background image is cleared and removed from layout, and the
		// video view keeps its space but is not drawn.
		vBackground.setCacheableContent(null);
		vBackground.setVisibility(GONE);
		vVideo.setVisibility(INVISIBLE);
		mImageLoader.loadContent(builderVideo.build());
	}

	private void setText(@NotNull Subview s) {
		mSubviewConverter.setSubviewToTextView(s, tvText);
        // Text needs no loading, so its type is removed at once; this is why initView fills the
        // set before starting any load.
        tryToHideProgress(SubviewType.TEXT);
	}

	/**
	 * BACKGROUND has no case, so the background keeps its inflated position at the bottom of the
	 * stack.
	 */
	private void moveUp(@NotNull Subview s) {
		SubviewType type = s.getSubviewType();
		switch (type) {
			case OVERLAY:
				moveUp(vOverlay);
				break;
			case DRAWING:
				moveUp(vDrawing);
				break;
			case TEXT:
				moveUp(tvText);
				break;
		}
	}
	
	/**
	 * Removing and re-adding a child puts it last among lWorkingArea's children, so it is drawn
	 * above its siblings. For subviews [DRAWING, OVERLAY], the overlay ends up over the drawing.
	 */
	private void moveUp(@NotNull View v) {
		lWorkingArea.removeView(v);
		lWorkingArea.addView(v);
	}

    /**
     * Removing a type that is absent changes nothing, but any call that leaves the set empty calls
     * notifyLoadingFinished again.
     */
    private void tryToHideProgress(SubviewType subviewType) {
        mLoadingSubviews.remove(subviewType);
        if (mLoadingSubviews.isEmpty()) {
            notifyLoadingFinished();
        }
    }

    /**
     * Returning true makes Renderer draw only after notifyLoadingFinished, unless loading has
     * already finished by the time it checks.
     */
    @Override
    public boolean isAsync() {
        return true;
    }
}
