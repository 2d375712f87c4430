package org.zalnolio.naildesign.utils;

/**
 * Callback for retrying a failed page load.
 */
public interface PaginationAdapterCallback {

    /**
     * Called when the user asks to load the failed page again.
     */
    void retryPageLoad();

}
