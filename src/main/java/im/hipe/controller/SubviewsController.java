/*
 * Renders a message's subviews (text, background image or video, overlay, drawing) into views
 * inside one RelativeLayout and reports overall loading through a ProgressCallback. setSubviews
 * first records every subview type it will wait for in mSubviewProgress. It then raises each
 * subview's view to the top and starts its load. Each completed load removes its type, and
 * hideProgress fires once the set is empty. Video playback depends on two flags: a requested state
 * set by startVideo and pauseVideo, and a loaded state set when the video arrives. Instances come
 * only from the nested Builder, which supplies the views.
 */
package im.hipe.controller;

import android.app.Activity;
import android.content.res.Resources;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.fenteren.imageControl.CacheableVideo;
import com.fenteren.imageControl.CacheableVideoView;
import com.fenteren.imageControl.ContentLoadTask;
import com.fenteren.imageControl.ImageLoader;
import com.fenteren.imageControl.Utils;

import im.hipe.R;
import im.hipe.activity.MessageListActivity;
import im.hipe.application.HipeApplication;
import im.hipe.drawing.DrawingStack;
import im.hipe.drawing.DrawingView;
import im.hipe.loader.LoadContentTaskFactory;
import im.hipe.model.Subview;
import im.hipe.model.SubviewType;
import im.hipe.processing.SubviewConverter;
import im.hipe.utils.CantDetermineMimeTypeException;
import im.hipe.utils.MimeTypeUtils;
import im.hipe.view.ComposeTextView;
import im.hipe.view.ContentView;
import im.hipe.view.content.CacheableComposeContent;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class SubviewsController {

    private static final String TAG = "hipe.SubviewController";

    /**
     * Types still awaited in the current setSubviews pass. As a set it holds two subviews of the
     * same type as one entry, and the first of them to finish removes it.
     */
    private Set<SubviewType> mSubviewProgress;

    private final ComposeTextView tvText;
    private final ContentView vBackground;
    private final ContentView vOverlay;
    private final CacheableVideoView vVideo;
    private final DrawingView vDrawing;
    private final ContentView vDrawingStatic;

    private final RelativeLayout lWorkingArea;
    private SubviewConverter mSubviewConverter;
    private ImageLoader mImageLoader;

    private ProgressCallback mProgressCallback;
    private SetupLinkCallback mSetupLinkCallback;
    private Activity mActivity;

    /** Should we continue video on resume? */
    private boolean mVideoStarted;
    /**
     * Set by the video load callback, and cleared when an image background takes the video's
     * place. startVideo, pauseVideo, onResume and onPause only touch vVideo after this is true.
     * mVideoStarted records the request so the load callback can start playback later.
     */
    private boolean mVideoLoaded;


    public interface ProgressCallback {
        void showProgress();
        void hideProgress();
    }

    public interface SetupLinkCallback {
        void setupLink(@NotNull Subview subview, @NotNull View view);
    }


    /**
     * Private, so it is reached only through Builder.build. Any view the builder left unset stays
     * null here.
     */
    private SubviewsController(@NotNull Activity activity, @NotNull Builder builder) {
        mSubviewProgress = new HashSet<>();
        mActivity = activity;
        tvText = builder.tv;
        vBackground = builder.vBackground;
        vOverlay = builder.vOverlay;
        vVideo = builder.vVideo;
        lWorkingArea = builder.lWorkingArea;
        vDrawing = builder.vDrawing;
        vDrawingStatic = builder.vDrawingStatic;
        mSubviewConverter = HipeApplication.getSubviewConverter();
        mImageLoader = ImageLoader.getWrappedInstance(activity);
    }


    public void setProgressCallback(ProgressCallback callback) {
        mProgressCallback = callback;
    }

    public void setSetupLinkCallback(SetupLinkCallback callback) {
        mSetupLinkCallback = callback;
    }


    public void setSubviews(List<Subview> subviews) {
        setSubviews(subviews, false);
    }

    /**
     * forCompose chooses between the compose-text and display-text converters in setText.
     */
    public void setSubviews(List<Subview> subviews, boolean forCompose) {
        if (vVideo != null) {
            // Hidden before loading starts; loadVideo's listener makes it visible again once a
            // video arrives.
            vVideo.setVisibility(View.GONE);
        }
        if (mProgressCallback != null) {
            // Clears progress left over from an earlier call before the new loads show it again.
            mProgressCallback.hideProgress();
        }

        // All pending types are registered before any load starts. Text completes synchronously
        // inside setSubview, and filling the set in the same loop could otherwise empty it early.
        // This condition must match the one in setSubview, or a type could be added that nothing
        // ever removes. Types still pending from earlier subviews are dropped first.
        mSubviewProgress.clear();
        for (Subview subview : subviews) {
            /* Track progress for text subviews and for resources whose mime type can be determined */
            if (subview.getSubviewType() == SubviewType.TEXT
                    || MimeTypeUtils.canDetermineMimeType(getActivity(), subview.url)) {
                SubviewType subviewType = subview.getSubviewType();
                // Example: a TEXT subview plus a BACKGROUND with a determinable url gives {TEXT,
                // BACKGROUND}. setText removes TEXT immediately, and hideProgress fires only after
                // the background load also completes.
                mSubviewProgress.add(subviewType);
            }
        }


        for (Subview subview : subviews) {
            // Raising each view in list order means subviews later in the list end up drawn above
            // earlier ones.
            moveUp(subview);
            setSubview(subview, forCompose);
        }

    }


    public void setDrawingStack(DrawingStack drawingStack) {
        // Requires a DrawingView from the Builder, because vDrawing is used here without a null
        // check.
        vDrawing.setDrawingStack(drawingStack);
    }


    public void onResume() {
        // Resumes only playback that was requested and whose video has already loaded.
        if (mVideoStarted && mVideoLoaded && !vVideo.isPlaying()) {
            vVideo.startVideo();
        }
    }

    public void onPause() {
        if (mVideoStarted && mVideoLoaded && vVideo.isPlaying()) {
            vVideo.pauseVideo();
        }
    }


    public void startVideo() {
        Log.v(TAG, "startVideo");
        // Recorded even before the video loads, so that the load listener can start playback
        // later.
        mVideoStarted = true;
        if (mVideoLoaded && !vVideo.isPlaying()) {
            vVideo.startVideo();
        }
    }

    public void pauseVideo() {
        Log.v(TAG, "pauseVideo");
        // Cleared so that neither a later load nor onResume starts playback.
        mVideoStarted = false;
        if (mVideoLoaded && vVideo.isPlaying()) {
            vVideo.pauseVideo();
        }
    }


    private void setSubview(@NotNull final Subview subview, boolean forCompose) {
        // Same condition as in setSubviews, so every subview handled here has a pending entry.
        // Subviews failing it are skipped entirely and never show progress.
        if (subview.getSubviewType() == SubviewType.TEXT
                || MimeTypeUtils.canDetermineMimeType(getActivity(), subview.url)) {
            SubviewType subviewType = subview.getSubviewType();
            if (null != mProgressCallback) {
                // Shown once per handled subview; the matching hide comes from tryToHideProgress
                // when the pending set empties.
                mProgressCallback.showProgress();
            }
            switch (subviewType) {
                case BACKGROUND:
                    // Click handling is cleared from both background views before the new content
                    // loads; setupLink is called for the new content afterwards.
                    vVideo.setOnClickListener(null);
                    vBackground.setOnClickListener(null);
                    vVideo.setClickable(false);
                    vBackground.setClickable(false);
                    // isMovie throws an IllegalStateException when the mime type can't be
                    // determined, but the guard above already required it to be determinable.
                    if (isMovie(subview)) {
                        loadVideo(subview);
                    } else {
                        loadToView(subview, vBackground);
                    }
                    break;
                case OVERLAY:
                    loadToView(subview, vOverlay);
                    break;
                case DRAWING:
                    if (vDrawingStatic != null) {
                        loadToView(subview, vDrawingStatic);
                    } else {
                        // Nothing is loaded into a live drawing view, so it is not waited for.
                        tryToHideProgress(subviewType);
                    }
                    break;
                case TEXT:
                    setText(subview, forCompose);
                    break;
            }
        }
    }


    /**
     * Wraps the checked mime-type exception in an unchecked IllegalStateException, so callers need
     * no handler for it.
     */
    private boolean isMovie(@NotNull Subview subview) {
        String url = subview.url;
        try {
            return MimeTypeUtils.isMovie(getActivity(), url);
        } catch (CantDetermineMimeTypeException e) {
            throw new IllegalStateException("Application can not determine mime type by url = "
                    + url + ", you should cache file on device first!", e);
        }
    }


    private void loadToView(@NotNull final Subview subview, @NotNull final ContentView view) {
        // Only background loads swap the video view out for the image view.
        if (subview.getSubviewType() == SubviewType.BACKGROUND) {
            vVideo.setVisibility(View.GONE);
            vBackground.setVisibility(View.VISIBLE);
            // The hidden video is no longer the background, so resuming does not play it.
            mVideoLoaded = false;
        }

        SetupLinkCallback setupLinkCallback = mSetupLinkCallback;
        if (setupLinkCallback != null) {
            setupLinkCallback.setupLink(subview, view);
        }

        // A null url shows an error toast and reports a stack trace instead of loading. No
        // listener is registered, so this subview's type stays in mSubviewProgress.
        if (subview.url == null) {
            Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_SHORT).show();
            // Throwing and catching at once captures a stack trace to pass to sendStackTrace.
            try {
                throw new IllegalArgumentException("Subview's url is null: " + subview);
            } catch (Exception e) {
                HipeApplication.sendStackTrace(e);
            }

        } else {
            String url = subview.url;

            final boolean assetUri = Utils.isFromAssets(url);
            // Asset urls are reduced to their asset path and loaded through the asset loader below
            // instead of the general one.
            url = assetUri ? Utils.pickOutAssetsUri(url) : url;

            ContentLoadTask.Builder<CacheableComposeContent> builder =
                    LoadContentTaskFactory.createTaskBuilder(getActivity(), url);
            builder.setView(view);
            builder.setListener(new ImageLoader.SimpleOnContentLoadedListener<CacheableComposeContent>() {
                @Override
                public void onImageLoaded(CacheableComposeContent drawable) {
                    // The subview's coordinates are applied to the view only once its content has
                    // arrived.
                    tryToHideProgress(subview.getSubviewType());
                    mSubviewConverter.setSubviewCoordinatesToContentView(subview, view);
                }
            });
            builder.setCachedInMemory(false);

            // Clears the view's previous content before the new load starts.
            view.setCacheableContent(null);

            if (assetUri) {
                mImageLoader.loadContentFromAssets(getResources(), builder.build());
            } else {
                mImageLoader.loadContent(builder.build());
            }
        }
    }


    private void loadVideo(@NotNull final Subview subview) {
        String url = subview.url;

        /** create task builder */
        ContentLoadTask.Builder<CacheableVideo> videoBuilder = LoadContentTaskFactory.createVideoTaskBuilder(url);
        videoBuilder.setView(vVideo);

        videoBuilder.setListener(new ImageLoader.SimpleOnContentLoadedListener<CacheableVideo>() {
            @Override
            public void onImageLoaded(CacheableVideo video) {
                Log.v(TAG, "on video loaded: " + video.getUri() + " for " + subview.url);
                // Set before startVideo is called below, because startVideo only touches vVideo
                // once the video is marked loaded.
                mVideoLoaded = true;
                tryToHideProgress(subview.getSubviewType());
                vVideo.setVisibility(View.VISIBLE);
                // Plays only if startVideo was requested before the load finished.
                if (mVideoStarted) {
                    startVideo();
                }
            }
        });

        // The static background is emptied and hidden, and the video view stays INVISIBLE until
        // the listener makes it VISIBLE.
        vBackground.setCacheableContent(null);
        vBackground.setVisibility(View.GONE);
        vVideo.setVisibility(View.INVISIBLE);

        mImageLoader.loadContent(videoBuilder.build());
        // Unlike loadToView, the link is set up after the load has been started.
        setupLink(subview, vVideo);
    }


    /** Sets the text content from subview to a TextView
     * @param subview   Subview containing text.
     * @param forCompose    true    if we only work on composing message,
     *                      false   if we set text to display message
     */
    private void setText(@NotNull Subview subview, boolean forCompose) {
        if (forCompose) {
            mSubviewConverter.setSubviewToComposeTextView(subview, tvText);
        } else {
            mSubviewConverter.setSubviewToTextView(subview, tvText);
        }
        SetupLinkCallback setupLinkCallback = mSetupLinkCallback;
        if (setupLinkCallback != null) {
            setupLinkCallback.setupLink(subview, tvText);
        }
        // Text is set synchronously, so its pending entry is removed at once.
        tryToHideProgress(SubviewType.TEXT);
    }


    /**
     * BACKGROUND is never raised, so it stays beneath the views that are.
     */
    private void moveUp(@NotNull Subview subview) {
        SubviewType subviewType = subview.getSubviewType();
        switch (subviewType) {
            case BACKGROUND:
                /** nothing to do here */
                break;
            case OVERLAY:
                moveUp(vOverlay);
                break;
            case DRAWING:
                if (vDrawing != null) {
                    // When both drawing views were supplied, the live DrawingView is raised and
                    // the static one is not.
                    moveUp(vDrawing);
                } else if (vDrawingStatic != null) {
                    moveUp(vDrawingStatic);
                }
                break;
            case TEXT:
                moveUp(tvText);
                break;
        }
    }


    /** Place @view on top by removing it from the base layout and adding it again */
    private void moveUp(@NotNull View view) {
        // Removing then re-adding makes the view the last child of lWorkingArea, which draws it
        // above its siblings.
        lWorkingArea.removeView(view);
        lWorkingArea.addView(view);
    }


    private void tryToHideProgress(SubviewType subviewType) {
        // Each completion removes its type. Once nothing is pending hideProgress is called, and
        // any later completion while the set is still empty calls it again.
        mSubviewProgress.remove(subviewType);
        if (mSubviewProgress.isEmpty() && null != mProgressCallback) {
            mProgressCallback.hideProgress();
        }
    }


    private void setupLink(@NotNull Subview subview, @NotNull View view) {
        if (mSetupLinkCallback != null) {
            mSetupLinkCallback.setupLink(subview, view);
        }
    }


    private MessageListActivity getMessagesActivity() {
        return (MessageListActivity) mActivity;
    }

    private Activity getActivity() {
        return mActivity;
    }


    private Resources getResources() {
        return mActivity.getResources();
    }


    private String getString(int resId) {
        return getResources().getString(resId);
    }


    /**
     * A builder class to create and configure a {@code SubviewsController} instance.
     */
    public static class Builder {

        private ComposeTextView tv;
        private ContentView vOverlay;
        private ContentView vBackground;
        private CacheableVideoView vVideo;
        private DrawingView vDrawing;
        private ContentView vDrawingStatic;
        private RelativeLayout lWorkingArea;

        public Builder setTextView(ComposeTextView tv) {
            this.tv = tv;
            return this;
        }

        public Builder setBackgroundView(ContentView vBackground) {
            this.vBackground = vBackground;
            return this;
        }

        public Builder setOverlayView(ContentView vOverlay) {
            this.vOverlay = vOverlay;
            return this;
        }

        public Builder setVideoView(CacheableVideoView vVideo) {
            this.vVideo = vVideo;
            return this;
        }

        public Builder setWorkingAreaLay(RelativeLayout lWorkingArea) {
            this.lWorkingArea = lWorkingArea;
            return this;
        }

        /**
         * Overloaded on parameter type: a DrawingView sets the live drawing view, while the
         * ContentView overload below sets the static one used for loaded drawings.
         */
        public Builder setDrawingView(DrawingView drawingView) {
            this.vDrawing = drawingView;
            return this;
        }

        public Builder setDrawingView(ContentView drawingView) {
            this.vDrawingStatic = drawingView;
            return this;
        }


        public SubviewsController build(@NotNull Activity activity) {
            // Views never set on this builder are passed on as null.
            return new SubviewsController(activity, this);
        }

    }

}
