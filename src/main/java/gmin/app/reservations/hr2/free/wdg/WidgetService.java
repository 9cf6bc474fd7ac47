/*
 * Fills every placed widget with one text: today's date, the number of today's appointments and
 * the start of the next one still to come. refresh does the whole job and is static, so it can
 * also run outside update broadcasts. It reads today's rows through IdListParser.queryDay and
 * closes the cursor and database before building the views.
 */
package gmin.app.reservations.hr2.free.wdg;

import app.db.AppDatabaseHelper;
import app.db.DateFormatter;
import app.db.IdListParser;

import gmin.app.reservations.hr2.free.CsAppMl21Activity;
import gmin.app.reservations.hr2.free.R;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.RemoteViews;

import java.util.Calendar;

/**
 * The app's home-screen widget: today's date, the number of today's appointments and the time of
 * the next one. A tap opens the main screen.
 */
public class WidgetService extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        refresh(context);
    }

    /** Redraws every placed instance of the widget. */
    public static void refresh(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int[] ids = manager.getAppWidgetIds(new ComponentName(context, WidgetService.class));
        // With no placed widgets there is nothing to draw, so the database is never opened.
        if (ids.length == 0)
            return;

        Calendar now = Calendar.getInstance();
        AppDatabaseHelper db = new AppDatabaseHelper(context);
        Cursor cursor = IdListParser.queryDay(context, db,
                new String[]{context.getString(R.string.appointment_hour), context.getString(R.string.appointment_minute)},
                now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
        // Minutes since midnight: at 14:30 this is 870, so a row at 15:00 (900) counts as
        // upcoming, and so does one at exactly 14:30.
        int nowMinutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        String next = "";
        while (cursor.moveToNext()) {
            // next holds the first row in cursor order that starts now or later; once it is set,
            // later rows are ignored.
            if (next.isEmpty() && cursor.getInt(0) * 60 + cursor.getInt(1) >= nowMinutes)
                next = DateFormatter.formatStartTime(context, cursor.getInt(0), cursor.getInt(1));
        }
        String text = DateFormatter.formatDate(context, now) + "\n"
                + context.getString(R.string.widget_count, cursor.getCount())
                + (next.isEmpty() ? "" : "\n" + context.getString(R.string.widget_next, next));
        cursor.close();
        db.close();

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_today);
        views.setTextViewText(R.id.widget_text, text);
        // Android 12 and later require a mutability flag on PendingIntents; the tap only starts
        // the main screen.
        views.setOnClickPendingIntent(R.id.widget_text, PendingIntent.getActivity(context, 0,
                new Intent(context, CsAppMl21Activity.class), PendingIntent.FLAG_IMMUTABLE));
        manager.updateAppWidget(ids, views);
    }
}
