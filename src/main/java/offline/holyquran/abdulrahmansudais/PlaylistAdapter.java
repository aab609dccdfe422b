/*
 * Binds a Playlist to RecyclerView rows from a single layout; every row is built by
 * onCreateViewHolder and filled again by onBindViewHolder. The cache to ask for statuses can be
 * supplied at construction or later, and each setter rebinds all rows so a change shows at once.
 * Clicks and long presses carry the row's current adapter position, read when the event fires,
 * because a holder is reused for other positions.
 */
package offline.holyquran.abdulrahmansudais;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist: title, description and, with a cache, each entry's cache status and saved
 * position; the playlist's current row is marked. A tap goes to the screen's ItemClickListener, a
 * long press builds the row's context menu through its ContextMenuListener; the menu's choices
 * reach the activity's onContextItemSelected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    /**
     * Inflated for every row; the adapter has one view type.
     */
    private final int rowLayout;
    private Playlist playlist;
    /**
     * Stays null with the first constructor, so rows show no status until setCacheService or
     * setCacheApi gives one.
     */
    private AudioCacheService cacheService;
    /**
     * Takes precedence over cacheService whenever it is non-null.
     */
    private AudioCacheApi cacheApi;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
            Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /**
     * Rows of a podcast, in their own layout, with each episode's cache status.
     */
    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
            Playlist playlist, AudioCacheService cacheService) {
        this(context, clickListener, menuListener, playlist, R.layout.audio_list_row_podcast);
        this.cacheService = cacheService;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public void setCacheService(AudioCacheService cacheService) {
        this.cacheService = cacheService;
        notifyDataSetChanged();
    }

    /**
     * A cache to read the statuses from instead of the cache service; null for the service.
     */
    public void setCacheApi(AudioCacheApi cacheApi) {
        this.cacheApi = cacheApi;
        notifyDataSetChanged();
    }

    /**
     * The item of a row; null for a position out of range.
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // Zero rows while no playlist is set.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The listeners are attached once per holder, not on each bind.
        final RowHolder holder = new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (clickListener != null) {
                    // getAdapterPosition can be RecyclerView.NO_POSITION while the data is
                    // changing; the listener gets that value unchanged.
                    clickListener.onItemClick(holder.getAdapterPosition());
                }
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
                if (menuListener != null) {
                    menuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        // The current row is bold and shows its marker; every other row is reset to normal with
        // the marker hidden, because a reused holder may still carry the marks of another
        // position.
        boolean current = playlist.isPlayingIndex(position);
        // An item with a null or empty title shows its uri instead.
        holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        // INVISIBLE keeps the marker's space in the layout, whereas GONE would free it.
        holder.marker.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
        boolean hasDescription = item.description != null && item.description.length() > 0;
        holder.description.setText(hasDescription ? item.description : "");
        // GONE frees the row's space when the item has no description.
        holder.description.setVisibility(hasDescription ? View.VISIBLE : View.GONE);
        String status = getStatusText(item);
        holder.status.setText(status);
        // Hidden when getStatusText returns "", as it does when no cache is set or the status is
        // READY or STOPPED.
        holder.status.setVisibility(status.length() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * The entry's cache status and saved position, e.g. "Downloaded · 1:05"; "" without a cache
     * and for the statuses that are not shown (READY, STOPPED).
     */
    private String getStatusText(AudioItem item) {
        // An AudioCacheService is accepted here as an AudioCacheApi, so either source is read
        // through the same calls.
        AudioCacheApi cache = cacheApi != null ? cacheApi : cacheService;
        if (cache == null) {
            return "";
        }
        CacheItem.CacheStatus status = cache.getStatus(item.uri);
        if (status == CacheItem.CacheStatus.READY || status == CacheItem.CacheStatus.STOPPED) {
            return "";
        }
        int progress = cache.getProgress(item.uri);
        // A saved position of zero or less adds nothing; 65000 ms adds " · 1:05".
        return status.getLabel(context) + (progress > 0 ? " · " + TimeFormatter.formatMillis(progress) : "");
    }

    static class RowHolder extends RecyclerView.ViewHolder {

        final View marker;
        final TextView title;
        final TextView description;
        final TextView status;

        RowHolder(View row) {
            super(row);
            marker = row.findViewById(R.id.row_marker);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            status = (TextView) row.findViewById(R.id.row_status);
        }
    }
}
