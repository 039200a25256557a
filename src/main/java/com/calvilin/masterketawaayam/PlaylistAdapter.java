/*
 * Binds a Playlist to RecyclerView rows inflated from a layout the caller chooses, and reads the
 * playlist's size, items and active index on every bind. Click and context-menu callbacks are
 * attached once per holder in onCreateViewHolder. Each callback looks up the holder's adapter
 * position when it fires, so it reports the track the row shows at that moment and not the one it
 * was created for. Calling setPlaylist replaces the data and rebinds every row.
 */
package com.calvilin.masterketawaayam;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: each shows a track's title and description, the current track in bold.
 * A tap selects the track; a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    public interface TrackSelectListener {
        void onTrackSelected(int itemIdx);
    }

    public interface TrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int itemIdx);
    }

    private final LayoutInflater inflater;
    private final TrackSelectListener selectListener;
    private final TrackContextMenuListener contextMenuListener;
    private final int rowLayout;
    /**
     * May be null; the adapter then shows no rows and getItem returns null.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, TrackSelectListener selectListener,
            TrackContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.selectListener = selectListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, because the adapter has no way to tell which rows the new playlist
        // changes.
        notifyDataSetChanged();
    }

    /** The track at this position, or null. */
    public AudioItem getItem(int position) {
        return this.playlist != null ? this.playlist.itemAt(position) : null;
    }

    @Override
    public int getItemCount() {
        return this.playlist != null ? this.playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = this.inflater.inflate(this.rowLayout, parent, false);
        final TrackViewHolder holder = new TrackViewHolder(row);

        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at click time because holders are recycled across
                // positions. NO_POSITION means the holder has no current position, so the tap is
                // dropped.
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION && selectListener != null) {
                    selectListener.onTrackSelected(position);
                }
            }
        });
        // Makes the row long-clickable: a long press opens the menu without registerForContextMenu
        row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION && contextMenuListener != null) {
                    contextMenuListener.onCreateTrackContextMenu(menu, position);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // The active track drives both the bold title and the selected state below.
        boolean current = this.playlist != null && this.playlist.isActive(position);

        // The caller's row layout may lack either view, since findViewById returns null for an id
        // it does not contain.
        if (holder.title != null) {
            String title = "";
            if (item != null) {
                // A null or empty title falls back to the uri; for example, title "" with uri
                // "laugh.mp3" shows "laugh.mp3".
                title = (item.title != null && item.title.length() > 0) ? item.title : item.uri;
            }
            holder.title.setText(title);
            // The typeface is set in both cases so that a recycled row does not keep bold from a
            // previously active track.
            holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        }
        if (holder.description != null) {
            holder.description.setText(item != null ? item.description : "");
        }
        // Lets a state-list background in the row layout highlight the current track.
        holder.itemView.setSelected(current);
    }

    static class TrackViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        TrackViewHolder(View itemView) {
            super(itemView);
            this.title = (TextView) itemView.findViewById(R.id.title);
            this.description = (TextView) itemView.findViewById(R.id.description);
        }
    }
}
