/*
 * Serves the channels and videos tables through a content provider. A UriMatcher maps each URI to
 * a table and, for a URI ending in an id, to a single row; select and args add that id to the
 * caller's selection. Query, update and delete run directly on the helper's database, while insert
 * first looks up a channel by its link. Writes notify the URI they were given, except inside a
 * transaction of the base class.
 */
package com.mivorio.dev137436.app222581;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.Arrays;

/**
 * The feed tables on SQLite. Inserting a channel whose link is stored already gives that row.
 */
public class FeedProvider extends SQLiteContentProvider {
    private static final int CHANNELS = 1;
    private static final int CHANNEL = 2;
    private static final int VIDEOS = 3;
    private static final int VIDEO = 4;
    /**
     * NO_MATCH means an unknown URI matches none of the four codes, so table() throws for it.
     */
    private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        matcher.addURI(FeedContract.AUTHORITY, "channels", CHANNELS);
        // "#" matches only a numeric segment, so channels/abc matches nothing.
        matcher.addURI(FeedContract.AUTHORITY, "channels/#", CHANNEL);
        matcher.addURI(FeedContract.AUTHORITY, "videos", VIDEOS);
        matcher.addURI(FeedContract.AUTHORITY, "videos/#", VIDEO);
    }

    private SQLiteOpenHelper helper;

    static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            // onUpgrade is empty, so raising this version leaves existing tables as they are.
            super(context, "feeds.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // link is UNIQUE, which is why insert() looks for an existing link before inserting.
            db.execSQL("CREATE TABLE channels (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, link TEXT UNIQUE, last_update TEXT)");
            // channel_id has no foreign key, so deleting a channel does not touch its videos.
            db.execSQL("CREATE TABLE videos (_id INTEGER PRIMARY KEY AUTOINCREMENT, channel_id INTEGER, video_id TEXT, title TEXT, "
                    + "description TEXT, pubdate TEXT, thumb TEXT, last_update TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    @Override
    public boolean onCreate() {
        // Only creates the helper; the database file opens on the first getReadableDatabase or
        // getWritableDatabase call.
        helper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    protected SQLiteOpenHelper getDatabaseHelper() {
        return helper;
    }

    @Override
    protected Uri getBatchNotificationUri() {
        return FeedContract.Videos.CONTENT_URI;
    }

    private static String table(Uri uri) {
        switch (matcher.match(uri)) {
            case CHANNELS:
            case CHANNEL:
                return "channels";
            case VIDEOS:
            case VIDEO:
                return "videos";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    private static boolean isRow(Uri uri) {
        int match = matcher.match(uri);
        return match == CHANNEL || match == VIDEO;
    }

    /** The selection, narrowed to the row a row URI names; its id is the last argument. */
    private static String select(Uri uri, String selection) {
        if (!isRow(uri)) {
            return selection;
        }
        // For example, "title = ?" on channels/7 becomes "(title = ?) AND _id = ?". The
        // parentheses keep an OR in the caller's selection from bypassing the id check.
        return selection == null ? "_id = ?" : "(" + selection + ") AND _id = ?";
    }

    /** The selection's arguments, followed by the row's id for a row URI. */
    private static String[] args(Uri uri, String[] selectionArgs) {
        if (!isRow(uri)) {
            return selectionArgs;
        }
        // For channels/7, the arguments ["x"] become ["x", "7"], and null becomes ["7"]. The id
        // comes from the URI's last segment.
        String[] args = selectionArgs == null ? new String[1] : Arrays.copyOf(selectionArgs, selectionArgs.length + 1);
        args[args.length - 1] = Long.toString(ContentUris.parseId(uri));
        return args;
    }

    private void notifyChange(Uri uri) {
        // Inside a transaction of the base class, no notification is sent from here.
        if (!isInTransaction()) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = helper.getReadableDatabase().query(table(uri), projection, select(uri, selection), args(uri, selectionArgs),
                null, null, sortOrder);
        // The cursor watches the URI it was queried with, so a notifyChange on that URI reaches
        // its observers.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        // When the link is already stored, the existing row's URI is returned without writing or
        // notifying, so inserting link L twice gives the same channels URI both times. Values
        // without a link skip the lookup.
        if (table.equals("channels") && values.containsKey(FeedContract.Channels.LINK)) {
            try (Cursor existing = db.query("channels", new String[]{"_id"}, "link = ?",
                    new String[]{values.getAsString(FeedContract.Channels.LINK)}, null, null, null)) {
                if (existing.moveToFirst()) {
                    return ContentUris.withAppendedId(FeedContract.Channels.CONTENT_URI, existing.getLong(0));
                }
            }
        }
        // Throws SQLException instead of returning -1 when the row cannot be inserted.
        long id = db.insertOrThrow(table, null, values);
        // The new row's URI is the given URI plus its id; for example, videos becomes videos/12.
        Uri row = ContentUris.withAppendedId(uri, id);
        notifyChange(uri);
        return row;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Returns the number of rows changed; the notification below is sent even when that number
        // is zero.
        int count = helper.getWritableDatabase().update(table(uri), values, select(uri, selection), args(uri, selectionArgs));
        notifyChange(uri);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().delete(table(uri), select(uri, selection), args(uri, selectionArgs));
        notifyChange(uri);
        return count;
    }
}
