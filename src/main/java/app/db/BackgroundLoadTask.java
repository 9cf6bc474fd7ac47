/*
 * Creates an AdView in the given activity and starts loading an ad into it, keeping a load state
 * that the main screen polls. pause and resume pass the activity's lifecycle on to that view and
 * do nothing before execute has run.
 */
package app.db;

import android.app.Activity;
import android.os.Handler;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/**
 * Loads the ad shown while the main screen runs with ads on. getLoadState is 0 while a load is
 * under way (the main screen then does not close on back), 1 once it has ended; -1 before any.
 */
public class BackgroundLoadTask {

    private final Activity activity;
    private final Handler handler;
    private AdView adView;
    private int loadState = -1;

    public BackgroundLoadTask(Activity activity, Handler handler) {
        this.activity = activity;
        this.handler = handler;
    }

    public BackgroundLoadTask(Activity activity, Handler handler, Object unused) {
        this(activity, handler);
    }

    public void execute() {
        // The state stays 0 from here until the posted runnable runs on the handler's thread,
        // which then sets it to 1.
        loadState = 0;
        adView = new AdView(activity);
        adView.loadAd(new AdRequest.Builder().build());
        handler.post(new Runnable() {
            public void run() {
                loadState = 1;
            }
        });
    }

    public void pause() {
        if (adView != null)
            adView.pause();
    }

    public void resume() {
        if (adView != null)
            adView.resume();
    }

    public int getLoadState() {
        return loadState;
    }
}
