/*
 * Turns a possibly null Playlist into RecyclerView rows: setPlaylist and setCacheIndex swap the
 * shared state and rebind every row, and onBindViewHolder rereads both on each bind.
 * onCreateViewHolder inflates rowLayout and attaches the tap and context-menu handlers once per
 * holder. Those handlers look up the row's position only when the event fires. A null playlist
 * yields zero rows.
 */
package com.velvibex.mitre.argentina;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a Playlist in a RecyclerView, one row per item: its title and description, a mark on the
 * item the player is on, and the item's download state when a cache index is set. A tap goes to
 * the ItemClickListener; a long press opens the row's context menu, which the
 * ContextMenuListener fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /**
     * Receives the row's adapter position as it is at the moment of the tap.
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /** Implemented by screens whose rows follow changes of their playlist. */
    public interface PlaylistChangeListener {
    }

    /** Implemented by screens whose rows follow changes of the download cache. */
    public interface CacheChangeListener {
    }

    private final Context context;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    /**
     * Layout inflated for every row. Any of its four looked-up views may be missing from it.
     */
    private final int rowLayout;
    /**
     * May be null, in which case getItemCount gives 0 and getItem gives null.
     */
    private Playlist playlist;
    private CacheIndex cacheIndex;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener, ContextMenuListener contextMenuListener,
                           Playlist playlist, CacheIndex cacheIndex, int rowLayout) {
        this.context = context;
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.cacheIndex = cacheIndex;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds all rows, because no per-item change is computed.
        notifyDataSetChanged();
    }

    /** The cache whose states the rows show, or null for none. */
    public void setCacheIndex(CacheIndex cacheIndex) {
        this.cacheIndex = cacheIndex;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final RowHolder holder = new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, not captured at creation, because holders
                // are reused for other rows. A holder whose row was removed reports NO_POSITION
                // and is ignored.
                if (itemClickListener != null && holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                    itemClickListener.onItemClick(holder.getAdapterPosition());
                }
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                if (contextMenuListener != null && holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                    contextMenuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        // findViewById returns null for ids the layout lacks, so every view is checked before use.
        if (holder.title != null) {
            holder.title.setText(item.title);
        }
        if (holder.description != null) {
            holder.description.setText(item.description);
            // An empty or null description hides the view entirely, so no blank line is left under
            // the title.
            holder.description.setVisibility(TextUtils.isEmpty(item.description) ? View.GONE : View.VISIBLE);
        }
        // The current index counts only while playback is not Stopped, so a stopped player marks
        // no row.
        boolean current = playlist.isCurrentIndex(position)
                && playlist.playbackState != AudioService.PlaybackState.Stopped;
        // Sets the activated state, which lets state-list backgrounds highlight the playing row.
        holder.itemView.setActivated(current);
        if (holder.nowPlaying != null) {
            // INVISIBLE rather than GONE keeps the marker's space, so titles do not shift when the
            // current row changes.
            holder.nowPlaying.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
        }
        if (holder.cacheStatus != null) {
            // Without a cache index, or for an item that is not downloadable, the state is NONE
            // and no label is shown.
            CacheItem.CacheState state = (cacheIndex != null && item.isDownloadable())
                    ? cacheIndex.getState(item.source) : CacheItem.CacheState.NONE;
            // A null state from the index is treated like NONE.
            boolean shown = state != null && state != CacheItem.CacheState.NONE;
            holder.cacheStatus.setText(shown ? state.getDisplayName(context) : "");
            holder.cacheStatus.setVisibility(shown ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Finds the row's views once per inflated layout, so binding does no lookups.
     */
    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final View nowPlaying;
        final TextView cacheStatus;

        RowHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.title);
            description = (TextView) itemView.findViewById(R.id.description);
            nowPlaying = itemView.findViewById(R.id.now_playing);
            cacheStatus = (TextView) itemView.findViewById(R.id.cache_status);
        }
    }
}
