package net.torvibex.android.views;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import net.torvibex.android.R;
import net.torvibex.android.models.Language;

/**
 * Lists languages in the order given, each with a check box. Checking a row marks its Language as
 * selected, so the selection survives rows being recycled.
 */
public class LanguagesAdapter extends RecyclerView.Adapter<LanguagesAdapter.ViewHolder> {

    private ArrayList<Language> languages;

    public LanguagesAdapter(ArrayList<Language> languages) {
        // A null list leaves the adapter empty.
        this.languages = languages != null ? languages : new ArrayList<Language>();
    }

    @Override
    public LanguagesAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.languages_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(LanguagesAdapter.ViewHolder holder, int position) {
        if (position == RecyclerView.NO_POSITION) return;
        Language language = languages.get(position);
        holder.nameCheckBox.setText(language.getName());
        // The holder already has its new position here, so the listener that this call may fire
        // writes the same value back to this language.
        holder.nameCheckBox.setChecked(language.isSelected());
    }

    @Override
    public int getItemCount() {
        return languages.size();
    }

    /**
     * Ids of the checked languages in list order; an empty array when none is checked.
     */
    public int[] getSelectedLanguages() {
        ArrayList<Integer> selected = new ArrayList<>();
        for (Language language : languages) {
            if (language.isSelected()) {
                selected.add(language.getId());
            }
        }

        int[] ids = new int[selected.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = selected.get(i);
        }
        return ids;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private final CheckBox nameCheckBox;

        ViewHolder(View view) {
            super(view);
            nameCheckBox = view.findViewById(R.id.name);
            nameCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        languages.get(position).setSelected(isChecked);
                    }
                }
            });
        }
    }
}
