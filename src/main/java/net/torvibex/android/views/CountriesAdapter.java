/*
 * Lists countries by name in a RecyclerView, ordered by ascending id, and passes the tapped
 * Country to an ItemClickListener. A SortedList holds the countries and forwards each insert,
 * removal and move to the adapter as a notification, so add and remove update the screen directly.
 */
package net.torvibex.android.views;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;

import java.util.ArrayList;

import net.torvibex.android.R;
import net.torvibex.android.models.Country;

public class CountriesAdapter extends RecyclerView.Adapter<CountriesAdapter.ViewHolder> {

    private SortedList<Country> countries;
    private ItemClickListener itemClickListener;

    public class ViewHolder extends RecyclerView.ViewHolder {

        private TextView nameTextView;

        ViewHolder(View view) {
            super(view);

            nameTextView = view.findViewById(R.id.name);

            view.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view) {
                    // A tap is ignored when the row's position is not known, for example while it
                    // is being removed, and also when no listener is set.
                    int pos = getAdapterPosition();
                    if ((pos != RecyclerView.NO_POSITION) && (itemClickListener != null)) {
                        Country country = countries.get(pos);
                        itemClickListener.onItemClick(country);
                    }
                }
            });
        }
    }

    public CountriesAdapter(ArrayList<Country> countries) {
        this.countries = new SortedList<>(Country.class, new SortedList.Callback<Country>() {
            @Override
            public int compare(Country country0, Country country1) {
                // Countries are ordered by id, not by name: ids 7 and 3 give 4, so the country
                // with id 3 comes first.
                return (int)(country0.getId() - country1.getId());
            }

            @Override
            public void onChanged(int position, int count) {

            }

            @Override
            public boolean areContentsTheSame(Country country0, Country country1) {
                return (country0.getId() == country1.getId());
            }

            @Override
            public boolean areItemsTheSame(Country country0, Country country1) {
                // Because the order and the match both use id, adding a country whose id is
                // already present replaces that entry, and remove finds an entry by id alone.
                return (country0.getId() == country1.getId());
            }

            @Override
            public void onInserted(int position, int count) {
                notifyItemInserted(position);
            }

            @Override
            public void onRemoved(int position, int count) {
                notifyItemRemoved(position);
            }

            @Override
            public void onMoved(int fromPosition, int toPosition) {
                notifyItemMoved(fromPosition, toPosition);
            }
        });
        // A null or empty list leaves the adapter empty; addAll sorts the given countries in one
        // batch.
        if ((countries != null) && (countries.size() > 0)) {
            this.countries.addAll(countries);
        }
    }

    public CountriesAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.countries_list_item, parent, false);
        return new ViewHolder(view);
    }

    public void onBindViewHolder(final ViewHolder holder, int position) {

        if (position != RecyclerView.NO_POSITION) {
            // When the country is null the row keeps its previous text.
            Country country = countries.get(position);
            if (country != null) {
                holder.nameTextView.setText(country.getName());
            }
        }
    }

    /**
     * Inserts the country at its id's place, or replaces the entry that has the same id.
     */
    public void add(Country country) {
        countries.add(country);
    }

    public void remove(Country country) {
        countries.remove(country);
    }

    public int getItemCount() {
        return countries.size();
    }

    public interface ItemClickListener {
        void onItemClick(Country country);
    }

    public void setItemClickListener(ItemClickListener listener) {
        itemClickListener = listener;
    }
}
