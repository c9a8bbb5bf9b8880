package im.hipe.utils;

public class Profiler {
 
    /**
     * The first call to next() measures from when this object was created.
     */
    private long mPrevTime = System.currentTimeMillis();
 
    /**
     * Returns duration in ms since last function call to this method.
     * Function is synchronized and therefore it's thread-safe. 
     */
    public synchronized long next(){
        long resultTime = System.currentTimeMillis() - mPrevTime;
        mPrevTime = System.currentTimeMillis();
        return resultTime;
    }
}
