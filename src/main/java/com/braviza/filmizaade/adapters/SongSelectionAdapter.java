/*
 * Shows a filterable list of audio tracks in a RecyclerView, with a play or pause icon on each row
 * and click callbacks to a listener. Two lists are kept: the full list given to the constructor,
 * and the filtered list that is actually displayed. Playing state is a parallel list of booleans
 * indexed by position in the full list, so every status lookup first translates a track through
 * mSongItemsFullList.indexOf. ItemFilter matches the query against author and name, swaps in the
 * displayed list and refreshes the whole adapter, while setStatusPlaying and setStatusPaused keep
 * the icons in step with playback.
 */
package com.braviza.filmizaade.adapters;

import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.braviza.filmizaade.R;
import com.braviza.filmizaade.recording.AudioTrack;

import java.util.ArrayList;
import java.util.List;

public class SongSelectionAdapter extends RecyclerView.Adapter<SongSelectionAdapter.ViewHolder> implements Filterable {

    /**
     * Held by reference as passed in; positions in this list are the indexes used by
     * mSongPlayingStatuses.
     */
    private List<AudioTrack> mSongItemsFullList;
    /**
     * Starts as the same list instance as the full list and is replaced by ItemFilter with a new
     * list of matches; adapter positions index into this list.
     */
    private List<AudioTrack> mSongItemsFilteredList;
    /**
     * Same length and order as the full list; after setStatusPlaying at most one entry is true.
     */
    private List<Boolean> mSongPlayingStatuses;

    private SongActionsListener mListener;

    private ItemFilter mFilter = new ItemFilter();

    public SongSelectionAdapter(List<AudioTrack> songItems, SongActionsListener listener) {
        mSongItemsFullList = songItems;
        mSongItemsFilteredList = songItems;
        // One false entry per track, so every full-list index has a status from the start.
        mSongPlayingStatuses = new ArrayList<>(mSongItemsFullList.size());
        for (int i = 0; i < mSongItemsFullList.size(); i++) {
            mSongPlayingStatuses.add(false);
        }
        mListener = listener;
    }

    public void setStatusPaused(AudioTrack track) {
        // Status is stored by full-list index, but the row to redraw is found by the track's
        // position in the displayed list, which differs whenever a filter is active.
        int position = mSongItemsFullList.indexOf(track);
        if(position != -1) {
            mSongPlayingStatuses.set(position, false);
            notifyItemChanged(mSongItemsFilteredList.indexOf(track));
        }
    }

    public void setStatusPlaying(AudioTrack track) {
        int position = mSongItemsFullList.indexOf(track);
        if(position != -1) {
            // Clears every status first so only one row shows the pause icon.
            for(int i = 0; i < mSongPlayingStatuses.size(); i++) {
                mSongPlayingStatuses.set(i, false);
            }
            mSongPlayingStatuses.set(position, true);
            // Redraws all rows because the position of the previously playing row is not kept.
            notifyItemRangeChanged(0, getItemCount());
        }
    }

    @Override
    public SongSelectionAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.song_selection_item, parent, false);
        return new SongSelectionAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final AudioTrack audioTrack = mSongItemsFilteredList.get(position);
        // After a search, displayed position 0 may be full-list position 5; the play status is
        // read at the full-list index.
        int originalPosition = mSongItemsFullList.indexOf(audioTrack);
        holder.singer.setText(audioTrack.author);
        holder.song.setText(audioTrack.name);
        holder.duration.setText(DateUtils.formatElapsedTime(audioTrack.duration));

        holder.songStatusImg.setImageResource(
                mSongPlayingStatuses.get(originalPosition)
                ? R.drawable.pause
                : R.drawable.play
        );

        // Striping follows the displayed position, so rows re-stripe after filtering.
        holder.songLine.setBackgroundResource(
                position % 2 == 0
                ? R.color.white
                : R.color.item_odd_color
        );

        // Listeners are reattached on every bind so a recycled row reports the track it now shows,
        // captured in the final audioTrack.
        holder.songLine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    mListener.onSelect(audioTrack);
                }
            }
        });

        // A tap on the image toggles playback, while a tap on the rest of the row selects the
        // track.
        holder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener == null) {
                    return;
                }
                mListener.onPlayToggle(audioTrack);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mSongItemsFilteredList.size();
    }

    /**
     * Caches the row's child views, looked up once per inflated row.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView image;
        private ImageView songStatusImg;
        private TextView song;
        private TextView singer;
        private TextView duration;
        private LinearLayout songLine;

        public ViewHolder(View view) {
            super(view);
            this.image = view.findViewById(R.id.song_image);
            this.songStatusImg = view.findViewById(R.id.song_status_btn);
            this.song = view.findViewById(R.id.song_name);
            this.singer = view.findViewById(R.id.singer_name);
            this.duration = view.findViewById(R.id.song_duration);
            this.songLine = view.findViewById(R.id.song_selection_line);
        }
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    /**
     * onSelect fires for a row tap and onPlayToggle for an image tap; the adapter skips both when
     * no listener was given.
     */
    public interface SongActionsListener {
        void onSelect(AudioTrack track);
        void onPlayToggle(AudioTrack track);
    }

    private class ItemFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            // Case-insensitive substring match: the query "hel" matches the name "Hello", and an
            // empty query matches every track.
            String filterString = charSequence.toString().toLowerCase();

            FilterResults results = new FilterResults();

            // Always filters from the full list, so both narrowing and widening the query work.
            final List<AudioTrack> list = mSongItemsFullList;

            int count = list.size();
            final ArrayList<AudioTrack> matchedItems = new ArrayList<>(count);

            String filterableAuthor;
            String filterableSongName;
            AudioTrack track;
            for (int i = 0; i < count; i++) {
                track = list.get(i);
                filterableAuthor = track.author.toLowerCase();
                filterableSongName = track.name.toLowerCase();
                if (filterableAuthor.contains(filterString) || filterableSongName.contains(filterString)) {
                    matchedItems.add(track);
                }
            }
            results.values = matchedItems;
            results.count = matchedItems.size();
            return results;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            // The displayed list becomes the match list, while status indexes stay tied to the
            // full list.
            mSongItemsFilteredList = (List<AudioTrack>) filterResults.values;
            SongSelectionAdapter.this.notifyDataSetChanged();
        }
    }
}
