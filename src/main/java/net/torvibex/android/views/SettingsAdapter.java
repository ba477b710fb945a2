/*
 * Shows the settings menu as a RecyclerView of title rows. Rows are inflated from
 * settings_list_item and bound by position to their SettingsItem title. A tap reports only the
 * adapter position to the listener, so the list order and the caller's mapping from position to
 * screen must stay in step.
 */
package net.torvibex.android.views;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import net.torvibex.android.R;

/**
 * Lists the settings menu rows in the order given. A click reports the row's position, which the
 * caller maps to its screen.
 */
public class SettingsAdapter extends RecyclerView.Adapter<SettingsAdapter.ViewHolder> {

    /**
     * Kept as given, not copied; positions reported to the listener index into this list.
     */
    private ArrayList<SettingsItem> items;
    private ItemClickListener itemClickListener;

    public SettingsAdapter(ArrayList<SettingsItem> items) {
        // A null list leaves the menu empty.
        this.items = items != null ? items : new ArrayList<SettingsItem>();
    }

    @Override
    public SettingsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.settings_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SettingsAdapter.ViewHolder holder, int position) {
        // NO_POSITION is checked before indexing because a negative index would throw.
        if (position != RecyclerView.NO_POSITION) {
            holder.titleTextView.setText(items.get(position).getTitle());
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setItemClickListener(ItemClickListener listener) {
        // Can be set or replaced at any time: rows read this field on each click, so rows that are
        // already bound use the new listener.
        itemClickListener = listener;
    }

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private final TextView titleTextView;

        ViewHolder(View view) {
            super(view);
            titleTextView = view.findViewById(R.id.title);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // NO_POSITION while the row is being removed or rebound; such clicks are
                    // ignored.
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION && itemClickListener != null) {
                        itemClickListener.onItemClick(position);
                    }
                }
            });
        }
    }
}
