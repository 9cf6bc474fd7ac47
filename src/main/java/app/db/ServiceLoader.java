/*
 * Parses each comma-separated entry, looks its service up in the table, and adds up minutes and
 * amounts as it goes. The item list is filled in code order and the total line is appended last.
 * For example, "3:2:12.5,7" gives service 3 twice at 12.5 (amount 25) and service 7 once at its
 * table price, followed by the total.
 */
package app.db;

import android.content.ContentValues;
import android.content.Context;

import java.util.ArrayList;

import gmin.app.reservations.hr2.free.R;

/**
 * Expands a reservation's service code "id:count:price,..." into display lines: one item per
 * service (key: the service name, with "count x " before it when count is above 1; value: its
 * duration and amount) and a last item with the key TOTAL_KEY and the value
 * "total duration/total amount". A price of -1 stands for the service's own price. Services no
 * longer in the table are left out; a code with no service gives an empty list.
 */
public class ServiceLoader {

    /**
     * A fixed marker string that cannot be mistaken for a service name, so callers can pick out
     * the total line by its key.
     */
    public static final String TOTAL_KEY = "S00R00U00N";

    public ArrayList<ServiceItem> loadItems(Context context, AppDatabaseHelper db, String serviceCode) {
        ArrayList<ServiceItem> items = new ArrayList<>();
        if (serviceCode == null) {
            return items;
        }
        int totalMinutes = 0;
        double totalAmount = 0;
        // Fields after the third are ignored, and an empty code yields one empty entry that fails
        // to parse and is skipped.
        for (String entry : serviceCode.split(",")) {
            String[] fields = entry.split(":");
            long id;
            int count = 1;
            double price = -1;
            try {
                // A missing count defaults to 1 and a missing price to -1, so "7" means one unit
                // of service 7 at its table price.
                id = Long.parseLong(fields[0].trim());
                if (fields.length > 1) {
                    count = Integer.parseInt(fields[1].trim());
                }
                if (fields.length > 2) {
                    price = Double.parseDouble(fields[2].trim());
                }
            } catch (NumberFormatException e) {
                // An entry with an unparsable id, count or price is dropped entirely and adds
                // nothing to the totals.
                continue;
            }
            ContentValues service = ServiceDao.getService(id, context, db);
            if (service == null) {
                continue;
            }
            // Only the exact value -1 selects the table price; any other price, 0 included, is
            // kept as given. A service with no price column counts as 0.
            if (price == -1) {
                Double tablePrice = service.getAsDouble(context.getString(R.string.service_price));
                price = tablePrice == null ? 0 : tablePrice;
            }
            Integer duration = service.getAsInteger(context.getString(R.string.service_duration_min));
            // Duration and amount both scale with count. For example, a 30-minute service taken 2
            // times gives 60 minutes.
            int minutes = count * (duration == null ? 0 : duration);
            double amount = count * price;
            totalMinutes += minutes;
            totalAmount += amount;

            String name = service.getAsString(context.getString(R.string.service_name));
            items.add(new ServiceItem((count > 1 ? count + " x " : "") + name,
                    DateFormatter.formatDuration(context, minutes) + "  " + formatAmount(amount)));
        }
        // The total line is added only when at least one service resolved, so an input with no
        // valid service returns an empty list instead of a lone total.
        if (!items.isEmpty()) {
            items.add(new ServiceItem(TOTAL_KEY,
                    DateFormatter.formatDuration(context, totalMinutes) + "/" + formatAmount(totalAmount)));
        }
        return items;
    }

    /** Whole amounts without decimals ("25"), others with two ("12.50"), as the service screens show them. */
    static String formatAmount(double amount) {
        // A zero remainder selects no decimals. For example, 25.0 gives "25" and 12.5 gives
        // "12.50". String.format uses the default locale, so the decimal separator follows it.
        return String.format(amount % 1 == 0 ? "%.0f" : "%.2f", amount);
    }
}
