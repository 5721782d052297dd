/*
 * Adds the episode date to each row the base adapter binds and, on rows other than the current
 * one, a cache state label.
 */
package com.velvibex.elvispresley;

import android.content.Context;
import android.text.format.DateUtils;

/**
 * The episode rows of the podcast screen: besides the title and play state, each episode's date
 * and, while a cache store is set, its cache state.
 */
public class PlaylistAdapter extends AudioListAdapter {

    public interface EpisodeClickListener extends ItemClickListener {
    }

    public interface ContextMenuListener extends ItemContextListener {
    }

    private AudioCacheStore cacheStore;

    public PlaylistAdapter(Context context, EpisodeClickListener clickListener, ContextMenuListener contextListener,
                           Playlist playlist, AudioCacheStore cacheStore) {
        super(context, clickListener, contextListener, playlist, R.layout.podcast_list_row);
        this.cacheStore = cacheStore;
    }

    public void setCacheStore(AudioCacheStore cacheStore) {
        this.cacheStore = cacheStore;
        // Rebinds every row so the labels reflect the new store.
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        AudioItem item = playlist.getItem(position);
        // DateParser returns the epoch for an unreadable date, so that date is shown instead of a
        // blank; only a null date gives an empty label.
        holder.date.setText(item.date != null ? DateUtils.formatDateTime(context, DateParser.parse(item.date).getTime(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL) : "");
        // The current row keeps the state text set by the base binding.
        if (cacheStore != null && !playlist.isCurrentIndex(position)) {
            // A cached file shows DOWNLOADED; a URI the store knows but has not cached shows its
            // status name; anything else clears the label.
            holder.state.setText(cacheStore.isCached(item.uri) ? CacheItem.CacheState.DOWNLOADED.name()
                    : cacheStore.contains(item.uri) ? cacheStore.getStatus(item.uri).name() : "");
        }
    }
}
