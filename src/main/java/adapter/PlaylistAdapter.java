/*
 * Feeds a RecyclerView one single-line text row per entry of the list it was given, and sends each
 * tap straight to the player it was given instead of back to the caller. The list and the player
 * are held by reference, so rows show the list as it stands when they are bound.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.SimpleExoPlayer;

import java.util.List;

import model.VideoItem;

/**
 * Lists the player's videos by title; picking one moves the player to that item, from its start.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.Holder> {
    private final Context context;
    private final List<VideoItem> videoList;
    private final SimpleExoPlayer player;

    public PlaylistAdapter(Context context, List<VideoItem> videoList, SimpleExoPlayer player) {
        this.context = context;
        this.videoList = videoList;
        this.player = player;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView view = (TextView) LayoutInflater.from(context)
                .inflate(android.R.layout.simple_list_item_1, parent, false);
        // Overrides the inflated row's width so each row is only as wide as its title.
        // getLayoutParams is not null here, because inflating with a parent and attachToRoot false
        // still builds layout params for that parent.
        view.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(final Holder holder, int position) {
        holder.title.setText(videoList.get(position).title);
        holder.title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the holder's position when the tap happens rather than capturing position
                // at bind time, so a rebound row still seeks to the index it now shows; tapping
                // the third row calls seekTo(2, 0), the third item at 0 ms.
                player.seekTo(holder.getAdapterPosition(), 0);
            }
        });
    }

    // a single video played from a URI comes with no list
    @Override
    public int getItemCount() {
        // A null list gives zero rows instead of a NullPointerException.
        return videoList == null ? 0 : videoList.size();
    }

    /**
     * The inflated row is itself the TextView, so it serves both as the item view and as title.
     */
    static class Holder extends RecyclerView.ViewHolder {
        final TextView title;

        Holder(TextView title) {
            super(title);
            this.title = title;
        }
    }
}
