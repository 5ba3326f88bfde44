/*
 * Base screen that lists a feed's videos from a content provider and asks YouTubeService to
 * refresh that feed. refreshFeed inserts the feed as a channel row and checks whether its last
 * update is more than five minutes old. If it is, it registers a FEED_PROCESSED receiver, blanks
 * last_update and starts the service. A CursorLoader then hands that channel's rows to the adapter
 * the subclass supplies. Broadcasts for this screen's URL drive the menu refresh indicator, and
 * the processed broadcast stores the new update time. onPause removes both receivers and stops the
 * service; onResume registers again and checks again.
 */
package com.mivorio.dev137436.app222581;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;

import java.util.Calendar;
import java.util.Date;

public abstract class YouTubeActivityBase extends MivorioActivity implements LoaderManager.LoaderCallbacks {
    /**
     * This screen's feed, set in onCreate. Both receivers compare broadcast URLs against it.
     */
    private String feedUrl;
    protected RecyclerView recyclerView;
    protected RecyclerView.LayoutManager layoutManager;
    protected FeedAdapter feedAdapter;
    /**
     * Set in onCreateOptionsMenu and null until then, which is why showRefreshIndicator can only
     * defer through refreshPending.
     */
    private MenuItem refreshItem;

    /**
     * Remembers a show request made before the menu existed, so onCreateOptionsMenu can replay it.
     */
    private boolean refreshPending;

    /**
     * -1 means not loaded yet; onCreate fills it from AdSettings.
     */
    int adSetting = -1;
    /**
     * Row id of this feed's channel, set in refreshFeed. It stays -1 until a channel row has been
     * read back.
     */
    private long channelId = -1;
    private int pendingCount = 0;
    private int retryCount = 0;
    private int errorCount = 0;
    private int lastStatus = 0;

    /**
     * Non-null while a refresh is pending. refreshFeed returns early in that case, so only one
     * request runs at a time.
     */
    private YouTubeResponseReceiver responseReceiver;
    private YouTubeStartReceiver startReceiver;

    private void registerStartReceiver() {
        // The null check stops repeated onResume calls from registering a second receiver.
        if (startReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app222581.intent.action.FEED_STARTING");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            startReceiver = new YouTubeStartReceiver();
            registerReceiver(startReceiver, filter);
        }
    }

    protected abstract String getFeedUrl();

    public final void refreshFeed(boolean forced) {
        ContentResolver resolver;
        Uri channelUri;
        ContentValues values;
        String selection;
        String[] selectionArgs;
        boolean needsRefresh;

        if (responseReceiver != null || feedUrl == null || feedUrl.equals(""))
            return;

        // On every call that passes the guard, the channel is inserted with the URL as both title
        // and link, and the returned URI is then queried for its row.
        resolver = getContentResolver();
        values = new ContentValues();
        values.put("title", feedUrl);
        values.put("link", feedUrl);

        // Insert the channel
        channelUri = resolver.insert(FeedContract.Channels.CONTENT_URI, values);

        // We will refresh every 5 minutes
        needsRefresh = false;
        String nowDate = DateFormats.currentDate();

        // Load the channel once
        Cursor cursor = resolver.query(channelUri, null, null, null, null);
        // needsRefresh becomes true only when the channel row can be read. A forced refresh skips
        // the age check entirely.
        if (cursor != null && cursor.moveToFirst()) {
            needsRefresh = true;
            channelId = ContentUris.parseId(channelUri);

            if (!forced) {
                // Get the last update date/time
                String lastDate = cursor.getString(cursor.getColumnIndexOrThrow("last_update"));
                // An empty last_update means the feed was never refreshed, or a refresh was
                // started but never finished, because the refresh path below blanks it.
                needsRefresh = (lastDate == null || lastDate.equals(""));

                // If the last update date exists, check if we are still in the refresh interval
                if (!needsRefresh) {
                    Date lastUpdate = DateFormats.parseDate(lastDate);
                    if (lastUpdate == null)
                        needsRefresh = true;
                    else {
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(lastUpdate);
                        // Example: a last update at 10:00 gives 10:05. At a current time of 10:06
                        // the compare is negative and a refresh runs; at 10:04 it does not.
                        cal.add(Calendar.MINUTE, 5); // 5 minutes

                        Date nowDateObject = cal.getTime();
                        lastUpdate = DateFormats.parseDate(nowDate);
                        // Starting at -1 means that if either time fails to parse, the result
                        // counts as stale and forces a refresh.
                        int compare = -1;
                        if (nowDateObject != null && lastUpdate != null)
                            compare = nowDateObject.compareTo(lastUpdate);
                        needsRefresh = (compare < 0);
                    }
                }
            }
        }
        if (cursor != null)
            cursor.close();
        if (needsRefresh) {
            // Only automatic refreshes call onRefreshStarted; a forced refresh from the menu skips
            // it.
            if (!forced) {
                onRefreshStarted();
            }

            // The receiver is registered before the service starts, so the processed broadcast
            // cannot arrive before anything is listening.
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app222581.intent.action.FEED_PROCESSED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            responseReceiver = new YouTubeResponseReceiver();
            this.registerReceiver(responseReceiver, filter);

            values = new ContentValues();
            values.put("last_update", "");
            selection = "_id=?";
            selectionArgs = new String[]{channelId + ""};
            // Blanking last_update marks the refresh as in progress. If it never completes, the
            // next check sees an empty value and refreshes again.
            resolver.update(FeedContract.Channels.CONTENT_URI, values, selection, selectionArgs);

            Intent feedIntent = new Intent(this, YouTubeService.class);
            feedIntent.putExtra("URL", feedUrl);
            feedIntent.putExtra("CHANNEL_ID", channelId);
            feedIntent.putExtra("REMOVE_ITEMS_NOT_IN_FEED", true);

            this.startService(feedIntent);
        } else {
            unregisterResponseReceiver();
        }
    }

    protected abstract FeedAdapter createAdapter();

    protected abstract void onRefreshDone();

    protected abstract void onRefreshStarted();

    protected final void unregisterResponseReceiver() {
        if (responseReceiver != null) {
            unregisterReceiver(responseReceiver);
            responseReceiver = null;
        }
    }

    protected final void showRefreshIndicator() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * Also tells the subclass through onRefreshDone and drops any deferred show request. onPause
     * calls it as well, so onRefreshDone runs on every pause.
     */
    protected final void hideRefreshIndicator() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        onRefreshDone();

        refreshPending = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read before refreshFeed, which returns at once while feedUrl is null or empty.
        feedUrl = getFeedUrl();

        if (adSetting == -1) {
            adSetting = AdSettings.getSetting(this);
        }

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager since the cards are vertically scrollable
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The subclass provides the adapter
        feedAdapter = createAdapter();
        if (feedAdapter != null) {
            recyclerView.setAdapter(feedAdapter);
        }
        registerStartReceiver();
        // Runs before initLoader so channelId is already set when onCreateLoader builds its
        // selection. Without a readable channel row it stays -1.
        refreshFeed(false);

        if (feedUrl != null && !feedUrl.equals(""))
            getSupportLoaderManager().initLoader(1, null, this);

        ActivityTracker.attachContentAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String[] projection = {"_id", "title", "video_id", "description", "pubdate", "thumb"};
        String selection = "channel_id = ?";
        String channelIdArg = Long.toString(channelId);
        String[] selectionArgs = {channelIdArg};
        String refreshDate = null;

        // If a refresh date is stored under the channel id in these preferences, only videos whose
        // last_update is at or after it are loaded; otherwise the query returns all of the
        // channel's videos.
        SharedPreferences preferences = this.getSharedPreferences("com.mivorio.dev137436.app222581.YouTubeRefreshDates", Context.MODE_PRIVATE);
        if (preferences != null) {
            refreshDate = preferences.getString(channelIdArg, null);
            if (refreshDate != null) {
                selection += " AND last_update >= ?";
                selectionArgs = new String[]{channelIdArg, refreshDate};
            }
        }

        return new android.support.v4.content.CursorLoader(this, FeedContract.Videos.CONTENT_URI, projection, selection, selectionArgs, null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.feed_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);
        if (refreshPending)
            showRefreshIndicator();

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLoadFinished(android.support.v4.content.Loader loader, Object adapterData) {
        Cursor data = (Cursor) adapterData;
        // Only loader id 1 is handled, matching the initLoader call in onCreate.
        switch (loader.getId()) {
            case 1:
                feedAdapter.swapCursor(data);
                break;
        }
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader loader) {
        // Takes the cursor away from the adapter so it stops reading data the loader is releasing.
        feedAdapter.swapCursor(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
            case R.id.refresh:
                // A forced refresh skips the five-minute check, but it still returns early while
                // another refresh is pending.
                refreshFeed(true);
                break;
            default:
                ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Receivers are unregistered here and registered again in onResume, so broadcasts are
        // handled only between resume and pause.
        if (startReceiver != null) {
            this.unregisterReceiver(startReceiver);
            startReceiver = null;
        }
        unregisterResponseReceiver();
        hideRefreshIndicator();
        // Stopping the service abandons any refresh in progress. Its blanked last_update makes the
        // next onResume refresh again.
        this.stopService(new Intent(this, YouTubeService.class));
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerStartReceiver();
        refreshFeed(false);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    public class YouTubeResponseReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String channel = intent.getStringExtra("URL");
            boolean starting = intent.getBooleanExtra("STARTING", false);

            // A FEED_STARTING action shows the indicator whatever the URL; any other action is
            // acted on only when it carries this screen's feed URL.
            if (intent.getAction().equals("com.mivorio.dev137436.app222581.intent.action.FEED_STARTING")) {
                showRefreshIndicator();
            } else if (channel != null && channel.equals(feedUrl)) {
                // A true STARTING extra shows the indicator. Otherwise the refresh is finished, so
                // the indicator is hidden, the receiver is dropped and last_update is stamped with
                // the current time, which restarts the five-minute window.
                if (starting) {
                    showRefreshIndicator();
                } else {
                    hideRefreshIndicator();
                    unregisterResponseReceiver();

                    // Update the last refreshed date
                    String nowDate = DateFormats.currentDate();
                    ContentResolver resolver = getContentResolver();
                    String selection;
                    ContentValues values;
                    String[] selectionArgs;
                    values = new ContentValues();
                    values.put("last_update", nowDate);
                    selection = "_id=?";
                    selectionArgs = new String[]{channelId + ""};
                    resolver.update(FeedContract.Channels.CONTENT_URI, values, selection, selectionArgs);
                }
            }
        }
    }

    /**
     * Registered for FEED_STARTING in registerStartReceiver, and it only reacts to broadcasts for
     * this screen's feed.
     */
    public class YouTubeStartReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String channel = intent.getStringExtra("URL");
            if (channel != null && channel.equals(feedUrl)) {
                showRefreshIndicator();
            }
        }
    }
}
