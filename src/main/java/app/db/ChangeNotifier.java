/*
 * Keeps pending-change marks as timestamps in the SharedPreferences file named after the package,
 * one key per target, so marks survive process restarts. notifyChanged sets a mark, the has
 * methods test it, and clearChange removes it only when no newer change has arrived. initialize
 * registers the receiver that acts on the marks.
 */
package app.db;

import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import gmin.app.reservations.hr2.free.NetworkStateReceiver;

/**
 * Records that the app's data changed, so that it is published when the network allows. Kind 2
 * (appointments and days changed) marks the web calendar "GDC" as pending; kind 1 (reminder and
 * working-hour settings changed) marks "GDG". NetworkStateReceiver starts SrvcWebCal.startSync for
 * each pending mark when the network returns; a successful sync clears its mark.
 */
public class ChangeNotifier {

    public static final String GDC = "GDC";
    public static final String GDG = "GDG";

    /** The application NetworkStateReceiver is registered with. */
    private static Context registeredIn = null;

    /** Marks the change of the given kind (1 or 2) at timeMillis as pending. */
    public void notifyChanged(Context context, long timeMillis, int kind) {
        // Any kind other than 1 marks GDC.
        String target = kind == 1 ? GDG : GDC;
        // Each notice overwrites the stored time, so the mark always holds the latest change.
        prefs(context).edit().putLong(key(target), timeMillis).commit();
    }

    public boolean hasGdcChange(Context context) {
        // A mark counts as pending only when its time is above 0, so a change noted at time 0
        // would not count.
        return prefs(context).getLong(key(GDC), 0L) > 0L;
    }

    public boolean hasGdgChange(Context context) {
        return prefs(context).getLong(key(GDG), 0L) > 0L;
    }

    /**
     * Clears the mark of target ("GDC"/"GDG") after a sync that began at startedMillis; a change
     * recorded after that moment stays pending.
     */
    public void clearChange(Context context, String target, long startedMillis) {
        SharedPreferences p = prefs(context);
        // For example, a change at 1000 followed by a sync started at 1500 clears the mark, but a
        // change at 2000, made while that sync ran, is kept for the next sync.
        if (p.getLong(key(target), 0L) <= startedMillis) {
            p.edit().remove(key(target)).commit();
        }
    }

    /**
     * Registers NetworkStateReceiver for connectivity changes for the life of the app process
     * (a receiver declared in the manifest no longer gets them), once per application.
     */
    public static synchronized void initialize(Context context) {
        Context application = context.getApplicationContext();
        // Comparing the application context by identity keeps repeated calls from registering a
        // second receiver.
        if (registeredIn == application) {
            return;
        }
        registeredIn = application;
        application.registerReceiver(new NetworkStateReceiver(),
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private static String key(String target) {
        return "pending_change_" + target;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }
}
