/*
 * Reads rows straight from the Playlist instance it holds, so rebinding a row shows the list's
 * current index and player state as they are at that moment; setPlaylist swaps the list and
 * redraws everything. Row views are inflated from the layout id given to the constructor and must
 * contain title and state text views. Click and context-menu events report the holder's adapter
 * position at event time, not the position it was bound at.
 */
package com.velvibex.elvispresley;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist, in a row layout the screen names: each track's title, and for the
 * current track its play state. A tap and a long press reach the screen's listeners.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ItemContextListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView state;
        final TextView date;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.title);
            state = (TextView) row.findViewById(R.id.state);
            date = (TextView) row.findViewById(R.id.date);
        }
    }

    final Context context;
    private final ItemClickListener clickListener;
    private final ItemContextListener contextListener;
    private final int rowLayout;
    /**
     * Package-visible and may be null; the count and getItem then behave as for an empty list.
     */
    Playlist playlist;

    public AudioListAdapter(Context context, ItemClickListener clickListener, ItemContextListener contextListener,
                            Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, since no difference between the old and new lists is computed.
        notifyDataSetChanged();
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
            public void onClick(View view) {
                // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while a row is being
                // removed, and the listener receives that value unchanged.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                contextListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        // An untitled track shows the context-menu title string instead of a blank row.
        holder.title.setText(item.title != null ? item.title : context.getString(R.string.audio_context_menu_title));
        // Only the current row shows the player state, as its enum name such as Playing; every
        // other row is cleared, which matters because holders are reused.
        holder.state.setText(playlist.isCurrentIndex(position) ? playlist.playerState.name() : "");
    }
}
