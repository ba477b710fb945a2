/*
 * Shows Like entries in a RecyclerView with the mutuals_list_item row layout, newest first,
 * filling each row from the user's profile in the Cache. A SortedList keeps the entries ordered by
 * time, and its callback forwards each insert, remove and move to the RecyclerView, so add, remove
 * and clear need no separate notify call. The profile is looked up by user id when a row is bound.
 * Clicks and long clicks find the entry by adapter position and pass it to the ItemClickListener,
 * if one is set.
 */
package net.torvibex.android.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;

import net.torvibex.android.R;
import net.torvibex.android.cache.Cache;
import net.torvibex.android.models.Avatar;
import net.torvibex.android.models.Like;
import net.torvibex.android.models.Profile;

public class MutualsAdapter extends RecyclerView.Adapter<MutualsAdapter.ViewHolder> {

    /**
     * Ordered by the callback below, and that callback is the only path by which list changes
     * reach the RecyclerView.
     */
    private SortedList<Like> likes;
    private Context context;

    private ItemClickListener itemClickListener;

    public MutualsAdapter( ArrayList<Like> likes, Context context ) {
        this.likes = new SortedList<>(Like.class, new SortedList.Callback<Like>() {

            @Override
            public int compare( Like a, Like b ) {
                // Larger time first: comparing a at 300 with b at 500 gives 200, which is
                // positive, so a is placed after b.
                return (int) (b.getTime() - a.getTime());
            }

            @Override
            public boolean areContentsTheSame( Like oldItem, Like newItem ) {
                return oldItem.getUserId() == newItem.getUserId() && oldItem.getTime() == newItem.getTime();
            }

            @Override
            public boolean areItemsTheSame( Like item1, Like item2 ) {
                // User id plus time is the identity. A second entry equal on both is not added,
                // since its contents also match, and remove finds its target by these two values,
                // not by reference.
                return item1.getUserId() == item2.getUserId() && item1.getTime() == item2.getTime();
            }

            @Override
            public void onInserted( int position, int count ) {
                notifyItemInserted( position );
            }

            @Override
            public void onRemoved( int position, int count ) {
                notifyItemRangeRemoved( position, count );
            }

            @Override
            public void onMoved( int fromPosition, int toPosition ) {
                notifyItemMoved( fromPosition, toPosition );
            }

            @Override
            public void onChanged( int position, int count ) {
                // Pass
            }

        });

        // Copied into the SortedList and sorted there, so the caller's list is not shared. A null
        // or empty list leaves the adapter empty.
        if (likes != null && likes.size() > 0) {
            this.likes.addAll( likes );
        }

        // Needed at bind time for the Cache lookup, the Glide requests and the time formatting.
        this.context = context;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder( @NonNull ViewGroup parent, int viewType ) {
        View view = LayoutInflater.from( parent.getContext() ).inflate( R.layout.mutuals_list_item, parent, false );

        return new ViewHolder( view );
    }

    @Override
    public void onBindViewHolder( @NonNull ViewHolder holder, int position ) {
        Like like = this.likes.get( position );

        // Views are filled only when the profile is already in the cache. Otherwise the row shows
        // only the time, and nothing of the user a recycled holder showed before.
        Profile profile = Cache.getInstance( this.context ).getProfile( like.getUserId() );

        if (profile != null) {
            Avatar avatar = profile.getAvatar();
            // Only the exact string "male" picks the male drawable, and every other value picks
            // the female one. The drawable serves as both the loading and the error image.
            int placeholderID = profile.getGender().equals( "male" ) ? R.drawable.photo_male_rounded : R.drawable.photo_female_rounded;

            // Without an avatar, no image request is started for this row: it shows the placeholder.
            if (avatar != null) {
                // The request is bound to the image view, so a later load into the same reused
                // holder replaces it. The preview is cropped to a circle.
                Glide.with( this.context )
                        .load( avatar.getPreview75() )
                        .apply( RequestOptions
                                .circleCropTransform()
                                .placeholder( placeholderID )
                                .error( placeholderID ) )
                        .into( holder.photoImageView );
            } else {
                // The clear must come before setting the placeholder, or a request still pending
                // from an earlier bind could complete afterwards and replace it.
                Glide.with( this.context ).clear( holder.photoImageView );
                holder.photoImageView.setImageResource( placeholderID );
            }

            holder.nameTextView.setText( profile.getFormattedName() );

            // Both outcomes are set explicitly because a reused holder may still show another
            // user's state.
            holder.vipIcon.setVisibility(profile.isVip() ? View.VISIBLE : View.GONE);
            holder.onlineImageView.setVisibility(profile.isOnline() ? View.VISIBLE : View.GONE);

            holder.locationTextView.setText( profile.getFormattedLocation() );
        } else {
            // Same order as above: the pending image request is cancelled before the image is
            // emptied.
            Glide.with( this.context ).clear( holder.photoImageView );
            holder.photoImageView.setImageDrawable( null );
            holder.nameTextView.setText( null );
            holder.vipIcon.setVisibility( View.GONE );
            holder.onlineImageView.setVisibility( View.GONE );
            holder.locationTextView.setText( null );
        }

        // Outside the profile check, so the time is shown even while the profile is not cached.
        holder.timeTextView.setText( like.getFormattedTime( this.context ) );
    }

    /**
     * Adds a new {@link Like}.
     *
     * @param like
     *         Like
     */
    public void add( Like like ) {
        // Lands at its time-sorted position, and the callback already notifies the RecyclerView.
        this.likes.add( like );
    }

    /**
     * Removes a {@link Like}.
     *
     * @param like
     *         Like
     */
    public void remove( Like like ) {
        this.likes.remove( like );
    }

    /**
     * Clears {@link Like} list.
     */
    public void clear() {
        // Reported by the SortedList as one onRemoved range over all rows.
        this.likes.clear();
    }

    @Override
    public int getItemCount() {
        return this.likes.size();
    }

    /**
     * An inner class, so its click handlers can reach the adapter's likes and itemClickListener.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        private ImageView photoImageView;
        private TextView nameTextView;
        private ConstraintLayout vipIcon;
        private ImageView onlineImageView;
        private TextView locationTextView;
        private TextView timeTextView;

        ViewHolder( View view ) {
            super( view );

            // Found once when the row is inflated, and each bind just updates their content.
            this.photoImageView = view.findViewById( R.id.photo );
            this.nameTextView = view.findViewById( R.id.name );
            this.vipIcon = view.findViewById(R.id.vip_icon);
            this.onlineImageView = view.findViewById( R.id.online );
            this.locationTextView = view.findViewById( R.id.location );
            this.timeTextView = view.findViewById( R.id.time );

            view.setOnClickListener( new View.OnClickListener(){

                @Override
                public void onClick( View itemView ) {
                    int position = getAdapterPosition();

                    // NO_POSITION is returned while the row is being removed or awaits a layout
                    // update. Checking it keeps likes.get off a stale index and does nothing when
                    // no listener is set.
                    if (position != RecyclerView.NO_POSITION && itemClickListener != null) {
                        Like like =  likes.get( position );

                        itemClickListener.onItemClick( like );
                    }
                }

            });

            view.setOnLongClickListener( new View.OnLongClickListener(){

                @Override
                public boolean onLongClick( View itemView ) {
                    int position = getAdapterPosition();

                    if (position != RecyclerView.NO_POSITION && itemClickListener != null) {
                        Like like =  likes.get( position );

                        itemClickListener.onItemLongClick( like );
                    }

                    // true consumes the long press even when no listener is set, so no ordinary
                    // click fires after it.
                    return true;
                }

            });
        }
    }

    /**
     * Sets item click listener.
     *
     * @param itemClickListener
     *         Adapter item click listener
     */
    public void setItemClickListener( ItemClickListener itemClickListener ) {
        // The field is read when a row is tapped, so a listener set late still applies to rows
        // already bound. null turns delivery off.
        this.itemClickListener = itemClickListener;
    }

    public interface ItemClickListener {

        /**
         * On item click.
         *
         * @param like
         *         Clicked like
         */
        void onItemClick( Like like );

        /**
         * On item long click.
         *
         * @param like
         *         Long clicked like
         */
        void onItemLongClick( Like like );
    }
}
