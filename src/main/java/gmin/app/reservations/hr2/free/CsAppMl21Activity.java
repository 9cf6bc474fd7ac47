/*
 * Runs the main schedule screen: a grid of days with free time slots, a strip of appointments in
 * the free state that have no fixed slot, and a bottom details panel. The fields selectedYear,
 * selectedMonth, selectedDay and viewDays drive every GridSettings.refreshGrid call. The popups
 * store the tapped button in the static selectedView and then route their entries into
 * onAppointmentActionClick, onSlotSelected or onDayPopupOption. Those methods write through
 * dbHelper and the helper classes, then sync, notify and redraw. Lifecycle order matters: onCreate
 * creates dbHelper, onStart reloads settings and viewDays, onActivityResult moves the selected
 * date before onResume rebuilds the strip and grid, and onDestroy prunes history before closing
 * the database.
 */
package gmin.app.reservations.hr2.free;

import dialogs.ItemMenuPopup;
import popup.SmsPayload;

import review.ReviewPrompt;

import alarm.AlarmScheduler;
import alarm.DbSyncer;
import app.alarm.ExactAlarmPermission;

import ui.SelectableButton;

import tasklist.ActionMenuBinder;

import app.db.AdHelper;
import app.db.AdBannerLoader;
import app.db.AdsRemovalChecker;
import app.db.AlertDialogHelper;
import app.db.AppDatabaseHelper;
import app.db.AppPermissionChecker;
import app.db.AppointmentConflictChecker;
import app.db.AppointmentQueries;
import app.db.BackgroundLoadTask;
import app.db.ChangeNotifier;
import app.db.ColorMap;
import app.db.ConfirmDialogs;
import app.db.ContactLookup;
import app.db.DateFormatter;
import app.db.DayOfWeekRules;
import app.db.DbLockHelper;
import app.db.DetailsPanel;
import app.db.FeatureFlags;
import app.db.IdListParser;
import app.db.PermissionHelper;
import app.db.SettingsManager;
import app.db.ThemeUtils;
import app.db.TimelinePopup;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdView;

import gmin.app.reservations.hr2.free.grps.ActGrps;
import gmin.app.reservations.hr2.free.rmd.AlarmAudioService;
import gmin.app.reservations.hr2.free.rpt.SelRsvItems4rptDlg;
import gmin.app.reservations.hr2.free.srch2.SearchResourceRsv_v2;
import gmin.app.reservations.hr2.free.tdl.ToDoTasksActivity;
import gmin.app.reservations.hr2.free.wdg.WidgetService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

// פעילות ראשית של לוח השבוע — מנהלת הצגה, ניווט תאריכים, ופעולות על פגישות
public class CsAppMl21Activity extends ComponentActivity
{
	/**
	 * Both activityContext and activity refer to this same instance, typed as ComponentActivity
	 * and Activity, so each helper call can take the type it expects.
	 */
	private final ComponentActivity activityContext = this;
	/**
	 * Created in onCreate and closed in onDestroy after the history cleanup. It is null before
	 * onCreate, which is why showDayPickerPopup and the date-pick result branch test it.
	 */
	private AppDatabaseHelper dbHelper;
	private SettingsManager settings;
	private boolean isReady = false;
	DetailsPanel detailsPanel;

	/**
	 * Cleared in onCreate and set from a non-empty "to_time" extra returned on the cnfgx,
	 * cnfg_m_nfgx and cnfg request codes.
	 */
	String toTime="";
	/**
	 * A snapshot of the settings table from SettingsManager.loadValues, reloaded in onCreate,
	 * onStart and updateViewDays. loadViewDays and rebuildAppointmentButtons read this copy rather
	 * than the table, so it must be reloaded after any settings write.
	 */
	ContentValues settingsValues = null;
	/**
	 * The selected date uses the Calendar convention, with months counted from zero. -1 means
	 * unset until onCreate fills it from intent extras or from today.
	 */
	int selectedYear = -1;
	int selectedMonth = -1;
	int selectedDay = -1;
	float fontScale = 1f;

	/**
	 * Number of days the grid shows. onCreate sets it to 1 as a placeholder, then onStart replaces
	 * it with loadViewDays, which defaults to 7. The zoom menu cycles it through 7, 14 and 31.
	 */
	int viewDays = -1;
	private AdView adView;
	BackgroundLoadTask loadTask;
	private final Activity activity = this;
	Intent launchIntent = null;
	OrientationEventListener orientationListener = null;

	/**
	 * Created during field initialisation on the main thread, so it posts to the main looper. It
	 * is handed to grid refreshes, the details panel, the background loader and the permission
	 * helper, and it also runs the delayed finish.
	 */
	Handler handler = new Handler();

	// מאזין לתוצאות תפריט חיפוש
	final Handler.Callback searchCallback = new Handler.Callback() {
		// msg.arg1 holds the id of the tapped search-menu entry. The first entry uses request code
		// cnfg and the other two use cnfgx; onActivityResult reads y, m and d from those results
		// to move the selected date. An unknown id does nothing, and the method returns true in
		// every case.
		public boolean handleMessage(Message msg) {
			switch (msg.arg1) {
				case R.id.customer_grid:
					Intent ix = new Intent(activityContext, SearchResourceRsv_v2.class);
					ix.putExtra("m", 1);
					startActivityForResult(ix, getResources().getInteger(R.integer.cnfg));
					break;

				case R.id.resource_grid:
					Intent mx = new Intent(activityContext, SearchReservationActivity.class);
					startActivityForResult(mx, getResources().getInteger(R.integer.cnfgx));
					break;

				case R.id.menu_day_rule_grid:
					Intent md = new Intent(activityContext, SearchReservationActivity.class);
					md.putExtra("md", SearchReservationActivity.MODE_FREE_TEXT);
					startActivityForResult(md, getResources().getInteger(R.integer.cnfgx));
					break;
			}
			return true;
		}
	};

	// מאזין לתוצאות התפריט הראשי
	final Handler.Callback menuCallback = new Handler.Callback() {
		// Receives the tapped entry id in arg1 from MenuLoader, which opens from the menu button
		// or from onCreateOptionsMenu. Results for cnfg_cstmr, 30123 and 17482 match no branch in
		// onActivityResult. Returning from those screens just leads to the onResume redraw.
		public boolean handleMessage(Message msg) {
			switch (msg.arg1) {
				// פתיחת מסך לקוחות
				case R.id.menu_customer_grid:
					startActivityForResult(new Intent(CsAppMl21Activity.this, CustomersActivity.class),
							getResources().getInteger(R.integer.cnfg_cstmr));
					break;

				// פתיחת מסך קבוצות תפריט
				case R.id.menu_mssg_grid: {
					Intent intentGroupsGrid;
					intentGroupsGrid = new Intent(getApplicationContext(), ActGrps.class);
					startActivityForResult(intentGroupsGrid, 30123);
				}
				break;

				// פתיחת מסך הודעות המוניות
				case R.id.menu_white_space_grid: {
					Intent it = new Intent(activity, MassMessageActivity2.class);
					it.setAction(Intent.ACTION_PICK);
					CsAppMl21Activity.this.startActivity(it);
				}
				break;

				// מעבר בין תצוגת 7/14/31 ימים
				case R.id.menu_zoom_grid: {
					// The current span is read from ScheduleUtils.getDayCount, not from the
					// viewDays field. The cycle is 7 to 14 with zoom factor 1.5, 14 to 31 with
					// 2.0, and 31 back to 7 with 1. Any other count leaves the view days alone and
					// writes back the stored factor unchanged.
					Context ctx = CsAppMl21Activity.this;
					SharedPreferences prefs = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
					SharedPreferences.Editor edt = prefs.edit();

					float zoomFactor = prefs.getFloat(getString(R.string.spzf), 1.f);
					int vdays = ScheduleUtils.getDayCount(activity, settings);
					if(vdays == 7) {
						updateViewDays(14);
						zoomFactor = 1.5f;
					} else if(vdays == 14) {
						updateViewDays(31);
						zoomFactor = 2.0f;
					} else if(vdays == 31) {
						updateViewDays(7);
						zoomFactor = 1;
					}
					// commit writes synchronously, so the new factor is stored before the grid is
					// redrawn below.
					edt.putFloat(CsAppMl21Activity.this.getString(R.string.spzf), zoomFactor);
					edt.commit();

					// Redraws with the viewDays value that updateViewDays has just stored.
					GridSettings.refreshGrid(CsAppMl21Activity.this.activity, dbHelper, settings, handler,
							selectedYear, selectedMonth, selectedDay, viewDays);
				} break;

				// פתיחת תפריט דוחות
				case R.id.menu_reports_grid: {
					// Passes the selected date as y, m, d and the visible span as vd, using
					// request code 17482.
					Intent ix = new Intent(activity, SelRsvItems4rptDlg.class);
					ix.setAction(Intent.ACTION_PICK);
					ix.putExtra("y", selectedYear);
					ix.putExtra("m", selectedMonth);
					ix.putExtra("d", selectedDay);
					ix.putExtra("vd", viewDays);
					startActivityForResult(ix, 17482);
				}
				break;

				// פתיחת תפריט חיפוש
				case R.id.menu_rsv_grid:
					// Shows the search menu anchored to the date button. Its three entry ids are
					// the cases handled in searchCallback.
					ActionMenuBinder.show(
						activity,
						searchCallback,
						R.layout.search_menu,
						new int[] {R.id.resource_grid, R.id.customer_grid, R.id.menu_day_rule_grid},
						activity.getString(R.string.oper3),
						Gravity.CENTER,
						findViewById(R.id.right_date_button));
					break;

				// פתיחת מסך הגדרות אפליקציה
				case R.id.menu_config_grid: {
					startActivityForResult(new Intent(CsAppMl21Activity.this, AppConfigActivity.class),
							getResources().getInteger(R.integer.cnfg_ach));
				}
				break;

				// פתיחת מסך משימות
				case R.id.menu_todo_tasks: {
					startActivityForResult(new Intent(CsAppMl21Activity.this, ToDoTasksActivity.class),
							getResources().getInteger(R.integer.cnfg_tdl));
				}
				break;
			}
			return true;
		}
	};

	// ניקוי חלון הפרטים התחתון
	final Runnable clearDetailsRunnable = new Runnable() {
		// Empties the five detail text views, collapses bottomLayout with GONE, and shows the
		// floating add button again.
		public void run() {
			((TextView) findViewById(R.id.details_title_textview)).setText("");
			((TextView) findViewById(R.id.details_duration_textview)).setText("");
			((TextView) findViewById(R.id.details_member_textview)).setText("");
			((TextView) findViewById(R.id.details_subject_textview)).setText("");
			((TextView) findViewById(R.id.details_location_textview)).setText("");
			findViewById(R.id.bottomLayout).setVisibility(View.GONE);
			findViewById(R.id.btnFreeItemPopup).setVisibility(View.VISIBLE);
		}
	};

	/**
	 * Request codes for DatePickerAct launched from the day popup. onActivityResult uses them to
	 * choose between setFromDate and setToDate.
	 */
	private final int fromDatePickRequest = 12927;
	private final int toDatePickRequest = 12928;

	// מחיקת הפגישה הנבחרת ורענון הלוח
	Handler.Callback deleteCallback = new Handler.Callback() {
		// Acts only when arg1 is the confirm dialog's exec button; any other button returns false
		// and changes nothing. selectedView must be an AppointmentButton, because its id is the
		// row that gets deleted before the grid is redrawn.
		public boolean handleMessage(Message msg) {
			if (msg.arg1 != R.id.mi_popup_exec_button)
				return false;
			deleteAppointment(((AppointmentButton) selectedView).getAppointmentId());
			GridSettings.refreshGrid(activity, dbHelper, settings, handler,
									 selectedYear, selectedMonth, selectedDay, viewDays);
			return false;
		}
	};

	// מחיקת הפגישה הנבחרת והסרתה מרשימת המטמון
	Handler.Callback removeCallback = new Handler.Callback() {
		// Applies the same exec-button check, but for the strip. After the delete, the button is
		// taken straight out of appointmentsGroup instead of redrawing the grid.
		public boolean handleMessage(Message msg) {
			if (msg.arg1 != R.id.mi_popup_exec_button)
				return false;
			deleteAppointment(((AppointmentButton) selectedView).getAppointmentId());
			((LinearLayout) findViewById(R.id.appointmentsGroup)).removeView(selectedView);
			return false;
		}
	};

	/**
	 * Maps the stg_keep_history setting text to a day count: DAY gives 1, WEEK 7, MONTH 31, YEAR
	 * 365, ALWAYS -1, and any other text 0. onDestroy passes the result to
	 * AppointmentConflictChecker.cleanup.
	 */
	private int getKeepHistoryDays() {
		int vd = 0;
		String vdays = SettingsManager.getSettingValue(activityContext, getString(R.string.stg_keep_history));
		if (vdays.equals("DAY"))
			vd = 1;
		else if (vdays.equals("WEEK"))
			vd = 7;
		else if (vdays.equals("MONTH"))
			vd = 31;
		else if (vdays.equals("YEAR"))
			vd = 365;
		else if (vdays.equals("ALWAYS"))
			vd = -1;
		else
			vd = 0;
		return vd;
	}

	/**
	 * Dispatches on the popup entry id nmb. The from and to entries both open DatePickerAct with
	 * svi set to the entry id and the popup's day; their separate request codes decide what
	 * onActivityResult does. The confirm entry builds the day's SMS payload and does nothing when
	 * it is null.
	 */
	private void onDayPopupOption(int nmb, int year, int month, int day) {

		if (nmb == R.id.day_popup_fm) {
			Intent it = new Intent(activity, DatePickerAct.class);
			it.putExtra("svi", R.id.day_popup_fm);
			it.putExtra("y", year);
			it.putExtra("m", month);
			it.putExtra("d", day);
			startActivityForResult(it, fromDatePickRequest);
		} else if (nmb == R.id.day_popup_to) {
			Intent it = new Intent(activity, DatePickerAct.class);
			it.putExtra("svi", R.id.day_popup_to);
			it.putExtra("y", year);
			it.putExtra("m", month);
			it.putExtra("d", day);
			startActivityForResult(it, toDatePickRequest);
		} else if (nmb == R.id.day_popup_cnfrm_clrd) {
			SmsPayload smsPayload = IdListParser.buildSmsPayload(activityContext, dbHelper, year, month, day);
			if (smsPayload != null)
				sendSmsForDay(smsPayload, year, month, day);
		} else if (nmb == R.id.day_popup_rmv_appts) {
			// After confirmation, deletes the day's appointments, syncs, notifies and redraws. The
			// redraw uses the selected date fields, not the popup's day.
			ConfirmDialogs.showConfirmDialog(findViewById(R.id.right_date_button), "?", "", new Handler.Callback() {
					public boolean handleMessage(Message msg) {
						if (msg.arg1 == R.id.mi_popup_exec_button) {
							IdListParser.deleteDayAppointments(getApplicationContext(), dbHelper, year, month, day);
							new DbSyncer().syncDatabase(getApplicationContext(), dbHelper);

							new ChangeNotifier().notifyChanged(activityContext, System.currentTimeMillis(), 2);
							GridSettings.refreshGrid(CsAppMl21Activity.this.activity, dbHelper, settings, handler,
								selectedYear, selectedMonth, selectedDay, viewDays);
						}
						return false;
					}
				}, false);
		}
	}

	// -----------------------------
	// עזר — פעולות בסיסיות על פגישות
	// -----------------------------
	private void deleteAppointment(long appointmentId) {
		// Cancels the appointment's alarm, deletes its row by _id, then runs DbSyncer and
		// ChangeNotifier with the current time. Both strip and grid deletes go through this
		// sequence.
		AlarmScheduler.scheduleAlarm(appointmentId, AlarmScheduler.MODE_CANCEL, activity, dbHelper);

		String sqlTable = getApplicationContext().getResources().getString(R.string.tbl_appointments);

		dbHelper.getWritableDatabase().setVersion(1);
		dbHelper.getWritableDatabase().setLocale(Locale.getDefault());
		dbHelper.getWritableDatabase().setLockingEnabled(true);

		String where = "_id = ?";
		String[] whereArgs = {appointmentId + ""};

		// The id is bound as a string argument. If the row is already gone, delete affects no rows
		// and nothing fails.
		dbHelper.getWritableDatabase().delete(sqlTable, where, whereArgs);

		new DbSyncer().syncDatabase(getApplicationContext(), dbHelper);

		new ChangeNotifier().notifyChanged(activityContext, System.currentTimeMillis(), 2);
	}

	// מחיקה לפי מיקום בטבלה
	private boolean deleteAppointmentByDate(int year, int month, int day, int hour, int minute) {
		// Deletes every row whose year, month, day, hour and minute all equal the arguments, so
		// two appointments starting at the same minute are both removed. From onSlotSelected the
		// month is zero-based from Calendar. Returns true whatever the number of rows deleted.
		String sqlTable;

		String[] whereArgs = {year + "",
							  month + "",
							  day + "",
							  hour + "",
							  minute + "",
							 };
		sqlTable = getApplicationContext().getResources().getString(R.string.tbl_appointments);

		dbHelper.getWritableDatabase().delete(
			sqlTable,
			"appointment_year == ? AND appointment_month == ? AND appointment_day == ? AND appointment_hour == ? AND appointment_minute == ?",
			whereArgs);

		new DbSyncer().syncDatabase(getApplicationContext(), dbHelper);
		new ChangeNotifier().notifyChanged(activityContext, System.currentTimeMillis(), 2);

		return true;
	}

	// טעינת ערך ימי ת/צ לתצוגה
	private int loadViewDays() {
		// Returns stg_vdays from the settingsValues snapshot. When the key is absent, inserts a
		// settings row holding "7" and returns 7; insertOrThrow throws if that insert fails. The
		// new row reaches settingsValues only on the next reload, and updateViewDays later updates
		// this same row.
		int viewDays = 7;
		if (settingsValues.containsKey(getResources().getString(R.string.stg_vdays))) {
			viewDays = settingsValues.getAsInteger(getResources().getString(R.string.stg_vdays));
		} else {
			String sqlTable = getResources().getString(R.string.tbl_settings);
			ContentValues contentValues = new ContentValues();
			contentValues.clear();
			contentValues.put(getResources().getString(R.string.stg_key), getResources().getString(R.string.stg_vdays));
			contentValues.put(getResources().getString(R.string.stg_value), viewDays + "");
			dbHelper.getWritableDatabase().insertOrThrow(sqlTable, null, contentValues);
		}
		return viewDays;
	}

	// טוען שורה עם הצבע לפי מזהה
	private ContentValues loadGroupRow(long id) {
		// Reads _id and the group colour of one groups row. When no row matches, the returned
		// ContentValues is empty, so the caller's getAsInteger on the colour key yields null.
		ContentValues cv = new ContentValues();

		SQLiteDatabase db = dbHelper.getReadableDatabase();

		String sqlTable = getApplicationContext().getResources().getString(R.string.tbl_groups);
		String where = "_id = ?";
		String[] whereArgs = {id + ""};
		String[] columns = {"_id", getApplicationContext().getResources().getString(R.string.group_color)};
		Cursor c = db.query(sqlTable, columns, where, whereArgs, null, null, null, null);

		if (c != null) {
			if (c.moveToFirst()) {
				// יש תוצאה
				cv.put("_id", c.getInt(c.getColumnIndex("_id")));
				cv.put(
					getApplicationContext().getResources().getString(R.string.group_color),
					c.getString(c.getColumnIndex(getApplicationContext().getResources().getString(R.string.group_color))));
			}
		}

		if (c != null)
			c.close();
		return cv;
	}

	// בונה מחדש את כפתורי הפגישות שבמטמון
	private boolean rebuildAppointmentButtons(Activity activity) {
		// Clears appointmentsGroup and adds one AppointmentButton per appointment whose state
		// equals stateFree, in query order. Setting a row to stateFree or stateFixed elsewhere
		// shows up in the strip after the next call. Returns true.
		LinearLayout layout = (LinearLayout) activity.findViewById(R.id.appointmentsGroup);
		layout.removeAllViews();

		SQLiteDatabase database = dbHelper.getReadableDatabase();

		String sqlTable;
		String[] columns;
		sqlTable = activity.getString(R.string.tbl_appointments);
		columns = new String[] {"_id",
								activity.getString(R.string.appointment_hour),
								activity.getString(R.string.appointment_minute),
								activity.getString(R.string.appointment_end_hour),
								activity.getString(R.string.appointment_end_minute),
								activity.getString(R.string.appointment_color),
								activity.getString(R.string.apt_originator_contact_id),
								activity.getString(R.string.appointment_date),
								activity.getString(R.string.appointment_state),
								activity.getString(R.string.appointment_name),
								activity.getString(R.string.appointment_id_list)
							   };
		String where = "appointment_state = ?";
		String[] whereArgs = {activity.getResources().getInteger(R.integer.stateFree) + ""};

		Cursor apptCursor = database.query(sqlTable, columns, where, whereArgs, null, null, null, null);

		// Maps an originator contact id to a background resource id, used below for each button.
		HashMap<Long, Integer> colorMap = ColorMap.getColorMap(activity, dbHelper);
		if (apptCursor != null) {
			if (apptCursor.moveToFirst()) {
				do {
					int hour = 0;
					int minute = 0;
					int id;
					long originatorId;

					id = apptCursor.getInt(apptCursor.getColumnIndex("_id"));
					hour = apptCursor.getInt(apptCursor.getColumnIndex(getApplicationContext().getResources().getString(R.string.appointment_hour)));
					minute = apptCursor.getInt(apptCursor.getColumnIndex(getApplicationContext().getResources().getString(R.string.appointment_minute)));
					int endHour = apptCursor.getInt(apptCursor.getColumnIndex(getApplicationContext().getResources().getString(R.string.appointment_end_hour)));
					int endMinute = apptCursor.getInt(apptCursor.getColumnIndex(getApplicationContext().getResources().getString(R.string.appointment_end_minute)));
					// Duration in minutes from start to end. It is stored on the button and later
					// given to hasConflict when the appointment is placed in a slot.
					int duration = DateFormatter.getDurationMinutes(hour, minute, endHour, endMinute);
					originatorId = apptCursor.getLong(apptCursor.getColumnIndex(getApplicationContext().getResources().getString(R.string.apt_originator_contact_id)));

					AppointmentButton rb = new AppointmentButton(getApplicationContext(), id, originatorId);
					rb.setDuration(duration);

					rb.setBackgroundResource(colorMap.get(originatorId));
					rb.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.slot_padding) * 3, 1,
								  activity.getResources().getDimensionPixelSize(R.dimen.slot_padding) * 3, 1);
					ThemeUtils.applyButtonStyle(activity, rb, R.style.CompactButtonStyle);
					// Tags each button by cursor position, so the first row becomes
					// "cacheApptBtn0".
					rb.setContentDescription("cacheApptBtn" + apptCursor.getPosition());

					rb.setMaxLines(1);
					rb.setSingleLine();
					rb.setGravity(Gravity.CENTER);
					rb.setEllipsize(TextUtils.TruncateAt.END);

					// Restores the compact style on every strip button, then paints the tapped one
					// yellow. Yellow text is the selection marker that onSlotSelected scans for,
					// so at most one strip button carries it. The details panel then opens with
					// pressed set to true.
					rb.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								for (int i = 0; i < layout.getChildCount(); i++) {
									AppointmentButton x = (AppointmentButton) layout.getChildAt(i);
									ThemeUtils.applyButtonStyle(getApplicationContext(), x, R.style.CompactButtonStyle);
								}
								((AppointmentButton) v).setTextColor(Color.YELLOW);
								showAppointmentDetails(v, true);
							}
						});

					// Opens the strip popup and returns true, which consumes the long press so no
					// click fires after it.
					rb.setOnLongClickListener(new View.OnLongClickListener() {
							@Override
							public boolean onLongClick(View v) {
								showAppointmentCacheSimpleMenuPopup(v);
								return true;
							}
						});

					String userNameMember;
					String idList;
					idList = apptCursor.getString(apptCursor.getColumnIndex(getResources().getString(R.string.appointment_id_list)));

					// Joins the names of the customers in appointment_id_list with ", ", skipping
					// ids whose customer cannot be loaded. A space goes between first and last
					// name only when both are non-empty. For example, first name X with an empty
					// last name, plus last name Y with an empty first name, gives "X, Y".
					ArrayList<Long> ids = IdListParser.parseIds(idList);
					if (ids.size() > 0) {
						userNameMember = "";
						for (long l : ids) {
							ContentValues rawContactValues;
							rawContactValues = AppointmentQueries.getCustomer(l, activity, dbHelper);

							if (rawContactValues == null)
								continue;
							if (userNameMember.length() > 0)
								userNameMember += ", ";

							if (rawContactValues.getAsString(activity.getString(R.string.first_name)).length() > 0) {
								userNameMember += rawContactValues.getAsString(activity.getString(R.string.first_name));
								if (rawContactValues.getAsString(activity.getString(R.string.last_name)).length() > 0) {
									userNameMember += " ";
								}
							}
							if (rawContactValues.getAsString(activity.getString(R.string.last_name)).length() > 0) {
								userNameMember += rawContactValues.getAsString(activity.getString(R.string.last_name));
							}
						}
					} else {
						userNameMember = "";
					}

					// The contact's first and last names are concatenated without a separator.
					ContentValues contactValues = ContactLookup.getContactValues(getApplicationContext(), originatorId);
					String nameFromContact = contactValues.getAsString(getResources().getString(R.string.contact_first_name)) +
											contactValues.getAsString(getResources().getString(R.string.contact_last_name));
					// With unnm_dtrmnr_by_apt, a non-empty appointment name wins, then the member
					// list, then the contact name. With unnm_dtrmnr_by_pps, the member list is
					// kept unless it is empty, in which case the contact name is used. Any other
					// setting uses the contact name.
					int nameDeterminer = settingsValues.getAsInteger(getResources().getString(R.string.nameDeterminer));
					if (nameDeterminer == getResources().getInteger(R.integer.unnm_dtrmnr_by_apt)) {
						String apptName = apptCursor.getString(apptCursor.getColumnIndex(getResources().getString(R.string.appointment_name)));
						if (apptName.length() != 0)
							userNameMember = apptName;
						if (userNameMember.length() == 0)
							userNameMember = nameFromContact;
					} else if (nameDeterminer != getResources().getInteger(R.integer.unnm_dtrmnr_by_pps)
							|| userNameMember.length() == 0) {
						userNameMember = nameFromContact;
					}

					if (null == userNameMember)
						userNameMember = "";
					// A label longer than 20 characters keeps its first 18 and gains "..". A
					// 25-character name therefore becomes 20 characters.
					if (userNameMember.length() > 20)
						userNameMember = userNameMember.substring(0, 18) + "..";
					rb.setText(userNameMember);

					// Each strip button is 60% of the slot width and one slot high, with
					// slot_margin on both sides.
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int)(activityContext.getResources().getDimensionPixelSize(R.dimen.slot_width) * 0.6f), getResources().getDimensionPixelSize(R.dimen.slot_height));
					lp.leftMargin = getResources().getDimensionPixelSize(R.dimen.slot_margin);
					lp.rightMargin = getResources().getDimensionPixelSize(R.dimen.slot_margin);
					layout.addView(rb, lp);
				} while (apptCursor.moveToNext());
			}
		}

		if (apptCursor != null)
			apptCursor.close();

		return true;
	}

	/**
	 * Stores the chosen time in the static pickedHour and pickedMinute fields. Those fields seed
	 * the time picker that onCreateDialog builds for id 2.
	 */
	private TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hour, int minute) {
				pickedHour = hour;
				pickedMinute = minute;
			}
		};

	/**
	 * Static, so shared by every instance of this activity. selectedView is the button the current
	 * popup or action works on. Each popup sets it before wiring its entries, and the handlers
	 * cast it to AppointmentButton or SelectableButton, so it must hold the matching kind when an
	 * entry is tapped.
	 */
	static View selectedView;
	static int pickedHour;
	static int pickedMinute;

	/**
	 * Without the exact-alarm permission, requests it and returns; the user has to pick the entry
	 * again afterwards. Otherwise shows an editable alert whose default text is the mrng prefix,
	 * the date, and the stg_aviso_for_days_fwd setting.
	 */
	private void sendSmsForDay(final SmsPayload smsPayload, final int y, final int m, final int d) {

		if (!ExactAlarmPermission.isGranted(activityContext)) {
			ExactAlarmPermission.request(activityContext);
			return;
		}

		Calendar cal = Calendar.getInstance();
		cal.set(y, m, d, 0, 0, 1);
		String msg = getString(R.string.mrng) + " " + DateFormatter.formatDate(activityContext, cal) + " ... \n" +
					 SettingsManager.getSettingValue(activityContext, getString(R.string.stg_aviso_for_days_fwd));

		AlertDialogHelper.showAlert(
			activityContext,
			getString(R.string.cnfr_sms) + ":  " + DateFormatter.formatDate(activityContext, cal),
			msg,
			new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				// Only the send button with a String in msg.obj goes on. That string is the edited
				// text.
				if (msg.obj == null || !(msg.obj instanceof String))
					return false;
				if (msg.arg1 != R.id.sms_send_button)
					return false;

				String txt = (String) msg.obj;

				// Every message in the payload is replaced by the one edited text. The names,
				// numbers and texts are then passed to a service in another package, addressed by
				// explicit class name with action RUN.
				for (int i = 0; i < smsPayload.getMessages().size(); ++i) {
					smsPayload.getMessages().set(i, txt);
				}

				String smsPackage = "gmin.app.libsms";
				String fullServiceName = smsPackage + ".CsLibSmsSrvc";
				Intent intent = new Intent();
				intent.setClassName(smsPackage, fullServiceName);

				intent.putExtra("an", activityContext.getString(R.string.main_app_name));
				intent.putExtra("cn", smsPayload.getContactNames());
				intent.putExtra("tn", smsPayload.getNumbers());
				intent.putExtra("ts", smsPayload.getMessages());
				intent.setAction("RUN");

				// From Android O a background app cannot start an ordinary service, so
				// startForegroundService is used from O onward. The started service then has to
				// call startForeground promptly.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
					activityContext.startService(intent);
				} else {
					ContextCompat.startForegroundService(activityContext, intent);
				}
				return false;
			}
		});
	}

	/**
	 * Returns false and shows nothing when selectedView's appointment no longer loads; otherwise
	 * opens the simple popup. It is reached from the SMS-message entries and from permission
	 * request 3893.
	 */
	private boolean showSelectedAppointmentMenu() {
		if (IdListParser.loadAppointment(((AppointmentButton) selectedView).getAppointmentId(), activity, dbHelper) == null)
			return false;
		showAppointmentSimpleMenuPopup(selectedView);
		return true;
	}

	// -----------------------------
	// הגדרת ימים מוצגים (ימי ת/צ)
	// -----------------------------
	private void updateViewDays(int newDays) {
		// Stores the new span and updates the existing stg_vdays row; update does not insert, and
		// loadViewDays in onStart creates the row. It then reloads settingsValues so the next
		// loadViewDays returns the new value. Zooming from 7, for example, stores "14".
		viewDays = newDays;
		String sqlTable;
		ContentValues contentValues;

		sqlTable = getResources().getString(R.string.tbl_settings);
		contentValues = new ContentValues();

		contentValues.clear();
		contentValues.put(getResources().getString(R.string.stg_key), getResources().getString(R.string.stg_vdays));
		contentValues.put(getResources().getString(R.string.stg_value), viewDays + "");

		String where = getResources().getString(R.string.stg_key) + " = ?";
		String[] whereArgs = {getResources().getString(R.string.stg_vdays)};
		dbHelper.getWritableDatabase().update(sqlTable, contentValues, where, whereArgs);

		settingsValues = SettingsManager.loadValues(getApplicationContext());
	}

	// -----------------------------
	// מאזין ללחיצות על כפתורי פעולה על פגישה
	// -----------------------------
	public boolean onAppointmentActionClick(View v) {
		// Handles the appointment popup entries, using the date from
		// ScheduleUtils.getSelectedDate. Returns true except when a move hits a conflict, which
		// returns false.
		Calendar cal;
		cal = ScheduleUtils.getSelectedDate(activity);
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH);
		int day = cal.get(Calendar.DAY_OF_MONTH);

		switch (v.getId()) {

			case R.id.appointment_free_button:
			case R.id.appointment_move_button: {
					AppointmentButton apptButton = (AppointmentButton) selectedView;
					LinearLayout ll = (LinearLayout) findViewById(R.id.appointmentsGroup);

					LinearLayout freePlaces = (LinearLayout) findViewById(R.id.freePlacesGroup);

					// Finds the first SelectableButton whose selected flag onSlotSelectedFromGroup
					// has set. With none, a toast appears and the switch ends with no data
					// changed.
					SelectableButton slot = null;
					boolean isFree = false;
					for (int i = 0; i < freePlaces.getChildCount(); i++) {
						if (freePlaces.getChildAt(0) instanceof SelectableButton) {
							slot = (SelectableButton) freePlaces.getChildAt(i);
							if (slot.selected) {
								isFree = true;
								break;
							}
						}
					}
					if (isFree == false) {
						Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.free_slot_not_selected), Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
						toast.show();
						break;
					}
					// Copies the appointment's values and replaces date, start time and state with
					// the slot's values and stateFixed. It saves them and arms an alarm for the id
					// that saveAppointment returns. End hour and minute keep their loaded values.
					if (v.getId() == R.id.appointment_free_button) {

						ContentValues appValues = IdListParser.loadAppointment(apptButton.getAppointmentId(), activity, dbHelper);

						appValues.remove(getApplicationContext().getResources().getString(R.string.appointment_year));
						appValues.remove(getApplicationContext().getResources().getString(R.string.appointment_month));
						appValues.remove(getApplicationContext().getResources().getString(R.string.appointment_day));
						appValues.remove(getApplicationContext().getResources().getString(R.string.appointment_hour));
						appValues.remove(getApplicationContext().getResources().getString(R.string.appointment_minute));
						appValues.remove(getApplicationContext().getResources().getString(R.string.appointment_state));

						appValues.put(getApplicationContext().getResources().getString(R.string.appointment_year), year);
						appValues.put(getApplicationContext().getResources().getString(R.string.appointment_month), month);
						appValues.put(getApplicationContext().getResources().getString(R.string.appointment_day), day);
						appValues.put(getApplicationContext().getResources().getString(R.string.appointment_hour), slot.hour);
						appValues.put(getApplicationContext().getResources().getString(R.string.appointment_minute), slot.minute);
						appValues.put(getApplicationContext().getResources().getString(R.string.appointment_state),
									  getApplicationContext().getResources().getInteger(R.integer.stateFixed));

						long newId = AppointmentConflictChecker.saveAppointment(getApplicationContext(), dbHelper, appValues);

						AlarmScheduler.scheduleAlarm(newId, AlarmScheduler.MODE_SET,
													 activity, dbHelper);
					} else {
							// Checks for a conflict using the strip button's duration, group id
							// and own id. On conflict, returns false with nothing changed.
							// Otherwise reschedules the same row to stateFixed at the slot, drops
							// the button from the strip, and arms its alarm.
							if (AppointmentConflictChecker.hasConflict(
								getApplicationContext(),
								dbHelper,
								year,
								month,
								day,
								slot.hour,
								slot.minute,
								apptButton.getDuration(),
								apptButton.getGroupId(),
								apptButton.getAppointmentId(),
								settingsValues))
								return false;
							AppointmentConflictChecker.rescheduleAppointment(
								getApplicationContext(),
								dbHelper,
								apptButton.getAppointmentId(),
								getResources().getInteger(R.integer.stateFixed),
								year,
								month,
								day,
								slot.hour,
								slot.minute);
							ll.removeView(apptButton);
						AlarmScheduler.scheduleAlarm(apptButton.getAppointmentId(), AlarmScheduler.MODE_SET,
													 activity, dbHelper);
					}
					// Both branches redraw using the selected date fields.
					GridSettings.refreshGrid(activity, dbHelper, settings, handler,
											 selectedYear, selectedMonth, selectedDay,
											 viewDays);
			}
			break;

			case R.id.appointment_edit_button:
			case R.id.appointment_details_detailed_edit_button: {
				// Opens the editor with the row id as a Long extra. The cnfg_aap result branch in
				// onActivityResult then jumps to the date the editor returns.
				Intent i = new Intent(this, AddAppointmentActivity.class);
				i.putExtra("appointment_db_id", new Long(((AppointmentButton) selectedView).getAppointmentId()));
				startActivityForResult(i, getResources().getInteger(R.integer.cnfg_aap));
			}
			break;

			case R.id.appointment_details_detailed_delete_button: {
				// The row is kept: its state is set back to stateFree and saved, so the
				// appointment moves to the strip. Only the strip is rebuilt here.
				if (selectedView instanceof AppointmentButton) {
					ContentValues appValues = IdListParser.loadAppointment(((AppointmentButton) selectedView).getAppointmentId(), activity, dbHelper);
					appValues.remove(
						getApplicationContext().getResources().getString(
							R.string.appointment_state));
					appValues.put(
						getApplicationContext().getResources().getString(
							R.string.appointment_state),
						getApplicationContext().getResources().getInteger(
							R.integer.stateFree));

					AppointmentConflictChecker.saveAppointment(
						getApplicationContext(), dbHelper, appValues);

					rebuildAppointmentButtons(activity);
				}
			}
			break;

			case R.id.appointment_cache_remove_button:
				// Only asks for confirmation. The delete runs in removeCallback or deleteCallback
				// once exec is tapped.
				if (selectedView instanceof AppointmentButton) {
					ConfirmDialogs.showConfirmDialog(
						findViewById(R.id.right_date_button), "?", "", removeCallback, false);
				}
				break;

			case R.id.appointment_details_simple_remove_button:
				if (selectedView instanceof AppointmentButton) {
					ConfirmDialogs.showConfirmDialog(
						findViewById(R.id.right_date_button), "?", "", deleteCallback, false);
				}
				break;

			case R.id.appointment_details_simple_move_to_free_button: {
				// selectedView's parent must be a RelativeLayout, or this cast throws. The step
				// cancels the alarm, sets stateFree with -1 for every date and time field, takes
				// the button off the grid, rebuilds the strip and redraws.
				RelativeLayout parent = (RelativeLayout) selectedView.getParent();

				if (selectedView instanceof Button) {
					AppointmentButton rb = (AppointmentButton) selectedView;

					AlarmScheduler.scheduleAlarm(rb.getAppointmentId(), AlarmScheduler.MODE_CANCEL, activity, dbHelper);

					// Free Appointment
					AppointmentConflictChecker.rescheduleAppointment(getApplicationContext(), dbHelper, rb.getAppointmentId(),
										 getResources().getInteger(R.integer.stateFree),
										 -1, -1, -1, -1, -1);

					parent.removeView(rb);

					rebuildAppointmentButtons(activity);

					GridSettings.refreshGrid(activity, dbHelper, settings, handler,
											 selectedYear, selectedMonth, selectedDay, viewDays);
				}
			}
			break;

			// The item and its separator row both lead to showSelectedAppointmentMenu.
			case R.id.appointment_details_advanced_show_sms_messages:
			case R.id.appointment_details_advanced_show_sms_messages_separator:
					showSelectedAppointmentMenu();
			break;
		};
		return true;
	}

	/**
	 * Only stores the date. Callers must redraw the grid and update the date button themselves.
	 */
	void setSelectedDate(int year, int month, int day) {
		selectedYear = year;
		selectedMonth = month;
		selectedDay = day;
	}

	/**
	 * Labels the date button "weekday - date" from the selected fields.
	 */
	void updateDateButtonText() {
		Calendar cal2 = Calendar.getInstance();
		cal2.set(Calendar.YEAR, selectedYear);
		cal2.set(Calendar.MONTH, selectedMonth);
		cal2.set(Calendar.DAY_OF_MONTH, selectedDay);
		cal2.set(Calendar.HOUR_OF_DAY, 1);
		((Button) findViewById(R.id.right_date_button)).setText(DateFormatter.formatWeekday(getApplicationContext(), cal2) + " - "
				+ DateFormatter.formatDate(getApplicationContext(), cal2));
	}



	// -----------------------------
	// בחירת יום קדימה/אחורה
	// -----------------------------
	public boolean onDateArrowClick(View v) {
		// Restores the title and hides the details panel before stepping. The previous button
		// gives dir -1; every other view gives +1.
		setTitle(
			getApplicationContext().getResources().getString(R.string.main_app_name));
		resetDetailsPanel();

		int dir = 1;
		if (v.getId() == R.id.previous_date_button)
			dir = -1;

		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, selectedYear);
		cal.set(Calendar.MONTH, selectedMonth);
		cal.set(Calendar.DAY_OF_MONTH, selectedDay);

		ContentValues dayRule;

		// Below 7 days, steps one day at a time until DayOfWeekRules marks a working day
		// (dowr_col_dow_wrk equal to 1), taking at most 9 steps. If Saturday and Sunday are not
		// working days, next from Friday lands on Monday after 3 steps. With 7 or more days it
		// jumps the whole span; for 14 it moves 14 days.
		int iDay = viewDays;
		if (iDay < 7) {
			// דילוג עד יום עבודה, לכל היותר 9 ימים
			int i = 0;
			while (true) {
				cal.add(Calendar.DAY_OF_MONTH, dir);

				dayRule = DayOfWeekRules.getDay(
					cal.get(Calendar.DAY_OF_WEEK), activityContext, dbHelper);
				if (dayRule.getAsInteger(getString(R.string.dowr_col_dow_wrk)) == 1) {
					break;
				}
				if (i >= 8)
					break;
				++i;
			}
		} else {
			cal.add(Calendar.DAY_OF_MONTH, dir * iDay);
		}

		// A result outside 1971 to 2100 returns false and leaves the selection and grid as they
		// were.
		if (cal.get(Calendar.YEAR) < 1971 || cal.get(Calendar.YEAR) > 2100)
			return false;

		selectedYear = cal.get(Calendar.YEAR);
		selectedMonth = cal.get(Calendar.MONTH);
		selectedDay = cal.get(Calendar.DAY_OF_MONTH);

		updateDateButtonText();

		GridSettings.refreshGrid(activity, dbHelper, settings, handler,
								 selectedYear, selectedMonth, selectedDay,
								 viewDays);
		return true;
	}

 /**
  * Re-initialises the ads, shows the floating add button, and hides the details panel if it
  * exists. onStart, the separator click and the back key repeat the same steps inline.
  */
 void resetDetailsPanel(){
  AdHelper adHelper = new AdHelper();
  adHelper.initialize(activityContext);

  findViewById(R.id.btnFreeItemPopup).setVisibility(View.VISIBLE);

  if (detailsPanel != null) detailsPanel.hide();
 }


	// -----------------------------
	// בחירת שעה ריקה ליצירת/העברת פגישה
	// -----------------------------
	public boolean onSlotSelected(View buttonView) {
		// Handles the free-slot popup entries. selectedView must be the slot's SelectableButton,
		// set by showHourPopup or showFreePlacePopup; the date comes from
		// ScheduleUtils.getSelectedDate.
		Calendar cal;
		cal = ScheduleUtils.getSelectedDate(activity);
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH);
		int day = cal.get(Calendar.DAY_OF_MONTH);

		SelectableButton selectedSlot = (SelectableButton) selectedView;

		switch (buttonView.getId()) {
			case R.id.free_place_add_forward_button:
			case R.id.free_place_move_button:
			case R.id.free_place_move_forward_button: {
					// These entries need a strip appointment, so an empty strip does nothing. The
					// target is the button with yellow text; when none is yellow, index 0 is used.
					LinearLayout apptLayout = (LinearLayout) findViewById(R.id.appointmentsGroup);
					if (apptLayout.getChildCount() == 0)
						break;

					int selectedApptIndex = 0;
					for (int i = 0; i < apptLayout.getChildCount(); i++) {
						if (((AppointmentButton) apptLayout.getChildAt(i)).getTextColors().getDefaultColor() == Color.YELLOW) {
							selectedApptIndex = i;
							break;
						}
					}

					AppointmentButton apptButtonView = (AppointmentButton) apptLayout.getChildAt(selectedApptIndex);

					// On a conflict at this slot for the appointment's duration, the switch ends
					// and no data changes.
					if (AppointmentConflictChecker.hasConflict(
						getApplicationContext(), dbHelper, year, month, day,
						selectedSlot.hour, selectedSlot.minute, apptButtonView.getDuration(),
						apptButtonView.getGroupId(), apptButtonView.getAppointmentId(),
						settingsValues)) {
						break;
					}

					// Only free_place_move_forward_button moves the existing row and removes its
					// strip button. free_place_add_forward_button and free_place_move_button both
					// take the copy branch below.
					if (buttonView.getId() == R.id.free_place_move_forward_button) {
						// move to the date
						AppointmentConflictChecker.rescheduleAppointment(
							getApplicationContext(), dbHelper, apptButtonView.getAppointmentId(),
							getResources().getInteger(R.integer.stateFixed),
							year, month, day,
							selectedSlot.hour, selectedSlot.minute);

						apptLayout.removeViewAt(selectedApptIndex);
						AlarmScheduler.scheduleAlarm(apptButtonView.getAppointmentId(),
													 AlarmScheduler.MODE_SET,
													 activity, dbHelper);
					} else {
						// copy to the given date
						ContentValues apptValues = IdListParser.loadAppointment(
							apptButtonView.getAppointmentId(), activity, dbHelper);

						// End time is the slot start plus the original duration. An original from
						// 10:00 to 10:45 lasts 45 minutes, so at slot 14:30 the copy ends at
						// 15:15. A copy ending past midnight gets an early clock hour such as 0 as
						// its end hour.
						int durationModel =
							DateFormatter.getDurationMinutes(
								apptValues.getAsInteger(
									getString(R.string.appointment_hour)),
								apptValues.getAsInteger(
									getString(R.string.appointment_minute)),
								apptValues.getAsInteger(
									getString(R.string.appointment_end_hour)),
								apptValues.getAsInteger(
									getString(R.string.appointment_end_minute)));

						Calendar calModel = Calendar.getInstance();
						calModel.set(Calendar.SECOND, 0);
						calModel.set(
							apptValues.getAsInteger(getString(R.string.appointment_year)),
							apptValues.getAsInteger(getString(R.string.appointment_month)),
							apptValues.getAsInteger(getString(R.string.appointment_day)),
							selectedSlot.hour,
							selectedSlot.minute);

						calModel.add(Calendar.MINUTE, durationModel);

						// without its row id the values are saved as a new row
						apptValues.remove("_id");
						apptValues.remove(getString(R.string.appointment_year));
						apptValues.remove(getString(R.string.appointment_month));
						apptValues.remove(getString(R.string.appointment_day));
						apptValues.remove(getString(R.string.appointment_hour));
						apptValues.remove(getString(R.string.appointment_minute));
						apptValues.remove(getString(R.string.appointment_state));

						apptValues.put(getString(R.string.appointment_year), year);
						apptValues.put(getString(R.string.appointment_month), month);
						apptValues.put(getString(R.string.appointment_day), day);
						apptValues.put(getString(R.string.appointment_hour), selectedSlot.hour);
						apptValues.put(getString(R.string.appointment_minute), selectedSlot.minute);

						apptValues.put(getString(R.string.appointment_end_hour), calModel.get(Calendar.HOUR_OF_DAY));
						apptValues.put(getString(R.string.appointment_end_minute), calModel.get(Calendar.MINUTE));
						apptValues.put(getString(R.string.appointment_state),
									   getResources().getInteger(R.integer.stateFixed));

						// The copy is saved as a new row and its alarm is armed by the new id. The
						// original stays in the strip.
						long newId = AppointmentConflictChecker.saveAppointment(getApplicationContext(),
								dbHelper, apptValues);
						AlarmScheduler.scheduleAlarm(newId, AlarmScheduler.MODE_SET,
													 activity, dbHelper);
					}
					GridSettings.refreshGrid(activity, dbHelper, settings, handler,
											 selectedYear, selectedMonth, selectedDay,
											 viewDays);
			}
			break;

			// Opens the editor preset with the selected date and the slot's start time.
			case R.id.free_place_add_button: {
					Intent i = new Intent(this, AddAppointmentActivity.class);
					i.putExtra("year", year);
					i.putExtra("month", month);
					i.putExtra("day", day);
					i.putExtra("hour", selectedSlot.hour);
					i.putExtra("minute", selectedSlot.minute);
					startActivityForResult(i, getResources().getInteger(R.integer.cnfg_aap));
			}
			break;

			// Deletes the rows starting exactly at this slot on the selected date, then redraws.
			case R.id.free_place_remove_button: {
					deleteAppointmentByDate(
						year, month, day,
						selectedSlot.hour,
						selectedSlot.minute);

					GridSettings.refreshGrid(activity, dbHelper, settings, handler,
											 selectedYear, selectedMonth, selectedDay,
											 viewDays);
			}
			break;
		}
		return true;
	}

	// -----------------------------
	// סימון משבצת פנויה שנבחרה
	// -----------------------------
	public boolean onSlotSelectedFromGroup(View buttonView) {
		// Keeps at most one slot selected: every slot is reset to the plain look with selected
		// false, then the tapped one gets the selected background and colour, bold text and a
		// 0.942 text scale. onAppointmentActionClick and showFreePlacePopup read its selected
		// flag.
		LinearLayout freePlaces = (LinearLayout) findViewById(R.id.freePlacesGroup);

		for (int i = 0; i < freePlaces.getChildCount(); i++) {
			if (freePlaces.getChildAt(0) instanceof Button) {
				SelectableButton slot = (SelectableButton) freePlaces.getChildAt(i);
				slot.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

				slot.setBackgroundResource(R.drawable.btn_style_only_background);
				slot.setTextColor(ThemeUtils.getThemeColor(activityContext, R.attr.timeTextColor));

				slot.selected = false;
				slot.setTypeface(null, Typeface.NORMAL);
				slot.setTextScaleX(1.0f);
				slot.invalidate();
			}
		}

		SelectableButton slot = (SelectableButton) buttonView;
		slot.setBackgroundResource(R.drawable.btn_style_only_background_selected);
		slot.setTextColor(ThemeUtils.getThemeColor(activityContext, R.attr.timeTextColorSelected));

		slot.selected = true;
		slot.setTypeface(null, Typeface.BOLD);
		slot.setTextScaleX(0.942f);
		slot.invalidate();

		resetDetailsPanel();

		return true;
	}

	// ----------------------------------
	// מאזינים להחלטת דיאלוגים
	// ----------------------------------
			private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				if (year < 1971 || year > 2100)
					return;

				selectedYear = year;
				selectedMonth = monthOfYear;
				selectedDay = dayOfMonth;

				GridSettings.refreshGrid(activity, dbHelper, settings, handler,
										 selectedYear, selectedMonth, selectedDay,
										 viewDays);
				resetDetailsPanel();
			}
		};

	// -----------------------------------------------------------
	// התפריטים הפנימיים של הפעילות
	// -----------------------------------------------------------
	public void showDayPickerPopup(final int year, final int month, final int day, final View view, final Activity activity)
	{
		// Builds the day popup. Each entry passes its own id and the popup's day to
		// onDayPopupOption, then dismisses the popup.
		ItemMenuPopup menu = new ItemMenuPopup();

		menu.inflate(activityContext, R.layout.day_popup_menu);
		final View menuView = menu.getContentView();

		final PopupWindow popup = menu.getPopupWindow();

		Calendar cal = Calendar.getInstance();
		cal.set(year, month, day, 0, 0, 1);
		// The short weekday name keeps two letters, upper then lower case, so "mon" becomes "Mo".
		// Date, month abbreviation and year follow. The second cal argument is not consumed by the
		// format.
		String dn = String.format(Locale.getDefault(), "%ta", cal, cal);
		dn = dn.substring(0, 1).toUpperCase();
		if (String.format(Locale.getDefault(), "%ta", cal, cal).length() > 1) {
			dn += String.format(Locale.getDefault(), "%ta", cal, cal).substring(1, 2).toLowerCase();
		}
		menu.setTitle(dn + "   " + String.format(
						  Locale.getDefault(),
						  "%te %tb %tY", cal, cal, cal));

		final View fromButton = menuView.findViewById(R.id.day_popup_fm);
		fromButton.setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View v) {
					onDayPopupOption(v.getId(), year, month, day);
					popup.dismiss();
				}
			});

		final View toButton = menuView.findViewById(R.id.day_popup_to);
		toButton.setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View v) {
					onDayPopupOption(v.getId(), year, month, day);
					popup.dismiss();
				}
			});

		final View removeButton = menuView.findViewById(R.id.day_popup_rmv_appts);
		removeButton.setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View v) {
					onDayPopupOption(v.getId(),
						year, month, day);
					popup.dismiss();
				}
			});

		final View confirmButton = menuView.findViewById(R.id.day_popup_cnfrm_clrd);
		confirmButton.setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View v) {
					onDayPopupOption(v.getId(),
						year, month, day);
					popup.dismiss();
				}
			});

		final View adButton = menuView.findViewById(R.id.button_small_ad_popup);
		adButton.setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View v) {
					onDayPopupOption(v.getId(),
						year, month, day);
					popup.dismiss();
				}
			});

			// Without dbHelper the popup is never shown, even though its listeners are already
			// wired.
			if (null == dbHelper) return;

			// On a blocked day all five entries are disabled and dimmed to 40% opacity. Otherwise
			// the confirm entry alone is dimmed when the day's payload has no numbers.
			if (true == IdListParser.isDayBlocked(activityContext, dbHelper, year, month, day)) {
				menuView.findViewById(R.id.day_popup_fm).setEnabled(false);
				menuView.findViewById(R.id.day_popup_fm).setAlpha((float)0.4);

				menuView.findViewById(R.id.day_popup_to).setEnabled(false);
				menuView.findViewById(R.id.day_popup_to).setAlpha((float)0.4);

				menuView.findViewById(R.id.day_popup_rmv_appts).setEnabled(false);
				menuView.findViewById(R.id.day_popup_rmv_appts).setAlpha((float)0.4);

				menuView.findViewById(R.id.day_popup_cnfrm_clrd).setEnabled(false);
				menuView.findViewById(R.id.day_popup_cnfrm_clrd).setAlpha((float)0.4);

				menuView.findViewById(R.id.button_small_ad_popup).setEnabled(false);
				menuView.findViewById(R.id.button_small_ad_popup).setAlpha((float)0.4);
			} else if (0 == IdListParser.buildSmsPayload(activityContext, dbHelper, year, month, day).getNumbers().size()) {
				menuView.findViewById(R.id.day_popup_cnfrm_clrd).setEnabled(false);
				menuView.findViewById(R.id.day_popup_cnfrm_clrd).setAlpha((float)0.4);
			}
			menu.showAt(activityContext, view, ThemeUtils.getThemeVersion(activityContext));
	}

	/**
	 * Builds the popup for a grid slot. selectedView is set before the checks, so a non-slot or
	 * locked button still becomes selectedView even though no popup appears.
	 */
	public void showHourPopup(final View view) {
		final Button buttonView = (Button) view;
		selectedView = buttonView;

		if (!(buttonView instanceof SelectableButton))
			return;
		SelectableButton slot = (SelectableButton) buttonView;
		if (slot.locked)
			return;

		LinearLayout apptLayout = (LinearLayout) findViewById(R.id.appointmentsGroup);

		// noCachedAppointment stays true when the cache strip holds no AppointmentButton. In that case the
		// move and remove entries are hidden, because there is nothing to place.
		boolean noCachedAppointment = true;
		if (apptLayout.getChildCount() == 0) {

		} else {
			for (int i = 0; i < apptLayout.getChildCount(); i++) {
				View vw = apptLayout.getChildAt(i);
				if (vw instanceof AppointmentButton) {
					noCachedAppointment = false;
					break;
				}
			}
		}
		selectedView = buttonView;

		Calendar cal;
		cal = ScheduleUtils.getSelectedDate(activity);

		ItemMenuPopup menu = new ItemMenuPopup();

		menu.inflate(activityContext, R.layout.free_slot_popup_menu);

		final View menuView = menu.getContentView();

		final PopupWindow popup = menu.getPopupWindow();
		menu.setTitle(
			DateFormatter.formatWeekday(getApplicationContext(), cal) + " - "
			+ DateFormatter.formatDate(getApplicationContext(), cal)
			+ " - " + buttonView.getText().toString());

		menuView.findViewById(R.id.free_place_add_button).setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View v) {
					onSlotSelected(v);
					popup.dismiss();
				}
			});

			// With an empty strip, the move-forward row and the move and remove buttons are
			// hidden. The empty-slot entry is hidden in both cases.
			if (noCachedAppointment == true) {
				menuView.findViewById(R.id.free_place_move_forward_row).setVisibility(View.GONE);
				menuView.findViewById(R.id.free_place_move_button).setVisibility(View.GONE);
				menuView.findViewById(R.id.free_place_remove_button).setVisibility(View.GONE);
			} else {
				menuView.findViewById(R.id.free_place_move_forward_button).setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View v) {
							onSlotSelected(v);
							popup.dismiss();
						}
					});

				menuView.findViewById(R.id.free_place_move_button).setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View v) {
							onSlotSelected(v);
							popup.dismiss();
						}
					});
			}

			menuView.findViewById(R.id.free_slot_select_empty_slot).setVisibility(View.GONE);

			menu.showAt(activityContext, view, ThemeUtils.getThemeVersion(activityContext));
	}

	/**
	 * Builds the popup for a strip button. If its appointment no longer loads, the method returns
	 * without showing anything. The title is wrapped in "**".
	 */
	public void showAppointmentCacheSimpleMenuPopup(final View view) {
		selectedView = view;

		ItemMenuPopup menu = new ItemMenuPopup();

		menu.inflate(activityContext, R.layout.timeline_cache_rsv_slot_simple_popup_menu);

		final View menuView = menu.getContentView();

		final PopupWindow popup = menu.getPopupWindow();

		ContentValues appointment = IdListParser.loadAppointment(((AppointmentButton) selectedView).getAppointmentId(), activity, dbHelper);
		if (appointment == null)
			return;

		Calendar cal = Calendar.getInstance();
		cal.set(appointment.getAsInteger(activity.getString(R.string.appointment_year)),
				appointment.getAsInteger(activity.getString(R.string.appointment_month)),
				appointment.getAsInteger(activity.getString(R.string.appointment_day)),
				appointment.getAsInteger(activity.getString(R.string.appointment_hour)),
				appointment.getAsInteger(activity.getString(R.string.appointment_minute)));

		menu.setTitle("** " + DateFormatter.formatWeekday(getApplicationContext(), cal) + " - "
				+ DateFormatter.formatDate(getApplicationContext(), cal) + " - "
				+ DateFormatter.formatTime(getApplicationContext(), cal) + " **");

		menuView.findViewById(R.id.appointment_edit_button).setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View v) {
					onAppointmentActionClick(v);
					popup.dismiss();
				}
			});

		menuView.findViewById(R.id.appointment_move_button).setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View v) {
					onAppointmentActionClick(v);
					popup.dismiss();
				}
			});

		menuView.findViewById(R.id.appointment_free_button).setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View v) {
					onAppointmentActionClick(v);
					popup.dismiss();
				}
			});

		// Flag bit 2 enables the show-SMS entry. Bit 1 enables the email entries and the advanced
		// SMS entry. Flags 3 enable both groups, and flags 2 enable only the show-SMS entry.
		int flags = IdListParser.getFlags(appointment.getAsString(getString(R.string.appointment_id_list)),
										  getApplicationContext(), dbHelper);
		if ((flags & 2) != 0) {
			menuView.findViewById(R.id.appointment_cache_show_sms_button).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						TimelinePopup.showPopup(activity, dbHelper, settings, 2,
												3,
												((AppointmentButton) selectedView).getAppointmentId(),
												null,
												v.getId(),
												selectedView);
						popup.dismiss();
					}
				});
		} else {
			menuView.findViewById(R.id.appointment_cache_show_sms_row).setVisibility(View.GONE);
		}

		// The stg_list_of_lists setting must be exactly "Y" after trimming. The email rows are
		// also hidden without SMS or contacts permission. No check here sets those rows VISIBLE,
		// so any single check that hides a row wins.
		String listOfLists = SettingsManager.getSettingValue(
									 activityContext, activityContext.getString(R.string.stg_list_of_lists)).trim();

		boolean menuItemVisibleAllowed = listOfLists.equals("Y");
		if (!menuItemVisibleAllowed || !AppPermissionChecker.hasSmsPermission(activityContext)) {
				menuView.findViewById(R.id.appointment_cache_show_email_row).setVisibility(View.GONE);
		}

		if (!menuItemVisibleAllowed || !AppPermissionChecker.hasContactsPermission(activityContext)) {
				menuView.findViewById(R.id.appointment_cache_send_email_row).setVisibility(View.GONE);
		}

		if (menuItemVisibleAllowed && (flags & 1) != 0) {
			menuView.findViewById(R.id.appointment_cache_send_email_button).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						TimelinePopup.showPopup(activity, dbHelper, settings, 2,
												4,
												((AppointmentButton) selectedView).getAppointmentId(),
												null,
												v.getId(),
												selectedView);
						popup.dismiss();
					}
				});

			menuView.findViewById(R.id.appointment_cache_show_email_button).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						TimelinePopup.showPopup(activity, dbHelper, settings, 1,
												4,
												((AppointmentButton) selectedView).getAppointmentId(),
												null,
												v.getId(),
												selectedView);
						popup.dismiss();
					}
				});
		} else {
			menuView.findViewById(R.id.appointment_cache_send_email_row).setVisibility(View.GONE);
			menuView.findViewById(R.id.appointment_cache_show_email_row).setVisibility(View.GONE);
		}

		// The advanced SMS separator is set VISIBLE only with the feature flag on and flag bit 1
		// set; otherwise it is hidden.
		if (FeatureFlags.isEnabled(activityContext) && (flags & 1) != 0) {
			menuView.findViewById(R.id.appointment_details_advanced_show_sms_messages_separator).setVisibility(View.VISIBLE);
			menuView.findViewById(R.id.appointment_details_advanced_show_sms_messages).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						TimelinePopup.showPopup(activity, dbHelper, settings, 1,
												4,
												((AppointmentButton) selectedView).getAppointmentId(),
												null,
												v.getId(),
												selectedView);
						popup.dismiss();
					}
				});
		} else menuView.findViewById(R.id.appointment_details_advanced_show_sms_messages_separator).setVisibility(View.GONE);

		menuView.findViewById(R.id.appointment_cache_remove_button).setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View v) {
					onAppointmentActionClick(v);
					popup.dismiss();
				}
			});

		menu.showAt(activityContext, view, ThemeUtils.getThemeVersion(activityContext));
	}

	public void showAppointmentAdvancedMenuPopup(final View view) {
	}

	/**
	 * Builds the popup for an appointment placed on the grid, with the same flag, setting and
	 * permission rules as the strip popup. It adds a grouping row when the member id list is
	 * non-empty.
	 */
	public void showAppointmentSimpleMenuPopup(final View view) {
		selectedView = view;

		ItemMenuPopup menu = new ItemMenuPopup();

		menu.inflate(activityContext, R.layout.rsv_slot_simple_popup_menu);

		final View menuView = menu.getContentView();

		final PopupWindow popup = menu.getPopupWindow();

		ContentValues appointment = IdListParser.loadAppointment(((AppointmentButton) selectedView).getAppointmentId(), activity, dbHelper);
		if (appointment == null)
			return;

		Calendar cal = Calendar.getInstance();
		cal.set(appointment.getAsInteger(activity.getString(R.string.appointment_year)),
				appointment.getAsInteger(activity.getString(R.string.appointment_month)),
				appointment.getAsInteger(activity.getString(R.string.appointment_day)),
				appointment.getAsInteger(activity.getString(R.string.appointment_hour)),
				appointment.getAsInteger(activity.getString(R.string.appointment_minute)));

		menu.setTitle(DateFormatter.formatWeekday(getApplicationContext(), cal) + " - "
				+ DateFormatter.formatDate(getApplicationContext(), cal) + " - "
				+ DateFormatter.formatTime(getApplicationContext(), cal));

		menuView.findViewById(R.id.appointment_details_detailed_edit_button).setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View v) {
					onAppointmentActionClick(v);
					popup.dismiss();
				}
			});

		menuView.findViewById(R.id.appointment_details_simple_move_to_free_button).setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View v) {
					onAppointmentActionClick(v);
					popup.dismiss();
				}
			});

		menuView.findViewById(R.id.appointment_details_detailed_delete_button).setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View v) {
					onAppointmentActionClick(v);
					popup.dismiss();
				}
			});

		int flags = IdListParser.getFlags(appointment.getAsString(getString(R.string.appointment_id_list)),
										  getApplicationContext(), dbHelper);
		if ((flags & 2) != 0) {
			menuView.findViewById(R.id.appointment_details_simple_show_sms_messages).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						TimelinePopup.showPopup(activity, dbHelper, settings,
												2, 3,
												((AppointmentButton) selectedView).getAppointmentId(),
												null,
												v.getId(),
												selectedView);
						popup.dismiss();
					}
				});
		} else {
			menuView.findViewById(R.id.appointment_details_simple_show_sms_messages_separator1).setVisibility(View.GONE);
		}

		String listOfLists = SettingsManager.getSettingValue(
									 activityContext, activityContext.getString(R.string.stg_list_of_lists)).trim();

		boolean menuItemVisibleAllowed = listOfLists.equals("Y");
		if (!menuItemVisibleAllowed || !AppPermissionChecker.hasSmsPermission(activityContext)) {
				menuView.findViewById(R.id.appointment_details_simple_show_email_row).setVisibility(View.GONE);
		}

		if (!menuItemVisibleAllowed || !AppPermissionChecker.hasContactsPermission(activityContext)) {
				menuView.findViewById(R.id.appointment_details_advanced_show_email_row).setVisibility(View.GONE);
		}

		if (menuItemVisibleAllowed && (flags & 1) != 0) {

			menuView.findViewById(R.id.appointment_details_advanced_show_email_messages).setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View v) {
							TimelinePopup.showPopup(activity, dbHelper, settings,
													2, 4,
													((AppointmentButton) selectedView).getAppointmentId(),
													null,
													v.getId(),
													selectedView);
							popup.dismiss();
						}
					});

			menuView.findViewById(R.id.appointment_details_simple_show_email_messages).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						TimelinePopup.showPopup(activity, dbHelper, settings,
												1, 4,
												((AppointmentButton) selectedView).getAppointmentId(),
												null,
												v.getId(),
												selectedView);

						popup.dismiss();
					}
				});

		} else {
			menuView.findViewById(R.id.appointment_details_advanced_show_email_row).setVisibility(View.GONE);
			menuView.findViewById(R.id.appointment_details_simple_show_email_row).setVisibility(View.GONE);
		}

		if (FeatureFlags.isEnabled(activityContext) && (flags & 1) != 0) {
			menuView.findViewById(R.id.appointment_details_advanced_show_sms_messages_separator).setVisibility(View.VISIBLE);
			menuView.findViewById(R.id.appointment_details_advanced_show_sms_messages).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						TimelinePopup.showPopup(activity, dbHelper, settings,
												1, 4,
												((AppointmentButton) selectedView).getAppointmentId(),
												null,
												v.getId(),
												selectedView);
						popup.dismiss();
					}
				});
		} else menuView.findViewById(R.id.appointment_details_advanced_show_sms_messages_separator).setVisibility(View.GONE);

		// The grouping row appears only when appointment_id_list is non-null and non-empty. Its
		// entry opens TimelinePopup with modes 1 and 5.
		if (appointment.getAsString(getString(R.string.appointment_id_list)) != null
				&& !appointment.getAsString(getString(R.string.appointment_id_list)).isEmpty()) {
			menuView.findViewById(R.id.appointment_details_advanced_grouping_row).setVisibility(View.VISIBLE);
			menuView.findViewById(R.id.appointment_details_advanced_grouping_show_all_users).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						TimelinePopup.showPopup(activity, dbHelper, settings,
												1, 5,
												((AppointmentButton) selectedView).getAppointmentId(),
												null,
												v.getId(),
												selectedView);
						popup.dismiss();
					}
				});
		} else {
			menuView.findViewById(R.id.appointment_details_advanced_grouping_row).setVisibility(View.GONE);
		}

		menuView.findViewById(R.id.appointment_details_simple_remove_button).setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View v) {
					onAppointmentActionClick(v);
					popup.dismiss();
				}
			});

		menu.showAt(activityContext, view, ThemeUtils.getThemeVersion(activityContext));
	}

	public void showSmsQueueItemMenuPopup(final View view) {
	}

	/**
	 * Builds the popup for the slot marked selected in freePlacesGroup and makes it selectedView.
	 * It returns early for a label shorter than four characters, a non-slot view, or a locked
	 * slot.
	 */
	public void showFreePlacePopup(final View view) {
		Calendar cal;
		cal = ScheduleUtils.getSelectedDate(activity);

		LinearLayout slotLayout = (LinearLayout) findViewById(R.id.freePlacesGroup);
		String tw = "";
		// The loop does not break, so the last selected slot wins. Because selection allows at
		// most one slot, that is also the only one.
		for (int i = 0; i < slotLayout.getChildCount(); i++) {
			if (slotLayout.getChildAt(i) instanceof Button && ((SelectableButton) slotLayout.getChildAt(i)).selected) {
				tw = ((Button) slotLayout.getChildAt(i)).getText().toString();
				selectedView = slotLayout.getChildAt(i);
			}
		}

		if (tw.length() < 4)
			return;
		if (!(selectedView instanceof SelectableButton))
			return;
		if (((SelectableButton) selectedView).locked)
			return;

		LinearLayout apptLayout2 = (LinearLayout) findViewById(R.id.appointmentsGroup);
		boolean noCachedAppointment = true;
		if (apptLayout2.getChildCount() == 0) {

		} else for (int i = 0; i < apptLayout2.getChildCount(); i++) {
				View vw = apptLayout2.getChildAt(i);
				if (vw instanceof AppointmentButton) {
					noCachedAppointment = false;
					break;
				}
		}

		ItemMenuPopup menu = new ItemMenuPopup();

		menu.inflate(activityContext, R.layout.free_place_popup_menu);

		final View menuView = menu.getContentView();

		final PopupWindow popup = menu.getPopupWindow();
		menu.setTitle(DateFormatter.formatWeekday(getApplicationContext(), cal) + " - "
				+ DateFormatter.formatDate(getApplicationContext(), cal) + " - " + tw);

		menuView.findViewById(R.id.free_place_add_button).setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View v) {
					onSlotSelected(v);
					popup.dismiss();
				}
			});

			// With an empty strip, the move-forward and add-forward rows are hidden. Otherwise
			// both are wired to onSlotSelected.
			if (noCachedAppointment == true) {
				menuView.findViewById(R.id.free_place_move_forward_row).setVisibility(View.GONE);
				menuView.findViewById(R.id.free_place_add_forward_row).setVisibility(View.GONE);
			} else {
				menuView.findViewById(R.id.free_place_move_forward_button).setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View v) {
							onSlotSelected(v);
							popup.dismiss();
						}
					});

				menuView.findViewById(R.id.free_place_add_forward_button).setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View v) {
							onSlotSelected(v);
							popup.dismiss();
						}
					});

			}

			menu.showAt(activityContext, view, ThemeUtils.getThemeVersion(activityContext));
	}

	// -----------------------------------------------------------
	// חלון פרטים תחתון
	// -----------------------------------------------------------
	public void showAppointmentDetails(View appointmentButtonView, boolean pressed) {
		// Fills the bottom panel for one appointment. Member, subject and location are cleared
		// first, so an appointment that fails to load leaves them blank.
		AppointmentButton appointmentButton = (AppointmentButton) appointmentButtonView;

		TextView memberTextView = (TextView) findViewById(R.id.details_member_textview);
		String noteTitle = "";
		memberTextView.setText("");

		((TextView) findViewById(R.id.details_subject_textview)).setText("");
		((TextView) findViewById(R.id.details_location_textview)).setText("");

		ContentValues appointment = IdListParser.loadAppointment(appointmentButton.getAppointmentId(), activity, dbHelper);
		if (appointment == null)
			return;

		ContentValues rawContactValues = new ContentValues();
		ArrayList<Long> ids = IdListParser.parseIds(
								  appointment.getAsString(activity.getString(R.string.appointment_id_list)));
		String member = "";

		// Lists each loadable member on its own line as "first last / email". The view is updated
		// with the text built so far on every pass.
		for (long l : ids) {
			rawContactValues = AppointmentQueries.getCustomer(l, activity, dbHelper);
			if (rawContactValues == null)
				continue;

			if (member.length() > 0)
				member += "\n";

			member +=
				rawContactValues.getAsString(activity.getString(R.string.first_name)) + " "
				+ rawContactValues.getAsString(activity.getString(R.string.last_name))
				+ " / " + rawContactValues.getAsString(activity.getString(R.string.apt__email));
			((TextView) findViewById(R.id.details_member_textview)).setText(member);
		}

		int duration = DateFormatter.getDurationMinutes(
							appointment.getAsInteger(activity.getString(R.string.appointment_hour)),
							appointment.getAsInteger(activity.getString(R.string.appointment_minute)),
							appointment.getAsInteger(activity.getString(R.string.appointment_end_hour)),
							appointment.getAsInteger(activity.getString(R.string.appointment_end_minute)));
		String sduration = DateFormatter.formatDuration(activity, duration);
		((TextView) findViewById(R.id.details_subject_textview)).setText(appointment.getAsString(activity.getString(R.string.apt_subject)));
		((TextView) findViewById(R.id.details_location_textview)).setText(appointment.getAsString(activity.getString(R.string.apt_location)));

		// The button's group id is the key passed to loadGroupRow to find the separator
		// colour.
		ContentValues userValues = loadGroupRow(appointmentButton.getGroupId());
		// The separator takes its colour from the group row found by the button's group id.
		int btnBg = ColorMap.getColor(activity, userValues.getAsInteger(getApplicationContext().getResources().getString(R.string.group_color)));
		findViewById(R.id.details_separator).setBackgroundResource(btnBg);

		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.SECOND, 0);
		cal.set(appointment.getAsInteger(getString(R.string.appointment_year)),
				appointment.getAsInteger(getString(R.string.appointment_month)),
				appointment.getAsInteger(getString(R.string.appointment_day)),
				appointment.getAsInteger(getString(R.string.appointment_hour)),
				appointment.getAsInteger(getString(R.string.appointment_minute)));
		// The title has three lines: weekday, full date, start time. When pressed it is coloured
		// 0xfff0ff00; otherwise it is white.
		String dt = DateFormatter.formatWeekday(getApplicationContext(), cal);
		dt += "\n" + DateFormatter.formatFullDate(getApplicationContext(), cal);

		int h = appointment.getAsInteger(getString(R.string.appointment_hour));
		int m = appointment.getAsInteger(getString(R.string.appointment_minute));

		String part2 = DateFormatter.formatStartTime(getApplicationContext(), h, m);

		dt = dt + "\n" + part2;
		((TextView) findViewById(R.id.details_title_textview)).setText(dt);
		if (pressed)
			((TextView) findViewById(R.id.details_title_textview)).setTextColor(0xfff0ff00);
		else
			((TextView) findViewById(R.id.details_title_textview)).setTextColor(0xffffffff);

		((TextView) findViewById(R.id.details_duration_textview)).setText(sduration);

		ContentValues note = IdListParser.loadNote(appointment.getAsString(activity.getString(R.string.apt_notes_id_list)), activity, dbHelper);
		if (note != null && note.containsKey("txt"))
			noteTitle = note.getAsString("txt");

		// The note view appears only when apt_notes_id_list is non-empty and the loaded note has
		// non-empty "txt".
		if (appointment.getAsString(activity.getString(R.string.apt_notes_id_list)).isEmpty() ||
			noteTitle.isEmpty()) {
			findViewById(R.id.details_note_textview).setVisibility(TextView.GONE);
		} else {
			findViewById(R.id.details_note_textview).setVisibility(TextView.VISIBLE);
			((TextView) findViewById(R.id.details_note_textview)).setText(noteTitle);
		}

		// The DetailsPanel is created on first use and updated for each later appointment, given
		// the year text view and the appointment id.
		if (detailsPanel != null) {

			detailsPanel.update(activityContext, dbHelper, handler, null, (TextView) findViewById(R.id.details_year_textview), appointmentButton.getAppointmentId(), false);
		} else

			detailsPanel = new DetailsPanel(activityContext, dbHelper, handler, null, (TextView) findViewById(R.id.details_year_textview), appointmentButton.getAppointmentId(), false);

		showDetailsPanel();
	}

	/**
	 * Sets bottomLayout's height from details_panel_height, makes it visible, and plays the slide
	 * animation on detailLayout. The layout params are written back so the new height takes
	 * effect.
	 */
	final void showDetailsPanel() {
		LinearLayout bottomLayout = (LinearLayout) findViewById(R.id.bottomLayout);
		ViewGroup.LayoutParams lp = bottomLayout.getLayoutParams();

		lp.height = getResources().getDimensionPixelSize(R.dimen.details_panel_height);
		findViewById(R.id.bottomLayout).setLayoutParams(lp);

		findViewById(R.id.bottomLayout).invalidate();

		findViewById(R.id.bottomLayout).setVisibility(View.VISIBLE);
		activityContext.findViewById(R.id.detailLayout).startAnimation(AnimationUtils.loadAnimation(activityContext, R.anim.anmtn_up_down));
	}

	// ----------------------------------
	// מעבדי אירועי מחזור חיים
	// ----------------------------------
	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onStart() {
		// If the theme changed since onCreate stored themeVersion, finishes and relaunches this
		// activity with a fade. It then reloads settings, sets the title, picks the menu icon by
		// theme version (below 4 or not), and hides the details panel.
		super.onStart();

		ChangeNotifier.initialize(getApplicationContext());

		if (themeVersion != ThemeUtils.getThemeVersion(getApplicationContext())) {
			finish(); startActivity(new Intent(activityContext, activityContext.getClass()));
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		}

		settingsValues = SettingsManager.loadValues(activity.getApplicationContext());
		activity.setTitle(getApplicationContext().getResources().getString(R.string.title_main));

		if (ThemeUtils.getThemeVersion(activity) < 4) {
			((ImageView) activity.findViewById(R.id.show_menu_button)).setImageResource(R.drawable.baseline_menu_24);
		} else {
			((ImageView) activity.findViewById(R.id.show_menu_button)).setImageResource(R.drawable.baseline_menu_day_night);
		}

		AdHelper adHelper = new AdHelper();
		adHelper.initialize(activityContext);

		findViewById(R.id.btnFreeItemPopup).setVisibility(View.VISIBLE);
		if (detailsPanel != null) detailsPanel.hide();

		// Reading viewDays here means a span change stored while the activity was stopped takes
		// effect when it returns.
		viewDays = loadViewDays();
	}

	@Override
	protected void onResume() {
		// Logs the backup state, rebuilds the strip and redraws the grid. onActivityResult runs
		// before onResume, so a date it stored is drawn here. The ad and the background loader are
		// resumed; the loader is created here if ads are not removed per the cached check and none
		// exists yet.
		super.onResume();

		Log.d("XXX_CsAppMl21Act", "onResume() do-Nt-Bcp?: " + DbLockHelper.isBackupNeeded(activityContext, dbHelper));
		Log.d("XXX_CsAppMl21Act", "onResume() TS_NTBCP:  " + new Date(DbLockHelper.getLastBackupTime(activityContext, dbHelper)));

		rebuildAppointmentButtons(activity);
		GridSettings.refreshGrid(activity, dbHelper, settings, handler,
								 selectedYear, selectedMonth, selectedDay,
								 viewDays);
		resetDetailsPanel();

		if (null != adView) adView.resume();

		if (AdsRemovalChecker.isAdsRemovedCached(getApplicationContext()) == false && loadTask == null)
			loadTask = new BackgroundLoadTask(activityContext, handler, null);
		if (null != loadTask)
			loadTask.resume();
		}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Reapplies the drawer style after a configuration change handled in place.
		super.onConfigurationChanged(newConfig);
		ThemeUtils.applyStyle(activityContext, R.id.appDrawerLayout);
	}

	@Override
	public void onCreate(Bundle icicle) {
		// ThemeUtils.init runs before the theme version is read. requestWindowFeature must come
		// before setContentView, since the framework rejects window features once content exists.
		// When ads are not removed, the loader is started and the banner loaded.
		super.onCreate(icicle);

		ThemeUtils.init(activityContext);

		themeVersion = ThemeUtils.getThemeVersion(getApplicationContext());

		launchIntent = getIntent();
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.a_main);
		ThemeUtils.applyStyle(activityContext, R.id.appDrawerLayout);

		if (AdsRemovalChecker.isAdsRemoved(activityContext) == false) {
			loadTask = new BackgroundLoadTask(activity, handler);

			loadTask.execute();

			findViewById(R.id.adId1).setVisibility(View.VISIBLE);

			AdBannerLoader adBannerLoader = new AdBannerLoader();
			adBannerLoader.loadInto(activityContext, (LinearLayout) findViewById(R.id.adId1));
		} else {
			findViewById(R.id.adId1).setVisibility(View.GONE);
		}

		toTime = "";

		Calendar cal = Calendar.getInstance();

		// A "y" extra makes y, m and d from the intent replace today. Missing m or d default to
		// -1, and y of -1 falls back to today's date.
		if (getIntent() != null) {
			if (getIntent().hasExtra("y")) {
				selectedYear = getIntent().getIntExtra("y", -1);
				selectedMonth = getIntent().getIntExtra("m", -1);
				selectedDay = getIntent().getIntExtra("d", -1);
			}
		}

		if (selectedYear == -1) {

			selectedYear = cal.get(Calendar.YEAR);
			selectedMonth = cal.get(Calendar.MONTH);
			selectedDay = cal.get(Calendar.DAY_OF_MONTH);
		}

		dbHelper = new AppDatabaseHelper(getApplicationContext());
		settings = new SettingsManager(getApplicationContext());

		// Placeholder until onStart loads the stored span.
		viewDays = 1;

		cal.set(selectedYear, selectedMonth, selectedDay);

		settingsValues = SettingsManager.loadValues(activity.getApplicationContext());

		findViewById(R.id.previous_date_button).setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View v) {
					onDateArrowClick(v);
				}
			});

		findViewById(R.id.next_date_button).setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View v) {
					onDateArrowClick(v);
				}
			});

		// Opens DatePickerAct with the selected date under request cnfgx. The cnfgx branch of
		// onActivityResult applies the picked date.
		findViewById(R.id.right_date_button).setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View v) {
					Intent it = new Intent(activity, DatePickerAct.class);
					it.putExtra("svi", R.id.right_date_button);
					it.putExtra("y", selectedYear);
					it.putExtra("m", selectedMonth);
					it.putExtra("d", selectedDay);
					startActivityForResult(it,
						getResources().getInteger(R.integer.cnfgx));
				}
			});

		findViewById(R.id.show_menu_button).setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View v) {
					new MenuLoader().load(activityContext, menuCallback);
				}
			});

		findViewById(R.id.details_separator).setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View v) {
					AdHelper adHelper = new AdHelper();
					adHelper.initialize(activityContext);

					findViewById(R.id.btnFreeItemPopup).setVisibility(View.VISIBLE);
					if (detailsPanel != null) detailsPanel.hide();
				}
			});

		// After AppInitializer runs, the "alen" preference is committed as false, then the alarm
		// audio service is started if needed.
		AppInitializer.initialize(activity);

		SharedPreferences prefs = getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor edt = prefs.edit();
		edt.putBoolean("alen", false);
		edt.commit();

		AlarmAudioService.ensureRunning(activityContext);

		// The floating add button opens the editor with no preset date; the result comes back on
		// cnfg_aap.
		findViewById(R.id.btnFreeItemPopup).setOnClickListener(
			new View.OnClickListener() {
				public void onClick(
					View v) {
					Intent i = new Intent(activityContext, AddAppointmentActivity.class);
					startActivityForResult(i, getResources().getInteger(R.integer.cnfg_aap));
				}
			});
	}

	@Override
	public Dialog onCreateDialog(int id) {
		// Legacy dialog ids: 3 builds a date picker seeded with the selected date, 2 builds a
		// 12-hour time picker seeded with the last picked time, and any other id returns null.
		switch (id) {
			// date picker
			case 3:
				return new DatePickerDialog(this, dateSetListener, selectedYear, selectedMonth, selectedDay);

			// time picker
			case 2:
				return new TimePickerDialog(this, timeSetListener, pickedHour, pickedMinute, false);
		}
		return null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		new MenuLoader().load(activityContext, menuCallback);
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Reports every options item as handled without doing anything.
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Hides the wait message that the back key shows. For the settings screen (cnfg_ach),
		// hides the ad if ads are now removed and restarts if the theme changed; that happens for
		// any result code. Date updates below require RESULT_OK.
		super.onActivityResult(requestCode, resultCode, intent);

		try {
			findViewById(R.id.main_activity_wait_msg).setVisibility(View.GONE);
		} catch (Exception ex) {
		}

		if (requestCode == getResources().getInteger(R.integer.cnfg_ach)) {
			if (AdsRemovalChecker.isAdsRemoved(activityContext))
				findViewById(R.id.adId1).setVisibility(View.GONE);
			// If theme version changed .. restart the activity
			if (themeVersion != ThemeUtils.getThemeVersion(activityContext)) {
				activityContext.finish();
				activityContext.startActivity(new Intent(activityContext, activityContext.getClass()));
				activityContext.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			}
		}

		if (resultCode == Activity.RESULT_OK) {
			// ---------------------------------------------
			if (requestCode == getResources().getInteger(R.integer.cnfg_aap)) {
				// ---------------------------------------------
				if (null != intent) {
					// The editor result is accepted only when y, m and d are all above -1, so
					// month 0 counts as valid. The grid then scrolls back to its start.
					if (intent.getIntExtra("y", -1) > -1 &&
						intent.getIntExtra("m", -1) > -1 &&
						intent.getIntExtra("d", -1) > -1) {
						selectedYear = intent.getIntExtra("y", -1);
						selectedMonth = intent.getIntExtra("m", -1);
						selectedDay = intent.getIntExtra("d", -1);

						HorizontalScrollView sv =
							(HorizontalScrollView) findViewById(R.id.horizontalScrollView);
						sv.scrollTo(0, 0);
					}
				}
				// ---------------------------------------------
			} else if (requestCode == getResources().getInteger(R.integer.cnfg_ymd)) {
				// ---------------------------------------------
				if (null != intent) {
					// This branch reads upper-case "Y", "M" and "D" and checks only that Y is
					// above 0.
					if (intent.getIntExtra("Y", -1) > 0) {
						selectedYear = intent.getIntExtra("Y", -1);
						selectedMonth = intent.getIntExtra("M", -1);
						selectedDay = intent.getIntExtra("D", -1);

						HorizontalScrollView sv =
							(HorizontalScrollView) findViewById(R.id.horizontalScrollView);
						sv.scrollTo(0, 0);
					}
				}
			// ---------------------------------------------
			} else if (requestCode == getResources().getInteger(R.integer.cnfgx)
			// ---------------------------------------------
					   || requestCode ==
					   getResources().getInteger(
						   R.integer.cnfg_m_nfgx)) {
				// ---------------------------------------------
				if (null != intent) {
					// The date is copied when y is above 0. The scroll reset and the to_time
					// handling run even without an intent.
					if (intent.getIntExtra("y", -1) > 0) {
						selectedYear = intent.getIntExtra("y", -1);
						selectedMonth = intent.getIntExtra("m", -1);
						selectedDay = intent.getIntExtra("d", -1);
					}
				}
				HorizontalScrollView sv = (HorizontalScrollView) findViewById(R.id.horizontalScrollView);
				sv.scrollTo(0, 0);

				toTime = "";
				if (null != intent &&
					intent.hasExtra("to_time") == true
					&& intent.getExtras().getString("to_time").equals("") == false) {
					toTime = intent.getExtras().getString("to_time");
				}
				// ---------------------------------------------
			} else if (requestCode == getResources().getInteger(R.integer.cnfg)) {
				// ---------------------------------------------
				if (null != intent) {
					if (intent.getIntExtra("y", -1) > 0) {
						selectedYear = intent.getIntExtra("y", -1);
						selectedMonth = intent.getIntExtra("m", -1);
						selectedDay = intent.getIntExtra("d", -1);
					}
				}
				HorizontalScrollView sv = (HorizontalScrollView) findViewById(R.id.horizontalScrollView);
				sv.scrollTo(0, 0);

				toTime = "";
				if (null != intent &&
					intent.hasExtra("to_time") == true
					&& intent.getExtras().getString("to_time").equals("") == false) {
					toTime = intent.getExtras().getString("to_time");
				}
			// ---------------------------------------------
			} else if ((requestCode == fromDatePickRequest) || requestCode == toDatePickRequest) {
				// ---------------------------------------------
			if (intent != null) {

				// Y, M and D together with FY, FM and FD must all be present, and dbHelper must
				// exist; otherwise nothing changes. After setFromDate or setToDate, the method
				// syncs, notifies, moves the selection to Y, M, D and redraws.
				int Y = intent.getIntExtra("y", -1);
				int M = intent.getIntExtra("m", -1);
				int D = intent.getIntExtra("d", -1);

				int FY = intent.getIntExtra("fy", -1);
				int FM = intent.getIntExtra("fm", -1);
				int FD = intent.getIntExtra("fd", -1);

				if (Y == -1 || M == -1 || D == -1
						|| FY == -1 || FM == -1 || FD == -1
						|| dbHelper == null
				   )
					return;

				// -----------------------------------------
				HorizontalScrollView sv = (HorizontalScrollView) findViewById(R.id.horizontalScrollView);
				sv.scrollTo(0, 0);

				if (requestCode == fromDatePickRequest)
					IdListParser.setFromDate(getApplicationContext(), dbHelper, FY, FM, FD, Y, M, D);
				else if (requestCode == toDatePickRequest)
					IdListParser.setToDate(getApplicationContext(), dbHelper, FY, FM, FD, Y, M, D);

				new DbSyncer().syncDatabase(getApplicationContext(), dbHelper);

				new ChangeNotifier().notifyChanged(activityContext, System.currentTimeMillis(), 2);

				selectedYear = Y;
				selectedMonth = M;
				selectedDay = D;

				GridSettings.refreshGrid(activity, dbHelper, settings, handler,
										 Y, M, D, viewDays);
			}
		}
		}
	}

	@Override
	protected void onPause() {

		// Pauses the ad and loader, hides the details panel, and asks WidgetService to refresh
		// before pausing.
		if (null != adView) adView.pause();
		if (null != loadTask) loadTask.pause();

		if (null != detailsPanel) detailsPanel.hide();

		WidgetService.refresh(activityContext.getApplicationContext());
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// For request 3893, a helper result of 0 reopens the appointment menu. For any other
		// request, a result of 1 finishes the activity after 4000 ms.
		int result = PermissionHelper.handleResult(activityContext, handler, requestCode, permissions, grantResults);
		if (requestCode == 3893 && result == 0) {
			showSelectedAppointmentMenu();
			return;
		}
		if (requestCode != 3893 && result == 1) {
			try {
				handler.postDelayed(new Runnable() {
						public void run() {
							finish();
						}
					}, 4000);
			} catch (Exception ec) {
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean confirmedCancel = false;
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK: {
				// Back with the details panel open only closes the panel and returns false.
				if (findViewById(R.id.bottomLayout).getVisibility() == View.VISIBLE) {
					AdHelper adHelper = new AdHelper();
					adHelper.initialize(activityContext);

					findViewById(R.id.btnFreeItemPopup).setVisibility(View.VISIBLE);
					if (detailsPanel != null) detailsPanel.hide();
					return false;
				}

				// When launched with y, m and d extras, back returns RESULT_CANCELED and finishes
				// at once, skipping the review prompt.
				int y = getIntent().getIntExtra("y", -1);
				int m = getIntent().getIntExtra("m", -1);
				int d = getIntent().getIntExtra("d", -1);
				if (-1 != y && -1 != m && -1 != d) {
					setResult(Activity.RESULT_CANCELED);
					finish();
					return true;
				}

				findViewById(R.id.main_activity_wait_msg).setVisibility(View.VISIBLE);

				SharedPreferences prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);

				// Shows the review prompt when a backup is needed and the "ntbcp" preference is
				// true.
				if (DbLockHelper.isBackupNeeded(activityContext, dbHelper) == true
					&& true == prefs.getBoolean("ntbcp", false)) {
						ReviewPrompt reviewPrompt = new ReviewPrompt();
						reviewPrompt.show(activityContext);
				}

				// While ads are active and the loader's state is 0, returns false without
				// finishing, so this back press leaves the activity open.
				if (AdsRemovalChecker.isAdsRemoved(activityContext) == false
					&& loadTask != null
					&& loadTask.getLoadState() == 0) {
					return false;
				}
				confirmedCancel = true;
				break;
			}
		}

		// Other keys reach the superclass. A back press that gets here finishes after it. Both
		// paths return false.
		super.onKeyDown(keyCode, event);

		if (confirmedCancel) {
			finish();
		}
		return false;
	}

	@Override
	protected void onDestroy() {
		// Hides the panel and destroys the ad. AppointmentConflictChecker.cleanup runs with the
		// keep-history days before dbHelper is closed, because it needs the open helper.
		super.onDestroy();

		if (detailsPanel != null) detailsPanel.hide();

		if (null != adView) adView.destroy();

		if (dbHelper != null) {
			AppointmentConflictChecker.cleanup(activity.getApplicationContext(), dbHelper, getKeepHistoryDays());
			dbHelper.close();
		}
	}

	/**
	 * Static, so shared by every instance. onCreate sets it, and onStart and the cnfg_ach result
	 * compare it with the current theme version to decide on a restart.
	 */
	private static int themeVersion;
}
