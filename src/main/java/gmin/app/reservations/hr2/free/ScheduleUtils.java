/*
 * Builds a multi-day schedule grid from stored appointments and weekday rules, and wires its touch
 * and click handling. populateDays walks a run of consecutive dates. For each date it creates a
 * header DayButton and a DayLinearLayout column, then calls populateDayColumn to fill that column.
 * populateDayColumn queries the date's appointments, stacks overlapping ones into side-by-side
 * RelativeLayout sub-columns, and adds time lines and grey spacers for non-working hours. Changes
 * to layouts that may already be on screen are posted to the given Handler, and those posts run in
 * posting order. buildAppointmentList computes the same row, row span and sub-column placement as
 * AppointmentItem records instead of views.
 */
package gmin.app.reservations.hr2.free;

import app.db.AdHelper;
import app.db.ColorMap;
import app.db.ContactLookup;
import app.db.DateFormatter;
import app.db.AppDatabaseHelper;
import app.db.DayOfWeekRules;
import app.db.IdListParser;
import app.db.PersonRecord;
import app.db.AppointmentQueries;
import app.db.SettingsManager;
import app.db.ThemeUtils;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import gmin.app.reservations.hr2.free.shape.DayLinearLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import ui.AppointmentItem;
import ui.DayButton;
import ui.SelectableButton;

/**
 * Holds only static members and is never instantiated. The two static fields are shared by every
 * call in the package.
 */
public abstract class ScheduleUtils {
	/**
	 * Passed into every AppointmentButton constructor. Nothing here assigns it, so buttons get 1
	 * unless other package code sets it. The methods below read their own local scale from
	 * preferences instead.
	 */
	static float uiScale = 1;
	/**
	 * Numbers appointment buttons for their content descriptions. populateDays resets it to 0
	 * before its day loop, so numbering runs on across all days of one pass.
	 */
	static int buttonCounter = 0;

	/**
	 * Adds one visible divider to firstLayout and one invisible divider to secondLayout. Both use
	 * the same width parameters, so the two rows stay horizontally aligned. Both adds happen in a
	 * single posted Runnable, so the pair lands together after any earlier posts, such as the
	 * removeAllViews in populateDays.
	 */
	private static void addDividers(final Activity activity, Handler handler, final LinearLayout firstLayout, final LinearLayout secondLayout) {
		final LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		dividerParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
		dividerParams.width = activity.getResources().getDimensionPixelSize(R.dimen.schedule_divider_length);
		dividerParams.rightMargin = 0;
		dividerParams.leftMargin = 0;
		final View divider = new View(activity);
		divider.setBackgroundColor(ThemeUtils.getAttrColor(activity, R.attr.standMidLight));
		final View transparentDivider = new View(activity);
		// The alpha byte is zero, so the view is fully transparent but still takes up the divider
		// width.
		transparentDivider.setBackgroundColor(0x0000ff00);
		handler.post(new Runnable() {
			@Override
			public void run() {
				firstLayout.addView(divider, dividerParams);
				secondLayout.addView(transparentDivider, dividerParams);
			}
		});
	}

	/**
	 * Draws thin horizontal lines at row boundaries of a sub-column, only when the show-time-lines
	 * preference is true (true by default). Views are added directly rather than posted; the
	 * callers here pass a freshly created sub-column that is not yet attached.
	 */
	private static void addTimeLines(final Activity activity, Handler handler, SharedPreferences prefs, final RelativeLayout subcol, int minWidth, int subColNumber, int intervalMinutes, int rowCount, int paddingSize) {
		if(prefs.getBoolean(activity.getString(R.string.PREF_KEY_SHOW_TIME_LINES),true)){
			float uiScale = prefs.getFloat(activity.getString(R.string.PREF_KEY_UI_SCALE), 1);
			// Uses the same row-height formula as populateDayColumn, so lines line up with button
			// top margins.
			int rowHeight = (int)(activity.getResources().getDimensionPixelSize(R.dimen.row_height) / uiScale);
			// number of rows between two drawn time lines
			int rowsPerLine = 1;
			// Maps the row interval to rows per line: 10, 15, 20 and 30 minutes give one line per
			// hour, 5 minutes gives one every 30 minutes, and any other interval gives a line on
			// every row.
			if(intervalMinutes==5||intervalMinutes==10){
				rowsPerLine=6;
			} else if(intervalMinutes==15){
				rowsPerLine=4;
			}else if(intervalMinutes==20){
				rowsPerLine=3;
			}else if(intervalMinutes==30){
				rowsPerLine=2;
			}
			// Row 0 skips the countdown and always gets a line. After each line the count resets
			// to rowsPerLine, so with 30-minute rows lines fall on rows 0, 2, 4 and so on.
			int runsSinceTimeLine = rowsPerLine + 1;

			for(int rowCounter=0;rowCounter<rowCount;rowCounter++){
				// Trace for 15-minute rows (rowsPerLine 4): row 0 draws and sets the count to 4,
				// rows 1 to 3 count down to 1 and skip, and row 4 reaches 0 and draws. Lines fall
				// on rows 0, 4 and 8.
				if(rowCounter>0){
					runsSinceTimeLine = runsSinceTimeLine - 1;
					if(runsSinceTimeLine > 0){
						continue;
					}
				}
				RelativeLayout.LayoutParams dividerParms = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				// Puts the line on the top edge of row rowCounter, measured from the top of the
				// sub-column.
				dividerParms.topMargin = rowCounter * rowHeight;
				dividerParms.height = activity.getResources().getDimensionPixelSize(R.dimen.schedule_divider_length);
				// The empty-day placeholder passes -1 here, so its lines keep MATCH_PARENT width.
				// Real sub-columns get the button width plus one padding.
				if(minWidth>0){
					dividerParms.width = minWidth+paddingSize;
				}
				final TextView divider1 = new TextView(activity);
				divider1.setPadding(0, 0, 0, 0);
				divider1.setClickable(false);
				divider1.setBackgroundColor(ThemeUtils.getAttrColor(activity, R.attr.standMidLight));
				divider1.setAlpha(0.75F);
				subcol.addView(divider1,dividerParms);
				runsSinceTimeLine = rowsPerLine;
			}
		}
	}

	/**
	 * Greys out time before the working day starts and, when there is a working end, time after
	 * it, using plain View spacers of fixed width adjWidth. Callers pass the weekday's working
	 * flag as workingHoursOnly. A non-working day therefore gets one spacer covering the whole
	 * visible height and no second spacer.
	 */
	private static void addBlankSpacers(final Activity activity, Handler handler, final RelativeLayout subcol, boolean workingHoursOnly, int startHour, int startMinute, int endHour, int endMinute, int initialTime, int rowLength, int rowHeight, int rowsOnScreen, int minWidth, int paddingSize, int subColNumber, HashMap subCols ) {
		float uiScale = activity.getSharedPreferences(activity.getPackageName(),Context.MODE_PRIVATE).getFloat(activity.getString(R.string.PREF_KEY_UI_SCALE),1);
		int adjWidth = (int)(activity.getResources().getDimensionPixelSize(R.dimen.blankSpacerWidth)/uiScale);
		int spacerColor = ThemeUtils.getAttrColor(activity, R.attr.greyOutColor);
		RelativeLayout.LayoutParams spacerParms1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		RelativeLayout.LayoutParams spacerParms2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		spacerParms1.leftMargin=0;
		spacerParms1.rightMargin=0;
		spacerParms2.width=adjWidth;
		spacerParms1.width=adjWidth;
		int startAt = startHour*60+startMinute;
		int timeIncrement = 0;
		int rowsX = 0;
		timeIncrement = initialTime * 60;
		// Counts rows from the grid start up to the working start, rounding up. Example: grid
		// start 7, work start 8:15, 30-minute rows: 420, 450, 480, 510 gives rowsX = 3, so the
		// spacer covers rows up to 8:30.
		while (timeIncrement < startAt){
			timeIncrement = timeIncrement + rowLength;
			rowsX = rowsX + 1;
		}
		spacerParms1.topMargin = 0;
		spacerParms1.height = 0;
		if(rowsX>0){
			spacerParms1.height = rowsX*rowHeight;
			// When the UI is scaled, the top spacer grows by half_height/uiScale, the same offset
			// appointment buttons get.
			if(uiScale!=1){
				spacerParms1.height = spacerParms1.height + (int)(((float)activity.getResources().getDimensionPixelSize(R.dimen.half_height))/uiScale);
			}
		}
		if(!workingHoursOnly){
			spacerParms1.height = rowsOnScreen*rowHeight;  //for all hours
		}
		final View spacer1 = new View(activity);
		spacer1.setBackgroundColor(spacerColor);
		spacer1.setPadding(0, 0, 0, 0);

		subcol.addView(spacer1,spacerParms1);

		// endAt is the minute at the bottom of the visible grid. A bottom spacer is drawn only
		// when the working end falls before it.
		int endAt = (initialTime + rowsOnScreen)* 60;
		startAt = endHour*60+endMinute;
		if(workingHoursOnly && startAt < endAt){
			timeIncrement = initialTime * 60;
			rowsX = 0;
			while (timeIncrement < startAt){
				timeIncrement = timeIncrement + rowLength;
				rowsX = rowsX + 1;
			}
			// Places the bottom spacer at the first row at or after the working end, plus the
			// half_height offset.
			spacerParms2.topMargin = rowsX*rowHeight + (int)(((float)activity.getResources().getDimensionPixelSize(R.dimen.half_height))/uiScale);
			spacerParms2.bottomMargin=0;
			// Stretches the bottom spacer from its top margin to the grid bottom. It is clamped at
			// 0 when the margin already lies past the bottom.
			spacerParms2.height = (rowsOnScreen * rowHeight) - spacerParms2.topMargin;
			if(spacerParms2.height<0){
				spacerParms2.height = 0;
			}
		}
		if(workingHoursOnly  && startAt < endAt ){
			final View spacer2 = new View(activity);
			spacer2.setBackgroundColor(spacerColor);
			spacer2.setPadding(0, 0, 0, 0);

			subcol.addView(spacer2,spacerParms2);
		}
	}

	/**
	 * Widens the plain child views of each sub-column that holds an AppointmentButton. In practice
	 * these are the blank spacers, because buttons, TextView time lines and ImageView icons are
	 * skipped. Index t runs from 0 to size-1, so the map keys must be contiguous from 0, which
	 * populateDayColumn's column choice ensures.
	 */
	private static void setChildWidths(final Activity activity, Handler handler, long apptId, boolean setLastCol, int baseWidth, int paddingSize, int subColNumber, final HashMap cols){
		for(int t=0;t<cols.size();t++){
			for(int v=0;v<((RelativeLayout)cols.get(t)).getChildCount();v++){
				if(((RelativeLayout)cols.get(t)).getChildAt(v) instanceof AppointmentButton){

					for(int apptLoop=0;apptLoop<((RelativeLayout)cols.get(t)).getChildCount();apptLoop++){
						if(((RelativeLayout)cols.get(t)).getChildAt(apptLoop) instanceof AppointmentButton){
							continue;  //do not reset child widths for appointment buttons
						}
						if(((RelativeLayout)cols.get(t)).getChildAt(apptLoop) instanceof TextView){
							continue;  //do not reset child widths for textviews for blanks and lines
						}
						if(((RelativeLayout)cols.get(t)).getChildAt(apptLoop) instanceof ImageView){
							continue;  //do not reset child widths for imageview icons
						}
						// Example with base 100 and padding 8: inner sub-columns get 108 and the
						// last one gets 116, leaving padding on the right edge of the day.
						if(t==cols.size()-1){
							((RelativeLayout)cols.get(t)).getChildAt(apptLoop).getLayoutParams().width=baseWidth+paddingSize*2;
						}else{
							((RelativeLayout)cols.get(t)).getChildAt(apptLoop).getLayoutParams().width=baseWidth+paddingSize;
						}
					}
					// Stops after the first AppointmentButton found, so each sub-column's children
					// are resized at most once.
					break;  //only sub columns holding an appointment button are resized
				}
			}
		}
	}

	/**
	 * Restores every Button in the working-hours strip to the unselected look and clears its
	 * selected flag; it runs on touch release. Every Button child must be a SelectableButton, or
	 * the cast throws ClassCastException.
	 */
	private static void resetButtonStyles(Activity activity){
		// Reset schedule time button styles
		LinearLayout buttonLayout = (LinearLayout) activity.findViewById(R.id.layoutWorkingButtons);
		for(int idx=0;idx<buttonLayout.getChildCount();idx++){
			if( buttonLayout.getChildAt(idx) instanceof Button){
				((Button) buttonLayout.getChildAt(idx)).setBackgroundResource(R.drawable.button_timelabel);
				((Button) buttonLayout.getChildAt(idx)).setTextColor(ThemeUtils.getAttrColor(activity, R.attr.ButtonTextColor));
				((SelectableButton)buttonLayout.getChildAt(idx)).selected = false;
				((Button) buttonLayout.getChildAt(idx)).setTypeface(null,Typeface.NORMAL);
				((Button) buttonLayout.getChildAt(idx)).setTextScaleX(1.0F);
			}
		}
	}

	/**
	 * Parses the days-to-display setting. A non-numeric value throws NumberFormatException, which
	 * is not caught here.
	 */
	public static int getDayCount(Activity activity,  SettingsManager settings){

		String cntDays = settings.getValue(activity.getString(R.string.PREF_KEY_DAYS_TO_DISPLAY));
		int returnValue = Integer.parseInt(cntDays);

		return returnValue;
	}

	/**
	 * Turns a stored list of person ids into display text such as "Ann Lee, Bob". Ids with no
	 * customer record are skipped, and the result is an empty string when there are no ids.
	 */
	private static String formatPersonNames(Activity activity, AppDatabaseHelper appDb, String personIDs){
		ArrayList<Long> pids = IdListParser.parseIds(personIDs);
		int loopCount = pids.size();
		String cellText = "";
		if (loopCount > 0){

			Iterator<Long> personIDIterator = pids.iterator();

			while( personIDIterator.hasNext()){
				Long thisvalue = personIDIterator.next();
				ContentValues thisPerson = AppointmentQueries.getCustomer(thisvalue, activity, appDb);
				if( thisPerson == null){
					continue;
				}
				// The comma goes before every name after the first one written, so no trailing
				// separator is left.
				if(cellText.length()>0){
					cellText = cellText + ", ";
				}
				// First and last name are joined by a space only when both are non-empty. A person
				// with only a last name contributes just that name.
				if (thisPerson.getAsString(activity.getString(R.string.contact_fn_key)).length() > 0){
					cellText = cellText +  thisPerson.getAsString(activity.getString(R.string.contact_fn_key));
					if (thisPerson.getAsString(activity.getString(R.string.contact_ln_key)).length() > 0){
						cellText = cellText + " ";
					}
				}
				if (thisPerson.getAsString(activity.getString(R.string.contact_ln_key)).length() > 0){
					cellText = cellText + thisPerson.getAsString(activity.getString(R.string.contact_ln_key));
				}
			}

		}
		return cellText;
	}

	/**
	 * Returns the date of the selected day column in dayLayout2. When none is selected, it returns
	 * the day at child index 1; index 0 is the leading divider that populateDays adds first. With
	 * no day columns at all, it returns today.
	 */
	public static Calendar getSelectedDate(Activity activity){
		LinearLayout dateLayout = (LinearLayout) activity.findViewById(R.id.dayLayout2);

		Calendar resultDate = Calendar.getInstance();
		// Only the hour is fixed; minutes, seconds and milliseconds keep the current clock values.
		resultDate.set(Calendar.HOUR_OF_DAY,1);
		for(int idx=0;idx<dateLayout.getChildCount();idx++){
			if(dateLayout.getChildAt(idx) instanceof DayLinearLayout){

				if(idx==1){  //always set to the first day.
					if(dateLayout.getChildAt(idx) instanceof DayLinearLayout){
						resultDate.set(Calendar.YEAR, ((DayLinearLayout)dateLayout.getChildAt(idx)).year);
						resultDate.set(Calendar.MONTH, ((DayLinearLayout)dateLayout.getChildAt(idx)).month);
						resultDate.set(Calendar.DATE, ((DayLinearLayout)dateLayout.getChildAt(idx)).day);
					}
				}
				// a selected day takes precedence
				if(((DayLinearLayout)dateLayout.getChildAt(idx)).isSelected()){
					resultDate.set(Calendar.YEAR, ((DayLinearLayout)dateLayout.getChildAt(idx)).year);
					resultDate.set(Calendar.MONTH, ((DayLinearLayout)dateLayout.getChildAt(idx)).month);
					resultDate.set(Calendar.DATE, ((DayLinearLayout)dateLayout.getChildAt(idx)).day);
					break;
				}
			}
		}
		return resultDate;
	}

	/**
	 * Maps a touch's y position inside a day column to a time-button index in
	 * layoutWorkingButtons. It highlights that button, resets every other SelectableButton, and
	 * makes dayView the only selected day column. Button indexes are compared with child indexes
	 * directly, so the strip's children must be the time rows in order from index 0.
	 */
	private static void selectDayAt(Activity activity, DayLinearLayout dayView, float y_coordinate){
		AdHelper ah = new AdHelper();
		ah.initialize(activity);
		String packageName = activity.getPackageName();
		SharedPreferences prefs = activity.getSharedPreferences(packageName, Context.MODE_PRIVATE);
		float uiScale = prefs.getFloat(activity.getString(R.string.PREF_KEY_UI_SCALE), 1);
		LinearLayout workingHoursButtonsLayout = (LinearLayout) activity.findViewById(R.id.layoutWorkingButtons);
		int incrementLength = (int)(activity.getResources().getDimensionPixelSize(R.dimen.row_height)/uiScale);

		if(prefs.getBoolean(activity.getString(R.string.PREF_KEY_SHOW_TIME_LINES),true)){
			// With time lines shown, y moves down by half a row before division, so a touch rounds
			// to the nearest line. Example with a 40-pixel row: y 65 becomes 85, which gives index
			// 2 instead of 1.
			y_coordinate = (int)(y_coordinate + incrementLength/2);  //centers high light
		}

		// Integer division picks the row the (shifted) touch falls in.
		int buttonIdx = (int)(y_coordinate / incrementLength);

		// Toggle schedule time button colors
		for(int idx=0;idx<workingHoursButtonsLayout.getChildCount();idx++){
			if( workingHoursButtonsLayout.getChildAt(idx) instanceof SelectableButton){

				if(idx!=buttonIdx){
					((SelectableButton)workingHoursButtonsLayout.getChildAt(idx)).setBackgroundResource(R.drawable.button_timelabel);
					((SelectableButton)workingHoursButtonsLayout.getChildAt(idx)).setTextColor(ThemeUtils.getAttrColor(activity, R.attr.ButtonTextColor));
					((SelectableButton)workingHoursButtonsLayout.getChildAt(idx)).selected = false;
					((SelectableButton)workingHoursButtonsLayout.getChildAt(idx)).setTypeface(null,Typeface.NORMAL);
					((SelectableButton)workingHoursButtonsLayout.getChildAt(idx)).setTextScaleX(1.0F);
				}
				else {

					((SelectableButton)workingHoursButtonsLayout.getChildAt(idx)).setBackgroundResource(R.drawable.button_highlow);
					((SelectableButton)workingHoursButtonsLayout.getChildAt(idx)).setTextColor(ThemeUtils.getAttrColor(activity, R.attr.ButtonLowTextColor));
					((SelectableButton)workingHoursButtonsLayout.getChildAt(idx)).selected = true;
					((SelectableButton)workingHoursButtonsLayout.getChildAt(idx)).setTypeface(null,Typeface.BOLD);
					((Button)workingHoursButtonsLayout.getChildAt(idx)).setTextScaleX(0.942F);

				}
			}
		}
		// Toggle day Colors
		LinearLayout daysLayout = (LinearLayout) activity.findViewById(R.id.dayLayout);
		LinearLayout daysLayout2 = (LinearLayout) activity.findViewById(R.id.dayLayout2);

		// Deselects every day column first and then selects the touched one, so at most one column
		// stays selected.
		for(int daC=0;daC<daysLayout2.getChildCount();daC++){
			if( daysLayout2.getChildAt(daC) instanceof DayLinearLayout){
				((DayLinearLayout)daysLayout2.getChildAt(daC)).deselect();
			}
		}

		dayView.select();
	}

	/**
	 * Fills one day column and returns its number of sub-columns, or 0 when the date has no
	 * appointments. Appointments are read in start order, longest first, and each is placed in the
	 * first sub-column whose previous appointment has ended by its start. Sub-columns are created
	 * on demand with time lines and spacers, and are attached by posts once the cursor is
	 * exhausted. The remaining steps add an empty placeholder for blank days, a trailing spacer,
	 * adjusted widths and floating-button sizing.
	 */
	public static int populateDayColumn(final Activity activity, final AppDatabaseHelper appDb, final SettingsManager settings, final Handler handler, HashMap colorMap, HashMap colorTextMap, ArrayList dayMap, final DayLinearLayout dayColumnLayout, int forYear, int forMonth, int forDayOfMonth, int dayOfWeek, int defaultMinWidth, int userVisibleHours) {
		String packageName = activity.getPackageName();
		SharedPreferences spf = activity.getSharedPreferences(packageName, Context.MODE_PRIVATE);
		float uiScale = spf.getFloat(activity.getString(R.string.PREF_KEY_UI_SCALE), 1);

		final LinearLayout.LayoutParams dayLayoutParams1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT); //LayoutParams for columns
		Iterator<ContentValues> dayWeekIterator;

		// Returns 0 when no weekday rules exist. This return comes before the removeAllViews post,
		// so the column keeps whatever views it already had.
		if(!(dayMap!=null && !(dayMap.size()==0))){  //leave early if days are blank. no items are set yet
			return 0;
		}

		dayWeekIterator = dayMap.iterator();
		boolean workingDay = false;
		int h1=0;
		int m1=0;
		int h2=0;
		int m2=0;
		int ruleDay = 0;
		// Takes working hours from the first rule whose weekday matches. With no match the day
		// counts as non-working and h1, m1, h2 and m2 stay 0.
		while(dayWeekIterator.hasNext()){
			ContentValues thisDay = dayWeekIterator.next();
			ruleDay = thisDay.getAsInteger(activity.getString(R.string.day_of_week_key));
			if(dayOfWeek!=ruleDay){
				continue;
			}
			int working = thisDay.getAsInteger(activity.getString(R.string.working_key));
			// Only a stored 1 marks a working day; any other value leaves it false.
			if(working==1){
				workingDay = true;
			}
			h1=thisDay.getAsInteger(activity.getString(R.string.daily_hours_1_key));
			m1=thisDay.getAsInteger(activity.getString(R.string.daily_minutes_1_key));
			h2=thisDay.getAsInteger(activity.getString(R.string.daily_hours_2_key));
			m2=thisDay.getAsInteger(activity.getString(R.string.daily_minutes_2_key));
			break;
		}

		final int rowHeight = (int)(activity.getResources().getDimensionPixelSize(R.dimen.row_height)/uiScale);
		final int subColPadding = (int)(activity.getResources().getDimensionPixelSize(R.dimen.schedule_button_padding_width)/uiScale);

		// subCols maps sub-column index to its view. subColLastRow maps the same index to the end
		// minute of the last appointment placed there.
		final HashMap<Integer, RelativeLayout> subCols = new HashMap<Integer, RelativeLayout>();
		final HashMap<Integer, Integer> subColLastRow = new HashMap<Integer, Integer>();

		// Posted first, so the adds posted later in this call run after the column has been
		// cleared.
		handler.post(new Runnable() {
			@Override
			public void run() {
				dayColumnLayout.removeAllViews();
			}
		});

		final int minWidth =(int)(activity.getResources().getDimensionPixelSize(R.dimen.schedule_width)/uiScale);
		// Falls back to 30-minute rows if the setting is missing or not an integer; the catch
		// swallows every exception.
		int minimumIntervalMinutes = 30;
		try{
			String userInt = settings.getValue(activity.getString(R.string.PREF_KEY_MINIMUM_ROW_INTERVAL_IN_MINUTES));
			minimumIntervalMinutes = Integer.parseInt(userInt);
		}catch(Exception ex){}
		int firstHour = GridSettings.getFirstHour();

		String tableName_App = activity.getString(R.string.appointments_table);
		String [] tableColumns_App = new String [] { "_id", activity.getString(R.string.appt_yr_key), activity.getString(R.string.appt_mon_key), activity.getString(R.string.appt_doy_key), activity.getString(R.string.t_hours_key), activity.getString(R.string.t_minutes_key), activity.getString(R.string.length_h_key), activity.getString(R.string.length_m_key), activity.getString(R.string.person_id_key),activity.getString(R.string.repeating_key),activity.getString(R.string.recurring_appt_id_key),activity.getString(R.string.task_id_key),activity.getString(R.string.title_key), activity.getString(R.string.location_key), activity.getString(R.string.alarm_id_key),activity.getString(R.string.appt_person_ids) };
		String whereClause_App = activity.getString(R.string.task_id_key) + " = ?  AND " + activity.getString(R.string.appt_yr_key) + " = ?  AND " + activity.getString(R.string.appt_mon_key) + " = ?  AND " + activity.getString(R.string.appt_doy_key) + " = ?";
		// At the same start time, a longer appointment (hours*100+minutes, descending) comes first
		// and so claims the lower sub-column.
		String orderBy_App = activity.getString(R.string.t_hours_key) + " ASC, " + activity.getString(R.string.t_minutes_key) + " ASC, (" + activity.getString(R.string.length_h_key) +"*100+" + activity.getString(R.string.length_m_key) + ") DESC";
		String[] whereArgs_App = new String[] { ""+activity.getResources().getInteger(R.integer.task_type_appointment), ""+forYear, ""+forMonth, ""+forDayOfMonth };

		final Cursor c = appDb.getReadableDatabase().query(tableName_App, tableColumns_App, whereClause_App, whereArgs_App, null, null, orderBy_App, null);
		int rowsReturned = 0;

		try {
		if ((c != null) && c.moveToFirst()){
			do {

				rowsReturned = rowsReturned + 1;
				long _id = c.getLong(c.getColumnIndex("_id"));
				int hour = c.getInt(c.getColumnIndex(activity.getString(R.string.t_hours_key)));
				int minute = c.getInt(c.getColumnIndex(activity.getString(R.string.t_minutes_key)));
				int lengthMinutes = DateFormatter.getDurationMinutes(hour, minute, c.getInt(c.getColumnIndex(activity.getString(R.string.length_h_key))), c.getInt(c.getColumnIndex(activity.getString(R.string.length_m_key))));
				long personID = c.getLong(c.getColumnIndex(activity.getString(R.string.person_id_key)));
				int locationValue = c.getInt(c.getColumnIndex(activity.getString(R.string.location_key)));
				int alarmId = c.getInt(c.getColumnIndex(activity.getString(R.string.alarm_id_key)));
				AppointmentButton button1 = new AppointmentButton(activity,_id,hour,minute,lengthMinutes ,personID, ScheduleUtils.uiScale);
				button1.setCompoundDrawablesWithIntrinsicBounds( null, null, null, null);
				ThemeUtils.applyStyle(activity, button1, R.style.appointmentButtonColumn);
				button1.setTextColor(Color.WHITE);
				button1.setContentDescription(activity.getString(R.string.app_cd_object_type_appointment));
				button1.setGravity(Gravity.CENTER);
				button1.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						((CsAppMl21Activity)activity).showAppointmentDetails(v, false);
					}
				});
				// Returning true consumes the long press, so releasing the finger does not also
				// fire the details click.
				button1.setOnLongClickListener(new View.OnLongClickListener() {
					public boolean onLongClick(View v) {

						((CsAppMl21Activity)activity).showAppointmentSimpleMenuPopup(v);

						return true;
					}
				});

				// Every person id found on this date needs an entry in colorMap; otherwise
				// unboxing the missing value throws NullPointerException.
				int colId = ((Integer)(colorMap.get(personID))).intValue();
				String colText = (String)colorTextMap.get(personID);

				// The text mode picks the label. Title mode uses the title and falls back to
				// person names if the title is empty. Name mode uses person names. Any other mode
				// keeps the colour-map text. A computed value replaces the colour text only when
				// it is non-empty.
				int userColTextCode = Integer.parseInt(settings.getValue(activity.getString(R.string.PREF_KEY_SHOWFIELD_TEXT)));

				String tmpColText = "";
				if (userColTextCode ==  activity.getResources().getInteger(R.integer.prefShowTitle)){
					tmpColText = c.getString(c.getColumnIndex(activity.getString(R.string.title_key)));
					if (tmpColText.length()==0){
						tmpColText = formatPersonNames( activity,  appDb,  c.getString(c.getColumnIndex(activity.getString(R.string.appt_person_ids))));

					}
					if (tmpColText.length() != 0){
						colText = tmpColText;

					}

				}else if (userColTextCode ==  activity.getResources().getInteger(R.integer.prefShowName)){
					tmpColText = formatPersonNames( activity,  appDb,  c.getString(c.getColumnIndex(activity.getString(R.string.appt_person_ids))));
					if (tmpColText.length() != 0){
						colText = tmpColText;
					}
				}

				if(colText==null){
					colText="";
				}

				button1.setBackgroundResource(colId);
				// Replaces the content description set a few lines above with a numbered one that
				// is unique within this pass.
				button1.setContentDescription("dayApptBtn"+(buttonCounter++));

				// set height of button
				float ratio = lengthMinutes*1.0F/((float)minimumIntervalMinutes);
				// Example with row_height 60, ratio 1.5, scale 1 and half_height 4: 90 minus 4
				// gives 86. Combined with the half_height added to the top margin, this leaves a
				// small gap between stacked buttons.
				int buttonHeight = (int)(activity.getResources().getDimensionPixelSize(R.dimen.row_height)*ratio/uiScale) - activity.getResources().getDimensionPixelSize(R.dimen.half_height);

				RelativeLayout.LayoutParams buttonParms = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				buttonParms.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

				int startAt = hour*60 + minute;
				button1.setEllipsize(TextUtils.TruncateAt.END);

				// Appointments up to one row high get one line; longer ones get as many lines as
				// whole rows, so 2.5 rows allows 2 lines.
				if (ratio<=1 ) {
					button1.setSingleLine();
				} else {
					button1.setMaxLines((int) ratio);
				}

				int firstMinute = firstHour * 60;
				for(int timeIncrement = firstMinute; timeIncrement < startAt; timeIncrement += minimumIntervalMinutes){}
				int endAt = startAt + lengthMinutes;

				// find the first sub column whose last appointment ends before this one starts
				int candidate;
				// Scans sub-columns from 0 and stops at the first whose last end is not after this
				// start. Example: sub 0 ends 600 and sub 1 ends 570; an appointment starting at
				// 570 goes to sub 1. If every sub-column is busy, candidate equals the map size
				// and a new sub-column is made.
				for(candidate = 0; candidate < subCols.size() && subColLastRow.get(candidate).intValue() > startAt; candidate++){}

				// Time lines and spacers are added before any button, so later children such as
				// buttons and icons are drawn on top of them.
				if(!subCols.containsKey(candidate)){
					RelativeLayout subCol = new RelativeLayout(activity);
					subCol.setContentDescription("daySubCol"+candidate);
					// The sub-column is userVisibleHours rows tall.
					subCol.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, userVisibleHours * rowHeight));

					// add time segment divider lines
					addTimeLines( activity, handler, spf,subCol, minWidth, firstHour, minimumIntervalMinutes, GridSettings.getVisibleRowCount(), subColPadding) ;

					//add blank spacers if non working hours are restricted
					addBlankSpacers(activity, handler, subCol,workingDay,h1,m1,h2,m2,firstHour,minimumIntervalMinutes, rowHeight, userVisibleHours, minWidth, subColPadding, 0, subCols);

					subCols.put(candidate, subCol);
					// A new sub-column starts as free from minute 0; the line after the button is
					// added records the real end.
					subColLastRow.put(candidate, 0);
				}
				RelativeLayout subCol2 = subCols.get(candidate);

				// Unlike the spacers, this offset keeps fractional rows. Example: first hour 8,
				// start 9:15 (555 minutes), 30-minute rows, rowHeight 60: (555-480)/30 = 2.5 rows,
				// so 150 plus half_height.
				buttonParms.topMargin = (int)(rowHeight * ((startAt*1.0F - firstMinute) /(float)minimumIntervalMinutes))+activity.getResources().getDimensionPixelSize(R.dimen.half_height);
				buttonParms.leftMargin = subColPadding;
				buttonParms.width=minWidth;
				buttonParms.height = buttonHeight;

				// Scales the styled text size by the UI scale before any short-button override
				// below.
				button1.setTextSize(TypedValue.COMPLEX_UNIT_PX,(int)(button1.getTextSize()/uiScale));

				// Buttons shorter than a row size their text from the button height. Example: 15
				// minutes on 30-minute rows gives ratio 0.5, so the text is 0.8 of the height.
				if(ratio<1){
					button1.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonHeight*(1-0.4F*ratio));
				}

				int paddingLeft = activity.getResources().getDimensionPixelSize(R.dimen.left_icon_right_offset);
				int paddingRight = activity.getResources().getDimensionPixelSize(R.dimen.left_icon_right_offset);
				// Short buttons get a negative top padding of (1-ratio)*0.2 of their height, which
				// lifts the text inside the smaller box.
				int topOffset = ratio<1 ? (int)((1-ratio)*0.2F*buttonHeight)*-1 : 0;

				// When a location or alarm icon will be drawn, left padding widens by the scaled
				// icon width so the text starts to the right of it.
				if(locationValue>-1 || alarmId>-1) {
					paddingLeft = (int)(activity.getResources().getDimensionPixelSize(R.dimen.left_icon_width)/uiScale+activity.getResources().getDimensionPixelSize(R.dimen.left_icon_padding));
				}

				button1.setPadding(paddingLeft, topOffset, paddingRight, 0);
				button1.setText(colText);

				subCol2.addView(button1,buttonParms);
				// Records this appointment's end so later appointments can share the sub-column
				// only after it finishes.
				subColLastRow.put(candidate, endAt);

				// optional button icons
				if(locationValue>-1) {

					RelativeLayout.LayoutParams iconParms1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT); //LayoutParams for repeat indicator icon
					iconParms1.topMargin =  buttonParms.topMargin; // top position
					if(uiScale>1){
						iconParms1.topMargin=iconParms1.topMargin - (int)(1.1F*uiScale*activity.getResources().getDimensionPixelSize(R.dimen.half_height));
					}
					iconParms1.leftMargin = buttonParms.leftMargin + activity.getResources().getDimensionPixelSize(R.dimen.half_height);
					if(uiScale>1){
						iconParms1.leftMargin=iconParms1.leftMargin + activity.getResources().getDimensionPixelSize(R.dimen.half_height);
					}

					int iconWidth = activity.getResources().getDimensionPixelSize(R.dimen.left_icon_width);
					// Margin and width are divided by uiScale only after the scale-dependent
					// nudges above.
					iconParms1.leftMargin = (int)(iconParms1.leftMargin/uiScale);
					iconParms1.width = (int)(iconWidth/uiScale);

					ImageView indicatorImage = new ImageView(activity);
					indicatorImage.setImageResource(R.drawable.recurring);
					subCol2.addView(indicatorImage,iconParms1);
				}
				if(alarmId>-1){
					RelativeLayout.LayoutParams iconParms2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT); //LayoutParams for todo indicator icon
					// The alarm icon sits alarm_icon_offset below the button top, with its own
					// left position of 1.4 times the button's left margin plus half_height.
					iconParms2.topMargin = buttonParms.topMargin + (int)(activity.getResources().getDimensionPixelSize(R.dimen.alarm_icon_offset)/uiScale) ;
					if(uiScale>1){
						iconParms2.topMargin=iconParms2.topMargin - (int)(1.1F*uiScale*activity.getResources().getDimensionPixelSize(R.dimen.half_height));
					}
					iconParms2.leftMargin = (int)(buttonParms.leftMargin * 1.4 + activity.getResources().getDimensionPixelSize(R.dimen.half_height));
					if(uiScale>1){
						iconParms2.leftMargin=iconParms2.leftMargin + activity.getResources().getDimensionPixelSize(R.dimen.half_height);
					}
					int iconWidth = activity.getResources().getDimensionPixelSize(R.dimen.todo_icon_width);
					iconParms2.leftMargin = (int)(iconParms2.leftMargin/uiScale);
					iconParms2.width = (int)(iconWidth/uiScale);

					ImageView indicatorTodoImage = new ImageView(activity);
					indicatorTodoImage.setImageResource(R.drawable.todo);
					subCol2.addView(indicatorTodoImage,iconParms2);
				}

				// On the last row, posts one attach per sub-column in index order. The keys are
				// contiguous from 0 because candidate never exceeds the map size. The last
				// sub-column's padding is cleared before it is added.
				if (!c.moveToNext()) {
					c.close();
					for(int col=0;col<subCols.size();col++){
						// Copies the loop index into a final local so each posted Runnable
						// attaches its own sub-column.
						final int colIndex = col;
						handler.post(new Runnable() {
							@Override
							public void run() {
								if(colIndex==subCols.size()-1){
									subCols.get(colIndex).setPadding(0, 0, 0, 0);
								}
								dayColumnLayout.addView(subCols.get(colIndex), dayLayoutParams1);
							}
						});
					}
					break;
				}
			} while (true);
		}
		} finally {
			if (c != null) c.close(); // also on an empty day or when a row throws
		}

		int lastColumn = 0;
		// The placeholder passes -1 as width, so its time lines use MATCH_PARENT. It holds no
		// AppointmentButton, so setChildWidths leaves its spacers at their blank width.
		if(subCols.size()==0){   //add a blank subcolum so empty day spaces can be clicked and pop-up the menu
			RelativeLayout subCol = new RelativeLayout(activity);
			subCol.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, userVisibleHours * rowHeight));
			subCols.put(0, subCol);

			// add time segment divider lines
			addTimeLines( activity, handler, spf,subCol, -1, firstHour, minimumIntervalMinutes, GridSettings.getVisibleRowCount(), subColPadding) ;

			//add blank spacers if non working hours are restricted
			addBlankSpacers(activity, handler, subCol,workingDay,h1,m1,h2,m2,firstHour,minimumIntervalMinutes, rowHeight, userVisibleHours, minWidth, subColPadding, 0, subCols);

			handler.post(new Runnable() {
				@Override
				public void run() {
					dayColumnLayout.addView(subCols.get(0));
				}
			});
			lastColumn = 0;
		} else {
			// With appointments, the count of sub-columns drives the day width below.
			lastColumn = subCols.size();
		}

		// A transparent, empty Button with fixed id 9999 and 1 pixel height, placed at the grid's
		// bottom edge inside sub-column 0.
		final Button spacer_on_right_side = new Button(activity);
		spacer_on_right_side.setId(9999);
		spacer_on_right_side.setBackgroundColor(Color.TRANSPARENT);
		spacer_on_right_side.setText("");
		final RelativeLayout.LayoutParams spacerRightParms = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, rowHeight * userVisibleHours);
		spacerRightParms.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		spacerRightParms.topMargin = rowHeight * userVisibleHours;
		spacerRightParms.height = 1;

		// Runs before the spacer button is posted. Since a Button is a TextView, it would be
		// skipped anyway.
		setChildWidths(activity, handler, 0, true, minWidth,subColPadding,1,subCols);

		handler.post(new Runnable() {
			@Override
			public void run() {
				subCols.get(0).addView(spacer_on_right_side,spacerRightParms);
			}
		});
		// Copies the scale into a final local for the Runnable below.
		final float scale2 = uiScale;

		// Sets the floating action button's padding to 0.6 of fab_padding divided by scale. Above
		// scale 1 its height shrinks: button_height 48 at scale 2 gives 48/1.5 = 32.
		handler.post(new Runnable() {
			@Override
			public void run() {
				int tmpSettingPad = (int) (activity.getResources().getDimensionPixelSize(R.dimen.fab_padding) *.6f /(float)scale2);
				activity.findViewById(R.id.scheduleFAB).setPadding( ( tmpSettingPad), (tmpSettingPad), (tmpSettingPad), (tmpSettingPad));
				if(scale2>1){
					activity.findViewById(R.id.scheduleFAB).getLayoutParams().height =  (int)(activity.getResources().getDimensionPixelSize(R.dimen.button_height) / (scale2 * 0.75f));
				}else{
					activity.findViewById(R.id.scheduleFAB).getLayoutParams().height = activity.getResources().getDimensionPixelSize(R.dimen.button_height);
				}
			}
		});

		// Returns before setting a width, so populateDays applies its fixed blank width to empty
		// days.
		if(rowsReturned==0){
			return 0;
		}
		// One padding per gap and edge: 2 sub-columns at width 100 with padding 8 give 200 + 24 =
		// 224.
		dayColumnLayout.setLayoutParams(new ViewGroup.LayoutParams(lastColumn * minWidth + (lastColumn + 1) * subColPadding, ViewGroup.LayoutParams.WRAP_CONTENT));

		return lastColumn;
	}

	/**
	 * Returns AppointmentItem records for one date: text, sub-column, start row, reservation code
	 * and row span. It covers every task type except the excluded one, and keeps only people whose
	 * first matching PersonRecord has a nonzero shared flag. It returns null when the query finds
	 * no rows, and the list can be empty when rows exist but none are shown.
	 */
	public static ArrayList buildAppointmentList(Activity activity, AppDatabaseHelper appDb, SettingsManager settings, int daysShownInColumns, int forYear, int forMonth, int forDayOfMonth, int ignored) {

		ArrayList tmp = new ArrayList();
		ArrayList pList = ColorMap.getPersonRecords(activity, appDb);
		final int rowHeight = activity.getResources().getDimensionPixelSize(R.dimen.row_height);

		final HashMap<Integer, RelativeLayout> subCols = new HashMap<Integer, RelativeLayout>();

		// per row: entries, sub columns in use and the sub column indexes taken
		final ColumnState[] appColStates = new ColumnState[daysShownInColumns];
		// One state per grid row, indexed by rowsFromTop + rowAt. Every row an appointment covers
		// must be below daysShownInColumns, or the array access throws
		// ArrayIndexOutOfBoundsException.
		for (int c = 0; c < daysShownInColumns; c++) {
			appColStates[c] = new ColumnState();
			appColStates[c].entryCount = 0;
			appColStates[c].columnCount = 0;
			appColStates[c].reserved = 0;
			appColStates[c].usedColumns = new ArrayList<Integer>();
		}

		int minimumIntervalMinutes = 30;
		try{
			String userInt = "";
			userInt = settings.getValue(activity.getString(R.string.PREF_KEY_MINIMUM_ROW_INTERVAL_IN_MINUTES));
			minimumIntervalMinutes = Integer.parseInt(userInt);
		}catch(Exception ex){}
		int firstHour = GridSettings.getFirstHour();

		String tableName_App = activity.getString(R.string.appointments_table);
		String [] tableColumns_App = new String [] { "_id", activity.getString(R.string.appt_yr_key), activity.getString(R.string.appt_mon_key), activity.getString(R.string.appt_doy_key), activity.getString(R.string.t_hours_key), activity.getString(R.string.t_minutes_key), activity.getString(R.string.length_h_key), activity.getString(R.string.length_m_key), activity.getString(R.string.person_id_key),  activity.getString(R.string.repeating_key), activity.getString(R.string.recurring_appt_id_key), activity.getString(R.string.task_id_key), activity.getString(R.string.title_key), activity.getString(R.string.comment_key),activity.getString(R.string.appt_person_ids) };
		String whereClause_App = activity.getString(R.string.task_id_key) + " <> ? AND " + activity.getString(R.string.appt_yr_key) + " = ? AND " + activity.getString(R.string.appt_mon_key) + " = ? AND " + activity.getString(R.string.appt_doy_key) + " = ?";
		String orderBy_App = activity.getString(R.string.t_hours_key) + " ASC, " + activity.getString(R.string.t_minutes_key) + " ASC, (" + activity.getString(R.string.length_h_key) +"*100+" + activity.getString(R.string.length_m_key) + ") DESC";
		String[] whereArgs_App = new String[] { ""+activity.getResources().getInteger(R.integer.task_type_excluded), ""+forYear,""+forMonth, ""+forDayOfMonth };

		final Cursor appointment = appDb.getReadableDatabase().query(tableName_App, tableColumns_App, whereClause_App, whereArgs_App, null, null, orderBy_App, null);
		int rowsReturned = 0;
		try {
		if ((appointment != null) && appointment.moveToFirst()){
			do {
				rowsReturned = rowsReturned + 1;
				int year = appointment.getInt(appointment.getColumnIndex(activity.getString(R.string.appt_yr_key)));
				int month = appointment.getInt(appointment.getColumnIndex(activity.getString(R.string.appt_mon_key)));
				int dayOfMonth = appointment.getInt(appointment.getColumnIndex(activity.getString(R.string.appt_doy_key)));
				int hour = appointment.getInt(appointment.getColumnIndex(activity.getString(R.string.t_hours_key)));
				int minute = appointment.getInt(appointment.getColumnIndex(activity.getString(R.string.t_minutes_key)));  //start time
				int lengthMinutes = DateFormatter.getDurationMinutes(hour, minute, appointment.getInt(appointment.getColumnIndex(activity.getString(R.string.length_h_key))), appointment.getInt(appointment.getColumnIndex(activity.getString(R.string.length_m_key))));
				long personId = appointment.getLong(appointment.getColumnIndex(activity.getString(R.string.person_id_key)));

				// Any reservation code outside the block and lunch codes listed below is replaced
				// by codeLunch6.
				int code = ContactLookup.getReservationCode(activity, personId).getAsInteger(activity.getString(R.string.reservation_code_table_style_key));
				if(
					code !=  activity.getResources().getInteger(R.integer.codeBlock1) &&
					code !=  activity.getResources().getInteger(R.integer.codeBlock2) &&
					code !=  activity.getResources().getInteger(R.integer.codeBlock3) &&
					code !=  activity.getResources().getInteger(R.integer.codeBlock4) &&
					code !=  activity.getResources().getInteger(R.integer.codeBlock5) &&
					code !=  activity.getResources().getInteger(R.integer.codeBlock6) &&
					code !=  activity.getResources().getInteger(R.integer.codeBlock7) &&
					code !=  activity.getResources().getInteger(R.integer.codeBlock8) &&
					code !=  activity.getResources().getInteger(R.integer.codeBlock9) &&
					code !=  activity.getResources().getInteger(R.integer.codeLunch1) &&
					code !=  activity.getResources().getInteger(R.integer.codeLunch2) &&
					code !=  activity.getResources().getInteger(R.integer.codeLunch3) &&
					code !=  activity.getResources().getInteger(R.integer.codeLunch4) &&
					code !=  activity.getResources().getInteger(R.integer.codeLunch5)
				){
					code = activity.getResources().getInteger(R.integer.codeLunch6);
				}

				// the first record of this person decides whether the entry is shown
				int person_count = -1;
				String lineText = "";
				Iterator iterator = pList.iterator();
				while(iterator.hasNext()) {
					PersonRecord nxt = (PersonRecord) iterator.next();
					if(nxt.getId()!=personId){
						continue;
					}
					// Marks the entry as shown and starts its text with the reservation code
					// followed by its name. The text override below can replace it.
					if(nxt.getValues().getAsInteger(activity.getString(R.string.shared_view_key)).intValue()!=0){  //shared value show
						person_count = 999;
						lineText = nxt.getValues().getAsString(activity.getString(R.string.reservation_code_table_code_key)) + nxt.getValues().getAsString(activity.getString(R.string.reservation_code_table_name_key));
					}
					break;
				}

				if(person_count !=-1){

					int userColTextCode = Integer.parseInt(settings.getValue(activity.getString(R.string.PREF_KEY_SHOWFIELD_TEXT)));

					String tmpColText = "";
					if (userColTextCode ==  activity.getResources().getInteger(R.integer.prefShowTitle) ){
						tmpColText = appointment.getString(appointment.getColumnIndex(activity.getString(R.string.title_key)));
						if (tmpColText.length()==0){
							tmpColText = formatPersonNames( activity,  appDb,  appointment.getString(appointment.getColumnIndex(activity.getString(R.string.appt_person_ids))));

						}
						if (tmpColText.length() != 0){
							lineText= tmpColText;

						}
					}else if (userColTextCode ==  activity.getResources().getInteger(R.integer.prefShowName)){
						tmpColText = formatPersonNames( activity,  appDb,  appointment.getString(appointment.getColumnIndex(activity.getString(R.string.appt_person_ids))));
						if (tmpColText.length() != 0){
							lineText= tmpColText;
						}
					}

					if (lineText==null){
						lineText = "";
					}
					// Caps the label at 13 characters: a 14-character text becomes its first 10
					// characters plus "...".
					if (lineText.length()>12){
						lineText = lineText.substring(0, 10) + "...";
					}
					// Ceiling of length over interval, at least 1: 45 minutes on 30-minute rows
					// gives 2, 30 gives 1 and 61 gives 3.
					int setRowSpan = lengthMinutes > minimumIntervalMinutes ? (lengthMinutes + minimumIntervalMinutes - 1) / minimumIntervalMinutes : 1;

					int startAt = hour * 60  + minute;
					int timeIncrement = firstHour * 60;
					int rowsFromTop = 0;
					// Counts rows up to the start and rounds up, as the spacers do. First hour 8
					// with a 9:15 start gives 3, and timeIncrement is left at 9:30.
					while (timeIncrement < startAt){
						timeIncrement = timeIncrement + minimumIntervalMinutes;
						rowsFromTop = rowsFromTop + 1;
					}
					int endAt = startAt + lengthMinutes;

					// the sub column is chosen in the first row and kept for the following rows
					int rowAt = 0;
					boolean freeColumnFound = false;
					int candidate = 0;
					// Visits each row boundary from timeIncrement up to the end. A short
					// appointment that ends before the next boundary visits no row and keeps
					// candidate 0.
					for(; timeIncrement < endAt; timeIncrement = timeIncrement + minimumIntervalMinutes){
						ColumnState rowState = appColStates[rowsFromTop + rowAt];
						if(rowAt==0){
							// In the first row, picks the lowest index below columnCount that is
							// not yet used. If there is none, it opens a new index equal to
							// columnCount.
							for(int col=0;col<rowState.columnCount;col++){
								if(!rowState.usedColumns.contains(col)){
									freeColumnFound = true;
									candidate = col;
									break;
								}
							}
							if(!freeColumnFound){
								candidate = rowState.columnCount;
							}
						}
						// When the first row opened a new index, each covered row's columnCount
						// becomes candidate+1. When it reused a free index, each covered row's
						// columnCount grows by one.
						if(!freeColumnFound){
							rowState.columnCount = candidate + 1;
						} else {
							rowState.columnCount++;
						}
						rowState.usedColumns.add(candidate);
						rowState.entryCount++;
						rowAt = rowAt + 1;
					}

					if(!subCols.containsKey(candidate)){
						RelativeLayout subCol = new RelativeLayout(activity);
						subCol.setContentDescription("daySubCol"+candidate);
						subCols.put(candidate, subCol);
					}

					// The item's time is 00:00:01 on the appointment's date; milliseconds keep the
					// current clock value.
					Calendar cldr = Calendar.getInstance();
					cldr.set(Calendar.YEAR, year);
					cldr.set(Calendar.MONTH, month);
					cldr.set(Calendar.DAY_OF_MONTH, dayOfMonth);
					cldr.set(Calendar.HOUR_OF_DAY, 0);
					cldr.set(Calendar.MINUTE, 0);
					cldr.set(Calendar.SECOND, 1);

					tmp.add(new AppointmentItem(cldr.getTimeInMillis(), lineText, candidate, rowsFromTop, code, setRowSpan));
				}

				if (!appointment.moveToNext()) {
					appointment.close();
					break;
				}
			} while (true);
		}
		} finally {
			if (appointment != null) appointment.close(); // also on an empty day or when a row throws
		}

		if(subCols.size()==0){
			RelativeLayout subCol = new RelativeLayout(activity);
			subCol.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, daysShownInColumns * rowHeight));
			subCols.put(0, subCol);
		}
		if(rowsReturned==0){
			return null;
		}
		return tmp;
	}

	/**
	 * Rebuilds the header buttons and day columns for dayCount consecutive dates starting at the
	 * given date. It does nothing when the count is outside 1 to 31. Each column is filled
	 * synchronously by populateDayColumn, while attachment and width updates are posted. The
	 * listeners added here route taps, long presses and touches back to the activity and the
	 * time-button strip.
	 */
	public static void populateDays(final Activity activity, final AppDatabaseHelper appDb, final SettingsManager settings, final Handler handler, int forYear, int forMonth, int forDayOfMonth, int userVisibleHours) {
		float uiScale = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE).getFloat(activity.getString(R.string.PREF_KEY_UI_SCALE), 1);
		final int dayCount = Integer.parseInt(settings.getValue(activity.getString(R.string.PREF_KEY_DAYS_TO_DISPLAY)));
		if(dayCount < 1 || dayCount > 31){
			return;
		}
		HashMap colorMap = ColorMap.getColorMap(activity, appDb);
		HashMap colorTextMap = ColorMap.getColorTextMap(activity, appDb);
		Calendar dayDate = Calendar.getInstance();
		int todayYear = dayDate.get(Calendar.YEAR);
		int todayMonth = dayDate.get(Calendar.MONTH);
		int todayDay = dayDate.get(Calendar.DATE);
		dayDate.set(Calendar.YEAR, forYear);
		dayDate.set(Calendar.MONTH, forMonth);
		dayDate.set(Calendar.DATE, forDayOfMonth);
		dayDate.set(Calendar.HOUR_OF_DAY, 0);
		dayDate.set(Calendar.MINUTE, 0);
		dayDate.set(Calendar.SECOND, 1);
		// getTimeInMillis forces Calendar to recompute its fields after the sets. Adding and then
		// subtracting dayCount days leaves the date back at the first day.
		dayDate.getTimeInMillis();
		dayDate.add(Calendar.DATE, dayCount);
		dayDate.getTimeInMillis();
		dayDate.add(Calendar.DATE, dayCount * -1);
		ArrayList dayRules = DayOfWeekRules.getDayRules(activity, appDb);
		final LinearLayout headerLayout = (LinearLayout) activity.findViewById(R.id.dayLayout);
		final LinearLayout daysLayout = (LinearLayout) activity.findViewById(R.id.dayLayout2);
		// Cleared first, so the dividers and day pairs posted below fill empty layouts in order.
		handler.post(new Runnable() {
			@Override
			public void run() {
				daysLayout.removeAllViews();
				headerLayout.removeAllViews();
			}
		});
		// The leading divider puts child 0 before the first day, which is why getSelectedDate
		// looks at index 1 for the first day column.
		addDividers(activity, handler, daysLayout, headerLayout);
		buttonCounter = 0;
		for(int dayIdx=0;dayIdx<dayCount;dayIdx++){
			// the first rule for this weekday tells whether it is a working day
			boolean workingDay = false;
			// A weekday with no matching rule is treated as non-working.
			if(dayRules != null && dayRules.size() > 0){
				for(Object rule : dayRules){
					ContentValues values = (ContentValues) rule;
					if(dayDate.get(Calendar.DAY_OF_WEEK) != values.getAsInteger(activity.getString(R.string.day_of_week_key)).intValue()){
						continue;
					}
					workingDay = 1 == values.getAsInteger(activity.getString(R.string.working_key)).intValue();
					break;
				}
			}
			// %ta gives the locale's short weekday name, and the short name keeps its first two
			// letters with only the first one upper case, so "Mon" becomes "Mo".
			String dayName = String.format(Locale.getDefault(), "%ta", dayDate, dayDate);
			String shortName = dayName.substring(0, 1).toUpperCase();
			if(dayName.length() > 1){
				shortName = shortName + dayName.substring(1, 2).toLowerCase();
			}
			boolean isToday = dayDate.get(Calendar.YEAR) == todayYear && dayDate.get(Calendar.MONTH) == todayMonth && dayDate.get(Calendar.DATE) == todayDay;
			boolean isSelectedDate = dayDate.get(Calendar.YEAR) == forYear && dayDate.get(Calendar.MONTH) == forMonth && dayDate.get(Calendar.DATE) == forDayOfMonth;

			final DayButton dayButton = new DayButton(activity, dayDate.get(Calendar.YEAR), dayDate.get(Calendar.MONTH), dayDate.get(Calendar.DATE), dayDate.get(Calendar.DAY_OF_WEEK), workingDay, isToday);
			ThemeUtils.applyStyle(activity, dayButton, R.style.appointmentButtonColumn);
			dayButton.setGravity(Gravity.CENTER);
			dayButton.setPadding(0, 0, 0, 0);
			// Example label: "Mo   5 Jan", from the day of month without padding and the short
			// month name.
			dayButton.setText(shortName + "   " + String.format(Locale.getDefault(), "%te %tb", dayDate, dayDate));
			dayButton.setContentDescription("weekDayBtn" + dayIdx);
			dayButton.setTextColor(ThemeUtils.getAttrColor(activity, R.attr.dayButtonTextColor));
			if(dayDate.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY){
				dayButton.setBackgroundResource(ThemeUtils.getAttrResourceId(activity, R.attr.dayButtonSundayBackground));
			} else {
				dayButton.setBackgroundResource(ThemeUtils.getAttrResourceId(activity, R.attr.dayButtonBackground));
			}
			if(isToday){
				dayButton.setTextColor(ThemeUtils.getAttrColor(activity, R.attr.dayButtonTodayTextColor));
			}
			final LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			buttonParams.height = activity.getResources().getDimensionPixelSize(R.dimen.button_height);
			// Above scale 1 the button height becomes button_height/(0.75*scale), so 48 at scale 2
			// gives 32.
			if(uiScale > 1){
				buttonParams.height = (int)(buttonParams.height / (0.75F * uiScale));
			}
			int dividerLength = activity.getResources().getDimensionPixelSize(R.dimen.schedule_divider_length);
			// The selected date's button has no left margin; other buttons get a divider-wide
			// margin on both sides.
			if(isSelectedDate){
				buttonParams.setMargins(0, 0, dividerLength, 0);
			} else {
				buttonParams.setMargins(dividerLength, 0, dividerLength, 0);
			}
			final DayLinearLayout dayColumn = new DayLinearLayout(activity, dayDate.get(Calendar.YEAR), dayDate.get(Calendar.MONTH), dayDate.get(Calendar.DATE), workingDay);
			dayColumn.setContentDescription("dayCont" + dayIdx);
			dayColumn.setPadding(dividerLength, 0, dividerLength, 0);
			int columnCount = populateDayColumn(activity, appDb, settings, handler, colorMap, colorTextMap, dayRules, dayColumn, dayDate.get(Calendar.YEAR), dayDate.get(Calendar.MONTH), dayDate.get(Calendar.DATE), dayDate.get(Calendar.DAY_OF_WEEK), R.integer.defaultColumnWidth, userVisibleHours);
			// At scale 1 the text grows by dividing by 0.85; otherwise it is divided by 0.75 times
			// the scale.
			if(uiScale == 1){
				dayButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(dayButton.getTextSize() / (uiScale * 0.85)));
			} else {
				dayButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(dayButton.getTextSize() / (uiScale * 0.75)));
			}
			// Header button and column are added in one post, so headerLayout and daysLayout keep
			// matching positions for each day.
			handler.post(new Runnable() {
				@Override
				public void run() {
					headerLayout.addView(dayButton, buttonParams);
					daysLayout.addView(dayColumn);
				}
			});
			// An empty day gets the blank width plus two divider widths, divided by scale, and its
			// button matches that width minus its margins.
			if(columnCount == 0){
				final LinearLayout.LayoutParams emptyParams = new LinearLayout.LayoutParams(activity.getResources().getDimensionPixelSize(R.dimen.blankSpacerWidth), LinearLayout.LayoutParams.MATCH_PARENT);
				emptyParams.width = (int)((emptyParams.width + dividerLength * 2) / uiScale);
				handler.post(new Runnable() {
					@Override
					public void run() {
						dayColumn.setLayoutParams(emptyParams);
						dayButton.setWidth(emptyParams.width - buttonParams.leftMargin - buttonParams.rightMargin);
					}
				});
			} else {
				// Reads the column width when the post runs. By then populateDayColumn has set it
				// from the sub-column count.
				handler.post(new Runnable() {
					@Override
					public void run() {
						dayButton.setWidth(dayColumn.getLayoutParams().width - buttonParams.leftMargin - buttonParams.rightMargin);
					}
				});
			}
			// A tap on a header resets header text colours and selects the matching active day
			// column while deselecting the other active ones. It then colours the tapped button,
			// passes the date to the activity and refreshes the grid with the same number of days.
			dayButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					for(int idx=0;idx<headerLayout.getChildCount();idx++){
						if(headerLayout.getChildAt(idx) instanceof DayButton){
							if(((DayButton) headerLayout.getChildAt(idx)).flagged){
								((Button) headerLayout.getChildAt(idx)).setTextColor(activity.getResources().getColor(R.color.day_button_text));
							} else {
								((Button) headerLayout.getChildAt(idx)).setTextColor(activity.getResources().getColor(R.color.day_button_text));
							}
						}
					}
					for(int idx=0;idx<daysLayout.getChildCount();idx++){
						// Columns whose isActive() is false are neither selected nor deselected
						// here.
						if(daysLayout.getChildAt(idx) instanceof DayLinearLayout && ((DayLinearLayout) daysLayout.getChildAt(idx)).isActive()){
							DayLinearLayout day = (DayLinearLayout) daysLayout.getChildAt(idx);
							DayButton clicked = (DayButton) v;
							if(day.year == clicked.year && day.month == clicked.month && day.day == clicked.day){
								day.select();
							} else {
								day.deselect();
							}
						}
					}
					DayButton clicked = (DayButton) v;
					clicked.setTextColor(activity.getResources().getColor(R.color.day_button_selected_text));
					((CsAppMl21Activity) activity).setSelectedDate(clicked.year, clicked.month, clicked.day);
					((CsAppMl21Activity) activity).updateDateButtonText();
					GridSettings.refreshGrid((CsAppMl21Activity) activity, appDb, settings, handler, clicked.year, clicked.month, clicked.day, dayCount);
				}
			});
			dayButton.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					DayButton pressed = (DayButton) v;
					((CsAppMl21Activity) activity).showDayPickerPopup(pressed.year, pressed.month, pressed.day, v, activity);
					// Returning false leaves the long press unconsumed, so the framework still
					// delivers the click on release after the picker opens.
					return false;
				}
			});
			// A press highlights the time row under the finger and selects this day. Release
			// resets the time buttons. Returning false lets the column's own touch handling run,
			// so its long-click listener can still fire.
			dayColumn.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if(event.getAction() == MotionEvent.ACTION_DOWN){
						DayLinearLayout touchedDay = (DayLinearLayout) v;
						touchedDay.touchY = event.getY();
						selectDayAt(activity, touchedDay, event.getY());
					} else if(event.getAction() == MotionEvent.ACTION_UP){
						resetButtonStyles(activity);
					}
					return false;
				}
			});
			// A long press on a day column opens the free-place popup for that column.
			dayColumn.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					((CsAppMl21Activity) activity).showFreePlacePopup(v);
					LinearLayout buttonLayout = (LinearLayout) activity.findViewById(R.id.layoutWorkingButtons);
					Calendar pressedDate = Calendar.getInstance();
					DayLinearLayout pressedDay = (DayLinearLayout) v;
					pressedDate.set(Calendar.YEAR, pressedDay.year);
					pressedDate.set(Calendar.YEAR, pressedDay.month);
					pressedDate.set(Calendar.YEAR, pressedDay.day);
					pressedDate.set(Calendar.HOUR_OF_DAY, 1);
					for(int idx=0;idx<buttonLayout.getChildCount();idx++){
						boolean isButton = buttonLayout.getChildAt(idx) instanceof Button;
					}
					return false;
				}
			});
			// Adds a divider after each day, so every day column sits between two dividers.
			addDividers(activity, handler, daysLayout, headerLayout);
			// Advances one calendar day; Calendar carries over month and year ends.
			dayDate.add(Calendar.DATE, 1);
		}
		// Posted last, so it runs after every divider and day pair has been added.
		handler.post(new Runnable() {
			@Override
			public void run() {
				daysLayout.setPadding(0, 0, 0, 0);
			}
		});
	}
}
