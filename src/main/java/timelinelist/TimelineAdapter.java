/*
 * Adapter for a customer's timeline. Each row shows an entry's time, its optional short text and
 * its main text, with every hit of the current filter marked. Rows open ActTimeLineEntryEdit with
 * the customer id and entry id, using request 9301 so the host can refresh on OK. setFilter only
 * stores the text, and the marks change at the next bind.
 */
package timelinelist;

import app.db.AppDatabaseHelper;
import app.db.DateFormatter;

import android.app.Activity;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import gmin.app.reservations.hr2.free.R;
import gmin.app.reservations.hr2.free.timeline.ActTimeLineEntryEdit;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * The rows of a customer's timeline: time, short text and text of each entry, with the filter
 * text marked. A tapped row opens the entry in ActTimeLineEntryEdit ("pi", "id"); the list
 * refreshes when the editor returns OK (request 9301, as for a new entry).
 */
public class TimelineAdapter extends RecyclerView.Adapter<TimelineAdapter.RowHolder> {

    private final Activity activity;
    private final ArrayList<TimelineItem> items;
    private final long personId;
    /**
     * Never null; setFilter turns null into "".
     */
    private String filter = "";

    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView date;
        final TextView extra2;
        final TextView info;

        RowHolder(View row) {
            super(row);
            date = row.findViewById(R.id.timeline_item_date);
            extra2 = row.findViewById(R.id.timeline_item_extra2);
            info = row.findViewById(R.id.timeline_item_info);
        }
    }

    public TimelineAdapter(Activity activity, AppDatabaseHelper dbHelper, ArrayList<TimelineItem> items, long personId) {
        this.activity = activity;
        this.items = items;
        this.personId = personId;
    }

    /** The raw filter text as typed (no LIKE escapes); its hits are marked in the rows. */
    public void setFilter(String filter) {
        // The marks do not change until rows are bound again.
        this.filter = filter == null ? "" : filter;
    }

    @NonNull
    @Override
    public RowHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(activity).inflate(R.layout.timeline_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RowHolder holder, int position) {
        final TimelineItem item = items.get(position);
        // An entry with no time shows the current moment.
        Calendar c = Calendar.getInstance();
        if (item.dt != null) {
            c.setTimeInMillis(item.dt);
        }
        holder.date.setText(DateFormatter.format(activity, c));
        holder.extra2.setText(mark(item.extra2));
        // The short-text line is hidden when empty, so rows without one take no extra space.
        holder.extra2.setVisibility(item.extra2 == null || item.extra2.isEmpty() ? View.GONE : View.VISIBLE);
        holder.info.setText(mark(item.info));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(activity, ActTimeLineEntryEdit.class);
                it.putExtra("pi", personId);
                it.putExtra("id", item.id);
                activity.startActivityForResult(it, 9301);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /** Marks every occurrence of the filter text, ignoring case. */
    private CharSequence mark(String text) {
        if (text == null) {
            return "";
        }
        // An empty filter would match at every index, so it returns the text unmarked.
        if (filter.isEmpty()) {
            return text;
        }
        SpannableString marked = new SpannableString(text);
        // Both sides are lowercased with Locale.ROOT, so matching ignores case in the same way
        // whatever the device language.
        String lower = text.toLowerCase(Locale.ROOT);
        String f = filter.toLowerCase(Locale.ROOT);
        int color = activity.getResources().getColor(R.color.timeline_filter_hit);
        // The search restarts after the end of each hit, so hits never overlap. For example, "aa"
        // in "aaaa" marks 0-2 and 2-4, and in "aaa" marks only 0-2.
        for (int i = lower.indexOf(f); i >= 0; i = lower.indexOf(f, i + f.length())) {
            marked.setSpan(new BackgroundColorSpan(color), i, i + f.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return marked;
    }
}
