/*
 * Binds each playlist entry to a row inflated from the layout given at construction, and passes
 * taps and long-press menus to two listeners with the row's adapter position. The playlist and
 * cache index can be replaced at any time, and each setter redraws all rows. A row's status comes
 * from statusOf, which uses the player state only on the current index and only for playing,
 * paused or preparing; every other case falls back to the cache index's status for the item's URI,
 * or blank when there is no cache.
 */
package com.mivorio.dev640283.app692965;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a podcast's episode list: each shows the episode's title, its description and its
 * status, which is the player's state on the current track and the cache's status on the others.
 * Each podcast passes its own row layout, which holds the views title, description and status.
 */
public class PodcastListAdapter extends RecyclerView.Adapter<PodcastListAdapter.ViewHolder> {

    /** A tap on a row. */
    public interface ItemClickListener {
        void onItemClick(int index);
    }

    /** Fills the context menu of a long-pressed row. */
    public interface ContextMenuListener {
        void populateContextMenu(ContextMenu menu, int index);
    }

    /**
     * Looks up the three text views once per inflated row and attaches its listeners, so binding
     * only has to set text.
     */
    final class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final TextView status;

        ViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.title);
            description = (TextView) view.findViewById(R.id.description);
            status = (TextView) view.findViewById(R.id.status);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read when the tap happens, not when the row was bound, so it
                    // follows rows that have moved since then.
                    click.onItemClick(getAdapterPosition());
                }
            });
            view.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                @Override
                public void onCreateContextMenu(ContextMenu contextMenu, View v, ContextMenu.ContextMenuInfo info) {
                    // The current adapter position is also read here, so the menu is filled for
                    // the row as it stands when long-pressed.
                    menu.populateContextMenu(contextMenu, getAdapterPosition());
                }
            });
        }
    }

    private final Context context;
    private final ItemClickListener click;
    private final ContextMenuListener menu;
    private final int rowLayoutRes;
    /**
     * Null is allowed: getItemCount then reports 0 rows, so no row is bound.
     */
    private Playlist playlist;
    private CacheIndex cache;

    /** cache may be null. */
    public PodcastListAdapter(Context context, ItemClickListener click, ContextMenuListener menu,
            Playlist playlist, CacheIndex cache, int rowLayoutRes) {
        this.context = context;
        this.click = click;
        this.menu = menu;
        this.playlist = playlist;
        this.cache = cache;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every visible row is rebound, since any entry of the list may have changed.
        notifyDataSetChanged();
    }

    /** null shows no cache status. */
    public void setCacheIndex(CacheIndex cache) {
        this.cache = cache;
        notifyDataSetChanged();
    }

    /** The item at position, or null. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row view to the parent itself.
        return new ViewHolder(LayoutInflater.from(context).inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // RecyclerView binds only positions below getItemCount, so the playlist is not null here
        // and item comes from it.
        AudioItem item = getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        holder.status.setText(statusOf(item, position));
    }

    private CharSequence statusOf(AudioItem item, int position) {
        // Example: with the current index at 2 and state Paused, row 2 shows the PAUSED label;
        // with a state other than the three below, row 2 breaks out and shows its cache status
        // like the other rows.
        if (playlist.isCurrentIndex(position)) {
            switch (playlist.state) {
                case Playing:
                    return CacheItem.CacheStatus.PLAYING.getLabel(context);
                case Paused:
                    return CacheItem.CacheStatus.PAUSED.getLabel(context);
                case Preparing:
                    return context.getText(R.string.buffering);
                default:
                    break;
            }
        }
        // The status is looked up by the item's URI on each bind; with no cache index the row
        // shows an empty string.
        return cache != null ? cache.getStatus(item.uri).getLabel(context) : "";
    }
}
