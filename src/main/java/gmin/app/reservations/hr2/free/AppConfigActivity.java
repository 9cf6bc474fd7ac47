/*
 * Runs the app's settings screen. onCreate wires every control to a popup, a picker screen or a
 * Handler.Callback field. onStart reads the stored values into fields and button labels, and it
 * only fills fields still holding their "not loaded" value, so choices made before a child screen
 * returns are kept. Most choices stay in fields until saveSettings writes them to the settings
 * table and finishes. The user name, the backup and restore status, the backup interval, the
 * volume, the speed-dial flag and the sign-in flag are stored as soon as they change.
 * onActivityResult routes child-screen results by request code. TransferTask runs a backup or
 * restore off the UI thread and then shows its outcome.
 */
package gmin.app.reservations.hr2.free;

import app.alarm.ExactAlarmPermission;

import app.db.ActionSheet;
import app.db.AdsRemovalChecker;
import app.db.AppDatabaseHelper;
import app.db.AppPermissionChecker;
import app.db.BackupManager;
import app.db.ChangeNotifier;
import app.db.ColorMap;
import app.db.DateFormatter;
import app.db.IdListParser;
import app.db.InputPopup;
import app.db.MenuPopups;
import app.db.PermissionHelper;
import app.db.ProgressHelper;
import app.db.ServantSelector;
import app.db.SettingsManager;
import app.db.StatusIconHelper;
import app.db.ThemeUtils;
import app.db.ValueCodec;
import app.db.VolumePopup;

import app.storage.StorageAccess;
import app.tasks.ReservationLauncher;

import app.ui.BannerHelper;
import dialogs.ItemMenuPopup;
import app.ui.NotificationChecker;
import app.ui.NotificationStatus;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.api.services.drive.Drive;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;

import androidx.documentfile.provider.DocumentFile;

import gmin.app.reservations.hr2.free.grps.ActGrps;
import gmin.app.reservations.hr2.free.msgtpl.ActMsgTemplates;
import gmin.app.reservations.hr2.free.sync.BTmainActivity;
import gmin.app.reservations.hr2.free.thm2.ActThemes2;
import gmin.app.reservations.hr2.free.webcal.ActWebCal;

import java.io.File;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class AppConfigActivity extends ComponentActivity {

    public AppConfigActivity() {}

    private LinearLayout container = null;
    /**
     * Path used as the backup destination by BackupManager.backup. It is read from the settings
     * row in onCreate, falls back to the external storage root when that row is blank, and is
     * replaced when the URI-permission grant screen returns a folder.
     */
    private String backupFolder = null;
    /**
     * Holds the activity itself so the anonymous listeners and callbacks below can pass it where
     * an Activity or Context is needed, since inside them "this" is the listener object.
     */
    private final ComponentActivity activity = this;


    /** DB Access*/
    AppDatabaseHelper dbHelper;
    /**
     * Snapshot of the settings table taken by SettingsManager.loadValues. It is reloaded in
     * onStart and after saveVolume, so reads like the volume button's parse see the value last
     * written.
     */
    ContentValues settingsValues;


    private static final JsonFactory jsonFactory = GsonFactory.getDefaultInstance();
    private static final List driveScopes =
            Collections.singletonList(
                    "https://www.googleapis.com/auth/drive.metadata.readonly");


    /**Ads*/
      private AdView adView;

    /**User settings*/
    SettingsManager settings;

    /**Worker flags*/
    private static int taskBackup = 1;
    /**
     * Together with taskBackup, these are the mode codes handed to TransferTask. runTransfer and
     * showResult compare mode against them, so a task built with any other code does no transfer
     * and shows no result.
     */
    private static int taskRestore = 2;

    /**Last backup data*/
    String lastBackupName = null;
    /**
     * Set from the picked file in the REQUEST_RESTORE_FILE branch of onActivityResult just before
     * the restore task starts. runTransfer reads it from the background thread.
     */
    Uri restoreUri = null;
    /**
     * Created in onCreate and shared by the alarm-option checkboxes, for their delayed uncheck,
     * and by PermissionHelper.requestIfNeeded in the sign-in checkbox.
     */
    Handler handler = null;

    /** Request code of the sync screen; its result restarts this screen. */
    final int syncRequestCode = 21119;

    /**
     * Null means not loaded yet. onStart copies the stored title and URI only while they are null,
     * so a ringtone picked in this session survives the onStart that follows the picker's return.
     * saveSettings writes both back.
     */
    String ringtoneTitle = null;
  	String ringtoneUri = null;
  	/**
  	 * -1 means no period has been shown yet. onStart then loads the stored selection from
  	 * ColorMap, and showSelectedPeriod replaces it with the real id.
  	 */
  	private long selectedPeriodId = -1L;
    /**
     * -1 marks the reminder lead time as not yet loaded. After the first load it holds minutes
     * before start, which reminderCallback may change.
     */
    private int reminderMinutes = -1;
    /**
     * Lead time as first loaded for this instance. saveSettings compares it with reminderMinutes
     * to decide whether reminders must be rescheduled.
     */
    private Integer originalReminderMinutes = null;
    /**
     * -1 marks the repeat interval as not loaded. 0 is a real value that the label shows as
     * "never".
     */
    private int repeatMinutes = -1;
    /**
     * Empty means not loaded. Otherwise it holds one of "DAY", "WEEK", "MONTH", "YEAR" or
     * "ALWAYS", the strings periodCallback sets and updatePeriodLabel recognises.
     */
    private String periodUnit = "";
    /**
     * -1 means not loaded. Otherwise it holds one of the integer resources single_day, week_days
     * or month_days, picked in durationCallback.
     */
    private int viewMode = -1;

    /**
     * Builds the screen and attaches listeners. It shows hardly any stored values itself (only the
     * two alarm checkboxes and the user name); onStart fills the rest, and onStart runs after this
     * and again whenever the screen comes back.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so the inflated layout resolves the themed
        // attributes. requestWindowFeature must also run before the content view is set, or the
        // platform rejects it.
        ThemeUtils.applyTheme(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_app_config);
        ThemeUtils.adjustView(activity, R.id.calendarViewFrame);
        AdsRemovalChecker.refresh(activity);

        settings = new SettingsManager(getApplicationContext());
        settingsValues = SettingsManager.loadValues(getApplicationContext());
        dbHelper = new AppDatabaseHelper(getApplicationContext());
        handler = new Handler();

        // The hour and minute fields are static and so outlive earlier instances of this screen.
        // Resetting them to -1 makes onStart reload the stored working hours instead of showing
        // leftovers from a previous visit.
        selectedPeriodId = -1L;
        endMinute = -1;
        endHour = -1;
        startMinute = -1;
        startHour = -1;

        // A blank stored folder is replaced by the external storage root. For example, "  " trims
        // to "" and becomes the device storage path.
        backupFolder = settingsValues.getAsString(getResources().getString(R.string.db_sett_folder));
        if (backupFolder.trim().equals("")) {
            backupFolder = Environment.getExternalStorageDirectory().getAbsolutePath();
        }

        ThemeUtils.styleButton(activity, (Button) findViewById(R.id.themeBtn));
        // The theme screen is started with request code 34290. When it returns RESULT_OK with an
        // "idx" of 0 or more, onActivityResult recreates this screen so the new theme applies.
        findViewById(R.id.themeBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), ActThemes2.class);
                startActivityForResult(intent, 34290);
            }
        });
        findViewById(R.id.msgTemplatesBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), ActMsgTemplates.class);
                startActivityForResult(intent, 44260);
            }
        });
        findViewById(R.id.dailyPeriodsBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), SetDailyPeriodsAct.class);
                startActivity(intent);
            }
        });

        ((Button) findViewById(R.id.cm_notif)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens a choice sheet of reminder lead times. reminderCallback turns the chosen
                // view id into minutes and relabels the button; nothing is stored until OK.
                ActionSheet.show(activity, v, activity.getString(R.string.title_reminder), ActionSheet.reminderOptions,
                        reminderCallback);
            }
        });
        ((Button) findViewById(R.id.cm_rep)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActionSheet.show(activity, v, activity.getString(R.string.title_repeat), ActionSheet.repeatOptions,
                        repeatCallback);
            }
        });
        ((Button) findViewById(R.id.cm_per)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActionSheet.show(activity, v, activity.getString(R.string.title_period), ActionSheet.periodOptions,
                        periodCallback);
            }
        });
        ((Button) findViewById(R.id.cm_dur)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActionSheet.show(activity, v, activity.getString(R.string.title_view), ActionSheet.viewOptions,
                        durationCallback);
            }
        });

        ((Button) findViewById(R.id.start_hour)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The time picker gets the current start time, the reminder minutes as "mg" and
                // this button's id as "svi". The start and end pickers share request code 12763,
                // and onActivityResult uses the returned "svi" to tell which time to set. Any
                // exception while launching is swallowed.
                try {
                    Intent intent = new Intent(getApplicationContext(), TimePickerDlgAct.class);
                    intent.putExtra("h", startHour);
                    intent.putExtra("m", startMinute);
                    intent.putExtra("mg", reminderMinutes);
                    intent.putExtra("svi", R.id.start_hour);
                    intent.putExtra("tt", "");
                    startActivityForResult(intent, 12763);
                } catch (Exception e) {}
            }
        });
        ((Button) findViewById(R.id.end_hour)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same as the start picker, but seeded with the end time and tagged with
                // R.id.end_hour so the result updates endHour and endMinute.
                try {
                    Intent intent = new Intent(getApplicationContext(), TimePickerDlgAct.class);
                    intent.putExtra("h", endHour);
                    intent.putExtra("m", endMinute);
                    intent.putExtra("mg", reminderMinutes);
                    intent.putExtra("svi", R.id.end_hour);
                    intent.putExtra("tt", "");
                    startActivityForResult(intent, 12763);
                } catch (Exception e) {}
            }
        });

        findViewById(R.id.cm_set_folder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The folder, backup and restore buttons all call handleBackupAction, which
                // branches on the id of the clicked view, so the empty code string does not matter
                // here.
                handleBackupAction(v, "");
            }
        });
        ((ImageButton) findViewById(R.id.footerOkBtn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Writes the edited settings when the clicked view is the OK button, then always
                // finishes the screen.
                saveSettings(v);
            }
        });
        findViewById(R.id.webCalBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), ActWebCal.class);
                startActivityForResult(intent, 31045);
            }
        });
        findViewById(R.id.colorMapBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Lists the selectable periods. alarmCallback receives the chosen row id in
                // msg.obj and shows it on this button.
                ServantSelector.show(activity, v, dbHelper, alarmCallback);
            }
        });
        findViewById(R.id.groupsBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), ActGrps.class);
                startActivityForResult(intent, 23941);
            }
        });
        findViewById(R.id.logBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), LogViewActivity.class));
            }
        });
        findViewById(R.id.etUserName).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is seeded with the name now displayed. nameCallback stores whatever
                // the user confirms.
                String currentName = ((TextView) findViewById(R.id.etUserName)).getText().toString();
                String userName = currentName == null ? "" : currentName;
                InputPopup.show(activity, v, getString(R.string.title_user_name), userName, nameCallback);
            }
        });
        findViewById(R.id.cm_backup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBackupAction(v, "");
            }
        });
        findViewById(R.id.cm_restore).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBackupAction(v, "");
            }
        });
        findViewById(R.id.syncBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sync screen is opened for a result. A RESULT_OK return restarts this screen
                // with the "rst" extra, which triggers the notification check in onStart.
                Intent intent = new Intent(activity, BTmainActivity.class);
                intent.setAction(Intent.ACTION_PICK);
                startActivityForResult(intent, syncRequestCode);
            }
        });

        // Hides the contacts group when both checks fail. onStart and saveSettings test the same
        // pair with "or", so the import checkbox is only read or written while this group is
        // visible.
        if (!AppPermissionChecker.isEnabled(activity) && !AppPermissionChecker.hasContactsPermission(activity)) {
            ((RelativeLayout) findViewById(R.id.cfgContactsGrp)).setVisibility(View.GONE);
        }

        ((Button) findViewById(R.id.btnRingtone)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks the system picker for a notification sound with no preselected entry. The
                // result, request code 21121, sets ringtoneTitle and ringtoneUri in
                // onActivityResult.
                Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, activity.getString(R.string.title_ringtone));
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Parcelable) null);
                startActivityForResult(intent, 21121);
            }
        });
        ((Button) findViewById(R.id.btnVolume)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The stored stream volume is parsed from the settings snapshot; a non-numeric
                // value throws here. VolumePopup reports the new level in arg1 to volumeCallback,
                // which saves it at once.
                int keyVol = Integer.parseInt(settingsValues.getAsString(activity.getString(R.string.db_sett_tune_stream)));
                VolumePopup.show(activity, v, dbHelper, keyVol, ringtoneUri, volumeCallback);
            }
        });
        ((Button) findViewById(R.id.cm_rec)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Offers three backup intervals. intervalCallback maps the chosen id to
                // milliseconds, relabels the button and stores the value immediately.
                MenuPopups.showMenuPopup(activity, intervalCallback, R.layout.popup_bkp_interval,
                        new int[]{R.id.rec_15s, R.id.rec_1min, R.id.rec_5min},
                        activity.getString(R.string.title_bkp_interval), v);
            }
        });

        ((CheckBox) findViewById(R.id.cb_spdAmt)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The speed-dial flag goes straight into the package preferences and commit writes
                // it synchronously. onStart's setChecked can fire this listener, which then
                // rewrites the same value.
                SharedPreferences msp = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                SharedPreferences.Editor msp2 = msp.edit();
                msp2.putBoolean(getString(R.string.key_show_spdial), isChecked);
                msp2.commit();
            }
        });

        // Both alarm-dependent checkboxes get their state before their listener is attached below.
        // This keeps this initial setChecked from starting an exact-alarm permission request.
        if (SettingsManager.getSettingValue(activity, activity.getString(R.string.keyShUpcomingOnStart)).equals("1")) {
            ((CheckBox) findViewById(R.id.upcoming_agenda)).setChecked(true);
        } else {
            ((CheckBox) findViewById(R.id.upcoming_agenda)).setChecked(false);
        }
        if (SettingsManager.getSettingValue(activity, activity.getString(R.string.keyShStreamDays)).equals("1")) {
            ((CheckBox) findViewById(R.id.streaming_txt)).setChecked(true);
        } else {
            ((CheckBox) findViewById(R.id.streaming_txt)).setChecked(false);
        }

        // both options need the exact alarm permission
        CompoundButton.OnCheckedChangeListener alarmOptionListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only checking an option is tested. Without the exact-alarm permission, a task
                // posted 120 ms later unchecks both boxes and opens the permission request.
                // Unchecking runs this listener again with isChecked false, which does nothing.
                if (isChecked) {
                    if (!ExactAlarmPermission.isGranted(activity)) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ((CheckBox) findViewById(R.id.upcoming_agenda)).setChecked(false);
                                ((CheckBox) findViewById(R.id.streaming_txt)).setChecked(false);
                                ExactAlarmPermission.request(activity);
                            }
                        }, 120);
                    }
                }
            }
        };
        ((CheckBox) findViewById(R.id.upcoming_agenda)).setOnCheckedChangeListener(alarmOptionListener);
        ((CheckBox) findViewById(R.id.streaming_txt)).setOnCheckedChangeListener(alarmOptionListener);

        findViewById(R.id.linkBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the address held in the link_url string resource with whatever app handles
                // ACTION_VIEW.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.link_url)));
                startActivity(intent);
            }
        });
        findViewById(R.id.purchaseBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, PurchaseProdAct.class);
                startActivity(intent);
            }
        });

        // Any exception while binding or wiring the banner is swallowed. The rest of onCreate
        // still runs, and the banner simply stays inert.
        try {
            BannerHelper banner = new BannerHelper();
            banner.bind(getApplicationContext(), (TextView) findViewById(R.id.bannerText));
            findViewById(R.id.bannerBtn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    banner.open(activity, "", false);
                }
            });
        } catch (Exception e) {}

        // The name field is filled from the same preference key that nameCallback writes.
        SharedPreferences msp = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        ((TextView) findViewById(R.id.etUserName)).setText(msp.getString(getString(R.string.pref_uname), ""));

        findViewById(R.id.cm_bkp_status).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Eleven status options, including "none". backupCallback gets the status number
                // in arg1 and the label text in obj, and stores the number right away.
                StatusIconHelper.showPicker(activity, v, activity.getString(R.string.title_bkp_status),
                        R.layout.popup_bkp_status,
                        new int[]{R.id.status_opt_none, R.id.status_opt_10, R.id.status_opt_1, R.id.status_opt_8,
                                R.id.status_opt_6, R.id.status_opt_7, R.id.status_opt_9, R.id.status_opt_5,
                                R.id.status_opt_2, R.id.status_opt_3, R.id.status_opt_4},
                        backupCallback);
            }
        });
        findViewById(R.id.cm_restore_status).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The restore-status picker opens only when AppPermissionChecker.isEnabled passes
                // and the exact-alarm permission is held. Without the permission it starts the
                // request and returns, so the user has to tap again once it is granted.
                if (!AppPermissionChecker.isEnabled(activity)) {
                    return;
                }
                if (!ExactAlarmPermission.isGranted(activity)) {
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            ExactAlarmPermission.request(activity);
                        }
                    });
                    return;
                }
                StatusIconHelper.showPicker(activity, v, activity.getString(R.string.title_restore_status),
                        R.layout.popup_restore_status,
                        new int[]{R.id.status_opt_none, R.id.status_opt_1, R.id.status_opt_8, R.id.status_opt_6,
                                R.id.status_opt_7, R.id.status_opt_9, R.id.status_opt_5, R.id.status_opt_2,
                                R.id.status_opt_3, R.id.status_opt_4},
                        restoreCallback);
            }
        });
    }

    /**
     * Closes the database helper created in onCreate. Nothing in this screen may use dbHelper
     * after this point.
     */
    @Override
    protected void onDestroy() {

        super.onDestroy();
        if (adView != null) {
            adView.destroy();
        }
        if (dbHelper != null) {
            dbHelper.close();
        }
    }

    @Override
    protected void onPause() {

        super.onPause();
        if (adView != null) {
            adView.pause();
        }
    }

    /**
     * For the notifications request code, on Android 13 and later it opens the app's notification
     * settings whatever the grant result was. Request code 1 comes from the restore branch of
     * handleBackupAction. When PermissionHelper.handleResult returns 0, the restore action is run
     * again so the user need not tap twice.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PermissionHelper.NOTIFICATIONS_REQUEST) {
             if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                Intent intent = new Intent();
                intent.setAction( android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra("android.provider.extra.APP_PACKAGE", activity.getPackageName());
                (activity).startActivityForResult(intent,9999);
            }
            return;
        }
        if( requestCode == 1 )
        {
            int iResponse = PermissionHelper.handleResult(activity, new Handler(), requestCode, permissions,grantResults);
            if( iResponse == 0)
            {
                handleBackupAction( findViewById(R.id.cm_restore) , "");
            }
        }
    }

    @Override
    protected void onResume() {

        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }
    int lastBackupStatus  = -2;
    int lastRestoreStatus = -2;
    /**
     * Runs each time the screen becomes visible. It refreshes the labels from storage, but fields
     * already changed in this session keep their values because they no longer hold their -1, null
     * or empty markers.
     */
    @Override
    protected void onStart() {
        super.onStart();

        int iRest = 0;
        // Removing "rst" after reading it means a later onStart with the same intent, for example
        // after returning from a child screen, does not show the warning again.
        try{ iRest = getIntent().getIntExtra("rst",0);   getIntent().removeExtra("rst"); } catch ( Exception e) {}

        // A restart from sync or restore passes rst=1. If IdListParser.hasItems finds data and
        // notifications are off, an info dialog is shown, and dismissing it calls requestAccess.
        if( iRest == 1 && IdListParser.hasItems(activity,dbHelper) ) {
            NotificationChecker ntfChk = new NotificationChecker();
            if( ntfChk.areEnabled(activity) == false ){
               ThemeUtils.showInfoDialog(activity, getString(R.string.notifications_warn_msg)
                    ,null, new Handler.Callback() {
                        @Override
                        public boolean handleMessage( Message msg) {
                            ntfChk.requestAccess(activity);
                            return false;
                        }
                    });
            }
        }

        // Reloaded so that values changed by child screens or by a restore are the ones shown.
        settingsValues = SettingsManager.loadValues(getApplicationContext());

        if (backupFolder.trim().equals("")) {
            backupFolder = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        String sListedBackupFolder = backupFolder.replace("/mnt", "");
        if (sListedBackupFolder.length() > 12) {
            sListedBackupFolder = sListedBackupFolder.substring(0, 7);
        }

        // Sets the sign-in checkbox from the stored flag and attaches its listener. This runs on
        // every onStart, so the listener is replaced each time.
        setupSignInCheckbox();

        setTitle(getApplicationContext().getResources().getString(R.string.menu_config));

        // reminder time configuration (minutes before start).
        if (reminderMinutes == -1) {
            // The lead time is read from the settings snapshot only while the field is -1.
            // originalReminderMinutes is captured just once per instance, so a second onStart does
            // not reset the baseline that saveSettings compares against.
            reminderMinutes = settingsValues.getAsInteger(getResources().getString(R.string.db_sett_notify));
            if (originalReminderMinutes == null) {
                originalReminderMinutes = new Integer(reminderMinutes);
            }
        }
        updateReminderLabel();

        // reminder repeat configuration, minutes after the first reminder, at which notification is shown again.
        if (repeatMinutes == -1) {
            // Loaded once. Later onStart calls keep a value picked through repeatCallback.
            repeatMinutes = settingsValues.getAsInteger(getResources().getString(R.string.db_sett_remintvl));
        }
        updateRepeatLabel();

        //show backup action
        lastBackupStatus = -1;
        try {
            lastBackupStatus = Integer.parseInt( SettingsManager.getSettingValue(activity,getString(R.string.keyStatusKlhBkp)) );
        } catch (Exception e) {}
        ((TextView)findViewById(R.id.tvBkpLabel)).setText(StatusIconHelper.getLabel(activity, lastBackupStatus));
        showBackupIcon();
        //restore
        lastRestoreStatus = -1;
        try {
            lastRestoreStatus = Integer.parseInt( SettingsManager.getSettingValue(activity,getString(R.string.keyStatusKlhRstr)) );
        } catch (Exception e) {}
        ((TextView)findViewById(R.id.tvRestoreLabel)).setText(StatusIconHelper.getLabel(activity, lastRestoreStatus));
        showRestoreIcon();

        /**Starting Hour (h)*/
        if (startHour == -1) {
            timeSlotId = -1;
            loadStartTime();
        }

        /**Ending Hour (h)*/
        if (endHour == -1) {
            timeSlotId = -1;
            loadEndTime();
        }

      	/** Show last selected slot */
      	if( selectedPeriodId == -1) {
	        // Shows the stored selected period on the period button. Any failure, such as no
	        // stored selection, is swallowed, and the button keeps its layout text with
	        // selectedPeriodId still -1. The label is the description and the name joined with no
	        // separator.
	        try {
	            ContentValues cv = ColorMap.getSelected(activity,dbHelper);
	            String text =  cv.getAsString(getResources().getString(R.string.disp_desc)) +  cv.getAsString(getResources().getString(R.string.disp_name));
	            showSelectedPeriod( cv.getAsLong("_id") , cv.getAsInteger(getResources().getString(R.string.disp_icon) ), text );


	        } catch (Exception e) {}
      	}
/*period type: day, week, ...*/
    if ( periodUnit == null || periodUnit.isEmpty())
        periodUnit = settingsValues.getAsString( activity.getResources().getString(R.string.db_sett_peri) );
        // periodUnit is loaded from the snapshot only when empty, then shown. An unknown stored
        // string leaves the button text unchanged.
        updatePeriodLabel();

/**display mode.*/
    if  (viewMode == -1) {
        // Loaded once, then shown. A value matching none of the three integer resources leaves the
        // button text unchanged.
        viewMode = settingsValues.getAsInteger(getResources().getString(R.string.db_sett_view));
    }
        updateDurationLabel();

        // The speed-dial flag defaults to true when it has never been stored.
        if ( getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).getBoolean(getString(R.string.key_show_spdial),true) ) {
          ((CheckBox) findViewById(R.id.cb_spdAmt)).setChecked(true);
        } else {
          ((CheckBox) findViewById(R.id.cb_spdAmt)).setChecked(false);
        }

      // The import checkbox is checked only when the stored value trims to "Y"; anything else,
      // such as "N", leaves it unchecked.
      if( AppPermissionChecker.isEnabled(activity) || AppPermissionChecker.hasContactsPermission(activity)) {
        if ( settingsValues.getAsString(getResources().getString(R.string.db_sett_impcontcf)).trim().equals("Y")) {
          ((CheckBox) findViewById(R.id.cb_contImport)).setChecked(true);
        } else {
          ((CheckBox) findViewById(R.id.cb_contImport)).setChecked(false);
        }
      }

        // Creates the backup folder if it is missing. Failures are ignored, and backup later works
        // with whatever path is set.
        File file = new File(backupFolder);
        if (file.isDirectory() == false) {
            try {
                file.mkdirs();
            } catch (Exception ex) {
            }
        }


        // The stored title and URI are copied only while the fields are still null, so a ringtone
        // picked this session is not overwritten.
        if (ringtoneTitle == null) {
            ringtoneTitle = settingsValues.getAsString( getApplicationContext().getResources().getString(R.string.db_sett_tune_displayName));
        }
        if (ringtoneUri == null) {
            ringtoneUri = settingsValues.getAsString( getApplicationContext().getResources().getString(R.string.db_sett_tune_Uri));
        }

        // A missing or empty title shows as "?". This placeholder stays in ringtoneTitle, so
        // saveSettings writes "?" back when no ringtone was ever picked.
        if (ringtoneTitle == null) {
            ringtoneTitle = "?";
        }
        if (ringtoneTitle.isEmpty()) {
            ringtoneTitle = "?";
        }
        ((Button)findViewById(R.id.btnRingtone)).setText(ringtoneTitle);

        // The volume is shown as a share of the music stream's maximum, using integer division.
        // For example, a stored 7 with a maximum of 15 gives 700 / 15 = 46, shown as "46 %".
        int keyVol = Integer.parseInt( settingsValues.getAsString(getApplicationContext().getResources().getString(R.string.db_sett_tune_stream))  );
        AudioManager audioManager = (AudioManager) activity.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);

        ((Button)findViewById(R.id.btnVolume)).setText( keyVol * 100 / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) + " %" );

/**BackUp recurrency text*/
        int iBkpRecurr = 10000;
        // 10000 ms is used when the stored interval is missing or not a number;
        // getIntervalLabelRes maps it to the "10 seconds" label. Stored values outside the seven
        // mapped ones give -1 as the resource id.
        try {
            iBkpRecurr = Integer.parseInt(SettingsManager.getSettingValue(activity, getString(R.string.bkp_def_recurrency)));
        }  catch (Exception e) {
        }
        ((Button) findViewById(R.id.cm_rec)).setText(activity.getString(getIntervalLabelRes(iBkpRecurr)));


        // The stored notification text is loaded only into an empty field, so text the user is
        // typing survives a return from another screen.
        if( ((EditText)findViewById(R.id.ntfText)).getText().toString() == null ||  ((EditText)findViewById(R.id.ntfText)).getText().toString().isEmpty()) {
            ((EditText) findViewById(R.id.ntfText)).setText(settingsValues.getAsString(activity.getString(R.string.db_sett_notiftxt)));
        }

      /**database version*/
      String sDbVer = settingsValues.getAsString(getApplicationContext().getResources().getString(R.string.db_plain_version));
      // The stored version is a time in milliseconds written as a string. It is shown only when it
      // is longer than 3 characters, formatted as day, short month name, four-digit year and
      // 24-hour time.
      if( sDbVer != null && sDbVer.trim().length() > 3) {
        long iDataBase_Version_New = Long.parseLong(sDbVer);
        Calendar verTime = Calendar.getInstance();
        verTime.setTimeInMillis(iDataBase_Version_New);
        ((TextView)findViewById(R.id.dbVerNew)).setText(String.format(Locale.getDefault(),"%te-%tb-%tY %tR",
            verTime, verTime, verTime, verTime ));
      }

    }

    long timeSlotId;

  		/**Load Start Hour (h)*/
      private void loadStartTime() {
          // Parses the stored "H:MM" string on its colon; for example "8:05" gives 8 and 5. A
          // missing colon or a non-number throws, and the exception is swallowed. If only the
          // minute fails, startHour is set while startMinute stays -1, and saveSettings then skips
          // writing the start time.
          try {
              String startString = SettingsManager.getSettingValue(activity,getString(R.string.db_sett_whours_begin) );
              startHour = Integer.parseInt(startString.split(":")[0].trim());
              startMinute = Integer.parseInt(startString.split(":")[1].trim());

              // Baselines are set once, on the first successful load. saveSettings compares the
              // final start time against them to decide whether reminders need rescheduling.
              if (initialStartHour == null) {
                  initialStartHour = new Integer(startHour);
              }
              if (initialStartMinute == null) {
                  initialStartMinute = new Integer(startMinute);
              }
              Button btn = (Button) findViewById(R.id.start_hour);
              btn.setText(DateFormatter.formatHourMinute(getApplicationContext(), startHour, startMinute));

          } catch (Exception e) {
          }
      }

      /**Load End hour (h)*/
      private void loadEndTime() {
          // Same parsing as loadStartTime, applied to the stored working-day end and the end-time
          // button.
          try {
              String endString = SettingsManager.getSettingValue(activity,getString(R.string.db_sett_whours_end) );
              endHour = Integer.parseInt(endString.split(":")[0].trim());
              endMinute = Integer.parseInt(endString.split(":")[1].trim());

              // The end baselines are also captured only once, on the first successful load.
              if (initialEndHour == null) {
                  initialEndHour = new Integer(endHour);
              }
              if (initialEndMinute == null) {
                  initialEndMinute = new Integer(endMinute);
              }

              Button btn = (Button) findViewById(R.id.end_hour);
              btn.setText(DateFormatter.formatHourMinute(getApplicationContext(), endHour, endMinute));

          } catch (Exception e) {
          }
      }

  	/**
  	 * Colors the period button from ColorMap by icon number, writes the label in white and records
  	 * the id. saveSettings later stores that id through ColorMap.saveSelected.
  	 */
  	private void showSelectedPeriod( long periodId,int nameIcon, String text ) {
        Button leftBtn = (Button) activity.findViewById(R.id.colorMapBtn);
        leftBtn.setBackgroundResource( ColorMap.getColor(activity, nameIcon) );
        leftBtn.setTextColor(Color.WHITE);
        leftBtn.setText( text );
        this.selectedPeriodId = periodId;
    }

    /**
     * Maps a backup interval in milliseconds to its label resource. For example, 60000 maps to the
     * one-minute label. Any unmapped value returns -1.
     */
    private int getIntervalLabelRes(int backupRecurrency) {
        switch (backupRecurrency) {
            case 3000:
                return R.string.bkp_3sec;
            case 5000:
                return R.string.bkp_5sec;
            case 10000:
                return R.string.bkp_10sec;
            case 15000:
                return R.string.bkp_15sec;
            case 30000:
                return R.string.bkp_30sec;
            case 60000:
                return R.string.bkp_1min;
            case 300000:
                return R.string.bkp_5min;
        }
        return -1;
    }


    /**
     * Static, so these values are shared by all instances and outlive the activity. onCreate
     * resets them to -1, and saveSettings stores a time only when both its parts are 0 or more.
     */
    static int startHour;
    static int startMinute;
    /**
     * Null until the first load; saveSettings skips the comparison while a baseline is still null.
     */
    private Integer initialStartHour = null;
    private Integer initialStartMinute = null;

    static int endHour;
    static int endMinute;
    private Integer initialEndHour = null;
    private Integer initialEndMinute = null;


    /**
     * Re-adjusts the themed frame after rotation or other configuration changes that do not
     * recreate the screen.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ThemeUtils.adjustView(activity, R.id.calendarViewFrame);
    }


    /**
     * On success it builds a Drive client whose credential carries the drive.file scope for the
     * signed-in account, then sets the "ntbcp" preference to true. On failure it unchecks the box,
     * which runs the checkbox listener's else branch and stores false, and then shows the failure
     * message.
     */
    private void handleSignInResult(Intent data) {
        Log.d("XXX_CfgAct"," handleSignInResult()");
        GoogleSignIn.getSignedInAccountFromIntent(data)
                .addOnSuccessListener(account -> {
                    Log.d("XXX_CfgAct"," 1 handleSignInResult()" +
                            " Signed in as " + account.getEmail());

                    // Use the authenticated account to sign in to the Drive service.
                    GoogleAccountCredential credential =
                            GoogleAccountCredential.usingOAuth2(
                                    this, Collections.singleton("https://www.googleapis.com/auth/drive.file"));
                    credential.setSelectedAccount(account.getAccount());
                    Log.d("XXX_CfgAct"," 2 handleSignInResult()");
                    Drive googleDriveService =
                            new Drive.Builder(
                                    new NetHttpTransport(), new GsonFactory(), credential)
                                    .setApplicationName(getString(R.string.app_full_name_gms_small))
                                    .build();
                    Log.d("XXX_CfgAct"," 4 handleSignInResult()");

                    SharedPreferences msp3 = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                    SharedPreferences.Editor msp3e = msp3.edit();
                    msp3e.putBoolean("ntbcp", true);
                    msp3e.commit();

                })
                .addOnFailureListener(exception -> {
                    ((CheckBox) findViewById(R.id.cb_signActGrp)).setChecked(false);
                    ThemeUtils.showMessage(activity, getString(R.string.pref_not_backup_ntbcp_fail) );
                });
    }

    /** Drive sign-in checkbox and its info button*/
    private void setupSignInCheckbox() {
      // The checkbox starts from "ntbcp", which is false until a sign-in has succeeded.
      SharedPreferences msp = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
      ((CheckBox) findViewById(R.id.cb_signActGrp)).setChecked( msp.getBoolean( "ntbcp", false));
      ((CheckBox) findViewById(R.id.cb_signActGrp)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Checking runs its gates in order: AdsRemovalChecker.isAdsRemoved, the permission
            // request on Android 13 and later, notifications enabled, then NotificationStatus. Any
            // gate that stops returns before sign-in. The "ntbcp" flag turns true only after
            // sign-in succeeds.
            if (isChecked == true) {
              if (AdsRemovalChecker.isAdsRemoved(activity) == false) {
                buttonView.setChecked(false);
                ThemeUtils.showInfoDialog(activity,getString(R.string.pref_not_backup_ntbcp_no_text), null, new Handler.Callback() {
                  @Override
                  public boolean handleMessage(Message message) {
                    return false;
                  }
                });
                return;
              }
              if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU  ){
                // When this returns true a permission request is in flight. The box stays checked
                // but the flag is not set, so the user has to toggle it again afterwards.
                if( PermissionHelper.requestIfNeeded(activity, handler, 6 ) == true ) {
                  return;  //we have permission ask, no further process
                }
              }

              // With notifications off, the app's notification settings open and the method
              // returns. The box stays checked, but "ntbcp" is still not written as true.
              if( ! NotificationManagerCompat.from(activity).areNotificationsEnabled()){
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName() );
                (activity).startActivityForResult(intent,9999);
                return;
              }
              // A state of 0 from NotificationStatus stops the process. Unchecking the box here
              // runs the else branch and clears the flag.
              if( NotificationStatus.getState(activity) == 0x00 ){
                ThemeUtils.showMessage(activity, getString(R.string.res_broadcastreceiver_def_fail) );
                buttonView.setChecked(false);
                return;
              }
              startSignIn();
            } else {
              // Runs both when the user unchecks the box and when a failed gate or sign-in
              // unchecks it, so the flag is cleared in every path that ends unchecked.
              SharedPreferences msp = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
              SharedPreferences.Editor msp2 = msp.edit();
              msp2.putBoolean("ntbcp", false);
              msp2.commit();
            }
          }
        });

      findViewById(R.id.sign_in_info_btn).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Only shows an information dialog; its callback does nothing further.
          ThemeUtils.showInfoDialog( activity,getString(R.string.txt_notification),getString(R.string.pref_not_backup_ntbcp_info_text), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
              return false;
            }
          });
        }
      });
    }

/**
 * Shared by startSignIn and onActivityResult; onActivityResult checks this code before any other
 * result.
 */
private static final int RC_SIGN_IN = 31047;

/**
 * Requests the account email plus the drive.file scope. The sign-in screen's result comes back
 * through onActivityResult with RC_SIGN_IN and, when OK with data, goes on to handleSignInResult.
 */
private void startSignIn() {
    GoogleSignInOptions signInOptions =
            new GoogleSignInOptions.Builder(
                    GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .requestScopes(new Scope("https://www.googleapis.com/auth/drive.file"))
                    .build();
    GoogleSignInClient client = GoogleSignIn.getClient(activity, signInOptions);

    // The result of the sign-in Intent is handled in onActivityResult.
    startActivityForResult(client.getSignInIntent(), RC_SIGN_IN);

}

/**show / set value reminder before start: 5 min to 1 hr */
private void updateReminderLabel() {
    // Maps the lead time to its label; for example 15 maps to the 15-minute label. Values outside
    // 5, 10, 15, 20, 30 and 60 leave the button text as it was.
    int resourceId = -1;
    switch (reminderMinutes) {
        case 5:
            resourceId = R.string.action_5min;
            break;
        case 10:
            resourceId = R.string.action_10min;
            break;
        case 15:
            resourceId = R.string.action_15min;
            break;
        case 20:
            resourceId = R.string.action_20min;
            break;
        case 30:
            resourceId = R.string.action_30min;
            break;
        case 60:
            resourceId = R.string.action_60min;
            break;
    }
    if (resourceId == -1) {
        return;
    }
    Button btn = (Button) activity.findViewById(R.id.cm_notif);
    btn.setText(activity.getString(resourceId));
}

/**show / set period view value: Day, Week, Month, Year, ALL */
private void updatePeriodLabel() {
    // Nothing is shown for an empty unit. Unknown strings are ignored as well, so the button keeps
    // its previous text.
    if ( periodUnit == null || periodUnit.isEmpty()) {
        return;
    }
    int resourceId = -1;
    if (periodUnit.equals("ALWAYS")) {
        resourceId = R.string.action_always;
    }
    else if (periodUnit.equals("DAY")) {
        resourceId = R.string.action_day;
    }
    else if (periodUnit.equals("WEEK")) {
        resourceId = R.string.action_week;
    }
    else if (periodUnit.equals("MONTH")) {
        resourceId = R.string.action_month;
    }
    else if (periodUnit.equals("YEAR")) {
        resourceId = R.string.action_year;
    }
    if (resourceId == -1) {
        return;
    }
    Button btn = (Button) activity.findViewById(R.id.cm_per);
    btn.setText(activity.getString(resourceId));
}

/**show/select repeat of the above displayed notification: 5 min to 12h */
private void updateRepeatLabel() {
    // Maps the repeat interval in minutes to a label; 0 means "never". For example, 90 maps to the
    // 90-minute label. Any value not listed leaves the button unchanged.
    int resourceId = -1;
    switch (repeatMinutes) {
        case 0:
            resourceId = R.string.action_repeat_nevr;
            break;
        case 5:
            resourceId = R.string.action_5min;
            break;
        case 10:
            resourceId = R.string.action_10min;
            break;
        case 15:
            resourceId = R.string.action_15min;
            break;
        case 20:
            resourceId = R.string.action_20min;
            break;
        case 30:
            resourceId = R.string.action_30min;
            break;
        case 45:
            resourceId = R.string.action_45min;
            break;
        case 60:
            resourceId = R.string.action_60min;
            break;
        case 90:
            resourceId = R.string.action_90mnt;
            break;
        case 120:
            resourceId = R.string.action_2h;
            break;
        case 150:
            resourceId = R.string.action_150mnt;
            break;
        case 180:
            resourceId = R.string.action_3h;
            break;
        case 210:
            resourceId = R.string.action_210mnt;
            break;
        case 240:
            resourceId = R.string.action_4h;
            break;
        case 270:
            resourceId = R.string.action_270mnt;
            break;
        case 300:
            resourceId = R.string.action_5h;
            break;
        case 360:
            resourceId = R.string.action_6h;
            break;
        case 420:
            resourceId = R.string.action_420mnt;
            break;
        case 480:
            resourceId = R.string.action_8h;
            break;
        case 600:
            resourceId = R.string.action_10h;
            break;
        case 720:
            resourceId = R.string.action_12h;
            break;
    }
    if (resourceId == -1) {
        return;
    }
    Button btn = (Button) activity.findViewById(R.id.cm_rep);
    btn.setText(activity.getString(resourceId));
}




/**
 * Anything other than a String in msg.obj is ignored. Names longer than 32 characters are cut to
 * their first 31, so a 33-character name becomes 31 characters while a 32-character name is kept
 * whole.
 */
Handler.Callback nameCallback = new Handler.Callback() {
      @Override
      public boolean handleMessage( Message msg ){
          Object objName = msg.obj;
          if( ! ( objName instanceof String) ) { return false; }
          String userName = (String)objName;
          if( userName == null ) { userName = ""; }
          if( ! userName.isEmpty() && userName.length() > 32 ) {
              userName = userName.substring(0, 31);
          }
          // The name is stored at once in the package preferences and in the settings row that the
          // reports read, whether or not OK is pressed later.
          SharedPreferences msp = (activity).getSharedPreferences((activity).getPackageName(), Context.MODE_PRIVATE);
          SharedPreferences.Editor msp2 = msp.edit();
          msp2.putString( getString(R.string.pref_uname) , userName);
          msp2.commit();
          SettingsManager.setSettingValue(activity, getString(R.string.key_your_name), userName);
          ((TextView)findViewById(R.id.etUserName)).setText(userName);
        return true;
      }
  };


/**
 * msg.obj carries the chosen period id as a long. If ColorMap.getPeriod finds no row, it returns
 * false and the button is left unchanged.
 */
Handler.Callback alarmCallback = new Handler.Callback() {
      @Override
      public boolean handleMessage( Message msg ){
          long selectedId = (long)msg.obj;
          ContentValues cv = ColorMap.getPeriod(selectedId, activity,dbHelper  );
          if( cv == null ) { return false;  }
          String text = cv.getAsString( getResources().getString(R.string.disp_desc) ) + cv.getAsString( getResources().getString(R.string.disp_name) );
          showSelectedPeriod( selectedId, cv.getAsInteger(getResources().getString(R.string.disp_icon)), text );

        return true;
      }
  };




/**
 * The popup's level arrives in arg1 and is written to the database at once, not on OK.
 */
Handler.Callback volumeCallback = new Handler.Callback() {
    @Override
    public boolean handleMessage( Message msg ){
        int keyVol = msg.arg1;
        saveVolume( keyVol );
      return true;
    }
};

/**
 * Maps the chosen sheet item to a lead time in minutes. An unknown id returns without changing
 * anything. The value stays in memory until saveSettings stores it.
 */
Handler.Callback reminderCallback = new Handler.Callback() {
    @Override
    public boolean handleMessage( Message msg ){
      switch( msg.arg1 ){
          case R.id.action_10min: {  reminderMinutes = 10; break; }
          case R.id.action_15min: {  reminderMinutes = 15; break; }
          case R.id.action_20min:  {  reminderMinutes = 20; break; }
          case R.id.action_30min:  {  reminderMinutes = 30; break; }
          case R.id.action_5min: {  reminderMinutes = 5; break; }
          case R.id.action_60min:  {  reminderMinutes = 60; break; }
          default:
              return true;
      }
        updateReminderLabel();
      return true;
    }
};

/**
 * Maps each of the 21 repeat options to minutes; for example rep_1h30 gives 90 and rep_never gives
 * 0. An unknown id leaves repeatMinutes unchanged.
 */
Handler.Callback repeatCallback = new Handler.Callback() {
    @Override
    public boolean handleMessage( Message msg ){
      switch( msg.arg1 ) {
          case R.id.rep_10h: {  repeatMinutes = 600; break; }
          case R.id.rep_10m: {  repeatMinutes = 10; break; }
          case R.id.rep_12h: {  repeatMinutes = 720; break; }
          case R.id.rep_15m: {  repeatMinutes = 15; break; }
          case R.id.rep_1h: {  repeatMinutes = 60; break; }
          case R.id.rep_1h30: {  repeatMinutes = 90; break; }
          case R.id.rep_20m: {  repeatMinutes = 20; break; }
          case R.id.rep_2h: {  repeatMinutes = 120; break; }
          case R.id.rep_2h30: {  repeatMinutes = 150; break; }
          case R.id.rep_30m: {  repeatMinutes = 30; break; }
          case R.id.rep_3h: {  repeatMinutes = 180; break; }
          case R.id.rep_3h30: {  repeatMinutes = 210; break; }
          case R.id.rep_45m: {  repeatMinutes = 45; break; }
          case R.id.rep_4h: {  repeatMinutes = 240; break; }
          case R.id.rep_4h30: {  repeatMinutes = 270; break; }
          case R.id.rep_5h: {  repeatMinutes = 300; break; }
          case R.id.rep_5m: {  repeatMinutes = 5; break; }
          case R.id.rep_6h: {  repeatMinutes = 360; break; }
          case R.id.rep_7h: {  repeatMinutes = 420; break; }
          case R.id.rep_8h: {  repeatMinutes = 480; break; }
          case R.id.rep_never: {  repeatMinutes = 0; break; }
          default:
              return true;
      }
        updateRepeatLabel();
      return true;
    }
};

/**
 * A null obj means the picker closed with no choice. Otherwise the status number from arg1 and its
 * label update the screen and are stored as a string straight away.
 */
Handler.Callback backupCallback = new Handler.Callback() {
    @Override
    public boolean handleMessage( Message msg ){

      if( msg.obj == null ){
          return true;
      }
      lastBackupStatus = msg.arg1;
      ((TextView)findViewById(R.id.tvBkpLabel)).setText( (String)msg.obj);
      showBackupIcon();
      SettingsManager.setSettingValue(activity,getString(R.string.keyStatusKlhBkp), lastBackupStatus+"");

        return true;
    }

};

/**
 * Same flow as backupCallback, for the restore status and its own settings key.
 */
Handler.Callback restoreCallback = new Handler.Callback() {
    @Override
    public boolean handleMessage( Message msg ){

        if( msg.obj == null ){
            return true;
        }
        lastRestoreStatus = msg.arg1;;
        ((TextView)findViewById(R.id.tvRestoreLabel)).setText( (String)msg.obj );
        showRestoreIcon();
        SettingsManager.setSettingValue(activity,getString(R.string.keyStatusKlhRstr), lastRestoreStatus+"");

        return true;
    }

};


    /**Period unit: day, week, month, year or always*/
    Handler.Callback periodCallback = new Handler.Callback() {
      // Maps the picked item to the unit string that updatePeriodLabel and the settings row use.
      // An unknown id changes nothing.
      @Override
      public boolean handleMessage( Message msg )
      {

        switch( msg.arg1  )
        {
            case R.id.action_day:
                periodUnit = "DAY";
                break;
            case R.id.action_month:
                periodUnit = "MONTH";
                break;
            case R.id.action_week:
                periodUnit = "WEEK";
                break;
            case R.id.action_year:
                periodUnit = "YEAR";
                break;
            case R.id.action_always:
                periodUnit = "ALWAYS";
                break;
            default:
                return true;

        }

        updatePeriodLabel();

        return true;
      }
    };
    /**Set view amount: single day, week or month.*/
    Handler.Callback durationCallback = new Handler.Callback() {
        // viewMode takes its values from integer resources, so updateDurationLabel has to compare
        // against the same resources to find the label.
        @Override
        public boolean handleMessage( Message msg )
        {
            switch( msg.arg1  ){
                case R.id.action_single:
                    viewMode = getResources().getInteger( R.integer.single_day );
                    break;
                case R.id.action_seven:
                    viewMode = getResources().getInteger( R.integer.week_days );
                    break;
                case R.id.action_month_days:
                    viewMode = getResources().getInteger( R.integer.month_days );
                    break;
                default:
                    return true;

            }

            updateDurationLabel();

            return true;
        }
    };

    /**Recurrency: how often backup is done automatically*/
    Handler.Callback intervalCallback = new Handler.Callback() {
      // The three options map to 15000, 60000 and 300000 ms. The button is relabelled through
      // getIntervalLabelRes and the value is stored at once as a decimal string.
      @Override
      public boolean handleMessage( Message msg )
      {
          int backupRecurrency;

          switch( msg.arg1  )
          {
              case R.id.rec_15s:
                  backupRecurrency = 15000;
                  break;
              case R.id.rec_1min:
                  backupRecurrency = 60000;
                  break;
              case R.id.rec_5min:
                  backupRecurrency = 300000;
                  break;
              default:
                  backupRecurrency = 0;
                  break;
          }
          Button btn = (Button) findViewById(R.id.cm_rec);
          btn.setText(activity.getString(getIntervalLabelRes(backupRecurrency)));

          SettingsManager.setSettingValue(activity,activity.getString( R.string.bkp_def_recurrency),backupRecurrency+"");
          return true;
      }
    };

/**
 * Compares viewMode against the month, week and single-day resource values in that order. A value
 * matching none returns early and leaves the label as it was.
 */
private void updateDurationLabel()
{
    int resourceId = -1;
    if (viewMode == getResources().getInteger( R.integer.month_days ))
    {
        resourceId = R.string.view_month;
    } else if (viewMode == getResources().getInteger( R.integer.week_days ))
    {
        resourceId = R.string.view_week;
    } else if (viewMode == getResources().getInteger( R.integer.single_day ))
    {
        resourceId = R.string.action_single;
    } else {
        return;
    }

    if (resourceId != -1)
    {
        Button btn = (Button) activity.findViewById(R.id.cm_dur);
        btn.setText(activity.getString(resourceId));
    }
}


    /**
     * Both status icons are chosen by StatusIconHelper from the last status number, where -1 means
     * not set.
     */
    private void showBackupIcon() {
        ImageView imv = (ImageView) findViewById(R.id.ivBkpIcon);
        imv.setImageResource(StatusIconHelper.getIcon(activity, lastBackupStatus));
    }

    private void showRestoreIcon() {
        ImageView imv = (ImageView) findViewById(R.id.ivRestoreIcon);
        imv.setImageResource(StatusIconHelper.getIcon(activity, lastRestoreStatus));
    }

    /**
     * Updates only the settings row named by db_sett_tune_stream, then reloads the snapshot so the
     * next volume popup starts at this level. For example, a volume of 10 with a maximum of 15
     * shows "66 %".
     */
    public void saveVolume( int volume )
    {
      String tblName =  activity.getString( R.string.tbl_settings);
      ContentValues cv = new ContentValues();
      cv.clear();
      cv.put( activity.getString( R.string.sri_value), volume+""  );
      String whereClause = activity.getString( R.string.sri_name) + " = ?";
      String[] whereArgs = new String[1];
      whereArgs[0] = activity.getString( R.string.db_sett_tune_stream );

      dbHelper.getWritableDatabase().update(tblName, cv, whereClause, whereArgs);

      settingsValues = SettingsManager.loadValues(getApplicationContext());
      AudioManager audioManager = (AudioManager) activity.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
      int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
      int percent = volume * 100 / maxVolume;
      ((Button)findViewById(R.id.btnVolume)).setText( percent + " %" );
    }

    /**
     * The sign-in result is handled first, for any result code. Every other request code is
     * handled only on RESULT_OK.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result returned from launching the Intent from the sign-in button.
        if (requestCode == RC_SIGN_IN) {
            // Check for the resultCode to ensure the user authorized.
            if (resultCode != Activity.RESULT_OK || data == null) {
                ((CheckBox) findViewById(R.id.cb_signActGrp)).setChecked(false);
                ThemeUtils.showMessage(activity, getString(R.string.pref_not_backup_ntbcp_fail) );
                return;
            }
            // Handle the intent.
            handleSignInResult(data);
            return;
        }

        if (resultCode == Activity.RESULT_OK) {

            if( requestCode == 34290) {   // theme changed

                // When the theme screen returns an index of 0 or more, the screen finishes itself
                // 300 ms later and starts a new instance of its own class with a fade. The new
                // onCreate then applies the chosen theme.
                int resourceId = data.getIntExtra("idx" ,-1);
                if( resourceId >= 0 ) {
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setResult(Activity.RESULT_OK);
                            finish();
                            startActivity(new Intent(activity,activity.getClass()) );
                            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                        }
                    }, 300);
                }
            }

            else if( requestCode == StorageAccess.REQUEST_FOLDER ) {   // folder set

              // Stores the picked folder. Storage is migrated only when StorageAccess.hasAccess
              // then reports access.
              StorageAccess pH = new StorageAccess();
              pH.saveFolder(activity,data);

              if ( pH.hasAccess( activity) == false ) {
                return;
              }
              SettingsManager.migrateStorage( activity);
              return;

            }
          else if( requestCode == StorageAccess.REQUEST_BACKUP_FOLDER ) {   // backup

              // This finishes a backup tap made without folder access: once the folder is saved
              // and accessible, the backup task starts.
              StorageAccess pH = new StorageAccess();
              pH.saveFolder(activity,data);

              if ( pH.hasAccess( activity) == false ) {
                return;
              }
              SettingsManager.migrateStorage( activity);


              (new TransferTask( taskBackup, getResources().getString(R.string.txt_backup))).execute();
            }
            else if( requestCode == StorageAccess.REQUEST_RESTORE_FILE ) {   // restore

              StorageAccess pH = new StorageAccess();
              // The picked file's URI is kept in restoreUri for runTransfer, and its permission is
              // persisted before the restore task starts.
              Uri uri = pH.getPickedUri(activity,data);
              restoreUri = uri;
              pH.persistPermission(getApplicationContext(),uri);
              try {
                  (new AppConfigActivity.TransferTask(taskRestore, getResources().getString(R.string.txt_def_ntf_title))).execute();
                  return;
              }
                catch( Exception e){
                  return;
                }

            }
            else if( requestCode == 31043 )
            {
            }
            else if( requestCode == getResources().getInteger(R.integer.request_code_grantUriPermission))
            {
              // Takes the folder path returned by the grant screen and writes it directly into the
              // folder settings row, without waiting for OK.
              backupFolder = data.getStringExtra( getResources().getString(R.string.db_sett_folder) );

              String sListedBackupFolder = backupFolder.replace("/mnt", "");
              if (sListedBackupFolder.length() > 12) {
                sListedBackupFolder = sListedBackupFolder.substring(0, 7);
              }
              String dbTable = getApplicationContext().getResources().getString(R.string.tbl_settings);
              ContentValues cv = new ContentValues();

              cv.put( getResources().getString( R.string.sri_value), backupFolder ) ;   // backup folder
              String whereClause = getApplicationContext().getResources().getString( R.string.sri_name) + " = ?";
              String[] whereArgs = new String[1];
              whereArgs[0] = getResources().getString( R.string.db_sett_folder );
              dbHelper.getWritableDatabase().update(dbTable, cv, whereClause, whereArgs);
            }

            // The file chooser returns the chosen name in the folder extra. Without that extra
            // nothing happens; with it, the name goes into lastBackupName and a restore task
            // starts.
            if( requestCode == 23928 ) { // file chooser
                  if (data.hasExtra(getResources().getString(R.string.db_sett_folder)) == false ) {
                      return;
                  }
                  lastBackupName = data.getStringExtra(getResources().getString(R.string.db_sett_folder));
                  (new AppConfigActivity.TransferTask(taskRestore, getResources().getString(R.string.txt_def_ntf_title))).execute();
            }

            if (requestCode == 21121)  {

	        	    Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            		ringtoneTitle = (String) (Object) data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_TYPE);
            		// The display title comes from the chosen Ringtone. If the URI is null or no
            		// ringtone resolves, the title is null and the button shows "-". A null URI
            		// also clears ringtoneUri, and saveSettings stores that.
            		Ringtone ringtone = RingtoneManager.getRingtone(getApplicationContext(), uri);
            		ringtoneTitle = ringtone == null ? null : ringtone.getTitle(getApplicationContext());

                if (uri != null) {
              	  ringtoneUri = uri.toString();        }
                else ringtoneUri = null;
                if (ringtoneTitle != null ) {
                      ((Button)findViewById(R.id.btnRingtone) ).setText(  ringtoneTitle );
          	    } else {
                      ((Button)findViewById(R.id.btnRingtone) ).setText("-");
          	    }
            }

            if( requestCode == 12763 )  {

                // The result is ignored when "svi" is missing or when the hour or minute is
                // missing or -1.
                if (! data.hasExtra("svi") ||  (data.getIntExtra("h", -1) == -1 || data.getIntExtra("m", -1) == -1)) {
                    return;
                }

                // "svi" carries back the id of the button that opened the picker. It decides which
                // pair of static fields is set, and the button text is formatted from a Calendar
                // set to that hour and minute with seconds at 0.
                if ( data.getIntExtra("svi", -1) == R.id.start_hour  ) {
                    Calendar retTime = Calendar.getInstance();
                    startHour = data.getIntExtra("h", 0);
                    startMinute = data.getIntExtra("m", 0);
                    retTime.set(Calendar.SECOND, 0);
                    retTime.set(Calendar.HOUR_OF_DAY, startHour);
                    retTime.set(Calendar.MINUTE, startMinute);

                    Button btn = (Button) findViewById(R.id.start_hour);
                    btn.setText(DateFormatter.formatTime(getApplicationContext(), retTime));

                }
                else if ( data.getIntExtra("svi", -1) == R.id.end_hour  ) {
                    Calendar retTime = Calendar.getInstance();
                    endHour = data.getIntExtra("h", 0);
                    endMinute = data.getIntExtra("m", 0);
                    retTime.set(Calendar.SECOND, 0);
                    retTime.set(Calendar.HOUR_OF_DAY, endHour);
                    retTime.set(Calendar.MINUTE, endMinute);
                    Button btn = (Button) findViewById(R.id.end_hour);
                    btn.setText(DateFormatter.formatTime(getApplicationContext(), retTime));

                }

            }

            // After a sync the screen restarts itself 400 ms later with rst=1, so onStart can warn
            // if notifications are off.
            if( requestCode == syncRequestCode ) //synced data, recreate activity
            {
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        activity.setResult(Activity.RESULT_OK);
                        activity.finish();
                        Intent intent = new Intent(activity, activity.getClass()).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("rst", 1  );
                        activity.startActivity(intent);
                        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    }
                }, 400);
            }

        }
    }

        /**
         * Branches on the clicked view's id. The folder button returns false after opening the
         * folder chooser; every other path returns true.
         */
        public boolean handleBackupAction(View view , String backupCode){
          if( view.getId() == R.id.cm_set_folder ) {
            (new StorageAccess()).chooseFolder(activity);
            return false;
          }
          else if( view.getId() == R.id.cm_backup ) {
              // With folder access the backup runs at once. Otherwise the folder chooser opens,
              // and its REQUEST_BACKUP_FOLDER result starts the backup.
              StorageAccess pH = new StorageAccess();
              if( true == pH.hasAccess(activity) ) {
                (new TransferTask(taskBackup,  getResources().getString(R.string.txt_backup))).execute();
              }
              else    {
                pH.chooseBackupFolder(activity);
              }
          }
          else if( view.getId() == R.id.cm_restore){

            // If a permission request had to be made, this returns at once.
            // onRequestPermissionsResult, with request code 1, calls back into this method once
            // handleResult returns 0.
            if( true == PermissionHelper.requestIfNeeded(this, new Handler(), 1 ))
            {
              // permission request is pending
              return true;
            }

            // Without folder access the file chooser opens with no start location; with access it
            // starts in the saved folder.
            StorageAccess pH = new StorageAccess();
            if( false == pH.hasAccess(activity) ) {
              pH.chooseRestoreFile(activity, null);
            }
            else {
              pH.chooseRestoreFile(activity, pH.getFolderUri(activity) );
            }
          }
          return true;
        }

        /**
         * Shows the outcome of the last backup. backupName keeps only the part after the last path
         * separator of lastBackupName, and stays empty when lastBackupName is null or has no
         * separator.
         */
        public void showFileBackupResultDlg( View clickedView ) {
          String backupName = "";
          if( lastBackupName != null) {
            if( lastBackupName.contains(File.separator) ) {
              backupName = lastBackupName.substring(lastBackupName.lastIndexOf(File.separator)+1);
            }
          }

        // Without a saved folder, or when the file is not found there, no dialog is shown.
        Uri selDirUri = (new StorageAccess()).getFolderUri( activity);
          if( selDirUri == null ) {
            return;
          }
          DocumentFile fileDocument = DocumentFile.fromTreeUri(activity, selDirUri).findFile(backupName);
          if( fileDocument == null ) {
            return;
          }
          final Uri backupUri = fileDocument.getUri();
          String dbTitle;
          // A URI path without ":" gets the cloud title. Otherwise the text before the first ":"
          // picks the title and the text after the last ":" becomes the shown name. For example,
          // "/document/primary:Backups/x.db" gives the storage part "/document/primary" and the
          // name "/Backups/x.db".
          if (! backupUri.getPath().contains( ":" ) ) {
            dbTitle = getString(R.string.txt_backup_cloud_title);
          } else {
            backupName = File.separator + backupUri.getPath().substring(backupUri.getPath().lastIndexOf(":") + 1);
            String sStorage = backupUri.getPath().substring(0, backupUri.getPath().indexOf(":"));
            if( sStorage.contains( getString(R.string.int_str) )  ){
              dbTitle = getString(R.string.txt_backup_cloud_title);
            }
            else {
              dbTitle =  getString(R.string.txt_backup_sd_title);
            }
          }

          ItemMenuPopup itemMenu = new ItemMenuPopup();
          itemMenu.inflate(activity, R.layout.activity_dlg_share );
          final View shareView = itemMenu.getView();
          final PopupWindow shareDlg = itemMenu.getPopup();

          // An empty or null lastBackupName turns the dialog into a failure notice: " !" as title,
          // the failed-operation text, a no-action icon and no share button.
          if( lastBackupName != null && ! lastBackupName.isEmpty() ) {

              itemMenu.setTitle( dbTitle );

              ((TextView) shareView.findViewById(R.id.dlg_info_msg)).setMaxLines(6);
              ((TextView) shareView.findViewById(R.id.dlg_info_msg)).setText(backupName);
          }
        else {
            itemMenu.setTitle(" !");
              ((TextView) shareView.findViewById(R.id.dlg_info_msg)).setTextColor(ThemeUtils.getAttrColor(activity,R.attr.dlgTxtItemColor));
              ((TextView) shareView.findViewById(R.id.dlg_info_msg)).setText( getString(R.string.txt_operation_failed));
              ((ImageButton)shareView.findViewById(R.id.footerOkBtn)).setImageResource( R.drawable.icon_noaction);
            shareView.findViewById(R.id.info_share_icn_btn).setVisibility( View.GONE);
          }

          shareView.findViewById(R.id.info_share_icn_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                shareDlg.dismiss();

              // Shares the backup file as a stream with read permission granted to the receiver.
              // The subject joins the app name, a title and the current date and time.
              Intent shareIntent = new Intent(Intent.ACTION_SEND);

              shareIntent.setDataAndType( backupUri, "application/x-binary" );

              shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, backupUri);
              shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
              shareIntent.putExtra(Intent.EXTRA_SUBJECT,  getString(R.string.app_full_name_gms_small ) + " - " + getString(R.string.txt_backup_audit_title) + "  " + DateFormatter.formatDateTime(getApplicationContext(),
                  Calendar.getInstance()));
              startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.txt_breakdown_set_webmailclient) ));

            }
          });

          shareView.findViewById(R.id.footerOkBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              // The OK button only closes the dialog.
              shareDlg.dismiss();
            }
          });

          itemMenu.show(activity,clickedView, ThemeUtils.getPopupStyle(activity));
        }


        /**
         * Only the OK button writes anything. Each value updates one settings row chosen by name
         * through the "name = ?" clause, with whereArgs reused between writes. The screen always
         * finishes at the end, with RESULT_OK for OK, RESULT_CANCELED for the cancel button, and
         * no result set for any other view.
         */
        public boolean saveSettings(View clickedV)
{
  boolean rescheduleReminders = false;
  if (clickedV.getId() == R.id.footerOkBtn) {

    String dbTable = getApplicationContext().getResources().getString(R.string.tbl_settings);
    ContentValues cv = new ContentValues();

    //save changed reminder value
    cv.clear();
    // The lead time is written whether or not it changed; only the comparison below decides
    // rescheduling.
    cv.put(getApplicationContext().getResources().getString(R.string.sri_value), Integer.valueOf(reminderMinutes));
    if (originalReminderMinutes != null) {
      // originalReminderMinutes is unboxed here, so this compares numbers. A changed reminder,
      // start time or end time sets rescheduleReminders. A changed repeat interval, period unit or
      // view mode alone does not.
      if (originalReminderMinutes != reminderMinutes) {
        rescheduleReminders = true;
      }
    }
    String whereClause = getApplicationContext().getResources().getString(R.string.sri_name) + " = ?";
    String[] whereArgs = new String[1];
    whereArgs[0] = getApplicationContext().getResources().getString(R.string.db_sett_notify);
    dbHelper.getWritableDatabase().update(dbTable, cv, whereClause, whereArgs);


    //save changed repeat value
    cv.clear();
    cv.put(getApplicationContext().getResources().getString(R.string.sri_value), Integer.valueOf(repeatMinutes));
    whereArgs[0] = getApplicationContext().getResources().getString(R.string.db_sett_remintvl);
    dbHelper.getWritableDatabase().update(dbTable, cv, whereClause, whereArgs);

    // working hour start (hh:mm)
    if (startHour >= 0 && startMinute >= 0) {
      String startHourStr;
      if (startMinute < 10) {
        startHourStr = startHour + ":" + "0" + startMinute;
      } else {
        startHourStr = startHour + ":" + startMinute;
      }
      cv.clear();
      cv.put(getApplicationContext().getResources().getString(R.string.sri_value), startHourStr + "");
      whereArgs[0] = getApplicationContext().getResources().getString(R.string.db_sett_whours_begin);
      dbHelper.getWritableDatabase().update(dbTable, cv, whereClause, whereArgs);
      if (initialStartHour != null) {
        if (initialStartHour != startHour) {
          rescheduleReminders = true;
        }
      }
      if (initialStartMinute != null) {
        if (initialStartMinute != startMinute) {
          rescheduleReminders = true;
        }
      }
    }

    // working hour end (hh:mm)
    if (endHour >= 0 && endMinute >= 0) {
      String endHourStr;
      if (endMinute < 10) {
        endHourStr = endHour + ":" + "0" + endMinute;
      } else {
        endHourStr = endHour + ":" + endMinute;
      }
      cv.clear();
      cv.put(getApplicationContext().getResources().getString(R.string.sri_value), endHourStr + "");   // end hour
      whereArgs[0] = getApplicationContext().getResources().getString(R.string.db_sett_whours_end);
      dbHelper.getWritableDatabase().update(dbTable, cv, whereClause, whereArgs);
      if (initialEndHour != null) {
        if (initialEndHour != endHour) {
          rescheduleReminders = true;
        }
      }
      if (initialEndMinute != null) {
        if (initialEndMinute != endMinute) {
          rescheduleReminders = true;
        }
      }
    }


    // selected period
  	ColorMap.saveSelected(activity,dbHelper,selectedPeriodId);

    // period unit to view (day, week...)
    cv.clear();
    // A periodUnit still empty because nothing was stored is written back as empty.
    cv.put(getApplicationContext().getResources().getString(R.string.sri_value), periodUnit );
    whereArgs[0] = getApplicationContext().getResources().getString(R.string.db_sett_peri);
    dbHelper.getWritableDatabase().update(dbTable, cv, whereClause, whereArgs);

    // duration unit to view  (month,week,day)
    cv.clear();
    cv.put(getApplicationContext().getResources().getString(R.string.sri_value), Integer.valueOf(viewMode));
    whereArgs[0] = getApplicationContext().getResources().getString(R.string.db_sett_view);
    dbHelper.getWritableDatabase().update(dbTable, cv, whereClause, whereArgs);


	    //save contacts import if allowed
	    if (AppPermissionChecker.isEnabled(activity) || AppPermissionChecker.hasContactsPermission(activity)) {
	      // Same condition as in onStart. The checkbox is saved as "Y" or "N", and is skipped
	      // entirely when the contacts group is hidden.
	      cv.clear();
	      if (((CheckBox) findViewById(R.id.cb_contImport)).isChecked()) {
	        cv.put(getResources().getString(R.string.sri_value), "Y");
	      } else {
	        cv.put(getResources().getString(R.string.sri_value), "N");
	      }
	      String whereClause1 = getResources().getString(R.string.sri_name) + " = ?";
	      String[] whereArgs1 = new String[1];
	      whereArgs1[0] = getResources().getString(R.string.db_sett_impcontcf);
	      dbHelper.getWritableDatabase().update(dbTable, cv, whereClause1, whereArgs1);
	    }

        //miscellaneous on-off options
        if (((CheckBox) findViewById(R.id.upcoming_agenda)).isChecked()) {
        // Both on-off options are stored as "1" or "0", the values onCreate compares against.
        settings.setValue(activity.getString(R.string.keyShUpcomingOnStart),"1");
        } else {
        settings.setValue(activity.getString(R.string.keyShUpcomingOnStart),"0");
        }
        if (((CheckBox) findViewById(R.id.streaming_txt)).isChecked()) {
          settings.setValue(activity.getString(R.string.keyShStreamDays),"1");
        } else {
        settings.setValue(activity.getString(R.string.keyShStreamDays),"0");
        }

        //save ringtone and volume
        cv.clear();
    	// Title and URI are written as held in memory, which can include the "?" placeholder or a
    	// null URI from a silent pick.
    	cv.put(getResources().getString(R.string.sri_value), ringtoneTitle);
        whereClause = getApplicationContext().getResources().getString(R.string.sri_name) + " = ?";
        whereArgs[0] = getResources().getString(R.string.db_sett_tune_displayName);
        dbHelper.getWritableDatabase().update(dbTable, cv, whereClause, whereArgs);

        cv.clear();
        cv.put(getResources().getString(R.string.sri_value), ringtoneUri);
        whereClause = getApplicationContext().getResources().getString(R.string.sri_name) + " = ?";
        whereArgs[0] = getResources().getString(R.string.db_sett_tune_Uri);
        dbHelper.getWritableDatabase().update(dbTable, cv, whereClause, whereArgs);


          // An empty notification text field leaves the stored text untouched; otherwise the
          // trimmed text is stored.
          if( ((EditText)findViewById(R.id.ntfText)).getText().toString() != null && ! ((EditText)findViewById(R.id.ntfText)).getText().toString().isEmpty()) {
              cv.clear();
              cv.put(getResources().getString(R.string.sri_value), ((EditText) findViewById(R.id.ntfText)).getText().toString().trim());
              whereClause = getApplicationContext().getResources().getString(R.string.sri_name) + " = ?";
              whereArgs[0] = getResources().getString(R.string.db_sett_notiftxt);
              dbHelper.getWritableDatabase().update(dbTable, cv, whereClause, whereArgs);
          }

    }

          if (clickedV.getId() == R.id.footerOkBtn) {
            	// Only a changed lead time, start time or end time gets here. ChangeNotifier is
            	// then told twice, with codes 1 and 2 and the current time.
            	if(rescheduleReminders == true) {
            		ChangeNotifier reminderHandler = new ChangeNotifier();
            		reminderHandler.notifyChanged(activity, System.currentTimeMillis() , 1);
            		reminderHandler.notifyChanged(activity, System.currentTimeMillis() , 2);
            	}
              setResult(Activity.RESULT_OK);
          }
          else if (clickedV.getId() == R.id.footerCancelBtn) {
              setResult(Activity.RESULT_CANCELED);
          }
          // Finishing here ends the screen for every caller, including clicks from views that are
          // neither OK nor cancel.
          finish();
          return false;

      }

      /**
       * onPreExecute shows the wait view on the UI thread, doInBackground calls runTransfer off
       * it, and onPostExecute passes the result to showResult back on the UI thread. The mode
       * passed to the constructor selects the work and the message sets the progress text.
       */
      class TransferTask extends AsyncTask {
          String message;
          int mode;
          boolean success = false;

          public TransferTask(int operationCode ,String msg ) {
            message = msg;
            mode = operationCode;
          }
          /**
           * A backup records the new file name in lastBackupName for the result dialog, then
           * refreshes ReservationLauncher and ignores any failure there. A restore records whether
           * it worked in success. Either way it returns 1.
           */
          protected Integer runTransfer(Void... params) {


        if( mode == AppConfigActivity.taskBackup ) {

            lastBackupName = BackupManager.backup(backupFolder,activity,dbHelper, true);
            try{ ReservationLauncher.update( activity, dbHelper,false );  } catch( Exception e ){}
        }
        else if( mode == AppConfigActivity.taskRestore  ) {
          success = BackupManager.restore(false, ValueCodec.restoreMode, restoreUri , activity, dbHelper);
        }
        return 1;
    }
    /**
     * Hides the wait view. A successful restore restarts the screen 400 ms later with rst=1 so all
     * values reload; a failed one shows the failed-operation message. A backup opens the result
     * dialog anchored on the backup button.
     */
    protected void showResult(Integer result) {
      if( activity != null) {

        findViewById(R.id.waitView).setVisibility( View.GONE);

        if( mode == AppConfigActivity.taskRestore  ){

            if( success == true ) {
                ((TextView)findViewById(R.id.progressBarTv)).setText(getResources().getString(R.string.msg_restore_ok) );
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        activity.setResult(Activity.RESULT_OK);
                        activity.finish();
                        Intent intent = new Intent(activity, activity.getClass()).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("rst", 1  );
                        activity.startActivity(intent);
                        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    }
                }, 400);
            }
            else {
                ThemeUtils.showMessage(activity, activity.getString( R.string.txt_operation_failed) );
            }

        }
        else if( mode == AppConfigActivity.taskBackup ){
          findViewById(R.id.waitView).setVisibility( View.GONE);
          ((AppConfigActivity) activity).showFileBackupResultDlg( findViewById(R.id.cm_backup) );
        }
      }
    }
    @Override
    protected Object doInBackground(Object[] params) {
      // Runs on a background thread; nothing called from here may touch views.
      return runTransfer();
    }

    @Override
    protected void onPostExecute(Object result) {
      showResult( (Integer)result );
    }

    @Override
    protected void onPreExecute()
    {
        // Prepares the progress view, shows the constructor's message and makes the wait view
        // visible before the background work starts.
        ProgressHelper.prepare(activity);
        ((TextView)findViewById(R.id.progressBarTv)).setText( message  );
        findViewById(R.id.waitView).setVisibility( View.VISIBLE);

    }

    }


}
