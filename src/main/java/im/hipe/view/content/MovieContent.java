/*
 * Plays an android.graphics.Movie as looping Content in the same way as GIFContent. Each unpaused
 * draw derives a frame time from the uptime clock modulo the movie duration. It draws that frame
 * at the origin of the canvas that Content.draw has already scaled and translated, then
 * invalidates attached views to request the next frame. setPaused freezes or resumes that loop.
 */
package im.hipe.view.content;

import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;

import im.hipe.view.ContentView;

import org.jetbrains.annotations.NotNull;

/**
 * Content for View
 */
public class MovieContent extends Content {

    private static final String TAG = "hipe.MovieContent";

    private Movie mMovie;
    private static final int DEFAULT_MOVIE_DURATION = 1000;
    private int mCurrentAnimationTime = 0;
    private long mMovieStart;
    private boolean mPaused;

    public MovieContent(@NotNull Movie movie) {
        super();
        mMovie = movie;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        if (mMovie != null) {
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

    }


    @Override
    public int getHeight() {
        return (int)(mMovie.height() *mScaleFactor* defaultScale);
    }

    @Override
    public int getWidth() {
        return (int)(mMovie.width() *mScaleFactor* defaultScale);
    }

    /**
     * For continue and pause of current frame
     *
     * @param paused - paused or not
     */
    public void setPaused(boolean paused) {
        this.mPaused = paused;

        if (!paused) {
            // Resuming moves the start back by the frozen time so playback continues from the same
            // frame: paused at 300 ms and resumed at uptime 10000 gives a start of 9700, and the
            // next update yields 300 again.
            mMovieStart = SystemClock.uptimeMillis() - mCurrentAnimationTime;
        }
        //noinspection Convert2streamapi
        for (ContentView view : mViews) {
            // Views are invalidated on both pause and resume so the frozen frame or the restarted
            // loop is drawn.
            view.invalidate();
        }
    }

    private void updateAnimationTime() {
        long now = SystemClock.uptimeMillis();
        if (mMovieStart == 0) { //initial
            mMovieStart = now;
        }

        int dur = mMovie.duration();
        if (dur == 0) {
            dur = DEFAULT_MOVIE_DURATION;
        }

        // A duration of 0 falls back to 1000 ms above, which keeps the modulo from dividing by
        // zero.
        mCurrentAnimationTime = (int) ((now - mMovieStart) % dur);
    }

    private void drawMovieFrame(Canvas canvas) {
        mMovie.setTime(mCurrentAnimationTime);
        mMovie.draw(canvas, 0f, 0f);
    }
}
