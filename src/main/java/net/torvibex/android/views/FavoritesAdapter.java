/*
 * Shows favorites in a RecyclerView, newest first, reusing the visits list row layout. The
 * constructor sorts the given list once, in place, and the adapter keeps that same list. Binding,
 * clicks and clear all index into it by adapter position. Each bound row looks up the favorite's
 * user in Cache for the photo, name, VIP mark, online mark and location, and takes the time from
 * the favorite itself. A tap on a row hands its Favorite to the listener, if one is set.
 */
package net.torvibex.android.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import net.torvibex.android.R;
import net.torvibex.android.cache.Cache;
import net.torvibex.android.models.Avatar;
import net.torvibex.android.models.Favorite;
import net.torvibex.android.models.Profile;

/**
 * Lists favorites newest first, in the rows of the visits list.
 */
public class FavoritesAdapter extends RecyclerView.Adapter<FavoritesAdapter.ViewHolder> {

    private ItemClickListener itemClickListener;
    /**
     * This is the caller's own list, not a copy, so the constructor's reordering and clear's
     * emptying both show in the caller's list.
     */
    private ArrayList<Favorite> favorites;
    private Context context;

    public FavoritesAdapter(ArrayList<Favorite> favorites, Context context) {
        super();
        this.favorites = favorites;
        Collections.sort(this.favorites, new Comparator<Favorite>() {
            @Override
            public int compare(Favorite o1, Favorite o2) {
                // The arguments are swapped to sort by time descending. With times 5 and 9,
                // Long.compare(9, 5) is positive, so the item at 9 comes first. Long.compare also
                // avoids the overflow a subtraction could hit.
                return Long.compare(o2.getTime(), o1.getTime());
            }
        });
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because the RecyclerView adds the row itself; the parent is passed
        // only so the layout's own parameters apply.
        View view = inflater.inflate(R.layout.visits_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Favorite favorite = this.favorites.get(position);
        // As in the visits list, a row whose profile is not cached is left unset.
        Profile profile = Cache.getInstance(this.context).getProfile(favorite.getUserId());
        if (profile != null) {
            Avatar avatar = profile.getAvatar();
            if (avatar != null) {
                // Any gender other than "male" gets the female placeholder, which is used both
                // while the image loads and when it fails.
                int noPhoto = profile.getGender().equals("male") ? R.drawable.photo_male_rounded : R.drawable.photo_female_rounded;
                Glide.with(this.context).load(avatar.getPreview75()).apply(RequestOptions.circleCropTransform().placeholder(noPhoto).error(noPhoto)).into(holder.photoImageView);
            }
            holder.nameTextView.setText(profile.getFormattedName());
            // GONE rather than INVISIBLE, so a hidden mark takes no space in the row.
            holder.vipIcon.setVisibility(profile.isVip() ? View.VISIBLE : View.GONE);
            holder.onlineImageView.setVisibility(profile.isOnline() ? View.VISIBLE : View.GONE);
            holder.locationTextView.setText(profile.getFormattedLocation());
            holder.timeTextView.setText(favorite.getFormattedTime(this.context));
        }
    }

    public void clear() {
        this.favorites.clear();
        // The whole list changed, so a full refresh is signalled rather than a ranged removal.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return this.favorites.size();
    }

    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public interface ItemClickListener {
        void onItemClick(Favorite favorite);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private final ImageView photoImageView;
        private final TextView nameTextView;
        private final View vipIcon;
        private final ImageView onlineImageView;
        private final TextView locationTextView;
        private final TextView timeTextView;

        ViewHolder(View view) {
            super(view);
            this.photoImageView = view.findViewById(R.id.photo);
            this.nameTextView = view.findViewById(R.id.name);
            this.vipIcon = view.findViewById(R.id.vip_icon);
            this.onlineImageView = view.findViewById(R.id.online);
            this.locationTextView = view.findViewById(R.id.location);
            this.timeTextView = view.findViewById(R.id.time);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time, so a row that moved since it was bound
                    // still reports its current favorite; NO_POSITION, while the row is being
                    // removed, is ignored.
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION && itemClickListener != null) {
                        itemClickListener.onItemClick(favorites.get(position));
                    }
                }
            });
        }
    }
}
