package com.mivorio.dev137436.app222581;

import android.support.v7.preference.PreferenceManager;

/**
 * The video feed screen: the feed of the channel that the FEED_URL setting names (by default
 * the feed_url resource).
 */
public class VideoFeedActivity extends YouTubeActivityBase {

    @Override
    protected String getFeedUrl() {
        return PreferenceManager.getDefaultSharedPreferences(this).getString("FEED_URL", getString(R.string.feed_url));
    }

    @Override
    protected FeedAdapter createAdapter() {
        return new FeedAdapter(this);
    }

    @Override
    protected void onRefreshStarted() {
        showRefreshIndicator();
    }

    @Override
    protected void onRefreshDone() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.video_feed);
    }
}
