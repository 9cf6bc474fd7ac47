/*
 * Shows customer summary lines in a filterable list. The constructor copies the given lines into
 * allItems, the full set, and filteredItems, the shown set. The Filter matches lines against typed
 * text on a background thread and swaps filteredItems on the UI thread, while getCount, getItem
 * and getView read only from filteredItems. The count is cached in itemCount and refreshed only in
 * notifyDataSetChanged. When a result string is chosen, the filter looks up its id in the
 * CustomerNameMap and passes it to selectId.
 */
package app.db;

import gmin.app.reservations.hr2.free.R;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;

public class SearchableListAdapter extends ArrayAdapter implements Filterable {

    private ArrayList allItems;
    private ArrayList filteredItems;
    /**
     * Starts at 0 and changes only in notifyDataSetChanged, so the adapter reports no rows until
     * that method runs at least once.
     */
    private int itemCount = 0;
    CustomerNameMap idNames;


    public SearchableListAdapter(Context context, int resource, String[] items, CustomerNameMap names) {
        super(context, R.layout.searchable_list_item, items);
        this.idNames = names;
        filteredItems = new ArrayList();
        allItems = new ArrayList();
        for (int i = 0; i < items.length; i++) {
            filteredItems.add(items[i]);
            allItems.add(items[i]);
        }

    }

    public String getItem(int position) {
        // Out-of-range positions yield an empty string rather than an exception, which covers a
        // cached count briefly larger than the filtered list.
        if (!filteredItems.isEmpty() && position < filteredItems.size()) {
            return (String) filteredItems.get(position);
        }
        return "";
    }

    public int getCount() {
        return itemCount;
    }

    public Filter getFilter() {
        Filter filter = new Filter() {

            // Searches the name map for the first id whose name equals the chosen value after
            // trimming both, calls selectId with that id, and returns the value unchanged; if
            // nothing matches, no id is selected.
            public String convertResultToString(Object value) {
                //This method is responsible for converting value that is selected from list
                //to string to be displayed; the matching id is selected in the name map
                Iterator<Long> it = idNames.keySet().iterator();
                String key;
                Long idKey;
                while(it.hasNext()) {
                    idKey = it.next();
                    key = idNames.get(idKey);
                    if(key.trim().equals(value.toString().trim())){
                        idNames.selectId(idKey);
                        break;
                    }
                }
                return (String) value;
            }

            protected FilterResults performFiltering(CharSequence constraint) {
                // NOTE: this function is *always* called from a background thread, and
                // not the UI thread.
                FilterResults results = new FilterResults();
                // A null constraint leaves results empty with a null values field, so
                // publishResults keeps the current filtered list.
                if (constraint != null) {
                    // Iterates over a shallow copy of the full list, which is shared with the UI
                    // thread.
                    ArrayList tmpAllItems = (ArrayList) allItems.clone();
                    ArrayList tmpItems = new ArrayList();

                    String pattern = constraint.toString().toLowerCase();
                    if (!pattern.isEmpty()) {
                        pattern = ".*" + pattern.toLowerCase() + ".*";
                    } else {
                        pattern = ".*";
                    }
                    pattern = pattern.toLowerCase();
                    for (int i = 0; i < tmpAllItems.size(); i++) {
                        // Case-insensitive substring match: a constraint "Ab" keeps a line
                        // containing "xaBy", and an empty constraint keeps every line.
                        if (((String) tmpAllItems.get(i)).toLowerCase().contains(constraint.toString().toLowerCase())) {
                            tmpItems.add((String) tmpAllItems.get(i));
                        }
                    }
                    results.values = tmpItems;
                    results.count = tmpItems.size();
                }
                return results;
            }

            // Runs on the UI thread, so the shown list is only replaced here.
            protected void publishResults(CharSequence constraint, FilterResults results) {
                if (results != null && results.values != null) {
                    filteredItems = (ArrayList) results.values;
                    // Refreshing here sets itemCount to 0 before the invalidation below, so the
                    // count no longer reports rows that the emptied list does not hold.
                    if (filteredItems.size() == 0) {
                        notifyDataSetChanged();
                    }
                }
                if (results != null && results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
        return filter;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        String item = getItem(position);

        // Reuses a recycled row view when one is given and inflates a new one only when it is not.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.searchable_list_item, parent, false);
        }

        TextView textView = convertView.findViewById(R.id.textView);

        if (textView != null) {
            textView.setText(item);
        }
        return convertView;
    }

    @Override
    public void notifyDataSetChanged() {
        // Syncing the cached count with the filtered list before notifying makes getCount match
        // what getItem can return.
        itemCount = filteredItems.size();
        super.notifyDataSetChanged();
    }
}
