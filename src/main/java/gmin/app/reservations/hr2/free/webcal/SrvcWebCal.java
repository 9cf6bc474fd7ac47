/*
 * Uploads every stored appointment, as one iCalendar text, to the address saved by ActWebCal.
 * startSync carries a change kind to onStartCommand. onStartCommand runs sync on a worker thread
 * and then stops itself on the main thread. sync reads the address and gets the text from
 * buildCalendar, which formats times with stamp and escapes text with text. It PUTs the text to
 * the address plus the kind and ".ics". Only a 2xx answer leads to ChangeNotifier.clearChange. Any
 * failure returns false and leaves the change in place.
 */
package gmin.app.reservations.hr2.free.webcal;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Locale;

import app.db.AppDatabaseHelper;
import app.db.ChangeNotifier;
import app.db.SettingsManager;
import gmin.app.reservations.hr2.free.R;

/**
 * Publishes the appointments to the web calendar: an iCalendar file sent (HTTP PUT) to the address
 * in the settings, named after the pending change it answers ("GDC.ics" / "GDG.ics"). A sync that
 * the server accepts clears that pending change; a failed one leaves it for the next time the
 * network returns.
 */
public class SrvcWebCal extends Service {

    /**
     * Intent extra holding the change kind. It becomes the uploaded file's base name and the key
     * given to clearChange.
     */
    static final String EXTRA_KIND = "kind";

    public static void startSync(Context context, String kind) {
        Intent intent = new Intent(context, SrvcWebCal.class);
        intent.putExtra(EXTRA_KIND, kind);
        context.startService(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // A start with no intent or no kind has nothing to send, so the start is dropped at once.
        final String kind = intent == null ? null : intent.getStringExtra(EXTRA_KIND);
        if (kind == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        final Context context = getApplicationContext();
        final Handler main = new Handler(Looper.getMainLooper());
        // The HTTP call runs off the main thread, where Android forbids network access.
        // stopSelf(startId) stops the service only if no later start has arrived, so overlapping
        // syncs each finish before it goes.
        new Thread(new Runnable() {
            @Override
            public void run() {
                sync(context, kind);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        stopSelf(startId);
                    }
                });
            }
        }).start();
        // Not sticky: a service killed mid-upload is not restarted, and the pending change stays
        // for a later sync.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Sends the calendar for kind and clears its pending change when the server took it. */
    static boolean sync(Context context, String kind) {
        // Taken before the database is read and passed to clearChange with the kind.
        long started = System.currentTimeMillis();
        String address = SettingsManager.getSettingValue(context, context.getString(R.string.db_sett_webcal_url));
        if (address == null || address.trim().isEmpty()) {
            return false;
        }
        address = address.trim();
        // The file name is appended to the address, so an address without a trailing slash gets
        // one. Kind GDC then becomes ".../GDC.ics" rather than being glued onto the last path
        // segment.
        if (!address.endsWith("/")) {
            address = address + "/";
        }
        HttpURLConnection connection = null;
        try {
            byte[] body = buildCalendar(context).getBytes(StandardCharsets.UTF_8);
            connection = (HttpURLConnection) new URL(address + kind + ".ics").openConnection();
            connection.setRequestMethod("PUT");
            connection.setDoOutput(true);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("Content-Type", "text/calendar; charset=utf-8");
            // The body's byte length is known in advance, so it is streamed with a fixed
            // Content-Length instead of being buffered or sent in chunks.
            connection.setFixedLengthStreamingMode(body.length);
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();
            int code = connection.getResponseCode();
            // Only codes 200 to 299 count as accepted. A redirect or an error keeps the change
            // pending.
            if (code < 200 || code >= 300) {
                return false;
            }
        } catch (Exception e) {
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Reached only after a 2xx answer. An early return inside try still runs the finally, but
        // skips this line.
        new ChangeNotifier().clearChange(context, kind, started);
        return true;
    }

    /** The placed appointments as an iCalendar text, each with a reminder at the set lead. */
    static String buildCalendar(Context context) {
        // Reminder lead in minutes, taken from the notify setting and inserted as written into
        // each alarm.
        String lead = SettingsManager.getSettingValue(context, context.getString(R.string.db_sett_notify));
        StringBuilder ics = new StringBuilder();
        // Every line ends in CRLF, as the iCalendar format requires.
        ics.append("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//")
                .append(context.getPackageName()).append("//EN\r\n");
        AppDatabaseHelper helper = new AppDatabaseHelper(context);
        SQLiteDatabase db = helper.getReadableDatabase();
        String[] columns = {"_id", context.getString(R.string.key_year), context.getString(R.string.key_month),
                context.getString(R.string.key_day), context.getString(R.string.key_starthour),
                context.getString(R.string.key_startminute), context.getString(R.string.key_endhour),
                context.getString(R.string.key_endminute), context.getString(R.string.key_title),
                context.getString(R.string.key_description)};
        // Both bounds are 0, so rows whose _id is above 0 and whose year is 0 or more are
        // exported, in no stated order.
        Cursor c = db.query(context.getString(R.string.tbl_appointments), columns,
                "_id > ? AND " + columns[1] + " >= ?", new String[]{"0", "0"}, null, null, null);
        while (c.moveToNext()) {
            int year = c.getInt(1), month = c.getInt(2), day = c.getInt(3);
            // The UID pairs the row id with the package name, so each appointment keeps the same
            // identity across uploads. Start and end share the row's day and differ only in hour
            // and minute.
            ics.append("BEGIN:VEVENT\r\n")
                    .append("UID:").append(c.getLong(0)).append('@').append(context.getPackageName()).append("\r\n")
                    .append("DTSTART:").append(stamp(year, month, day, c.getInt(4), c.getInt(5))).append("\r\n")
                    .append("DTEND:").append(stamp(year, month, day, c.getInt(6), c.getInt(7))).append("\r\n")
                    .append("SUMMARY:").append(text(c.getString(8))).append("\r\n")
                    .append("DESCRIPTION:").append(text(c.getString(9))).append("\r\n");
            // With a lead of "15" the alarm reads TRIGGER:-PT15M, a display alarm 15 minutes
            // before the start. An empty or missing setting adds no alarm.
            if (lead != null && !lead.trim().isEmpty()) {
                ics.append("BEGIN:VALARM\r\nACTION:DISPLAY\r\nTRIGGER:-PT").append(lead.trim())
                        .append("M\r\nEND:VALARM\r\n");
            }
            ics.append("END:VEVENT\r\n");
        }
        c.close();
        helper.close();
        ics.append("END:VCALENDAR\r\n");
        return ics.toString();
    }

    /** Local date-time of the day (month 0-based) plus hour:minute; hour 24 is the next midnight. */
    private static String stamp(int year, int month, int day, int hour, int minute) {
        // clear() drops the current time-of-day, so the calendar starts at midnight of the given
        // day. The minutes are then added with carry. For example, 9:30 adds 570 minutes and
        // prints T093000, while hour 24 adds 1440 and rolls to 0000 on the next day. %tm prints
        // the month 1-based, so stored month 0 appears as 01.
        Calendar time = Calendar.getInstance();
        time.clear();
        time.set(year, month, day);
        time.add(Calendar.MINUTE, hour * 60 + minute);
        return String.format(Locale.US, "%1$tY%1$tm%1$tdT%1$tH%1$tM00", time);
    }

    private static String text(String s) {
        if (s == null) {
            return "";
        }
        // The backslash is escaped first so the backslashes added for ';', ',' and newline are not
        // doubled. For example, "a,b;c" becomes "a\,b\;c", a newline becomes the two characters
        // \n, and null becomes an empty value.
        return s.replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,").replace("\n", "\\n");
    }
}
