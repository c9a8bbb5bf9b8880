/*
 * Plays a GIF through GifDecoder as looping Content. Each draw picks a time inside the loop from
 * the uptime clock and has the decoder draw that frame onto the canvas, which Content.draw has
 * already scaled and translated. It then invalidates every attached view so another draw follows.
 * Size comes from the decoder's current bitmap times both scale factors; when there is no bitmap
 * the size is 0 and an error is reported through HipeApplication instead of thrown.
 */
package im.hipe.view.content;

import android.graphics.Canvas;
import android.os.SystemClock;

import im.hipe.application.HipeApplication;
import im.hipe.loader.GifDecoder;
import im.hipe.view.ContentView;

import org.jetbrains.annotations.NotNull;

public class GIFContent extends Content {

    private static final String TAG = "hipe.GIFContent";

    private GifDecoder mDecoder;
    private static final int DEFAULT_MOVIE_DURATION = 1000;
    private int mCurrentAnimationTime = 0;
    private long mMovieStart;
    private boolean mPaused;

    public GIFContent(@NotNull GifDecoder decoder) {
        super();
        mDecoder = decoder;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // When mPaused is set, the stored frame time is redrawn without advancing and no view is
        // invalidated, so the loop stops.
        if (!mPaused) {
            updateAnimationTime();
            drawMovieFrame(canvas);
            for (ContentView view : mViews) {
                view.invalidateView();
            }
        } else {
            // draw current pause frame
            drawMovieFrame(canvas);
        }
    }


    @Override
    public int getWidth() {
        int width = 0;
        if (mDecoder != null && mDecoder.getBitmap() != null) {
            width = (int) (mDecoder.getBitmap().getWidth() * mScaleFactor * defaultScale);
        } else {
            try {
                // A read error from the decoder takes priority. Otherwise an IllegalStateException
                // is built that carries the decoder state, with its read-block error as the cause.
                // Either one is caught below and reported, and 0 is returned.
                final Exception exception = mDecoder == null ? null : mDecoder.getReadErrorException();
                if (exception != null) {
                    throw exception;
                }

                throw new IllegalStateException(mDecoder == null
                        ? "Decoder is null"
                        : "Bitmap in decoder is null, " + mDecoder.toString() +
                        ", error reason: " + mDecoder.getErrorDescription() + " url: ",
                        mDecoder == null ? null : mDecoder.getReadBlockErrorException());
            } catch (Exception illegalStateException) {
                HipeApplication.sendErrorWithoutLogs(illegalStateException);
            }
        }

        return width;
    }

    @Override
    public int getHeight() {
        int height = 0;
        if (mDecoder != null && mDecoder.getBitmap() != null) {
            height = (int) (mDecoder.getBitmap().getHeight() * mScaleFactor * defaultScale);
        } else {
            try {
                // Unlike getWidth, this report carries only the decoder's toString, not its read
                // errors.
                throw new IllegalStateException(mDecoder == null
                        ? "Decoder is null"
                        : "Bitmap in decoder is null, " + mDecoder.toString());
            } catch (IllegalStateException illegalStateException) {
                HipeApplication.sendErrorWithoutLogs(illegalStateException);
            }
        }

        return height;
    }

    private void updateAnimationTime() {
        long now = SystemClock.uptimeMillis();
        // A zero start marks the first frame, so the clock is anchored at the first unpaused draw
        // rather than at construction.
        if (mMovieStart == 0) { //initial
            mMovieStart = now;
        }

        int dur = mDecoder.getDuration();
        if (dur == 0) {
            dur = DEFAULT_MOVIE_DURATION;
        }

        // For example, with a duration of 800 ms and 2100 ms since start, the frame time is 2100 %
        // 800 = 500.
        mCurrentAnimationTime = (int) ((now - mMovieStart) % dur);

    }

    private void drawMovieFrame(Canvas canvas) {
        mDecoder.setTime(mCurrentAnimationTime);
        mDecoder.draw(canvas);
    }

}
