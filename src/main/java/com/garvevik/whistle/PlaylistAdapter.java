/*
 * Binds each playlist item to an audio_row view showing its title and a status text, and forwards
 * row clicks and context-menu requests to listeners as adapter positions. It reads playState only
 * at bind time, so a change in play state shows once the caller triggers a rebind.
 */
package com.garvevik.whistle;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's sounds, one row each, marking the current one when it plays or is paused.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ItemContextMenuListener contextMenuListener;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener,
                           ItemContextMenuListener contextMenuListener, Playlist playlist) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, since the whole list may differ.
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        // A position outside the list, or no playlist, gives null.
        return (playlist == null) ? null : playlist.get(position);
    }

    @Override
    public int getItemCount() {
        // With no playlist the count is 0, so onBindViewHolder, which reads playlist directly, is
        // not called then.
        return (playlist == null) ? 0 : playlist.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.audio_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.get(position);
        holder.title.setText(item.title);
        int status = 0;
        // Rows that are not current, and the current one in any other state, get empty text;
        // setting "" every time clears what a recycled holder showed before.
        if (playlist.isCurrent(position)) {
            // STREAMING counts as playing, so both kinds of playback show the same label.
            if (playlist.playState == CacheItem.CacheState.PLAYING
                    || playlist.playState == CacheItem.CacheState.STREAMING) {
                status = R.string.status_playing;
            } else if (playlist.playState == CacheItem.CacheState.PAUSED) {
                status = R.string.status_paused;
            }
        }
        holder.status.setText((status == 0) ? "" : context.getString(status));
    }

    class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView status;

        ViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.row_title);
            status = view.findViewById(R.id.row_status);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the layout is
            // changing; the listener gets that value unchanged.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // Same position rule as onClick; the listener fills the menu itself.
            contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
