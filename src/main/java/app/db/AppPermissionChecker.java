/*
 * Wraps ContextCompat permission checks and the intents that hand calls, SMS and e-mail to other
 * apps. The checks only report the current grant and never ask the user. The other methods start
 * an activity in another app and return; only a call with the call permission goes out without the
 * user confirming it.
 */
package app.db;

import gmin.app.reservations.hr2.free.R;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.core.content.ContextCompat;

/**
 * Answers whether the app holds a runtime permission, and hands a call or an SMS to the phone.
 */
public class AppPermissionChecker {

    public static boolean hasWritePermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasReadPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** True when the companion app that takes the alarm status (R.string.PHONE_APP_ACTIVITY_CLASSNAME) is installed. */
    public static boolean isEnabled(Context context) {
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed,
            // which gives the false case; flags 0 asks for no extra details.
            context.getPackageManager().getPackageInfo(context.getString(R.string.PHONE_APP_ACTIVITY_CLASSNAME), 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Calls the number when the app may place calls, else opens the dialer with it. */
    public static void dial(Activity activity, String number) {
        // ACTION_CALL places the call at once and needs CALL_PHONE; without it, ACTION_DIAL only
        // fills in the dialer for the user to confirm.
        boolean canCall = ContextCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE)
                == PackageManager.PERMISSION_GRANTED;
        // trim drops spaces around the number, and a null number throws here.
        activity.startActivity(new Intent(canCall ? Intent.ACTION_CALL : Intent.ACTION_DIAL, Uri.parse("tel:" + number.trim())));
    }

    /** Opens an SMS to the number with the text. */
    public static void sendSms(Activity activity, String number, String text) {
        // smsto opens a messaging app addressed to the number and sms_body prefills the text; the
        // user still sends it.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number.trim()));
        intent.putExtra("sms_body", text);
        activity.startActivity(intent);
    }

    public static boolean hasSmsPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.SEND_SMS)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasContactsPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** Opens an e-mail with the text to the recipients (addresses joined by ","). */
    public static void sendMessage(Activity activity, String recipients, String text) {
        // The recipients go into the mailto URI unchanged, so a list must already be comma-joined;
        // the text becomes the mail body.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + recipients));
        intent.putExtra(Intent.EXTRA_TEXT, text);
        activity.startActivity(intent);
    }

    /** Opens an e-mail to the address. */
    public static void startContact(Activity activity, String address) {
        activity.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address)));
    }
}
