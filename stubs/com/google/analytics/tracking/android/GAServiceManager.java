package com.google.analytics.tracking.android;

/**
 * Stand-in for the old Google Analytics SDK's GAServiceManager: the hit dispatcher. Hits are only
 * logged here, so there is nothing to dispatch and it has no members beyond the instance.
 */
public class GAServiceManager {

    private static final GAServiceManager instance = new GAServiceManager();

    private GAServiceManager() {
    }

    public static GAServiceManager getInstance() {
        return instance;
    }
}
