/*
 * Refreshes a channel's stored videos from an Atom feed on the worker thread of an IntentService.
 * onHandleIntent announces the start and downloads the feed. It hands the stream to parse, which
 * turns each entry element into a ContentValues row. It then passes the rows to store, which
 * matches them by video ID against what the provider already holds for the channel and applies
 * inserts, updates and optional deletes as one batch. The FEED_PROCESSED broadcast also follows
 * any of the four caught exception types, so listeners hear of the end whether or not the refresh
 * worked.
 */
package com.mivorio.dev137436.app222581;

import android.app.IntentService;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Refreshes one channel (URL, CHANNEL_ID) from its Atom feed of videos: broadcasts
 * FEED_STARTING, writes each video of the feed into the provider, removes the channel's videos
 * that the feed no longer has when REMOVE_ITEMS_NOT_IN_FEED, and broadcasts FEED_PROCESSED.
 */
public class YouTubeService extends IntentService {
    /**
     * Prefix of both broadcast actions; broadcast appends FEED_STARTING or FEED_PROCESSED to it.
     */
    static final String ACTION = "com.mivorio.dev137436.app222581.intent.action.";
    /** The text elements of an entry that are kept: the first of each name. */
    private static final List<String> TEXT_FIELDS = Arrays.asList("id", "videoId", "title", "published", "description");

    /**
     * IntentService takes this name for its worker thread.
     */
    public YouTubeService() {
        super("YouTubeService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String url = intent.getStringExtra("URL");
        // A missing CHANNEL_ID gives -1, and the videos are then queried and stored under channel
        // -1.
        long channelId = intent.getLongExtra("CHANNEL_ID", -1);
        broadcast("FEED_STARTING", url);
        try {
            // Any exception from here on skips store, so a feed that can't be fetched or parsed
            // leaves the channel's rows as they were rather than deleting them.
            HttpURLConnection connection = HttpHelper.openConnection(url, "application/atom+xml, text/xml", null, 30000, 60000);
            List<ContentValues> videos;
            try (InputStream in = connection.getInputStream()) {
                videos = parse(in);
            } finally {
                // Runs after the stream is closed, whether parse returns or throws.
                connection.disconnect();
            }
            // Without the extra, the default false keeps videos that have dropped out of the feed.
            store(channelId, videos, intent.getBooleanExtra("REMOVE_ITEMS_NOT_IN_FEED", false));
        } catch (IOException | XmlPullParserException | RemoteException | OperationApplicationException e) {
            // Errors are only logged; FEED_PROCESSED carries just the URL, so a receiver can't
            // tell success from failure.
            e.printStackTrace();
        }
        broadcast("FEED_PROCESSED", url);
    }

    /** The feed's entries: id, title, description, published date and thumbnail of each video. */
    static List<ContentValues> parse(InputStream in) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        // With namespaces processed, getName returns the local name, so prefixed elements match
        // the plain names videoId and thumbnail below.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(in, null);
        List<ContentValues> videos = new ArrayList<>();
        // Holds the current entry's fields; it is null outside an entry, so the feed's own title
        // and id before the first entry are ignored.
        Map<String, String> entry = null;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            String name = parser.getName();
            // The event test comes first so that name, which is null for text events, is only
            // compared on tags.
            if (event == XmlPullParser.START_TAG && name.equals("entry")) {
                entry = new HashMap<>();
            } else if (event == XmlPullParser.END_TAG && name.equals("entry") && entry != null) {
                ContentValues video = new ContentValues();
                // Falls back to the entry's id element when the entry has no videoId.
                video.put(FeedContract.Videos.VIDEO_ID, entry.containsKey("videoId") ? entry.get("videoId") : entry.get("id"));
                video.put(FeedContract.Videos.TITLE, entry.get("title"));
                video.put(FeedContract.Videos.DESCRIPTION, entry.get("description"));
                video.put(FeedContract.Videos.PUBDATE, entry.get("published"));
                video.put(FeedContract.Videos.THUMB, entry.get("thumbnail"));
                videos.add(video);
                // Back to null so tags after this entry are ignored until the next entry starts.
                entry = null;
            } else if (event == XmlPullParser.START_TAG && entry != null) {
                if (name.equals("thumbnail")) {
                    // Stores the url attribute, not text; a later thumbnail in the same entry
                    // replaces an earlier one.
                    entry.put(name, parser.getAttributeValue(null, "url"));
                } else if (TEXT_FIELDS.contains(name) && !entry.containsKey(name)) {
                    // nextText leaves the parser on the element's end tag, which the loop's next()
                    // then passes. Because of the containsKey test, an entry with two title
                    // elements keeps the first.
                    entry.put(name, parser.nextText().trim());
                }
            }
        }
        return videos;
    }

    /** Writes the videos as the channel's, in one batch. */
    private void store(long channelId, List<ContentValues> videos, boolean removeOthers)
            throws RemoteException, OperationApplicationException {
        String channel = Long.toString(channelId);
        Map<String, Long> stored = new HashMap<>();
        // Maps each stored video_id of the channel to its row _id.
        try (Cursor cursor = getContentResolver().query(FeedContract.Videos.CONTENT_URI, new String[]{"_id", "video_id"},
                "channel_id = ?", new String[]{channel}, null)) {
            // A null cursor counts as no stored videos, so every feed video becomes an insert.
            while (cursor != null && cursor.moveToNext()) {
                stored.put(cursor.getString(1), cursor.getLong(0));
            }
        }
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        // Taken once, so every row of this refresh gets the same LAST_UPDATE value.
        String now = DateFormats.currentDate();
        for (ContentValues video : videos) {
            video.put(FeedContract.Videos.CHANNEL_ID, channelId);
            video.put(FeedContract.Videos.LAST_UPDATE, now);
            // remove both finds the row to update and takes it out of the map, so what remains
            // afterwards is the stored videos the feed lacks. A video ID that appears twice in the
            // feed is updated the first time and inserted the second.
            Long id = stored.remove(video.getAsString(FeedContract.Videos.VIDEO_ID));
            operations.add(id == null ? ContentProviderOperation.newInsert(FeedContract.Videos.CONTENT_URI).withValues(video).build()
                    : ContentProviderOperation.newUpdate(FeedContract.Videos.CONTENT_URI).withValues(video)
                    .withSelection("_id = ?", new String[]{Long.toString(id)}).build());
        }
        // Example: stored {a:1, b:2} and feed [a, c] give an update of _id 1, an insert for c and,
        // with removeOthers, a delete of _id 2. An empty feed with removeOthers deletes all of the
        // channel's videos.
        if (removeOthers) {
            for (long id : stored.values()) {
                operations.add(ContentProviderOperation.newDelete(FeedContract.Videos.CONTENT_URI)
                        .withSelection("_id = ?", new String[]{Long.toString(id)}).build());
            }
        }
        // All operations go to the provider in a single applyBatch call on FeedContract.AUTHORITY.
        getContentResolver().applyBatch(FeedContract.AUTHORITY, operations);
    }

    private void broadcast(String name, String url) {
        // The action is the shared prefix plus the event name, with the default category added.
        Intent intent = new Intent(ACTION + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("URL", url);
        sendBroadcast(intent);
    }
}
