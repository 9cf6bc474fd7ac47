/*
 * onCreate reads the person id, sets a default range running from midnight twenty days back to the
 * end of today, and wires the date labels to DatePickerAct and the add button to
 * ActTimeLineEntryEdit. refreshList is the single place the list is rebuilt. It is called from
 * onStart, on every change of the filter text and from onActivityResult after a date pick or an
 * editor result. startDate, endDate, items and adapter are shared by these paths.
 */
package gmin.app.reservations.hr2.free.timeline;

import app.db.AdRequestFactory;
import app.db.AdsRemovalChecker;
import app.db.AppDatabaseHelper;
import app.db.AppointmentQueries;
import app.db.DateFormatter;
import app.db.PersonRecord;
import app.db.ThemeUtils;
import app.db.TimelineEntries;

import timelinelist.TimelineAdapter;
import timelinelist.TimelineItem;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;

import gmin.app.reservations.hr2.free.DatePickerAct;
import gmin.app.reservations.hr2.free.R;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Lists the timeline entries of one person (extra "pi") within a start/end date range, filtered
 * by the text typed in the filter box.
 */
public class ActTimeLine extends ComponentActivity {
    private AppDatabaseHelper dbHelper;
    /**
     * Gives anonymous listeners a reference to the activity, since "this" inside them is the
     * listener.
     */
    private ComponentActivity context = this;

    private long personId;

    private Calendar startDate;
    private Calendar endDate;



    /**
     * Both date pickers use this code and the entry editor uses code+1; date results are told
     * apart by their "svi" extra, not by the request code.
     */
    private final int datePickRequestCode = 9300;

    private RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * The same list instance is handed to TimelineAdapter, so refreshList clears and refills it in
     * place rather than replacing it.
     */
    private ArrayList items = new ArrayList();
    private AdView adView;
    private Handler handler;
    private String currentFilter = null;

    private void refreshList(){
        // The raw text goes to the adapter's setFilter, and the escaped copy goes to the query.
        String filter = ((AutoCompleteTextView)findViewById(R.id.timeline_filter_edt)).getText().toString();
        // LIKE wildcards typed by the user are escaped before querying
        String filter2 = "";
        if(filter!=null && !filter.isEmpty()){
            // For example, "50%_a" becomes "50\%\_a", so the query matches those characters
            // literally.
            filter2 = filter.replace("%","\\%").replace("_","\\_");
        }
        items.clear();
        // Each record is inserted at index 0, which reverses the query order: records returned as
        // A, B, C are shown as C, B, A.
        for (PersonRecord p: TimelineEntries.query(context, dbHelper, personId,startDate.getTimeInMillis(),endDate.getTimeInMillis(),filter2)){
            items.add(0,new TimelineItem(p.getId(),p.getValues().getAsLong(getString(R.string.tb_tmln_dt)),p.getValues().getAsString(getString(R.string.tb_tmln_extra2)),p.getValues().getAsString(getString(R.string.tb_tmln_info))));
        }
        // The adapter is created on the first call and attached to the RecyclerView; later calls
        // only update its filter, and notifyDataSetChanged redraws the whole list.
        if(adapter==null) {
            adapter = new TimelineAdapter(this, dbHelper, items, personId);
            ((TimelineAdapter)adapter).setFilter(filter);
            recyclerView.setAdapter(adapter);
        }else {
            ((TimelineAdapter)adapter).setFilter(filter);
        }

        adapter.notifyDataSetChanged();

    }
    private void updateDateLabels(){
        ((TextView) findViewById(R.id.act_timeline_date_a)).setText(DateFormatter.format(context, startDate));
        ((TextView) findViewById(R.id.act_timeline_date_b)).setText(DateFormatter.format(context, endDate));
    }
    /**
     * A result that carries y, m and d is a date pick. Its "svi" routes it: the start label's id
     * sets startDate, and any other value, including a missing one read as -1, sets endDate.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (data != null && data.hasExtra("y") && data.hasExtra("m") && data.hasExtra("d")) {
                if(data.getIntExtra("svi",-1) == R.id.act_timeline_date_a){
                    startDate.set(Calendar.YEAR, data.getExtras().getInt("y"));
                    startDate.set(Calendar.MONTH, data.getExtras().getInt("m"));
                    startDate.set(Calendar.DAY_OF_MONTH, data.getExtras().getInt("d"));
                    // The start snaps to 00:00:00 of the picked day, and the end to 23:59:50 as
                    // in the default range.
                    // Milliseconds stay 0 from onCreate.
                    startDate.set(Calendar.HOUR_OF_DAY, 0);
                    startDate.set(Calendar.MINUTE, 0);
                    startDate.set(Calendar.SECOND, 0);
                }else {
                    endDate.set(Calendar.YEAR, data.getExtras().getInt("y"));
                    endDate.set(Calendar.MONTH, data.getExtras().getInt("m"));
                    endDate.set(Calendar.DAY_OF_MONTH, data.getExtras().getInt("d"));
                    endDate.set(Calendar.HOUR_OF_DAY, 23);
                    endDate.set(Calendar.MINUTE, 59);
                    endDate.set(Calendar.SECOND, 50);
                }
                updateDateLabels();
                refreshList();
            }else if (requestCode == datePickRequestCode+1){
                refreshList();
            }

        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        ThemeUtils.setupToolbar(context, R.id.toolbar);
    }

    @Override
    protected void onCreate (Bundle savedInstanceState){
        super.onCreate (savedInstanceState);
        ThemeUtils.applyTheme(context);
        // Must run before setContentView, because Android rejects window features requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.act_timeline_list);
        ThemeUtils.setupToolbar(context, R.id.toolbar);
        // When ads are removed, adView stays null, which is why the lifecycle methods below check
        // it before use.
        if(!AdsRemovalChecker.isAdsRemoved(context)){
            AdRequestFactory adFactory = new AdRequestFactory();
            adView = (AdView) findViewById(R.id.act_tl_lst_adView);
            adView.loadAd(adFactory.createAdRequest(context));
            findViewById(R.id.act_tl_lst_adView).setVisibility(View.VISIBLE);
        }else{
            findViewById(R.id.act_tl_lst_adView).setVisibility(View.GONE);
        }
        // Without a person id the screen closes at once. finish() inside onCreate sends the
        // activity straight to onDestroy, so onStart never queries with unset dates.
        if(!getIntent().hasExtra("pi")) {
            finish();
            return;
        }
        personId = getIntent().getLongExtra("pi",-1);
        dbHelper = new AppDatabaseHelper(getApplicationContext());
        handler = new Handler();
        pendingRefresh = false;
        if(getIntent()!=null){
            if (getIntent().hasExtra("md")){
            }
        }
        startDate = Calendar.getInstance();
        startDate.set(Calendar.MILLISECOND, 0);
        startDate.set(Calendar.SECOND, 0);
        startDate.set(Calendar.MINUTE, 0);
        startDate.set(Calendar.HOUR_OF_DAY, 0);
        // add() rolls over month and year boundaries, so twenty days before an early day of a
        // month lands in the previous month at 00:00:00.000.
        startDate.add(Calendar.DAY_OF_MONTH, -20);

        endDate = Calendar.getInstance();
        endDate.set(Calendar.MILLISECOND, 0);
        endDate.set(Calendar.SECOND, 50); // because all entries added have the second set to 0
        endDate.set(Calendar.MINUTE, 59);
        endDate.set(Calendar.HOUR_OF_DAY, 23);

        ((TextView) findViewById(R.id.act_timeline_info)).setText(AppointmentQueries.formatPersonName(context, dbHelper, personId, 2));
        updateDateLabels();
        // The picker opens on the current start date; "svi" carries this label's view id so
        // onActivityResult knows which end of the range to change.
        findViewById (R.id.act_timeline_date_a).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getApplicationContext(), DatePickerAct.class);
                        intent.putExtra("svi",R.id.act_timeline_date_a);
                        intent.putExtra("y", startDate.get(Calendar.YEAR));
                        intent.putExtra("m", startDate.get(Calendar.MONTH));
                        intent.putExtra("d", startDate.get(Calendar.DAY_OF_MONTH));
                        startActivityForResult(intent, datePickRequestCode);
                    }
                });
        findViewById (R.id.act_timeline_date_b).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getApplicationContext(), DatePickerAct.class);
                        intent.putExtra("svi",R.id.act_timeline_date_b);
                        intent.putExtra("y", endDate.get(Calendar.YEAR));
                        intent.putExtra("m", endDate.get(Calendar.MONTH));
                        intent.putExtra("d", endDate.get(Calendar.DAY_OF_MONTH));
                        startActivityForResult(intent, datePickRequestCode);
                    }
                });
        ((AutoCompleteTextView)findViewById(R.id.timeline_filter_edt)).addTextChangedListener(new TextWatcher(){
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after){}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count){
            }
            @Override
            public void afterTextChanged (Editable s){

                refreshList();

            }
        });

        findViewById (R.id.add_element_btn).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent it = new Intent(context, ActTimeLineEntryEdit.class);
                        it.putExtra("pi", personId);
                        // Uses code+1 so onActivityResult can tell an editor result from a date
                        // pick.
                        startActivityForResult(it, datePickRequestCode+1);
                    }
                });




        // Only the layout manager is attached here; the adapter is attached by the first
        // refreshList, run from onStart.
        layoutManager = new LinearLayoutManager(this);
        recyclerView = (RecyclerView) findViewById(R.id.timeline_items_s3);
        recyclerView.setLayoutManager(layoutManager);


    }
    private boolean pendingRefresh = false;

    @Override
    protected void onDestroy() {
        // adView is null when ads were removed or when onCreate finished early without a person
        // id.
        if(adView!=null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    /** Called when leaving the activity */
    @Override
    protected void onPause() {
        if(adView!=null) {
            adView.pause();
        }
        super.onPause();
    }

    /** Called when returning to the activity */
    @Override
    protected void onResume() {
        super.onResume();
        if(adView!=null) {
            adView.resume();
        }
    }

    @Override
    protected void onStart(){
        // Runs each time the screen becomes visible, so returning from the editor also reloads the
        // list.
        super.onStart();
        items.clear();
        refreshList();
    }
}
