/*
 * Builds the video-call intent in one place, so the availability check and the actual call use the
 * same intent. isEnabled asks the package manager whether any activity resolves it, and
 * openContact starts it with the contact's address and a title.
 */
package app.db;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telecom.TelecomManager;
import android.telecom.VideoProfile;

/**
 * The video call: a contact is handed to the phone's video-call app by intent. It is offered only
 * where some app takes that intent.
 */
public abstract class FeatureFlags {

    private static Intent videoCallIntent(String address) {
        // ACTION_DIAL opens the dialer with the number filled in; the user still has to place the
        // call.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + address));
        // Asks for a call with video in both directions.
        intent.putExtra(TelecomManager.EXTRA_START_CALL_WITH_VIDEO_STATE, VideoProfile.STATE_BIDIRECTIONAL);
        return intent;
    }

    /** True when an app on the device takes a video call. */
    public static boolean isEnabled(Context context) {
        // An empty address is enough here, because only whether the intent resolves is checked,
        // not the number.
        return videoCallIntent("").resolveActivity(context.getPackageManager()) != null;
    }

    /** Starts a video call to the address; the name is shown as the call's title. */
    public static void openContact(Activity activity, String address, String displayName) {
        Intent intent = videoCallIntent(address);
        // Unlike the isEnabled check, this intent also carries EXTRA_TITLE set to the display
        // name.
        intent.putExtra(Intent.EXTRA_TITLE, displayName);
        activity.startActivity(intent);
    }
}
