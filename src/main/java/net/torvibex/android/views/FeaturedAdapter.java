package net.torvibex.android.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;

import net.torvibex.android.R;
import net.torvibex.android.cache.Cache;
import net.torvibex.android.models.Avatar;
import net.torvibex.android.models.Profile;

/**
 * Grid of featured profiles by user id. The id 0 (the caller puts it first) is the "add me" cell,
 * whose clicks go to the AddFeaturedListener; every other cell shows the cached profile's photo and
 * leaves its clicks to the grid's item click listener.
 */
public class FeaturedAdapter extends BaseAdapter {

    private static final int TYPE_ADD = 0;
    private static final int TYPE_PROFILE = 1;

    private ArrayList<Long> profileIds;
    private Context context;
    private AddFeaturedListener addFeaturedListener;

    public FeaturedAdapter(ArrayList<Long> profileIds, Context context) {
        this.profileIds = profileIds != null ? profileIds : new ArrayList<Long>();
        this.context = context;
    }

    @Override
    public int getCount() {
        return profileIds.size();
    }

    /**
     * The user id at this position, as a Long; 0 for the "add me" cell.
     */
    @Override
    public Object getItem(int position) {
        return profileIds.get(position);
    }

    @Override
    public long getItemId(int position) {
        return profileIds.get(position);
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return profileIds.get(position) == 0 ? TYPE_ADD : TYPE_PROFILE;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        if (getItemViewType(position) == TYPE_ADD) {
            View view = convertView != null ? convertView : inflater.inflate(R.layout.featured_add_item, parent, false);
            // The cell takes its own clicks, so the grid's item listener never sees slot 0.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (addFeaturedListener != null) {
                        addFeaturedListener.onClick();
                    }
                }
            });
            return view;
        }

        View view = convertView != null ? convertView : inflater.inflate(R.layout.featured_list_item, parent, false);
        ImageView photoImageView = view.findViewById(R.id.photo);
        // Profiles come from Cache by id; an uncached one shows the male placeholder.
        Profile profile = context != null ? Cache.getInstance(context).getProfile(profileIds.get(position)) : null;
        if (profile != null) {
            // Any gender other than "male" gets the female placeholder.
            int noPhoto = profile.getGender().equals("male") ? R.drawable.photo_male_rounded : R.drawable.photo_female_rounded;
            Avatar avatar = profile.getAvatar();
            Glide.with(context)
                    .load(avatar != null ? avatar.getPreview75() : null)
                    .apply(RequestOptions.circleCropTransform().placeholder(noPhoto).error(noPhoto))
                    .into(photoImageView);
        } else {
            photoImageView.setImageResource(R.drawable.photo_male_rounded);
        }
        return view;
    }

    public void setAddFeaturedListener(AddFeaturedListener listener) {
        addFeaturedListener = listener;
    }

    public interface AddFeaturedListener {
        void onClick();
    }
}
