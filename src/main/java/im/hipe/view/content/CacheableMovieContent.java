/*
 * Wraps a Movie as cacheable content that always reports itself valid and ignores recycle locking.
 */
package im.hipe.view.content;

import android.graphics.Movie;

import org.jetbrains.annotations.NotNull;

public class CacheableMovieContent extends CacheableContentWrapper {

    /**
     * The reported cache size stays 1 until setMemorySize supplies a real figure.
     */
    private int mMemorySize = 1;

    public CacheableMovieContent(String url, String key, @NotNull Movie movie) {
        super(url, key, new MovieContent(movie));
    }

    public void setMemorySize(int memorySize) {
        mMemorySize = memorySize;
    }

    @Override
    public int getMemorySize() {
        return mMemorySize;
    }

    @Override
    public boolean hasValidContent() {
        return true;
    }

    @Override
    public void lockRecycle(boolean lock) {
    }
}
