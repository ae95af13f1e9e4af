/*
 * Reads everything from the Playlist it holds: setPlaylist swaps it and redraws, and getItemCount
 * and getItem treat a null playlist as empty. Download state comes from the shared audio cache
 * map, looked up again on every bind and every menu build. ViewHolder sends taps to the click
 * listener and long presses to the menu listener and then addTrackActions, so the screen's own
 * entries always come first.
 */
package id.pritafen.lagudiananicoffline;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each: the title, the description when there is one, and the
 * download state. The current row is tinted, and more strongly while it plays. A tap goes to the
 * TrackClickListener; a long press opens the track's context menu.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.ViewHolder> {

    public interface TrackClickListener {
        void onTrackClick(int index);
    }

    public interface TrackMenuListener {
        void onCreateTrackMenu(ContextMenu menu, int index);
    }

    /**
     * ARGB colours; the playing tint has the larger alpha byte.
     */
    private static final int CURRENT_COLOR = 0x332196F3;
    private static final int PLAYING_COLOR = 0x664CAF50;

    private final Context context;
    private final TrackClickListener clickListener;
    private final TrackMenuListener menuListener;
    private final int rowLayoutRes;
    /**
     * May be null, and every use is either null-checked or runs only after getItem has found an
     * item.
     */
    private Playlist playlist;

    public TrackListAdapter(Context context, TrackClickListener clickListener,
                            TrackMenuListener menuListener, Playlist playlist, int rowLayoutRes) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, since the new playlist may differ in size and order.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int index) {
        // Returns null when no playlist is set, and otherwise passes the index to Playlist.getItem
        // unchecked.
        return playlist == null ? null : playlist.getItem(index);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The screen's row layout must contain row_title, row_description and row_status, which
        // ViewHolder looks up.
        return new ViewHolder(LayoutInflater.from(context).inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        // Falls back to the URI when the title is null or empty, so an untitled track still shows
        // something.
        holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        boolean hasDescription = item.description != null && item.description.length() > 0;
        // Clearing the text as well as hiding the view stops a recycled row from carrying over an
        // old description.
        holder.description.setText(hasDescription ? item.description : "");
        holder.description.setVisibility(hasDescription ? View.VISIBLE : View.GONE);

        String status = null;
        // Only downloadable tracks show a state: downloaded wins over DOWNLOADING and QUEUED, and
        // any other status shows nothing.
        if (item.isDownloadable()) {
            CacheItem cached = getCacheItem(item);
            if (cached.downloaded) {
                status = context.getString(R.string.track_status_downloaded);
            } else if (cached.status == CacheItem.CacheStatus.DOWNLOADING) {
                status = context.getString(R.string.status_downloading);
            } else if (cached.status == CacheItem.CacheStatus.QUEUED) {
                status = context.getString(R.string.track_status_queued);
            }
        }
        // status stays null when no state applies, and that hides the label.
        holder.status.setText(status);
        holder.status.setVisibility(status != null ? View.VISIBLE : View.GONE);

        // Starts as transparent so a recycled row loses an old highlight; the current row gets
        // PLAYING_COLOR only in the Playing state, and e.g. Paused gives CURRENT_COLOR.
        int background = Color.TRANSPARENT;
        if (playlist.isCurrentIndex(position)) {
            background = (playlist.playerState == AudioService.State.Playing ? PLAYING_COLOR : CURRENT_COLOR);
        }
        holder.itemView.setBackgroundColor(background);
    }

    private static CacheItem getCacheItem(AudioItem item) {
        AudioCacheMap cacheMap = AudioCacheService.findCacheMap("audio_cache.dat");
        // Without a cache map, the empty CacheItem stands in for every track.
        return cacheMap == null ? CacheItem.empty() : cacheMap.getItem(item.uri);
    }

    /**
     * After the screen's own entries come the download and playback entries that apply to the
     * track, as group = action and item id = track index.
     */
    private void addTrackActions(ContextMenu menu, int index) {
        AudioItem item = getItem(index);
        if (item == null) {
            return;
        }
        // Download entries follow the cache: delete when downloaded, cancel while queued or
        // downloading, otherwise both download-and-play and download only.
        if (item.isDownloadable()) {
            CacheItem cached = getCacheItem(item);
            if (cached.downloaded) {
                menu.add(19, index, 0, R.string.track_menu_delete_download);
            } else if (cached.status == CacheItem.CacheStatus.QUEUED
                    || cached.status == CacheItem.CacheStatus.DOWNLOADING) {
                menu.add(13, index, 0, R.string.track_menu_cancel_download);
            } else {
                menu.add(11, index, 0, R.string.track_menu_download_and_play);
                menu.add(12, index, 0, R.string.track_menu_download);
            }
        }
        // The player state counts only for the current track, so any other track gets just Play.
        AudioService.State state = playlist.isCurrentIndex(index) ? playlist.playerState : null;
        // Pause or continue, then stop and play from start, appear only while the current track is
        // Playing or Paused; every other state offers Play.
        if (state == AudioService.State.Playing || state == AudioService.State.Paused) {
            if (state == AudioService.State.Playing) {
                menu.add(16, index, 0, R.string.track_menu_pause);
            } else {
                menu.add(15, index, 0, R.string.track_menu_continue);
            }
            menu.add(17, index, 0, R.string.track_menu_stop);
            menu.add(18, index, 0, R.string.track_menu_play_from_start);
        } else {
            menu.add(14, index, 0, R.string.track_menu_play);
        }
    }

    /**
     * Listens on the whole row view, so a tap or long press anywhere on the row counts.
     */
    public class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView status;

        ViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.row_title);
            description = view.findViewById(R.id.row_description);
            status = view.findViewById(R.id.row_status);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            if (clickListener != null) {
                // The position is read at tap time, so it reflects inserts and moves since
                // binding; it is NO_POSITION (-1) while the row is being removed or rebound.
                clickListener.onTrackClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
            int index = getAdapterPosition();
            if (menuListener != null) {
                // The screen's entries are added first, so they appear above the track actions.
                menuListener.onCreateTrackMenu(menu, index);
            }
            addTrackActions(menu, index);
        }
    }
}
