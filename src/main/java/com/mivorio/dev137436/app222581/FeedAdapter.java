/*
 * Binds a videos cursor to RecyclerView rows. swapCursor holds the cursor and redraws the whole
 * list, and getItemCount reads the cursor's size. onBindViewHolder moves the cursor to the row's
 * position, copies its text columns into the holder's views and hands the thumbnail URL to Glide.
 */
package com.mivorio.dev137436.app222581;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

/** A channel's videos, a row a video: thumbnail (through Glide), title, description and date. */
public class FeedAdapter extends RecyclerView.Adapter<FeedAdapter.VideoHolder> {
    private final Context context;
    /**
     * Null until swapCursor is called; swapCursor does not close the cursor it replaces.
     */
    private Cursor cursor;

    public FeedAdapter(Context context) {
        this.context = context;
    }

    /** Shows the videos of the cursor, or none for null. */
    public void swapCursor(Cursor cursor) {
        this.cursor = cursor;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null cursor counts as empty, so no row is bound before swapCursor is given one.
        return cursor == null ? 0 : cursor.getCount();
    }

    @Override
    public VideoHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new VideoHolder(LayoutInflater.from(context).inflate(R.layout.feed_item, parent, false));
    }

    @Override
    public void onBindViewHolder(VideoHolder holder, int position) {
        // The one cursor is shared by every row, so it is repositioned before each read below.
        cursor.moveToPosition(position);
        // getColumnIndexOrThrow throws IllegalArgumentException for a missing column, so the
        // cursor's projection must include the title, description, pubdate and thumb columns.
        holder.title.setText(cursor.getString(cursor.getColumnIndexOrThrow(FeedContract.Videos.TITLE)));
        holder.description.setText(cursor.getString(cursor.getColumnIndexOrThrow(FeedContract.Videos.DESCRIPTION)));
        // The date is shown exactly as stored, without reformatting.
        holder.date.setText(cursor.getString(cursor.getColumnIndexOrThrow(FeedContract.Videos.PUBDATE)));
        Glide.with(context).load(cursor.getString(cursor.getColumnIndexOrThrow(FeedContract.Videos.THUMB))).into(holder.thumb);
    }

    static class VideoHolder extends RecyclerView.ViewHolder {
        final ImageView thumb;
        final TextView title;
        final TextView description;
        final TextView date;

        /**
         * The feed_item layout must contain these four ids, or the fields stay null.
         */
        VideoHolder(View view) {
            super(view);
            thumb = view.findViewById(R.id.thumb);
            title = view.findViewById(R.id.title_text);
            description = view.findViewById(R.id.description_text);
            date = view.findViewById(R.id.date_text);
        }
    }
}
