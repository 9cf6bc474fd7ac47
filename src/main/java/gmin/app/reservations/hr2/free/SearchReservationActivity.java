/*
 * Searches stored reservations in a date range, either for one customer chosen from a suggestion
 * list or by free text over the name and notes columns, and lists each match as a clickable row.
 * onCreate loads customer names, sets up the suggestion box and the default range, and onStart
 * clears both result lists and starts a search through onSearchClick. Each search runs in a
 * SearchTask whose background thread calls runSearch. runSearch queries the database, builds one
 * checkbox row and one detail row per match, and posts their insertion through uiHandler. Clicking
 * a row opens that day or returns its date to the caller, while pickerCallback handles range
 * changes and report export.
 */
package gmin.app.reservations.hr2.free;

import ui.ScreenUtils;

import app.storage.StorageAccess;

import report.ReservationLauncher;

import app.db.AdRequestFactory;
import app.db.AdsRemovalChecker;
import app.db.AppDatabaseHelper;
import app.db.AppointmentQueries;
import app.db.ColorMap;
import app.db.ConfirmDialogs;
import app.db.CustomerNameMap;
import app.db.DateFormatter;
import app.db.DateRangePickerDialog;
import app.db.IdListParser;
import app.db.SearchableListAdapter;
import app.db.SettingsManager;
import app.db.ThemeUtils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Turns off the lint Range check, which flags getColumnIndex results (possibly -1) passed straight
 * to cursor getters, as this class does throughout.
 */
@SuppressLint("Range")
public class SearchReservationActivity extends Activity {

	/**
	 * Theme colours read in onCreate after applyTheme and used by runSearch for every row; being
	 * static, they are shared by all instances of the activity.
	 */
	static int colorTextPrimary, colorTextMuted, colorTextDuration, colorAccent, colorHighlight, colorTextDetail, colorTextNote;
	
	/**
	 * Values of the "md" intent extra; getIntExtra defaults to 0, so a caller that omits it gets
	 * MODE_PICK_FROM_LIST.
	 */
	public static int MODE_PICK_FROM_LIST = 0, MODE_FREE_TEXT = 1;

	AutoCompleteTextView           searchInput;
	private AdView                 adView;
    /**
     * Created while the activity is constructed, so it is bound to the main thread; runSearch and
     * SearchTask post every view change through it.
     */
    Handler uiHandler = new Handler();
	/**
	 * At most one live task: each new search cancels the previous one with cancel(true) before
	 * replacing it.
	 */
	SearchTask searchTask = null;
	SettingsManager settings = null;
	/**
	 * Created in onCreate, closed in onDestroy, and read both on the main thread and by runSearch
	 * on the background thread.
	 */
	AppDatabaseHelper dbHelper = null;
	/**
	 * Loaded in onCreate; only the key_your_name entry is read, for the exported report.
	 */
	ContentValues settingsValues = null;
	/**
	 * Maps customer _id to "surname name"; filled by loadCustomerNames and scanned by exact
	 * trimmed-text comparison to turn typed text into an id.
	 */
	private CustomerNameMap customerNames = new CustomerNameMap();
	/**
	 * selectedId is reset to -1 in onCreate, and onSearchClick and the report branch treat a
	 * lookup that still equals it as "no customer matched". initialId comes from the "cid" extra
	 * or from the last name matched by typing, and is the customer that date-range changes search
	 * again.
	 */
	long selectedId = -1, initialId = -1;
	/**
	 * Reset to -1 at the start of each runSearch and set to the checkbox width for every row
	 * built, so -1 afterwards means no row was shown.
	 */
	int measuredWidth = -1;
	/**
	 * Range limits, filled in onCreate from SearchHelper defaults and handed to the range picker;
	 * runSearch turns them into SQL limits and the report uses them in the file name.
	 */
	Calendar startDate = null, endDate = null;
	Activity activity = this;
    /**
     * Static, so a later instance created with another "md" extra changes it for all instances.
     */
    private static int searchMode = MODE_PICK_FROM_LIST;

    /**
     * Trimmed names in the iteration order of customerNames.values(), given to the suggestion
     * adapter.
     */
    private static String[] suggestions;
    private ArrayAdapter suggestionAdapter;

	/**
	 * Fills customerNames with "surname name" strings keyed by customer _id. It always returns
	 * true.
	 */
	private boolean loadCustomerNames(){
		// prepare customer list for suggestion
		String customerName = "";
		// Each name is built as surname + " " + name, so surname S and name N become "S N", which
		// is the exact text the lookups compare with.
		Cursor cst = null;

		String tn = getApplicationContext().getResources().getString(R.string.db_prev_table_name);
		String[] fl = {"_id", getApplicationContext().getResources().getString(R.string.db_prev_fn_name), getApplicationContext().getResources().getString(R.string.db_prev_fn_sname)};

		// Reads every row of the customer table, with no selection or ordering.
		cst = this.dbHelper.getReadableDatabase().query( tn, fl, null, null, null, null, null, null);
		customerNames.clear();
		// The map is cleared before refilling, so calling this again does not leave stale ids
		// behind.
		customerNames.setSelectedId(selectedId);
		if( cst != null && cst.moveToFirst() ){
			Long id = new Long(0);
			do{
				id = cst.getLong( cst.getColumnIndex("_id") );
				customerName = cst.getString( cst.getColumnIndex( getApplicationContext().getResources().getString(R.string.db_prev_fn_sname) ) );
				customerName += " ";
				customerName += cst.getString( cst.getColumnIndex( getApplicationContext().getResources().getString(R.string.db_prev_fn_name) ) );
				customerNames.put(id, customerName);
			}while ( cst.moveToNext() );
		}
		if (cst != null) {
			cst.close();
		}

		return true;
	}
	
	/**
	 * Only the trancelbtn view acts: it returns -1 for year, month and day and an empty time as
	 * the result, then finishes. Any view returns true.
	 */
	public boolean onCancelClick(View v){
        // check the clicked button id.
        if( v.getId() == R.id.trancelbtn ){
        	Intent returnIntent = new Intent();
        	returnIntent.putExtra("to_year",-1);
			returnIntent.putExtra("to_month",-1);
			returnIntent.putExtra("to_day",-1);
			returnIntent.putExtra("to_time","");
			setResult( Activity.RESULT_OK, returnIntent);
			finish();
        }
        
      return true;
    } // onCancelClick
	
	/**
	 * Starts a search for the typed text, but only for the searchbtn view and non-empty input; it
	 * always returns true.
	 */
	public boolean onSearchClick(final View v){
		
		// check the clicked button id.
		if( v.getId() == R.id.searchbtn ){
			String searchValue = searchInput.getText().toString();
			
			if( searchValue != null && !searchValue.isEmpty() )
			{
				searchValue = searchValue.trim();
				// In pick mode, the text must equal a trimmed name exactly. For example, "S N"
				// mapped to id 7 gives customerId 7. Text matching no name keeps selectedId (-1),
				// and then no search starts.
				long customerId = selectedId;
				
				if( searchMode ==  MODE_PICK_FROM_LIST )
				{
					for (Map.Entry<Long, String> entry : customerNames.entrySet()) 
					{
						if( searchValue.equals(entry.getValue().trim()))
						{
							customerId = entry.getKey();
							break;
						}
					}
				}

				// Free-text mode searches whatever was typed; pick mode searches only when a
				// customer id was found.
				if( customerId != selectedId || searchMode ==  MODE_FREE_TEXT )
				{
					// Replacing the task, rather than running two, keeps two searches from posting
					// rows into the same lists.
					if ( searchTask != null && !searchTask.isCancelled() )
						searchTask.cancel(true);

					searchTask = null;
					searchTask = new SearchTask(uiHandler, customerId);
					searchTask.execute();
				}
			}
		}
		return true;
	} // onSearchClick
	
	/**
	 * Runs on SearchTask's background thread: it reads the database directly, but every insertion
	 * into the layouts is posted to uiHandler and so happens on the main thread, in posting order.
	 */
	public void runSearch(long customerId){
		TextView durationText = null;
		
		String searchValue = searchInput.getText().toString();
		 
		// Blank input returns before the lists are cleared, so the previous results stay on
		// screen.
		if( searchValue == null || searchValue.trim().isEmpty() )
			return;
		
		searchValue = searchValue.trim();
		
		// The search options live in the preferences file named after the package; every option
		// defaults to true when it was never saved.
		SharedPreferences sp = getSharedPreferences(getApplicationContext().getPackageName(), 
				Context.MODE_PRIVATE);
		boolean fn_name = sp.getBoolean( 
				getString(R.string.key_search_on_name), true);
		boolean fn_notes = sp.getBoolean( 
				getString(R.string.key_search_on_notes), true);
		sp.getBoolean( 
				getString(R.string.key_search_on_phone), true);
		boolean highlightMatches = sp.getBoolean( 
				getString(R.string.key_highlight_matches), true);
		sp.getBoolean( 
				getString(R.string.key_search_on_company), true);
		String param;
		
		if( searchMode == MODE_FREE_TEXT )
		{
			if( searchValue == null || searchValue.isEmpty() )
				return;
			// Escapes the LIKE wildcards so they match literally, which pairs with ESCAPE '\'
			// below: "50%" becomes "50\%" and the argument "%50\%%".
			param = searchValue.replace("%","\\%").replace("_","\\_");
		}else{
			param = "";
		}
		
		// These layout params are built once per search and shared by every row the loop creates.
		final int cTextPadding = getResources().getDimensionPixelSize(
			    R.dimen.cell_text_padding);
	    final LinearLayout.LayoutParams columnParams = new LinearLayout.LayoutParams(  
	            LinearLayout.LayoutParams.WRAP_CONTENT,  
	            LinearLayout.LayoutParams.MATCH_PARENT);  
	    columnParams.setMargins(cTextPadding * 2,0,0,0);
	    // The checkbox margin is 73% of cb_text_padding, truncated: 10 px gives (int)7.3 = 7 px.
	    final int boxMargin = (int)(getResources().getDimensionPixelSize(
					R.dimen.cb_text_padding)*0.73f);  
	    final LinearLayout.LayoutParams boxParams = new LinearLayout.LayoutParams(  
	            LinearLayout.LayoutParams.WRAP_CONTENT,  
	            LinearLayout.LayoutParams.WRAP_CONTENT);  
	    boxParams.gravity = Gravity.CENTER_VERTICAL;
	    boxParams.setMargins(boxMargin,0,0,0);
	    
	    // boxRowParams and rowParams use the same height, so a checkbox row and its detail row
	    // line up across the two lists.
	    final LinearLayout.LayoutParams boxRowParams = new LinearLayout.LayoutParams(  
	            LinearLayout.LayoutParams.WRAP_CONTENT,
	            (int)(getResources().getDimensionPixelSize(R.dimen.row_height_scale_rate) * 1.0f ));  
	    boxRowParams.setMargins(0, 0, 0, 0);
	    boxRowParams.gravity = Gravity.CENTER_VERTICAL;
	    final LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(  
	            LinearLayout.LayoutParams.MATCH_PARENT,
	            (int)(getResources().getDimensionPixelSize(R.dimen.row_height_scale_rate) * 1.0f ));  
	    rowParams.setMargins(0, 0, 0, 0);
	    rowParams.gravity = Gravity.CENTER_VERTICAL;
		final LinearLayout.LayoutParams spacerParams = new LinearLayout.LayoutParams(  
			    1,  
		            LinearLayout.LayoutParams.WRAP_CONTENT);   
	    spacerParams.setMargins(0,0,0,0);
	    spacerParams.gravity = Gravity.CENTER_VERTICAL;
	    final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				getResources().getDimensionPixelSize(R.dimen.row_status_width),
				getResources().getDimensionPixelSize(R.dimen.row_status_height));
	    params.setMargins(getResources().getDimensionPixelSize(R.dimen.cb_text_padding), 0, getResources().getDimensionPixelSize(R.dimen.status_margin_right), 0);
	    params.gravity = Gravity.CENTER_VERTICAL;
	    
	    // Posted before any row is added, so the handler's in-order queue clears both lists and
	    // unticks select-all before the new rows arrive.
	    uiHandler.post(new Runnable() {
			public void run() {
				LinearLayout layCD = (LinearLayout)activity.findViewById(R.id.customerDetailList);
				LinearLayout layCL = (LinearLayout)activity.findViewById(R.id.customerList);
				layCD.removeAllViews();
				layCL.removeAllViews();
				CheckBox selectAll = (CheckBox)findViewById(R.id.selAllCk);
				selectAll.setChecked(false);
			}
	    });

	    // Columns read per row; the namesurnid column holds the linked customer ids that
	    // IdListParser parses.
	    String fl[] =  {
				"_id",
				getResources().getString(R.string.db_trans_fn_year),
				getResources().getString(R.string.db_trans_fn_month),
				getResources().getString(R.string.db_trans_fn_date),
				getResources().getString(R.string.db_trans_fn_stime),
				getResources().getString(R.string.db_trans_fn_stimemin),
				getResources().getString(R.string.db_trans_fn_eh),
				getResources().getString(R.string.db_trans_fn_em),
				getResources().getString(R.string.db_trans_fn_colorid),
				getResources().getString(R.string.db_trans_fn_statusid),
				getResources().getString(R.string.db_trans_fn_namesurname),
				getResources().getString(R.string.db_trans_fn_notes),
				getResources().getString(R.string.db_trans_fn_dods),
				getResources().getString(R.string.db_trans_fn_namesurnid)
			};

		// the stored date columns and both range limits are compared as yyyy-mm-dd
		String storedDate = getResources().getString(R.string.db_trans_fn_year) + "||'-'||substr('0' || (" 
				+ getResources().getString(R.string.db_trans_fn_month) + "+1), -2) ||'-'||substr('0' || (" 
				+ getResources().getString(R.string.db_trans_fn_date) + "), -2)";
		String startLimit = "";

		// Calendar.MONTH is zero-based, as the stored month is, so +1 is added inside SQL: MONTH 2
		// and DATE 5 give substr('0'||(2+1),-2) = '03' and substr('0'||(5),-2) = '05', so the text
		// reads Y-03-05.
		startLimit = startDate.get(Calendar.YEAR) 
				+ "||'-'||substr('0' || (" 
				+ startDate.get(Calendar.MONTH) 
				+ "+1), -2) ||'-'||substr('0' || (" 
				+ startDate.get(Calendar.DATE)  
				+ "), -2)"; 
	
		String endLimit = "";
		// Built the same way as startLimit, from endDate.
		endLimit = endDate.get(Calendar.YEAR) 
				+ "||'-'||substr('0' || (" 
				+ endDate.get(Calendar.MONTH) 
				+ "+1), -2) ||'-'||substr('0' || (" 
				+ endDate.get(Calendar.DATE)  
				+ "), -2)"; 

		// Excludes rows whose status equals the first argument. BETWEEN is inclusive, so
		// reservations on both the start and the end day are included.
		String where = ""
				+ getResources().getString(R.string.db_trans_fn_statusid) + " <> ? " 
				+ " AND ( strftime('%Y-%m-%d', " + storedDate + ",  '-0 day' ) "
				+ "BETWEEN strftime('%Y-%m-%d', " + startLimit + ",  '-0 day' ) "
				+ "AND strftime('%Y-%m-%d', " + endLimit + ",  '-0 day' ) )";
		if( searchMode == MODE_FREE_TEXT )
		{
			where += " AND ";
			// When both name and notes are enabled, the two columns are joined with || so that one
			// LIKE placeholder searches both. With neither, the empty text '' is searched, so only
			// an empty search text matches.
			int c2 = 0;
			if( fn_name)
			{
				c2++;
				where += getResources().getString(R.string.db_trans_fn_namesurname);
			}
			if( fn_notes )
			{
				if( c2 > 0 )
					where += "||";
				where += getResources().getString(R.string.db_trans_fn_notes);
			}
			if( !fn_name && !fn_notes )
				where += "''";

			where += " LIKE ? ESCAPE '\\'";
		}

		// Rows come back in chronological order: year, month, day, start hour, start minute.
		String order = activity.getString(R.string.db_trans_fn_year) + "," + activity.getString(R.string.db_trans_fn_month) +
				"," + activity.getString(R.string.db_trans_fn_date) +
				"," + activity.getString(R.string.db_trans_fn_stime) + "," + activity.getString(R.string.db_trans_fn_stimemin);
		
		// The status placeholder always comes first. Free-text mode adds "%text%" for the LIKE, so
		// the text matches anywhere in the joined columns.
		String[] where_args = { ""+ getResources().getInteger(R.integer.appointment_status_ordered) };
		if( searchMode == MODE_FREE_TEXT )
			where_args = new String[]{ where_args[0], "%" + param + "%" };

		// One Calendar reused for each row only to format that row's date.
		Calendar c = Calendar.getInstance();

		Cursor trn = this.dbHelper.getReadableDatabase().query( getApplicationContext().getResources().getString(R.string.db_trans_table_name), fl, where, where_args, null, null, order, null);
		
		int boxStyle = ThemeUtils.getResourceIdAttr(activity, R.attr.SearchableListMultipleChoiceStyle);
		measuredWidth = -1;
		
		// Maps colour ids to drawable resource ids for the row colour markers.
		HashMap mp = ColorMap.getColorMap(activity, dbHelper);

		if( trn != null && trn.moveToFirst() ){
			do{

				ArrayList<Long> rowCustomerIds = IdListParser.parseIds( 
						trn.getString( trn.getColumnIndex(activity.getString(R.string.db_trans_fn_namesurnid)) ) );

				// In pick mode, rows that do not link the chosen customer are skipped. In a
				// do-while, continue still runs the moveToNext test, so the loop moves on and does
				// not spin.
				if( searchMode == MODE_PICK_FROM_LIST )
				{
					if( !rowCustomerIds.contains(customerId))
						continue;
				}

				long dbId = trn.getLong( trn.getColumnIndex("_id") );
				final int year = trn.getInt( trn.getColumnIndex( getApplicationContext().getResources().getString(R.string.db_trans_fn_year) ) );
				final int month = trn.getInt( trn.getColumnIndex( getApplicationContext().getResources().getString(R.string.db_trans_fn_month) ) );
				final int day = trn.getInt( trn.getColumnIndex( getApplicationContext().getResources().getString(R.string.db_trans_fn_date) ) );
				int startHour = trn.getInt( trn.getColumnIndex( getApplicationContext().getResources().getString(R.string.db_trans_fn_stime) ) );
				int startMinute = trn.getInt( trn.getColumnIndex( getApplicationContext().getResources().getString(R.string.db_trans_fn_stimemin) ) );
				long colorId = trn.getLong( trn.getColumnIndex( getApplicationContext().getResources().getString(R.string.db_trans_fn_colorid) ) );
				String linkedIdText = trn.getString( trn.getColumnIndex( getApplicationContext().getResources().getString(R.string.db_trans_fn_namesurnid) ) );
				String namesur = trn.getString( trn.getColumnIndex( getApplicationContext().getResources().getString(R.string.db_trans_fn_namesurname) ) );

				// The stored month is zero-based like Calendar's, so it is set as it is; "%te %tb
				// %tY" then gives the day without a leading zero, the short month name in the
				// default locale, and the year.
				c.set(year, month, day);
				
				String data_text = String.format(Locale.getDefault(), "%te %tb %tY",  c,  c,  c );

				final String startTime = DateFormatter.formatTime(getApplicationContext(), 
						startHour, startMinute );
				
				final TextView txt = new TextView(getApplicationContext());
				txt.setPadding(activity.getResources().getDimensionPixelSize(
									R.dimen.table_text_padding), 0, 0, 0);
			    ThemeUtils.setTextAppearance(activity, txt, R.style.SmallTextSize);
				txt.setText(data_text + "  " + startTime);
				txt.setTextColor(colorTextMuted);
				txt.setSingleLine();
				txt.setEllipsize(TextUtils.TruncateAt.END);
				txt.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);

				// The duration comes from the start and end hour/minute columns and is shown in
				// its own column.
				int duration = DateFormatter.durationMinutes(
						trn.getInt( trn.getColumnIndex( activity.getString(R.string.db_trans_fn_stime) ) ),
						trn.getInt( trn.getColumnIndex( activity.getString(R.string.db_trans_fn_stimemin) ) ),
						trn.getInt( trn.getColumnIndex( activity.getString(R.string.db_trans_fn_eh) ) ),
						trn.getInt( trn.getColumnIndex( activity.getString(R.string.db_trans_fn_em) ) ) );
        	
        		// The one durationText variable declared before the loop is given a new view for
        		// each row.
        		durationText = new TextView(getApplicationContext());
		    	durationText.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.table_text_padding),  
        				0, 0, 0);
		    	ThemeUtils.setTextAppearance(activity, durationText, R.style.SmallTextSize);
		    	durationText.setText(DateFormatter.formatDuration(activity, duration));
		    	durationText.setTextColor(colorTextDuration);
				durationText.setSingleLine();
				durationText.setEllipsize(TextUtils.TruncateAt.END);
				durationText.setGravity(Gravity.CENTER_VERTICAL);

				View colorMarker = new View(activity);
				colorMarker.setClickable(false);
				// Every stored colour id needs an entry in the map from ColorMap.getColorMap. A missing
				// one makes the Integer unboxing throw, and SearchTask discards the exception,
				// which ends the loop.
				colorMarker.setBackgroundResource((Integer) mp.get(colorId) );

				TextView lblCust = new TextView(getApplicationContext());
		    	lblCust.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.table_text_padding),  
        				0, activity.getResources().getDimensionPixelSize(R.dimen.table_text_padding),  
        				0);
				lblCust.setGravity(Gravity.CENTER_VERTICAL);
			    ThemeUtils.setTextAppearance(activity, lblCust, R.style.SmallTextSize);
				lblCust.setTextColor(colorTextDetail);
				// Highlighting is asked for only in free-text mode, with name search and the
				// highlight option both on.
				lblCust.setText(SearchHelper.highlightMatch(activity, namesur, searchValue, 35,
						searchMode == MODE_FREE_TEXT && fn_name && highlightMatches));
				lblCust.setTypeface(Typeface.DEFAULT, 
						Typeface.BOLD);
				lblCust.setSingleLine();
				lblCust.setEllipsize(TextUtils.TruncateAt.END);
				
				// names of the linked customers, cut after 100 characters
				String linkedNames = "";
				// For linked customers S1 N1 and S2 N2 this builds "( S1 N1, S2 N2 )". Ids with no
				// stored customer are skipped, and if none is found the text stays empty and its
				// column is left out.
				if( linkedIdText != null && ! linkedIdText.isEmpty() ){
					String customerName = "";
					String namestr = "";
					ArrayList<Long> i = IdListParser.parseIds( linkedIdText );
					ContentValues customer = null;
					for (Long key : i) 
					{
						customer = AppointmentQueries.getCustomer(key, activity, dbHelper);
						if( customer != null ){
							customerName = customer.getAsString( activity.getString(R.string.db_prev_fn_sname) );
							// An empty surname gets no separating space, so only the name is
							// shown.
							if( !customerName.isEmpty() )
							customerName += " ";
							customerName += customer.getAsString( activity.getString(R.string.db_prev_fn_name) );
							namestr = !namestr.isEmpty() ? namestr + ", " : namestr + "( ";
							namestr += customerName;
							// Once the text is longer than 100 characters it is cut to exactly
							// 100, "..." is added, and the remaining ids are not looked up; " )"
							// is still appended after the loop.
							if( namestr.length() > (100) )
							{
								namestr = namestr.substring(0, ( 100 ) ) + "...";
								break;
							} 
						}
					} 
					if( !namestr.isEmpty() ) namestr += " )";
					linkedNames = namestr;
				}
				final  TextView linkedNamesText = new TextView(activity.getApplicationContext());
				if( !linkedNames.isEmpty() ) 
				{
					linkedNamesText.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.table_text_padding),  
	        				0, activity.getResources().getDimensionPixelSize(R.dimen.table_text_padding),  
	        				0);
					linkedNamesText.setGravity(Gravity.CENTER_VERTICAL);
				    ThemeUtils.setTextAppearance(activity, linkedNamesText, R.style.SmallTextSize);
					linkedNamesText.setText(linkedNames);
					linkedNamesText.setTextColor(colorTextDetail);
					linkedNamesText.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
					linkedNamesText.setSingleLine();
					linkedNamesText.setEllipsize(TextUtils.TruncateAt.END);
				}

				// Newlines become spaces so the single-line, end-ellipsized notes view shows a
				// continuous line.
				String notes = trn.getString( trn.getColumnIndex( activity.getString(R.string.db_trans_fn_notes) ) ).replace("\n", " ");

				TextView notesText = new TextView(activity.getApplicationContext());
				notesText.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.table_text_padding),  
						0, activity.getResources().getDimensionPixelSize(R.dimen.table_text_padding),  
						0);
				notesText.setGravity(Gravity.CENTER_VERTICAL);
			    ThemeUtils.setTextAppearance(activity, notesText, R.style.SmallTextSize);
				notesText.setTextColor(colorTextNote);
				notesText.setText(SearchHelper.highlightMatch(activity, notes, searchValue, 50,
						searchMode == MODE_FREE_TEXT && fn_notes && highlightMatches));
				notesText.setTypeface(Typeface.DEFAULT, 
			    		Typeface.ITALIC);
				notesText.setSingleLine();
				notesText.setEllipsize(TextUtils.TruncateAt.END);
				    
				// Each row's checkbox carries the reservation _id. Its measured width is stored in
				// measuredWidth, which sizes the detail row and marks that at least one row was
				// built.
				ReservationCheckBox cb = new ReservationCheckBox( activity, dbId );
				cb.setButtonDrawable( boxStyle );
				cb.measure(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				measuredWidth =  cb.getMeasuredWidth();

				TextView blank = new TextView(activity.getApplicationContext());
				blank.setPadding(0, 0, 0, 0);
			    ThemeUtils.setTextAppearance(activity, blank, R.style.SmallTextSize);
				blank.setText("");
				
				// A 1-pixel-wide checkbox-styled view at the start of the detail row, using the
				// same button drawable as the real checkboxes.
				CheckBox spacer = new CheckBox( activity );
				spacer.setButtonDrawable( boxStyle );
				spacer.setWidth(1);
				spacer.setBackgroundColor(0x112233);

				// Left-hand row holding the checkbox, added to customerDetailList. Because both
				// posts for a row are queued in the same loop pass, row n of each list belongs to
				// the same reservation.
				final LinearLayout layerDateId = new LinearLayout( activity );  
			    layerDateId.setLayoutParams(new LinearLayout.LayoutParams(
			    		LinearLayout.LayoutParams.WRAP_CONTENT, 
			    		LinearLayout.LayoutParams.WRAP_CONTENT));
			    
			    layerDateId.setOrientation(LinearLayout.HORIZONTAL);
			    layerDateId.setPadding(getResources().getDimensionPixelSize(R.dimen.row_padding_left),  
        				0, getResources().getDimensionPixelSize(R.dimen.row_padding_left),  
        				0);
			    
			    layerDateId.addView(cb, boxParams);
			    layerDateId.addView(blank, columnParams);
				
			    uiHandler.post(new Runnable() {
					public void run() {
						LinearLayout layCD = (LinearLayout)activity.findViewById(R.id.customerDetailList);
						layCD.addView(layerDateId,	boxRowParams);
					}
			    });
			    
			    final LinearLayout layDateAndDetail = new LinearLayout( activity );  
				layDateAndDetail.setOrientation(LinearLayout.HORIZONTAL);

				// The detail row is stretched to at least the screen width minus the checkbox
				// column: with a 1080 px screen and a 60 px checkbox that is 1080 - 90 = 990 px.
				// When that column is hidden, twice row_padding_left is subtracted instead.
				if( measuredWidth > 10 )
				{
					int minWidth = ScreenUtils.getScreenWidth( activity ) 
							- ( findViewById(R.id.customerDetailList).getVisibility() == View.VISIBLE ? (int)(measuredWidth *  1.5f ) : (getResources().getDimensionPixelSize(R.dimen.row_padding_left) * 2) );
					
					if( minWidth > 10 )
				    	layDateAndDetail.setMinimumWidth(minWidth);
				}
				
				layDateAndDetail.addView(spacer, spacerParams);
			    layDateAndDetail.addView(colorMarker, params);
			    layDateAndDetail.addView(txt, columnParams);
			    layDateAndDetail.addView(durationText, columnParams);
			    // The name and linked-names columns are added only when they have text; date,
			    // duration and notes are always added.
			    if( !namesur.isEmpty() )
			    {
		    		layDateAndDetail.addView(lblCust, columnParams);
			    }
		    
		    	if( !linkedNames.isEmpty() )	
		    		layDateAndDetail.addView(linkedNamesText, columnParams);
			    layDateAndDetail.addView(notesText, columnParams);
			    layDateAndDetail.setBackgroundResource( ThemeUtils.getResourceIdAttr(activity, R.attr.rowSelector) );
			    layDateAndDetail.setPadding(0, 0, 0, 0);
				// Clicking a row in pick mode, when the caller passed "cid", opens
				// CsAppMl21Activity on that day and keeps this screen. Otherwise it returns y, m
				// (zero-based), d and the formatted start time as RESULT_OK and finishes.
				layDateAndDetail.setOnClickListener(new View.OnClickListener() {
					
				    public void onClick(View view) {
					    if( searchMode == MODE_PICK_FROM_LIST &&
					    	getIntent() != null && getIntent().hasExtra("cid") )
					    {
							Intent resIntent = new Intent(activity,
									CsAppMl21Activity.class);
					    	resIntent.putExtra("y",year);
							resIntent.putExtra("m",month);
							resIntent.putExtra("d",day);
							resIntent.putExtra("to_time",startTime);
					    	startActivity(resIntent);
							return;
					    }
					    
					    Intent returnIntent = new Intent();
						returnIntent.putExtra("y",year);
						returnIntent.putExtra("m",month);
						returnIntent.putExtra("d",day);
						returnIntent.putExtra("to_time",startTime);
						
						setResult( Activity.RESULT_OK, returnIntent);
						finish();						    
				    }
				});

				uiHandler.post(new Runnable() {
					public void run() {
						LinearLayout layCL = (LinearLayout)activity.findViewById(R.id.customerList);
						layCL.addView(layDateAndDetail, rowParams);
					}
				});
				
			} while ( trn.moveToNext() );
		}
		
		// Also true when rows were found but every one was skipped in pick mode. The checkbox
		// column, its navigation bar and the delete button are hidden, and the cancel button is
		// shown.
		if( measuredWidth == -1 ) // nothing is found
		{
			uiHandler.post(new Runnable() {
				public void run() {
					findViewById(R.id.inc_navigation_bar_1).setVisibility(View.GONE);
					findViewById(R.id.customerDetailList).setVisibility(View.GONE);
					findViewById(R.id.btnDeleteSelected).setVisibility(View.GONE);
					findViewById(R.id.trancelbtn).setVisibility(View.VISIBLE);
				}
		    });
		}
		if (trn != null) {
			trn.close();
		}
		
    } // runSearch 
    
	/**
	 * Runs one runSearch off the main thread for a fixed customer id. Button state changes go
	 * through the handler it was given, which is uiHandler at every creation site.
	 */
	class SearchTask extends AsyncTask<Void, Void, Integer> {

        private Handler handler = null;

        long customerId = -1;
 
        public SearchTask(Handler handler, long customerId) {
            this.customerId  = customerId;
            this.handler = handler;
        } // SearchTask constructor

        @Override
        protected void onPreExecute() {
        } // onPreExecute
      
        /**
         * the following function code is run by thread (from background)
         */ 
        @Override
        protected Integer doInBackground(Void... params) {
            return searchInBackground(params);
        } // doInBackground
 
        /**
         * Disables both buttons and hides the keyboard first, waits 200 ms, then searches. The
         * result is always 0, and exceptions from runSearch are discarded, so a failed search
         * leaves whatever rows were already posted.
         */
        protected Integer searchInBackground(Void... params) {
        	if( handler == null )
        		return 0;
        	// disable the search/cancel buttons while searching
        	handler.post(new Runnable() {
				public void run() {
		        	ImageView buttonSearch = (ImageView) activity.findViewById(R.id.searchbtn);
		        	buttonSearch.setEnabled(false);
		        	ImageButton cancelBtn = (ImageButton)activity.findViewById(R.id.trancelbtn);
		        	cancelBtn.setEnabled(false);
					ThemeUtils.hideKeyboard(activity, searchInput);
				}
	    	});
        	
        	try {
        		// An interrupt from cancel(true) ends this sleep early; the exception is ignored
        		// and runSearch still runs.
        		Thread.sleep(200);
			} catch (Exception e) {}

        	try {
				runSearch(customerId);
			} catch (Exception e) {}
            
            return 0;
        } // searchInBackground 
 
        /**
         * the following function code is run by UI thread
         */
        @Override
        protected void onPostExecute(Integer result) {
        	// AsyncTask calls onPostExecute only when the task was not cancelled, so a cancelled
        	// task leaves re-enabling the buttons to the task that replaced it.
        	showSearchResult(result);
        } // onPostExecute
        
        /**
         * The result value is ignored; the method only re-enables the search and cancel buttons.
         */
        protected void showSearchResult(Integer result)
        {
        	
        	if( handler == null )
        		return;
        	
        	// enable the search/cancel buttons again
        	handler.post(new Runnable() {
				public void run() {
	            	ImageView buttonSearch = (ImageView) activity.findViewById(R.id.searchbtn);
	            	buttonSearch.setEnabled(true);
	            	ImageButton cancelBtn = (ImageButton)activity.findViewById(R.id.trancelbtn);
	            	cancelBtn.setEnabled(true);
				}
	    	});
        }
    } //SearchTask ends
    
    /**
     * Completes the storage-folder request made by the report branch of pickerCallback. If access
     * is now granted, storage is migrated and the export is retried by handing that callback a
     * btnShareAsHtmlReport message directly.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	if (resultCode == Activity.RESULT_OK && 
				requestCode == StorageAccess.REQUEST_FOLDER) 
		{
    		StorageAccess ph = new StorageAccess();
    		ph.saveFolder(activity, data);
			if( ph.hasAccess(getApplicationContext()) )
			{
				SettingsManager.migrateStorage(getApplicationContext());
				Message msg = new Message();
				msg.arg1 = R.id.btnShareAsHtmlReport;
				pickerCallback.handleMessage(msg);
			}
		}
    }
    
	/**
	 * Re-runs the search so the rows are rebuilt for the new screen width.
	 */
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        findViewById(R.id.searchbtn).performClick();
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ThemeUtils.applyTheme( this );
        // Read after applyTheme so the colours come from the theme just applied.
        colorTextPrimary = ThemeUtils.getColorAttr(activity, R.attr.colorTextPrimary);
        colorTextMuted = ThemeUtils.getColorAttr(activity, R.attr.colorTextMuted);
        colorTextDuration = ThemeUtils.getColorAttr(activity, R.attr.colorTextDuration);
        colorAccent = ThemeUtils.getColorAttr(activity, R.attr.colorAccent);
        colorHighlight = ThemeUtils.getColorAttr(activity, R.attr.colorHighlight);
        colorTextDetail = ThemeUtils.getColorAttr(activity, R.attr.colorTextDetail);
        colorTextNote = ThemeUtils.getColorAttr(activity, R.attr.colorTextNote);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.search_result);
		
		// Ads are loaded and shown only when AdsRemovalChecker reports they were not removed;
		// otherwise adView stays null, which the pause, resume and destroy handlers check.
		boolean adr = AdsRemovalChecker.isAdsRemoved(activity);
    	
    	if( adr == false )
    	{
    		AdRequestFactory adRequestFactory = new AdRequestFactory();
		    this.adView = (AdView) this.findViewById(R.id.adView);
		    adView.loadAd(adRequestFactory.createAdRequest(activity));
		    this.findViewById(R.id.adView).setVisibility(View.VISIBLE);
    	}else{		
			findViewById(R.id.adView).setVisibility(View.GONE);
    	}

	    if( getIntent() != null )
    	{
    		// -1 means the caller named no customer to preselect.
    		initialId = getIntent().getLongExtra("cid", -1);
    	}
    	
	    if( getIntent() != null )
    	{
			searchMode = getIntent().getIntExtra("md", 0);
    	}
	    
    	settings = new SettingsManager(getApplicationContext());
		settingsValues = SettingsManager.loadValues(getApplicationContext());
		
		dbHelper = new AppDatabaseHelper(getApplicationContext());

		searchInput = (AutoCompleteTextView) findViewById(R.id.searchInput);
		if( searchMode == MODE_PICK_FROM_LIST )
		{
			searchInput.setHint(
					getApplicationContext().getResources().getString(R.string.drop_down_search_hint));
		}else{
			searchInput.setHint(
					getApplicationContext().getResources().getString(R.string.free_text_search_hint));	
		}
		
		selectedId = -1;
		
        ((ImageView)findViewById(R.id.searchbtn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
            	onSearchClick(v);
            }

        });
        
        ((RelativeLayout)findViewById(
        		R.id.inc_navigation_bar_1)).setVisibility(View.GONE);
        
        ((LinearLayout)findViewById(
        		R.id.customerDetailList)).setVisibility(View.GONE);
		
		// Initialised before the delete handler and the range defaults below, both of which call
		// SearchHelper.
		SearchHelper.init(activity);
		
		ImageButton deleteBtn = (ImageButton)findViewById(R.id.btnDeleteSelected);
		deleteBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A first call with true returns a count, and only a positive count opens the
				// confirm dialog; its OK message reaches resultCallback, which calls
				// deleteSelected again with false.
				if( SearchHelper.deleteSelected( activity, dbHelper, true ) > 0 )
					ConfirmDialogs.showConfirmDialog( v, 
						"?", "", resultCallback, false );
			}
		});
		
		findViewById(R.id.btnDeleteSelected).setVisibility(View.GONE);
		findViewById(R.id.trancelbtn).setVisibility(View.VISIBLE);

    	ImageButton cancelBtn = (ImageButton)findViewById(R.id.trancelbtn);
    	cancelBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onCancelClick(v);
			}
		});
		
    	// Each limit that is still null is filled from SearchHelper's default range, true for the
    	// start and false for the end.
    	if( startDate == null ){
			startDate = Calendar.getInstance();
			startDate.setTimeInMillis(SearchHelper.getDefaultRangeMillis(getApplicationContext(),
					true));
		}
    	if( endDate == null ){
			endDate = Calendar.getInstance();
			endDate.setTimeInMillis(SearchHelper.getDefaultRangeMillis(getApplicationContext(),
					false));
		}

		final TextView rangeText = (TextView)findViewById(R.id.selectedDateRange);	
    	rangeText.setText(
    			DateFormatter.formatDate(activity, startDate) + "  -  " + 
    					DateFormatter.formatDate(activity, endDate));
		
		findViewById(R.id.btnEditDateRange)
			.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DateRangePickerDialog dpd = new DateRangePickerDialog();
					dpd.show(activity, pickerCallback, startDate, endDate, 
							searchMode == MODE_FREE_TEXT);
				}
			});
		
		// Must run before the suggestion setup and the preselection below, which both read
		// customerNames.
		loadCustomerNames();

		// The suggestion dropdown and the auto-search watcher exist only in pick mode, and only
		// when at least one customer is stored.
		if ( searchMode == MODE_PICK_FROM_LIST && ! customerNames.isEmpty() )
		{
			int index = 0;
			suggestions = new String[customerNames.size()];
			for (String value : customerNames.values()) 
			{
				suggestions[index] =  value.trim();
				index++;
			}
			
			searchInput = (AutoCompleteTextView) findViewById(R.id.searchInput);

			suggestionAdapter = new 
				SearchableListAdapter(this,
		        android.R.layout.simple_dropdown_item_1line, suggestions, customerNames);
	        
			searchInput.setAdapter(suggestionAdapter);

		    searchInput.addTextChangedListener(new TextWatcher() {
		
		        // starts a search as soon as the text matches a customer name
		        @Override
		        public void afterTextChanged(Editable s) {
		            	// Every edit is compared with each trimmed name; an exact match hides the
		            	// keyboard and starts a search at once, without a tap on the search
		            	// button.
		            	String currentTxt = searchInput.getText().toString().trim();
						for (Map.Entry<Long, String> entry : customerNames.entrySet()) 
						{
							if( currentTxt.equals(entry.getValue().trim()))
							{
								ThemeUtils.hideKeyboard(activity, searchInput);
								
								if ( searchTask != null && !searchTask.isCancelled() )
									searchTask.cancel(true);
								
								searchTask = null;
								// Stored so that a later date-range change searches this customer
								// again.
								initialId = entry.getKey();
								searchTask = new SearchTask(uiHandler, entry.getKey());
								searchTask.execute();									
								break;
							}
						}
		        }
		        @Override
		        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		        }
		        @Override
		        public void onTextChanged(CharSequence s, int start, int before, int count) {
		        }
		     });		
		}//end of setting the suggestion dropdown box
		
		// preselect the customer passed by the caller
		if( initialId != -1 )
		{
			for (Map.Entry<Long, String> entry : customerNames.entrySet()) 
			{
				if(entry.getKey() == initialId )
				{
					// In pick mode, setting the text fires the watcher above, which starts the
					// search. The onStart search that follows cancels that task and starts its
					// own.
					searchInput.setText(entry.getValue());
					break;
				}
			}
		}
    }
    
    /**
     * Handles messages from the date-range dialog, the share actions and the storage-access flow;
     * it always returns true.
     */
    final Handler.Callback pickerCallback = new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			switch( msg.arg1 )
			{
				// Any date-range choice restarts the search for initialId, the customer last
				// typed or passed by the caller.
				case R.id._btnDisplayDateRange:
				case R.id._btnDisplayLastWeek:
				case R.id._btnDisplayLastMonth:
					if ( searchTask != null && !searchTask.isCancelled() )
						searchTask.cancel(true);
					searchTask = null;
					searchTask = new SearchTask(uiHandler, initialId);
					searchTask.execute();
					break;
				// Only when the checkbox column holds rows: the search is re-run, which rebuilds
				// the lists, and SearchHelper.closeSelection is called.
				case R.id.btnShareAsHtml:
					LinearLayout lc = (LinearLayout)activity.findViewById(R.id.customerDetailList);
					if( lc.getChildCount() > 0 )
					{
						findViewById(R.id.searchbtn).performClick();
						SearchHelper.closeSelection(activity);
					}
					break;
				// Exports an HTML report. It looks up the customer exactly as onSearchClick does,
				// and in pick mode it stops when no name matches.
				case R.id.btnShareAsHtmlReport:
					String txt = searchInput.getText().toString().trim();
					long customerId = selectedId;
					if( searchMode ==  MODE_PICK_FROM_LIST )
					{
						for (Map.Entry<Long, String> entry : customerNames.entrySet()) 
						{
							if( txt.equals(entry.getValue().trim()))
							{
								customerId = entry.getKey();
								break;
							}
						}
					}

					if( customerId == selectedId &&  
							searchMode != MODE_FREE_TEXT )
						return true;
					
					String searchText = searchInput.getText().toString();
					searchText = (searchText != null ? searchText : "").trim(); 
					
					if( searchMode == MODE_PICK_FROM_LIST )
					{
						// In pick mode, customer "S N" and the range give
						// "S_N-<start>-<end>.html", each date as four-digit year, two-digit month
						// and two-digit day. Free-text mode uses the layout_pick_intervals string
						// in place of the name.
						txt = txt.replace(" ","_");
						
						txt = txt + "-" + String.format(Locale.getDefault(), "%tY%tm%td", startDate, startDate, startDate)
								+ "-" + String.format(Locale.getDefault(), "%tY%tm%td", endDate, endDate, endDate) + ".html";
					}else{
						String pitxt = getString( R.string.layout_pick_intervals );
						
						txt = pitxt + "-" + String.format(Locale.getDefault(), "%tY%tm%td", startDate, startDate, startDate)
								+ "-" + String.format(Locale.getDefault(), "%tY%tm%td", endDate, endDate, endDate) + ".html";						
					}

					StorageAccess ph = new StorageAccess();

					// Without folder access it asks for a folder and returns; onActivityResult
					// then sends this message again once access is granted.
					if( !ph.hasAccess(activity) )
					{
						ph.chooseFolder(activity);
						return true;
					}
					
					ReservationLauncher.exportReport(
							activity,
							dbHelper,
							customerId, 
							startDate,
							endDate,
							settingsValues.getAsString(
									getResources().getString(R.string.key_your_name)),
							txt,
							searchText, searchMode);
			
					break;
				default:
					break;
			}
			return true;
		}
	};
	
	/**
	 * Only the confirm dialog's OK message deletes the selected rows, after which the
	 * search runs again. Any other message returns false.
	 */
	final Handler.Callback resultCallback = new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			if( msg.arg1 != R.id.mi_popup_exec_button )
				return false;
			// The second call, with false, performs the deletion, and the following onSearchClick
			// refreshes the lists.
			SearchHelper.deleteSelected(activity, dbHelper, false);
			onSearchClick(findViewById(R.id.searchbtn));
			return true;
		}
	};

    /**
     * Opens the date-range dialog instead of a menu; returning false means no options menu is
     * shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
		DateRangePickerDialog dpd = new DateRangePickerDialog();
		dpd.show(activity, pickerCallback, startDate, endDate, 
				searchMode == MODE_FREE_TEXT);
		return false;
    }
    
    @Override
    protected void onDestroy() {
		if( adView != null )
			adView.destroy();
		
 		// Cancels any running search before dbHelper is closed below.
 		if (searchTask != null && !searchTask.isCancelled() ) {
 			searchTask.cancel(true);
		}
 		searchTask = null;

		if( dbHelper != null )
			dbHelper.close();
	    
    	// Sets the same "nothing chosen" result as the cancel button.
    	Intent returnIntent = new Intent();
	  	returnIntent.putExtra("to_year",-1);
		returnIntent.putExtra("to_month",-1);
		returnIntent.putExtra("to_day",-1);
		returnIntent.putExtra("to_time","");
		setResult( Activity.RESULT_OK, returnIntent);

		super.onDestroy();
    }
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	switch (keyCode) {
	    	case KeyEvent.KEYCODE_BACK:
	    		if( activity.findViewById(R.id.customerDetailList).getVisibility() == View.VISIBLE )
				{
					findViewById(R.id.searchbtn).performClick();
					SearchHelper.closeSelection(activity);
				} else {
					setResult(RESULT_OK);
					finish();
		        }
	    		break;
	    	default:
		    	return super.onKeyDown(keyCode, event);
    	}
      return true;
    }
    
    @Override
    protected void onPause() {
		// Ads are paused and resumed with the activity; adView is null when ads were removed.
		if ( this.adView != null ) {
			this.adView.pause();
		}
		
        super.onPause();
    }

    @Override
	protected void onResume() {
    	super.onResume();
    	
		if ( this.adView != null ) {
			this.adView.resume();
		}	
    }

	/**
	 * Runs every time the activity becomes visible, including right after onCreate. It clears both
	 * lists and searches again for the current text.
	 */
	@Override
    protected void onStart() {
		super.onStart();
    	
    	LinearLayout layCD = (LinearLayout)activity.findViewById(R.id.customerDetailList);
    	LinearLayout layCL = (LinearLayout)activity.findViewById(R.id.customerList);
		layCD.removeAllViews();
		layCL.removeAllViews();
		
		onSearchClick(findViewById(R.id.searchbtn));
    }
}
