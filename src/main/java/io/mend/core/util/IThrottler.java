package io.mend.core.util;

/**
 * Throttler (flow control) for a set of managed threads.
 */
public interface IThrottler extends AutoCloseable {
    /**
     * Simplest form of the throttler to which one can delegate the call, making it a no-op
     * (without doing the null check).
     */
    public static IThrottler DUMMY = new IThrottler(){
        /**
         * DUMMY method - doesn't do anything
         */
        @Override
        public void possiblyThrottleCurrentThread(){};

        /**
         * DUMMY method - doesn't do anything
         */
        @Override
        public void close(){};

        /**
         * DUMMY method - doesn't do anything
         */
        @Override
        public void setGoverningThreadFromPool(Thread governingThreadFromPool){};
    };

    /**
     * To be called from each managed thread to check if it needs to pause/resume.
     */
    public void possiblyThrottleCurrentThread();

    /**
     * To be called at the end of processing in the thread-pool-managing thread.
     */
    public void close();

    /**
     * To be called from each thread-pool-managing thread.
     * @param governingThreadFromPool the thread that manages the pool
     */
    public void setGoverningThreadFromPool(Thread governingThreadFromPool);
}
