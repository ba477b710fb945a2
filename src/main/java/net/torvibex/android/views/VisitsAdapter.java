/*
 * Keeps a list of visits ordered newest first and shows each one as a RecyclerView row. Changes to
 * the list go through a SortedList whose callback turns them into adapter notifications, so add,
 * remove and clear refresh the rows without further calls. Binding a row looks up the visitor's
 * profile in Cache by user id and loads the avatar with Glide, falling back to a gender-based
 * image. Each row's click handler reads the visit at the holder's current position and hands it to
 * the registered listener.
 */
package net.torvibex.android.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;

import net.torvibex.android.R;
import net.torvibex.android.cache.Cache;
import net.torvibex.android.models.Avatar;
import net.torvibex.android.models.Profile;
import net.torvibex.android.models.Visit;

public class VisitsAdapter extends RecyclerView.Adapter<VisitsAdapter.ViewHolder> {

    private ItemClickListener itemClickListener;
    /**
     * The adapter's only data: an index here is an adapter position, used by both onBindViewHolder
     * and the click handler.
     */
    private SortedList<Visit> visits;
    private Context context;

    public VisitsAdapter(ArrayList<Visit> visits, Context context) {
        super();
        this.visits = new SortedList<>(Visit.class, new SortedList.Callback<Visit>() {

            @Override
            public int compare(Visit o1, Visit o2) {
                // Sorts by time, descending: if o1 has time 100 and o2 has time 200, the result is
                // 100, which is positive, so o1 sorts after o2 and the newest visit comes first.
                return (int)(o2.getTime() - o1.getTime());
            }

            @Override
            public void onInserted(int position, int count) {
                notifyItemInserted(position);
            }

            @Override
            public void onRemoved(int position, int count) {
                notifyItemRangeRemoved(position, count);
            }

            @Override
            public void onMoved(int fromPosition, int toPosition) {
                notifyItemMoved(fromPosition, toPosition);
            }

            @Override
            public void onChanged(int position, int count) {

            }

            @Override
            public boolean areContentsTheSame(Visit oldItem, Visit newItem) {
                return (oldItem.getUserId() == newItem.getUserId()) && (oldItem.getTime() == newItem.getTime());
            }

            @Override
            public boolean areItemsTheSame(Visit item1, Visit item2) {
                // Two visits count as one item only when both user id and time match, so visits by
                // the same user at different times stay separate rows.
                return (item1.getUserId() == item2.getUserId()) && (item1.getTime() == item2.getTime());
            }
        });
        // Null or empty input leaves the list empty.
        if(visits != null && visits.size() > 0) this.visits.addAll(visits);
        this.context = context;
    }

    @Override
    public VisitsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.visits_list_item, parent, false);
        return new VisitsAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(VisitsAdapter.ViewHolder holder, int position) {
        // Skips binding when the position is invalid.
        if(position == RecyclerView.NO_POSITION) return;
        Visit visit = this.visits.get(position);
        // Profile data comes from Cache by user id. When it isn't cached, the row shows only the
        // time, and nothing of the user a recycled holder showed before.
        Profile profile = Cache.getInstance(this.context).getProfile(visit.getUserId());
        if(profile != null) {
            Avatar avatar = profile.getAvatar();
            // Any gender value other than "male" gets the female fallback image. getGender must
            // not return null, because equals is called on its result.
            int noPhoto = profile.getGender().equals("male") ? R.drawable.photo_male_rounded : R.drawable.photo_female_rounded;
            if(avatar != null) {
                // The fallback image shows while the preview loads and stays if the load fails.
                Glide.with(this.context).load(avatar.getPreview75()).apply(RequestOptions.circleCropTransform().placeholder(noPhoto).error(noPhoto)).into(holder.photoImageView);
            } else {
                // Clearing cancels any Glide load still pending for a recycled view, so it can't
                // replace the fallback image later.
                Glide.with(this.context).clear(holder.photoImageView);
                holder.photoImageView.setImageResource(noPhoto);
            }
            holder.nameTextView.setText(profile.getFormattedName());
            holder.vipIcon.setVisibility(profile.isVip() ? View.VISIBLE : View.GONE);
            holder.onlineImageView.setVisibility(profile.isOnline() ? View.VISIBLE : View.GONE);
            holder.locationTextView.setText(profile.getFormattedLocation());
        } else {
            Glide.with(this.context).clear(holder.photoImageView);
            holder.photoImageView.setImageDrawable(null);
            holder.nameTextView.setText(null);
            holder.vipIcon.setVisibility(View.GONE);
            holder.onlineImageView.setVisibility(View.GONE);
            holder.locationTextView.setText(null);
        }
        holder.timeTextView.setText(visit.getFormattedTime(this.context));
    }

    /**
     * Visits are placed by time rather than appended, and the SortedList callback notifies the
     * RecyclerView of the change.
     */
    public void add(Visit visit) {
        visits.add(visit);
    }

    public void remove(Visit visit) {
        this.visits.remove(visit);
    }

    public void clear() {
        this.visits.clear();
    }

    @Override
    public int getItemCount() {
        return this.visits.size();
    }

    /**
     * Passing null turns row clicks off, because the click handler checks for a listener first.
     */
    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public interface ItemClickListener {
        void onItemClick(Visit visit);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private final ImageView photoImageView;
        private final TextView nameTextView;
        private final ConstraintLayout vipIcon;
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
                    // getAdapterPosition gives the holder's position now, which can differ from
                    // the position it was bound at after moves. During a removal it returns
                    // NO_POSITION, and the click is then ignored.
                    int position = getAdapterPosition();
                    if(position != RecyclerView.NO_POSITION && itemClickListener != null) {
                        Visit visit = visits.get(position);
                        itemClickListener.onItemClick(visit);
                    }
                }
            });
        }
    }
}
