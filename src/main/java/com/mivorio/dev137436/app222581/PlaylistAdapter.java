/*
 * Shows a playlist as rows, with the row at the playlist's current index in bold and activated.
 * Each row's holder sends taps to the TrackSelectedListener with the row's position. On a long
 * press it lets the ContextMenuBuilder add the screen's items, then addTrackItems adds the track's
 * own. The adapter reads the Playlist it holds on every bind and menu, so a replaced playlist
 * object only shows once setPlaylist is called.
 */
package com.mivorio.dev137436.app222581;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;

/**
 * The station list: a row a track with its title and description, the current track marked. A
 * tap selects the track; a long press opens the track's menu, the screen's items and the
 * playback, download and cache items that apply to the track.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

    public interface TrackSelectedListener {
        void onTrackSelected(int position);
    }

    public interface ContextMenuBuilder {
        void buildTrackContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final TrackSelectedListener selectedListener;
    private final ContextMenuBuilder menuBuilder;
    /**
     * The playlist shown; null gives an empty list, which getItemCount reports as zero rows.
     */
    Playlist items;

    public PlaylistAdapter(Context context, TrackSelectedListener selectedListener,
                           ContextMenuBuilder menuBuilder, Playlist playlist) {
        this.context = context;
        this.selectedListener = selectedListener;
        this.menuBuilder = menuBuilder;
        this.items = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        items = playlist;
        // Redraws every row, since both the row count and which row is current may differ in the
        // new playlist.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackHolder(LayoutInflater.from(context).inflate(R.layout.playlist_item, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = items.getItem(position);
        // The current row is decided when the row is bound, so a row bound earlier keeps its mark
        // until it is bound again.
        boolean current = position == items.getCurrentIndex();
        holder.title.setText(item.title);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        holder.itemView.setActivated(current);
    }

    /** The items of a track's menu beyond the screen's own: groups 11 to 19, item id the position. */
    void addTrackItems(ContextMenu menu, int position) {
        AudioItem item = items.getItem(position);
        // An invalid position, such as -1 from a holder with no adapter position, makes getItem
        // return null, so no track items are added.
        if (item == null) {
            return;
        }
        boolean current = position == items.getCurrentIndex();
        // Only the current track has a playback state; every other track counts as Stopped, so it
        // is offered Play and no Stop. For example, the current track while Paused gets Resume,
        // Stop and Reset.
        AudioService.PlaybackState state = current ? items.playbackState : AudioService.PlaybackState.Stopped;
        if (state == AudioService.PlaybackState.Paused) {
            menu.add(15, position, 0, R.string.audio_context_menu_resume);
        } else if (state != AudioService.PlaybackState.Playing) {
            menu.add(14, position, 0, R.string.audio_context_menu_play);
        } else {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
        }
        if (state != AudioService.PlaybackState.Stopped) {
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
        }
        menu.add(18, position, 0, R.string.audio_context_menu_reset);
        // Download items only for a downloadable track that is not a stream; Delete also needs the
        // file that AudioCacheMap.EMPTY.getTempPath gives for the track's path to exist on disk.
        if (item.isDownloadable() && !item.type.isStream()) {
            menu.add(11, position, 0, R.string.audio_context_menu_download_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            if (new File(AudioCacheMap.EMPTY.getTempPath(item.path)).exists()) {
                menu.add(19, position, 0, R.string.audio_context_menu_delete);
            }
        }
    }

    class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        TrackHolder(View view) {
            super(view);
            title = view.findViewById(R.id.title_text);
            description = view.findViewById(R.id.description_text);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read at tap time, not at bind time, so it follows rows that have
            // moved since binding.
            selectedListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            // The screen's items go in first, so the track items follow them in the menu.
            menuBuilder.buildTrackContextMenu(menu, position);
            addTrackItems(menu, position);
        }
    }
}
