package app.db;

import java.util.ArrayList;

import common.SelectedService;

/**
 * Parses the id lists stored in text columns and extras.
 */
public class IdListParser {

    /**
     * Parses a comma-separated id list such as "12,15". Entries that are not whole numbers are
     * skipped, so null, "" or "?" give an empty list.
     */
    public static ArrayList<Long> parseIds(String idList) {
        ArrayList<Long> ids = new ArrayList<>();
        if (idList == null) {
            return ids;
        }
        for (String part : idList.split(",")) {
            try {
                ids.add(Long.parseLong(part.trim()));
            } catch (NumberFormatException ignored) {
            }
        }
        return ids;
    }

    /**
     * Parses a service code "id:count:price,..." (for example "4:1:25.0,9:1:-1.0") into the
     * selected services, in order. The duration is left 0 and a missing price is -1 (the
     * service's own price). Entries without a numeric id are skipped.
     */
    public static ArrayList<SelectedService> parseServices(String serviceCode) {
        ArrayList<SelectedService> services = new ArrayList<>();
        if (serviceCode == null) {
            return services;
        }
        for (String entry : serviceCode.split(",")) {
            String[] fields = entry.split(":");
            try {
                long id = Long.parseLong(fields[0].trim());
                double price = fields.length > 2 ? Double.parseDouble(fields[2].trim()) : -1;
                services.add(new SelectedService(id, 0, price));
            } catch (NumberFormatException ignored) {
            }
        }
        return services;
    }

    /** True when appointments are stored (the new-appointment placeholder row 0 not counted). */
    public static boolean hasItems(android.content.Context context, AppDatabaseHelper db) {
        return android.database.DatabaseUtils.queryNumEntries(db.getReadableDatabase(),
                context.getString(gmin.app.reservations.hr2.free.R.string.tbl_appointments), "_id > ?", new String[]{"0"}) > 0;
    }
}
