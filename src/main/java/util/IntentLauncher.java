/*
 * Asks the package manager whether any installed activity accepts a dial or SMS intent, so callers
 * can skip those actions on devices that have none.
 */
package util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import app.db.AppPermissionChecker;

/**
 * Hands a call or an SMS to the phone's apps. dial and sendSms are AppPermissionChecker's (the same
 * job under the same names); this class adds whether the device has an app for each.
 */
public class IntentLauncher extends AppPermissionChecker {

    /** True when an app on the device dials a number. */
    public static boolean canDial(Context context) {
        // resolveActivity yields null when nothing handles the intent; an empty tel: uri is enough
        // to probe the scheme.
        return new Intent(Intent.ACTION_DIAL, Uri.parse("tel:")).resolveActivity(context.getPackageManager()) != null;
    }

    /** True when an app on the device sends an SMS. */
    public static boolean canSendSms(Context context) {
        return new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:")).resolveActivity(context.getPackageManager()) != null;
    }
}
