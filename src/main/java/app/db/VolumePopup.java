/*
 * Shows a volume slider in a popup and plays a preview tone each time the slider is released. The
 * playing tone is kept in a one-element array shared by the slider and dismiss listeners, so a new
 * preview stops the old one and closing the popup stops whatever is playing. OK closes the popup
 * and then posts the slider position to the callback.
 */
package app.db;

import dialogs.ItemMenuPopup;
import gmin.app.reservations.hr2.free.R;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.SeekBar;

/**
 * The reminder volume: a slider from 0 to the music stream's maximum; letting go of it plays the
 * reminder tone at that level, OK sends the level to the callback in msg.arg1.
 */
public abstract class VolumePopup {

    public static void show(final Activity activity, View anchor, AppDatabaseHelper db, int level,
                            final String ringtoneUri, final Handler.Callback callback) {
        ItemMenuPopup popup = new ItemMenuPopup();
        popup.create(activity, R.layout.popup_volume);
        final PopupWindow popupWindow = popup.getPopupWindow();
        final View view = popup.getContentView();
        AudioManager audioManager = (AudioManager) activity.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        // The slider's range is 0 to the music stream's maximum, which depends on the device.
        final int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        final SeekBar seek = view.findViewById(R.id.volumeSeek);
        seek.setMax(max);
        // SeekBar limits the progress to its range, so a saved level above max shows as max.
        seek.setProgress(level);
        final Ringtone[] playing = {null};
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Only one preview plays at a time; the previous one is stopped before the next
                // starts.
                if (playing[0] != null) {
                    playing[0].stop();
                }
                // A null or empty URI falls back to the default notification sound.
                Uri uri = ringtoneUri == null || ringtoneUri.isEmpty()
                        ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) : Uri.parse(ringtoneUri);
                // getRingtone can return null for a URI it cannot play, in which case no sound
                // plays.
                playing[0] = RingtoneManager.getRingtone(activity, uri);
                if (playing[0] != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        // The volume is scaled to 0..1 from the slider. For example, progress 5 of
                        // max 15 gives about 0.33. Before API 28 Ringtone has no setVolume, so the
                        // tone plays at the stream's own level.
                        playing[0].setVolume(max == 0 ? 0f : seekBar.getProgress() / (float) max);
                    }
                    playing[0].play();
                }
            }
        });
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (playing[0] != null) {
                    playing[0].stop();
                }
            }
        });
        view.findViewById(R.id.volumeOkBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing first runs the dismiss listener, which stops the preview before the
                // level is reported. Closing by any other route sends the callback nothing.
                popupWindow.dismiss();
                Message msg = Message.obtain();
                msg.arg1 = seek.getProgress();
                new Handler(callback).sendMessage(msg);
            }
        });
        popup.show(activity, anchor, ThemeUtils.getPopupStyle(activity));
    }
}
