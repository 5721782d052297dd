package com.velvibex.elvispresley;

import android.content.Context;

/** The episode rows of the podcast screen. */
public class PlaylistAdapter extends AudioListAdapter {

    public interface EpisodeClickListener extends ItemClickListener {
    }

    public interface ContextMenuListener extends ItemContextListener {
    }

    public PlaylistAdapter(Context context, EpisodeClickListener clickListener, ContextMenuListener contextListener,
                           Playlist playlist, AudioCacheStore cacheStore) {
        super(context, clickListener, contextListener, playlist, R.layout.podcast_list_row);
    }
}
