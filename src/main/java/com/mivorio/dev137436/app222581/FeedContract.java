package com.mivorio.dev137436.app222581;

import android.net.Uri;
import android.provider.BaseColumns;

/** The video feeds' tables: the channels and each channel's videos. */
public final class FeedContract {
    public static final String AUTHORITY = "com.mivorio.dev137436.app222581.feeds";

    private FeedContract() {
    }

    /** A feed: its title, its link (the feed URL, one row a link) and when it was last refreshed. */
    public static final class Channels implements BaseColumns {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/channels");
        public static final String TITLE = "title";
        public static final String LINK = "link";
        public static final String LAST_UPDATE = "last_update";

        private Channels() {
        }
    }

    /** A video of a channel's feed. */
    public static final class Videos implements BaseColumns {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/videos");
        public static final String CHANNEL_ID = "channel_id";
        public static final String VIDEO_ID = "video_id";
        public static final String TITLE = "title";
        public static final String DESCRIPTION = "description";
        public static final String PUBDATE = "pubdate";
        public static final String THUMB = "thumb";
        public static final String LAST_UPDATE = "last_update";

        private Videos() {
        }
    }
}
