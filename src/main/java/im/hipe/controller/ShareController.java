package im.hipe.controller;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import im.hipe.R;
import im.hipe.activity.BaseActivity;
import im.hipe.model.HipeException;
import im.hipe.model.Message;
import im.hipe.model.ShareResponse;
import im.hipe.model.SocialType;
import im.hipe.processing.Renderer;
import im.hipe.processing.ShareLayout;
import im.hipe.request.BaseRequestListener;
import im.hipe.request.PostShareRequest;
import im.hipe.request.offline.SaveBitmapToFileRequest;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Prepares a message for sharing: renders it into a preview bitmap with ShareLayout, posts the
 * message and the preview to the server for a share code and, for the apps that share only a
 * picture (Instagram and VK), saves the preview to a file. The result goes to the ShareCallback,
 * exactly once per prepareToShare.
 */
public class ShareController {
    private static final String TAG = "hipe.ShareController";

    private BaseActivity mActivity;
    private ShareCallback mCallback;

    public ShareController(@NotNull BaseActivity activity, @NotNull ShareCallback callback) {
        mActivity = activity;
        mCallback = callback;
    }

    /**
     * Shows progress; the callbacks are expected to hide it.
     */
    public void prepareToShare(@NotNull final SocialType socialType, @NotNull final Message message) {
        mActivity.showProgress();

        // The bitmap has the share background size that ShareLayout converts subview coordinates
        // against.
        Resources res = mActivity.getResources();
        int width = res.getDimensionPixelSize(R.dimen.compose_bg_share_width);
        int height = res.getDimensionPixelSize(R.dimen.compose_bg_share_height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        ShareLayout shareLayout = new ShareLayout(mActivity, message);
        Renderer.renderToBitmap(mActivity, shareLayout, bitmap, new Renderer.RenderingListener() {
            @Override
            public void onRenderingFinished(Bitmap preview) {
                postShare(socialType, message, preview);
            }
        });
    }

    private void postShare(@NotNull SocialType socialType, @NotNull Message message, @NotNull Bitmap preview) {
        PostShareRequest request = new PostShareRequest(message, preview);
        PostShareRequestListener listener = new PostShareRequestListener(socialType, preview);
        mActivity.getSpiceManager().execute(request, listener);
    }

    private void onShareCodeGot(@NotNull SocialType socialType, @NotNull String code, @NotNull Bitmap preview) {
        if (socialType == SocialType.INSTAGRAM || socialType == SocialType.VK) {
            // Saved where other apps can read it, beside the promo pictures.
            File directory = new File(mActivity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "hipe");
            directory.mkdirs();
            String path = new File(directory, "share_" + code + ".jpg").getAbsolutePath();
            SaveBitmapToFileRequest request = new SaveBitmapToFileRequest(preview, path);
            SaveBitmapRequestListener listener = new SaveBitmapRequestListener(socialType, code);
            mActivity.getOfflineSpiceManager().execute(request, listener);
        } else {
            mCallback.onPrepareComplete(socialType, code, null);
        }
    }

    private final class PostShareRequestListener extends BaseRequestListener<ShareResponse> {
        private SocialType mSocialType;
        private Bitmap mPreview;

        public PostShareRequestListener(@NotNull SocialType socialType, @NotNull Bitmap preview) {
            super(mActivity);
            mSocialType = socialType;
            mPreview = preview;
        }

        /**
         * The base class reports the failure; every failure, reported to handleError or not, ends
         * in onPrepareError.
         */
        @Override
        public void onRequestFailure(SpiceException spiceException) {
            super.onRequestFailure(spiceException);
            mCallback.onPrepareError(mSocialType);
        }

        @Override
        public boolean handleError(HipeException error) {
            return false;
        }

        @Override
        public void onRequestSuccess(ShareResponse response) {
            onShareCodeGot(mSocialType, response.code, mPreview);
        }
    }

    private final class SaveBitmapRequestListener implements RequestListener<String> {
        private SocialType mSocialType;
        private String mCode;

        public SaveBitmapRequestListener(@NotNull SocialType socialType, @NotNull String code) {
            mSocialType = socialType;
            mCode = code;
        }

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            Log.e(TAG, "Saving the share preview failed", spiceException);
            mCallback.onPrepareError(mSocialType);
        }

        @Override
        public void onRequestSuccess(String path) {
            mCallback.onPrepareComplete(mSocialType, mCode, path);
        }
    }

    public static interface ShareCallback {
        /**
         * @param code    share code of the posted message
         * @param preview path of the saved preview picture; set for INSTAGRAM and VK, null
         *                otherwise
         */
        void onPrepareComplete(@NotNull SocialType socialType, @NotNull String code, @Nullable String preview);

        void onPrepareError(@NotNull SocialType socialType);
    }
}
