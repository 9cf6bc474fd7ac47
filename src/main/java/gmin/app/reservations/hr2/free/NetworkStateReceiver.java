/*
 * Reacts to connectivity broadcasts: when the action is CONNECTIVITY_ACTION and an active network
 * is available, it asks ChangeNotifier whether GDC or GDG changes are pending and starts a
 * SrvcWebCal sync for each kind reported, so one broadcast can start both.
 */
package gmin.app.reservations.hr2.free;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.db.ChangeNotifier;
import gmin.app.reservations.hr2.free.webcal.SrvcWebCal;

public class NetworkStateReceiver extends BroadcastReceiver {
    public NetworkStateReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
            // getActiveNetworkInfo returns null when no network is active, so broadcasts sent on
            // disconnect start nothing.
            if (netInfo != null && intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {

                if (netInfo.isAvailable()) {

                    ChangeNotifier ntf=new ChangeNotifier();
                    if (ntf.hasGdcChange(context)) {
                        SrvcWebCal.startSync(context, "GDC");
                    }
                    if (ntf.hasGdgChange(context)) {
                        SrvcWebCal.startSync(context, "GDG");
                    }
                }
            }
        }
    }
}
