package com.valnorel.mobile.refresh;

/**
 * Callback that separates the load-more and refresh events. It also adds
 * methods to check the "loading state" and whether all items were loaded.
 */
public interface PullCallback {

    /**
     * Kept apart from onRefresh so load-more and refresh arrive as separate events.
     */
    void onLoadMore();

    boolean isLoading();

    boolean hasLoadedAllItems();

    void onRefresh();

}
