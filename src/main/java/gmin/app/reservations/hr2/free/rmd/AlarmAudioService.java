/*
 * Turns a reminder alarm into a notification and a sound. onStartCommand checks the action and the
 * appointment id, then calls buildNotification, which reads the appointment row and the
 * notification text. It makes the service a foreground service with that notification and calls
 * playRingtone. The player field is the state shared by these steps: it is non-null only while a
 * ringtone is playing. finishReminder releases the player and ends the service when playback
 * completes or fails, while keeping the notification shown.
 */
package gmin.app.reservations.hr2.free.rmd;

import app.db.AppDatabaseHelper;
import app.db.SettingsManager;

import gmin.app.reservations.hr2.free.CsAppMl21Activity;
import gmin.app.reservations.hr2.free.R;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import java.util.Locale;

/**
 * Reminder service. A reminder alarm (alarm.AlarmScheduler) starts it with an appointment id: it
 * posts the notification with the settings' notification text (db_sett_notiftxt) and plays the
 * chosen ringtone (db_sett_tune_Uri, else the default notification sound) at the chosen volume
 * (db_sett_tune_stream, a music-stream level), then stops; the notification stays.
 */
public class AlarmAudioService extends Service {

    /**
     * The notification channel id used both when the channel is created and when notifications are
     * built.
     */
    public static final String CHANNEL_ID = "reminders";
    public static final String ACTION_REMIND = "gmin.app.reservations.hr2.free.rmd.REMIND";
    /**
     * The appointment row id is carried in this long extra; a missing value counts as -1.
     */
    public static final String EXTRA_APPOINTMENT_ID = "appointment_db_id";

    /**
     * Non-null only while a ringtone is playing; it also serves as a flag so that a second
     * reminder does not start a second player.
     */
    private MediaPlayer player;

    /** Creates the reminder channel and starts the service, which stops again when it has nothing to play. */
    public static void ensureRunning(Context context) {
        // The channel is created before any reminder needs it.
        createChannel(context);
        // A start without the reminder action falls into onStartCommand's first branch, which
        // stops the service again unless a ringtone is playing.
        context.startService(new Intent(context, AlarmAudioService.class));
    }

    static void createChannel(Context context) {
        // Notification channels exist only from API 26 (Android 8.0); older versions post without
        // one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return;
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                context.getString(R.string.reminder_channel_name), NotificationManager.IMPORTANCE_HIGH);
        channel.setSound(null, null); // the service plays the chosen ringtone itself
        ((NotificationManager) context.getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, for example a restart by the system, is treated like a missing id.
        long appointmentId = intent == null ? -1 : intent.getLongExtra(EXTRA_APPOINTMENT_ID, -1);
        // A start that is not a reminder stops the service only when nothing is playing, so a
        // ringtone that is already sounding continues.
        if (appointmentId < 0 || !ACTION_REMIND.equals(intent.getAction())) {
            if (player == null)
                stopSelf(startId);
            return START_NOT_STICKY;
        }
        createChannel(this);
        Notification notification = buildNotification(appointmentId);
        // With no appointment row for the id, there is nothing to show, and the service stops
        // without sound.
        if (notification == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        // The appointment id, cast to int, becomes the notification id, so each appointment gets
        // its own notification and a repeated reminder for it replaces the earlier one.
        startForeground((int) appointmentId, notification);
        playRingtone();
        return START_NOT_STICKY;
    }

    private Notification buildNotification(long appointmentId) {
        AppDatabaseHelper db = new AppDatabaseHelper(getApplicationContext());
        String[] columns = {getString(R.string.key_year), getString(R.string.key_month), getString(R.string.key_day),
                getString(R.string.key_starthour), getString(R.string.key_startminute), getString(R.string.key_title)};
        // The column order fixes the cursor indexes used below: 0 to 2 are the date, 3 and 4 the
        // start time, and 5 the title.
        Cursor cursor = db.getReadableDatabase().query(getString(R.string.appointments_table_name), columns,
                "_id = ?", new String[]{appointmentId + ""}, null, null, null);
        Notification notification = null;
        if (cursor.moveToFirst()) {
            // For example, a start of 9 and 5 gives "9:05". A non-blank title is added after two
            // spaces.
            String title = String.format(Locale.getDefault(), "%d:%02d", cursor.getInt(3), cursor.getInt(4));
            if (cursor.getString(5) != null && !cursor.getString(5).trim().isEmpty())
                title += "  " + cursor.getString(5).trim();
            String text = SettingsManager.getSettingValue(this, getString(R.string.db_sett_notiftxt));

            // Tapping the notification opens the week grid at the appointment's day.
            Intent open = new Intent(this, CsAppMl21Activity.class);
            open.putExtra("y", cursor.getInt(0));
            open.putExtra("m", cursor.getInt(1));
            open.putExtra("d", cursor.getInt(2));
            // Using the appointment id as the request code keeps the intents for different
            // appointments separate. FLAG_UPDATE_CURRENT refreshes the date extras when the same
            // one is rebuilt, and FLAG_IMMUTABLE is required from Android 12.
            PendingIntent content = PendingIntent.getActivity(this, (int) appointmentId, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // With auto-cancel, tapping the notification also removes it.
            notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.ic_popup_reminder)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setContentIntent(content)
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setCategory(NotificationCompat.CATEGORY_REMINDER)
                    .build();
        }
        // The cursor and its own helper are closed whether or not a row was found.
        cursor.close();
        db.close();
        return notification;
    }

    private void playRingtone() {
        if (player != null)
            return; // a reminder is already sounding
        String uriSetting = SettingsManager.getSettingValue(this, getString(R.string.db_sett_tune_Uri));
        // An empty, blank or literal "null" setting falls back to the default notification sound.
        Uri uri = (uriSetting == null || uriSetting.trim().isEmpty() || uriSetting.trim().equals("null"))
                ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) : Uri.parse(uriSetting.trim());
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // The volume is the stored stream level divided by the music stream's maximum. For
        // example, 7 of 15 gives about 0.47. A missing or unreadable setting leaves it at 1, and
        // the result is clamped to the range 0 to 1.
        float volume = 1f;
        try {
            volume = Integer.parseInt(SettingsManager.getSettingValue(this, getString(R.string.db_sett_tune_stream)).trim())
                    / (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        } catch (Exception ignored) { }
        volume = Math.max(0f, Math.min(1f, volume));

        player = new MediaPlayer();
        try {
            // Media usage matches the music stream whose maximum scaled the volume.
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
            player.setDataSource(this, uri);
            player.setVolume(volume, volume);
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // When the ringtone ends, the reminder is finished and the service stops.
                    finishReminder();
                }
            });
            // prepare runs synchronously, so a source that cannot be read fails here and lands in
            // the catch below.
            player.prepare();
            player.start();
        } catch (Exception e) {
            // no playable ringtone: the notification alone reminds
            finishReminder();
        }
    }

    /**
     * Releases the player and ends the service. STOP_FOREGROUND_DETACH leaves the notification
     * shown after the service stops.
     */
    private void finishReminder() {
        if (player != null) {
            player.release();
            player = null;
        }
        stopForeground(STOP_FOREGROUND_DETACH);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        // Releases a player that is still held if the service is destroyed while a ringtone is
        // playing.
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only started, never bound.
        return null;
    }
}
