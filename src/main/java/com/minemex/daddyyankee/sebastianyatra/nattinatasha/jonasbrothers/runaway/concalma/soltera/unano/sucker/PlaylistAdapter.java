/*
 * Binds a replaceable Playlist to recycled rows. Row count and item lookup come from the playlist
 * field, which setPlaylist swaps before redrawing all rows. Each RowHolder registers itself on its
 * row's view and forwards taps and context-menu requests to the adapter's listeners with its
 * current adapter position.
 */
package com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a screen's playlist: each shows its track's title and description, the current row
 * in bold and the playing row highlighted. A tap goes to the ItemClickListener and a long press
 * fills the row's context menu through the ContextMenuListener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    /**
     * The alpha byte 0x40 (64 of 255) makes the highlight about a quarter opaque, so the row's
     * content stays readable.
     */
    static final int PLAYING_ROW_COLOR = 0x403F51B5;

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayout;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener,
                           ContextMenuListener menuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list is redrawn because the new playlist's rows are not compared with the old.
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        // Gives null, not an exception, for a missing playlist or an out-of-range position.
        return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // With no playlist there are zero rows, so onBindViewHolder, which reads the playlist
        // without a null check, is never reached.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing the parent lets the row layout's params apply, and false leaves attaching the
        // row to RecyclerView.
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        boolean current = playlist.isCurrentIndex(position);
        // A paused current row is bold but not highlighted.
        boolean playing = current && playlist.playerState == AudioService.PlayerState.Playing;
        holder.title.setText(item.title);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        holder.description.setVisibility(item.description == null || item.description.isEmpty() ?
                View.GONE : View.VISIBLE);
        // Activation and background are set on every bind because holders are recycled; a recycled
        // row would otherwise keep its old highlight.
        holder.itemView.setActivated(current);
        holder.itemView.setBackgroundColor(playing ? PLAYING_ROW_COLOR : 0);
    }

    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // Without a listener, taps do nothing.
            if (clickListener != null) {
                // The position may be RecyclerView.NO_POSITION while the row's data is changing;
                // it is passed on unchanged.
                clickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            if (menuListener != null) {
                menuListener.onCreateContextMenu(menu, getAdapterPosition());
            }
        }
    }
}
