/*
 * Feeds a dropdown of strings whose suggestions are filtered by a case-insensitive substring
 * match. The Filter reads the items snapshot on a worker thread, and publishResults replaces the
 * adapter's shown contents with the matches. updateItems swaps the snapshot, which takes effect on
 * the next filter run.
 */
package com.Pririro.FC_App;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;

public class CustomArrayAdapter extends ArrayAdapter<String> {
    // Replaced as a whole by updateItems and never changed in place, so a filter run on the
    // filter worker thread keeps iterating the list it started with
    private volatile List<String> items;

    public CustomArrayAdapter(Context context, int resource, List<String> items) {
        super(context, resource, items);
        this.items = new ArrayList<>(items);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                List<String> suggestions = new ArrayList<>();

                if (constraint == null || constraint.length() == 0) {
                    suggestions.addAll(items);
                } else {
                    // Only the typed pattern is trimmed and lower-cased; items are lower-cased but
                    // not trimmed, e.g. " CO" becomes "co" and matches both "Cola" and "Taco".
                    String filterPattern = constraint.toString().toLowerCase().trim();
                    for (String item : items) {
                        if (item.toLowerCase().contains(filterPattern)) {
                            suggestions.add(item);
                        }
                    }
                }

                results.values = suggestions;
                results.count = suggestions.size();
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Clearing before adding makes the shown list exactly the last result; an empty
                // result leaves the dropdown with no rows.
                clear();
                addAll((List<String>) results.values);
                notifyDataSetChanged();
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                // Picking a suggestion puts the string itself into the text field.
                return resultValue.toString();
            }
        };
    }

    // Replace the items used for filtering
    public void updateItems(List<String> newItems) {
        items = new ArrayList<>(newItems);
        notifyDataSetChanged();
    }
}
