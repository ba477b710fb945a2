/*
 * Lists cities in a RecyclerView, sorted by name, and passes the tapped City to an
 * ItemClickListener. A SortedList keeps the order and forwards inserts, removals and moves as
 * adapter notifications. A city that has both a region and an area is shown with a search-result
 * layout that also fills in those two fields. Any other city uses a plain list layout.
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
import net.torvibex.android.models.City;

public class CitiesAdapter extends RecyclerView.Adapter<CitiesAdapter.ViewHolder> {

    private SortedList<City> cities;
    private ItemClickListener itemClickListener;
    /**
     * These are the two view types that getItemViewType returns; onCreateViewHolder maps each one
     * to its own layout.
     */
    private final int CITY_VIEW_TYPE = 1;
    private final int SEARCH_VIEW_TYPE = 2;

    public class ViewHolder extends RecyclerView.ViewHolder {

        private TextView nameTextView;
        private TextView areaTextView;
        private TextView regionTextView;

        /**
         * One holder class serves both layouts. A field whose view is absent from the inflated
         * layout is left null, and onBindViewHolder checks for that before setting text.
         */
        ViewHolder(View view) {
            super(view);

            nameTextView = view.findViewById(R.id.name);
            areaTextView = view.findViewById(R.id.area);
            regionTextView = view.findViewById(R.id.region);

            view.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view) {
                    int pos = getAdapterPosition();
                    if ((pos != RecyclerView.NO_POSITION) && (itemClickListener != null)) {
                        City city = cities.get(pos);
                        itemClickListener.onItemClick(city);
                    }
                }
            });
        }
    }

    public CitiesAdapter(ArrayList<City> cities) {
        this.cities = new SortedList<>(City.class, new SortedList.Callback<City>() {
            @Override
            public int compare(City city01, City city02) {
                // String.compareTo orders by character code with no locale rules, so upper-case
                // letters sort before lower-case ones: "Zeta" comes before "alpha".
                return city01.getName().compareTo(city02.getName());
            }

            @Override
            public void onChanged(int position, int count) {

            }

            @Override
            public boolean areContentsTheSame(City city01, City city02) {
                return (city01.getId() == city02.getId());
            }

            @Override
            public boolean areItemsTheSame(City city01, City city02) {
                // Cities are matched by id. SortedList finds an existing entry by name first and
                // then by this test, so add replaces an entry, and remove deletes one, only when
                // the given city has both the same name and the same id.
                return (city01.getId() == city02.getId());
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
        // A null or empty list leaves the adapter empty; addAll sorts the given cities in one
        // batch.
        if ((cities != null) && (cities.size() > 0)) {
            this.cities.addAll(cities);
        }
    }

    /**
     * A city with both region and area set gets SEARCH_VIEW_TYPE; if either one is null it gets
     * CITY_VIEW_TYPE.
     */
    public int getItemViewType(int position) {

        City city = null;
        if (this.cities != null) {
            city = this.cities.get(position);
            if ((city != null) && (city.getRegion() != null) && (city.getArea() != null)) {
                return SEARCH_VIEW_TYPE;
            }
        }
        return CITY_VIEW_TYPE;
    }

    public CitiesAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        int layoutId;
        if (viewType == SEARCH_VIEW_TYPE) {
            layoutId = R.layout.cities_search_item;
        }
        else {
            layoutId = R.layout.cities_list_item;
        }
        View view = LayoutInflater.from(parent.getContext())
                .inflate(layoutId, parent, false);
        return new ViewHolder(view);
    }

    public void onBindViewHolder(final ViewHolder holder, int position) {

        if (position != RecyclerView.NO_POSITION) {
            City city = cities.get(position);
            if (city != null) {
                // Each view is set only if the inflated layout contains it.
                if (holder.nameTextView != null) {
                    holder.nameTextView.setText(city.getName());
                }
                if (holder.areaTextView != null) {
                    holder.areaTextView.setText(city.getArea());
                }
                if (holder.regionTextView != null) {
                    holder.regionTextView.setText(city.getRegion());
                }
            }
        }
    }

    /**
     * Inserts the city at its alphabetical place and notifies the RecyclerView of the new row.
     */
    public void add(City city) {
        cities.add(city);
    }

    public void remove(City city) {
        cities.remove(city);
    }

    public int getItemCount() {
        return cities.size();
    }

    public interface ItemClickListener {
        void onItemClick(City city);
    }

    public void setItemClickListener(ItemClickListener listener) {
        itemClickListener = listener;
    }
}
