/*
 * Shows a filtered list of to-do tasks, some of them linked to reservations, in a RecyclerView.
 * Each reload in reloadTasks first fixes the range end from the period mode, saves the view
 * settings and updates the header icons, then shows a loading overlay. A background task then
 * creates or updates linked tasks for reservations within 33 days of now, rebuilds the list and
 * posts the new adapter back to the main thread. The three filters (taskFilter, rangeMode,
 * includeCompleted) are persisted in private preferences and changed through popup menus that all
 * report to one Handler.Callback. The static skipReload flag is set in onActivityResult, which
 * runs before onResume, so it can cancel exactly one reload after a child activity returns.
 */
package gmin.app.reservations.hr2.free.tdl;

import common.EventStore;
import app.db.AppDatabaseHelper;
import app.db.PersonRecord;
import app.db.AdHelper;
import app.db.ThemeUtils;
import app.db.SettingsManager;
import common.ReservationRepository;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.activity.ComponentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import gmin.app.reservations.hr2.free.R;
import gmin.app.reservations.hr2.free.timeline_rsv.ActTimeLineRsv;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import app.storage.StorageAccess;
import calendar.ReservationLauncher;
import tasklist.ActionMenuBinder;
import tasklist.OptionsMenuHelper;
import tasklist.TaskListAdapter;
import tasklist.TaskItem;

/**
 * Filter fields are written on the main thread and read by LoadTasksTask on a background thread,
 * so a reload always uses the values set before reloadTasks was called.
 */
public class ToDoTasksActivity extends ComponentActivity {

    // au retour d'une activité, évite de recharger la liste au prochain onResume
    static boolean skipReload;

    /**
     * Alias of this so anonymous listeners and the callback can pass the activity without
     * qualifying it.
     */
    private ComponentActivity context = this;
    SettingsManager prefsHelper = null;

    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * Replaced on every refresh: built on the background thread, then attached on the main thread
     * through handler.
     */
    private RecyclerView.Adapter adapter;

    AppDatabaseHelper database = null;
    private AdHelper adHelper = null;
    /**
     * Created in onCreate with no Looper argument, so it binds to the main thread; background code
     * posts all view changes through it.
     */
    Handler handler = null;

    private final boolean enabled = false;

    /**
     * Static, so every onCreate overwrites these values for the whole class with the current
     * theme's attributes.
     */
    static int actionBarBackgroundColor, actionBarTitleColor, actionBarButtonColor, actionBarButtonPressedColor,
            themedTextColor, themebTextColor, themedHighlightTextColor, themebHighlightTextColor, strickenColor,
            filledInputBackground, filledButtonBackgroundColor, filledButtonPressedColor, titleTextColor,
            iconTintColor, themegTextColor = 0;

    // filtre des tâches (1, 2 ou 3 : toutes), période affichée (1 à 5 : tout), tâches accomplies incluses (0 ou 1)
    int taskFilter = 3, rangeMode = 5, includeCompleted = 1;
    int selectedIndex = -1;

    /**
     * Upper time bound for the stored task time, set by computeRangeEnd at the start of each
     * reload; it stays 0 until the first reload.
     */
    long rangeEndMillis;

    // préférences pour mémoriser les réglages de la vue
    String prefsName = "tdp", keyFilter = "vm", keyRange = "lm", keyIncludeCompleted = "vc";

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // The toolbar is set up again after a configuration change so it matches the new
        // configuration.
        ThemeUtils.setupToolbar(context, R.id.toolbar);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ThemeUtils.applyTheme(context);

        // Themes colors
        actionBarBackgroundColor = ThemeUtils.getThemeColor(context, R.attr.todoActionBarBackgroundColor);
        actionBarTitleColor = ThemeUtils.getThemeColor(context, R.attr.todoActionBarTitleColor);
        actionBarButtonColor = ThemeUtils.getThemeColor(context, R.attr.todoActionBarButtonColor);
        actionBarButtonPressedColor = ThemeUtils.getThemeColor(context, R.attr.todoActionBarButtonPressedColor);
        themedTextColor = ThemeUtils.getThemeColor(context, R.attr.todoThemedTextColor);
        themebTextColor = ThemeUtils.getThemeColor(context, R.attr.todoThemebTextColor);
        themedHighlightTextColor = ThemeUtils.getThemeColor(context, R.attr.todoThemedHighlightTextColor);
        themebHighlightTextColor = ThemeUtils.getThemeColor(context, R.attr.todoThemedTextColor);
        strickenColor = ThemeUtils.getThemeColor(context, R.attr.todoStrickenColor);
        filledInputBackground = ThemeUtils.getThemeColor(context, R.attr.todoFilledInputBackground);
        filledButtonBackgroundColor = ThemeUtils.getThemeColor(context, R.attr.todoFilledButtonBackgroundColor);
        filledButtonPressedColor = ThemeUtils.getThemeColor(context, R.attr.todoFilledButtonPressedColor);
        titleTextColor = ThemeUtils.getThemeColor(context, R.attr.todoTitleTextColor);
        iconTintColor = ThemeUtils.getThemeColor(context, R.attr.todoIconTintColor);
        themegTextColor = ThemeUtils.getThemeColor(context, R.attr.todoThemegTextColor);

        // sans barre de titre
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // requestWindowFeature must precede setContentView, otherwise Android throws.
        this.setContentView(R.layout.act_todo_tasks);

        ThemeUtils.setupToolbar(context, R.id.toolbar);

        prefsHelper = new SettingsManager(getApplicationContext());

        database = new AppDatabaseHelper(getApplicationContext());

        this.handler = new Handler();

        // The defaults match the field initializers, so a missing key or a failed read (for
        // example a ClassCastException when the key holds another type) leaves "all tasks, all
        // periods, completed shown".
        try {
            // récupère les réglages de l'affichage mémorisés
            SharedPreferences prefs = getSharedPreferences(prefsName, Activity.MODE_PRIVATE);

            taskFilter = prefs.getInt(keyFilter, 3);
            rangeMode = prefs.getInt(keyRange, 5);
            includeCompleted = prefs.getInt(keyIncludeCompleted, 1);

        } catch (Exception e) {
        }

        // refresh button
        findViewById(R.id.refreshBut).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Runs the full cycle again: sync with reservations, then rebuild the list.
                reloadTasks();
            }
        });

        // back navigation button
        findViewById(R.id.backBut).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Returns RESULT_OK with an empty intent, the same result the back key gives.
                Intent intent = new Intent();
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });

        // add task button
        findViewById(R.id.addBut).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, CreateTaskActivity.class);
                // With RESULT_OK, request code 23042 clears skipReload so the following onResume
                // reloads; any other result sets it, so the list is not reloaded.
                startActivityForResult(intent, 23042);
            }
        });

        // other buttons and button menus
        findViewById(R.id.headerMenuBut).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Menu items come back through callback with the chosen view id in arg1.
                new OptionsMenuHelper().show(context, callback);
            }
        });

        // recycler view layout
        layoutManager = new LinearLayoutManager(context);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(layoutManager);

        adHelper = new AdHelper();
        // Started once per activity, after the layout exists.
        adHelper.initialize(context);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps the system options menu hidden; the custom popup is shown in its
        // place.
        new OptionsMenuHelper().show(context, callback);
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent ev) {
        switch (keyCode) {
            // The back key finishes with RESULT_OK instead of the default back handling.
            case KeyEvent.KEYCODE_BACK:
                setResult(Activity.RESULT_OK);
                finish();
                return true;

        }

        return super.onKeyDown(keyCode, ev);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A set flag cancels only this one reload, because it is cleared right afterwards.
        if (ToDoTasksActivity.skipReload == false) {
            reloadTasks();
        }
        ToDoTasksActivity.skipReload = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {

        // The helper opened in onCreate is closed before the activity is torn down.
        if (database != null) database.close();

        super.onDestroy();

    }

    /**
     * Runs on the LoadTasksTask thread; synchronized so two overlapping reloads on this instance
     * cannot build lists at the same time. A task is kept if its stored time is not after
     * rangeEndMillis, it passes the link and completion filters, and its reference time, shifted
     * day by day into the window from yesterday 23:59:59 to today 23:59:59, needs no more days
     * than rangeMode allows.
     */
    private synchronized void refreshTaskList() {

        long timeb = System.currentTimeMillis();

        ArrayList<TaskItem> taskList = new ArrayList<TaskItem>();

        Calendar nowCalend = null;
        Calendar taskCalend = null;
        long taskMillis;
        int diffDays;    // écart en jours entre la tâche et la fenêtre hier soir / aujourd'hui
        boolean addTask;

        long todayMil, tomorrowMil;

        nowCalend = Calendar.getInstance();
        // taskCalend is a reusable calendar whose time is reset for each task.
        taskCalend = (Calendar) nowCalend.clone();

        nowCalend = Calendar.getInstance();

        // Example: at 15 Mar 10:00, todayMil becomes 14 Mar 23:59:59 and tomorrowMil 15 Mar
        // 23:59:59. Milliseconds are not cleared, so both keep the current millisecond fraction.
        nowCalend.add(Calendar.DATE, -1);

        // soir hier
        nowCalend.set(Calendar.HOUR_OF_DAY, 23);
        nowCalend.set(Calendar.MINUTE, 59);
        nowCalend.set(Calendar.SECOND, 59);
        todayMil = nowCalend.getTimeInMillis();

        // lendemain
        nowCalend.add(Calendar.DATE, 1);
        tomorrowMil = nowCalend.getTimeInMillis();

        ArrayList<PersonRecord> tasks = EventStore.getAll(context, database);

        for (PersonRecord task : tasks) {

            // This first check uses the stored task_col_time, even for linked tasks, before the
            // reference time is chosen below.
            addTask = true;

            // exclu si event plus tard que la limite
            if (task.getValues().getAsLong(context.getString(R.string.task_col_time)) > rangeEndMillis) {
                addTask = false;
            }

            // exclu selon le filtre et les tâches accomplies
            if (addTask == false
                    || (taskFilter == 2 && task.getValues().getAsLong(context.getString(R.string.task_col_rsv_id)) != -1)
                    || (taskFilter == 1 && task.getValues().getAsLong(context.getString(R.string.task_col_rsv_id)) == -1)
                    || (task.getValues().getAsInteger(context.getString(R.string.task_col_done)) != 0 && includeCompleted == 0)
            ) {
                // A task is linked when its task_col_rsv_id is not -1. taskFilter 1 keeps only
                // linked tasks, 2 keeps only unlinked tasks and 3 keeps both. A done flag other
                // than 0 hides the task when includeCompleted is 0.
                addTask = false;
            }

            if (addTask == false) continue;

            // heure de référence de la tâche
            if (task.getValues().getAsLong(context.getString(R.string.task_col_rsv_id)) != -1 && task.getValues().getAsLong(context.getString(R.string.task_col_own_time)) == -1) {
                // A linked task without its own time takes the reservation's time. If the
                // reservation is not found, the time is -1 (just before the epoch), the backward
                // loop reaches the -5370 cap and the task is skipped.
                taskCalend.setTimeInMillis(getTaskTimeMillis(task.getValues().getAsLong(context.getString(R.string.task_col_rsv_id)), context, database));
            } else {
                taskCalend.setTimeInMillis(task.getValues().getAsLong(context.getString(R.string.task_col_time)));
            }

            taskMillis = taskCalend.getTimeInMillis();
            diffDays = 0;

            // ramène la date dans la fenêtre en comptant les jours d'écart
            if (taskMillis > tomorrowMil) {

                // Moves back one day at a time. Example: a task at 17 Mar 09:00 with the window
                // ending 15 Mar 23:59:59 steps to 16 Mar, then 15 Mar, so diffDays is 2.
                while (taskCalend.getTimeInMillis() > tomorrowMil) {
                    taskCalend.add(Calendar.DAY_OF_MONTH, -1);
                    diffDays++;

                    // éviter boucle infinie
                    if (diffDays > 5370) break;

                }
                // More than 5370 day steps drops the task in every rangeMode, including 5.
                if (diffDays > 5370) continue;
            } else if (taskCalend.getTimeInMillis() < todayMil) {

                // Example: a task at 14 Mar 08:00 is before todayMil (14 Mar 23:59:59); one step
                // gives 15 Mar 08:00, so diffDays is -1.
                while (taskCalend.getTimeInMillis() < todayMil) {
                    taskCalend.add(Calendar.DAY_OF_MONTH, 1);
                    diffDays--;

                    // éviter boucle infinie
                    if (diffDays < -5370) break;

                }
                if (diffDays < -5370) continue;
            }

            // rangeMode 1 keeps only today (diffDays 0), 2 keeps ±1 day, 3 ±7 days, 4 ±31 days; 5
            // adds no day limit beyond rangeEndMillis.
            if (rangeMode == 1 && diffDays != 0) addTask = false;
            else if (rangeMode == 2 && (diffDays < -1 || diffDays > 1))
                addTask = false;
            else if (rangeMode == 3 && (diffDays < -7 || diffDays > 7))
                addTask = false;
            else if (rangeMode == 4 && (diffDays < -31 || diffDays > 31))
                addTask = false;

            if (addTask == true) {
                // The list item carries the task id, its own time and its reservation id; the
                // adapter loads the rest.
                taskList.add(new TaskItem(task.getId(), task.getValues().getAsLong(context.getString(R.string.task_col_own_time)), task.getValues().getAsLong(context.getString(R.string.task_col_rsv_id))));
            }
        }

        // The adapter receives the current filters as well as the list.
        adapter = new TaskListAdapter(ToDoTasksActivity.this, database, taskList, taskFilter, rangeMode, includeCompleted);

        // Posted runnables run in order on the main thread: the new adapter is attached, then the
        // loading overlay that reloadTasks showed is hidden.
        handler.post(new Runnable() {
            @Override
            public void run() {
                recyclerView.setAdapter(adapter);
            }
        });

        handler.post(new Runnable() {
            @Override
            public void run() {
                ((RelativeLayout) context.findViewById(R.id.loadingLayout)).setVisibility(View.GONE);
            }
        });

    }

    // small listeners callbacks interface

    final Handler.Callback callback = new Handler.Callback() {

        @Override
        public boolean handleMessage(Message ms) {

            // arg1 holds the view id of the chosen menu entry. The entries that open submenus pass
            // this same callback, so choices made in a submenu come back here.
            switch (ms.arg1) {
                case R.id.addEventToCal:
                    // Calendar export needs a storage folder. Without access, the user is asked to
                    // choose one; the result is handled in onActivityResult under
                    // StorageAccess.REQUEST_FOLDER, which then launches the export.
                    StorageAccess storageAccess = new StorageAccess();
                    if (!storageAccess.hasAccess(context))
                        storageAccess.chooseFolder(context);
                    else
                        ReservationLauncher.launch(taskFilter, rangeMode, includeCompleted, rangeEndMillis, context, database);
                    break;
                case R.id.dispInSYSCal:
                    // Request 23037 sets skipReload on return whatever the result, so the list is
                    // not reloaded.
                    Intent intent = new Intent(ToDoTasksActivity.this.context, ActTimeLineRsv.class);
                    intent.putExtra("md", taskFilter);
                    ToDoTasksActivity.this.startActivityForResult(intent, 23037);
                    break;
                case R.id.displayMenuButton:
                    // The submenu offers two choices: show or hide completed tasks.
                    ActionMenuBinder.show(ToDoTasksActivity.this.context, callback, R.layout.popup_tdl_completed,
                            new int[]{R.id.typeCompleted, R.id.typeUncompleted}, ToDoTasksActivity.this.context.getString(R.string.tdl_menu_show), Gravity.CENTER, findViewById(R.id.headerMenuBut));
                    break;
                case R.id.typePeriod:
                    ActionMenuBinder.show(ToDoTasksActivity.this.context, callback, R.layout.popup_tdl_period,
                            new int[]{R.id.period_day, R.id.period_week, R.id.period_month, R.id.period_year, R.id.period_all}, ToDoTasksActivity.this.context.getString(R.string.tdl_menu_period), Gravity.CENTER, findViewById(R.id.headerMenuBut));
                    break;
                case R.id.typeFilter:
                    ActionMenuBinder.show(ToDoTasksActivity.this.context, callback, R.layout.popup_tdl_filter,
                            new int[]{R.id.typeDate, R.id.typeTime, R.id.typeAll}, ToDoTasksActivity.this.context.getString(R.string.tdl_menu_show), Gravity.CENTER, findViewById(R.id.headerMenuBut));
                    break;
                // Each setting change goes through reloadTasks, which also persists it and updates
                // the header icons.
                case R.id.period_all:
                    rangeMode = 5;
                    reloadTasks();
                    break;
                case R.id.period_year:
                    rangeMode = 4;
                    reloadTasks();
                    break;
                case R.id.period_month:
                    rangeMode = 3;
                    reloadTasks();
                    break;
                case R.id.period_week:
                    rangeMode = 2;
                    reloadTasks();
                    break;
                case R.id.period_day:
                    rangeMode = 1;
                    reloadTasks();
                    break;
                case R.id.typeAll:
                    taskFilter = 3;
                    reloadTasks();
                    break;
                case R.id.typeTime:
                    taskFilter = 1;
                    reloadTasks();
                    break;
                case R.id.typeDate:
                    taskFilter = 2;
                    reloadTasks();
                    break;
                case R.id.typeCompleted:
                    includeCompleted = 1;
                    reloadTasks();
                    break;
                case R.id.typeUncompleted:
                    includeCompleted = 0;
                    reloadTasks();
                    break;
            }

            return true;
        }
    };

    /**
     * Returns "" for an unknown rangeMode. An unknown taskFilter leaves only the period text
     * followed by a space. Example: rangeMode 3 with taskFilter 3 gives the 7-day text, a space,
     * then the linked text, " + " and the own text.
     */
    public static String buildPeriodLabel(int taskFilter, int rangeMode, int includeCompleted, Activity context) {
        String str = "";

        if (rangeMode == 1)
            str = context.getString(R.string.tdl_period_today);
        else if (rangeMode == 2)
            str = context.getString(R.string.tdl_period_1d);
        else if (rangeMode == 3)
            str = context.getString(R.string.tdl_period_7d);
        else if (rangeMode == 4)
            str = context.getString(R.string.tdl_period_31d);
        else if (rangeMode == 5)
            str = context.getString(R.string.tdl_period_all);
        else
            return "";
        str += " ";

        if (taskFilter == 1)
            str += context.getString(R.string.tdl_filter_linked);
        else if (taskFilter == 2)
            str += context.getString(R.string.tdl_filter_own);
        else if (taskFilter == 3)
            str += context.getString(R.string.tdl_filter_linked) + " + " + context.getString(R.string.tdl_filter_own);

        return str;
    }

    /**
     * Builds epoch milliseconds in the default time zone from the reservation's date columns, with
     * seconds set to 0 and the current millisecond fraction kept. The month column goes straight
     * into the zero-based Calendar.MONTH. Returns -1 when no reservation is found.
     */
    public static long getTaskTimeMillis(long reservationId, Activity context, AppDatabaseHelper database) {
        // renvoie l'heure d'une tâche
        ContentValues reservation = ReservationRepository.getReservation(reservationId, context, database);
        if (reservation == null) {
            return -1;
        }

        Calendar ca = Calendar.getInstance();
        ca.set(Calendar.YEAR, reservation.getAsInteger(context.getString(R.string.rsv_col_year)));
        ca.set(Calendar.MONTH, reservation.getAsInteger(context.getString(R.string.rsv_col_month)));
        ca.set(Calendar.DAY_OF_MONTH, reservation.getAsInteger(context.getString(R.string.rsv_col_day)));
        ca.set(Calendar.HOUR_OF_DAY, reservation.getAsInteger(context.getString(R.string.rsv_col_hour)));
        ca.set(Calendar.MINUTE, reservation.getAsInteger(context.getString(R.string.rsv_col_minute)));
        ca.set(Calendar.SECOND, 0);
        return ca.getTimeInMillis();
    }

    /**
     * onPreExecute and onPostExecute do nothing; all view changes are posted through the
     * activity's handler instead.
     */
    class LoadTasksTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected void onPreExecute() {}

        @Override
        protected Integer doInBackground(Void... unused) {

            // Sync runs first so that newly created or moved linked tasks appear in the list built
            // next.
            ToDoTasksActivity.this.syncTaskEvents();
            ToDoTasksActivity.this.refreshTaskList();

            return 1;
        }

        @Override
        protected void onPostExecute(Integer stat) {
        }

        public LoadTasksTask() {}
    }

    /**
     * computeRangeEnd must run before the background work, because refreshTaskList reads
     * rangeEndMillis. saveAndRefreshViews touches views directly, so it runs here rather than in
     * the task.
     */
    private void reloadTasks() {

        computeRangeEnd();

        saveAndRefreshViews();

        // show loading progress
        handler.post(new Runnable() {
            @Override
            public void run() {
                ((RelativeLayout) context.findViewById(R.id.loadingLayout)).setVisibility(View.VISIBLE);
            }
        });

        // reload list in background
        LoadTasksTask thread = new LoadTasksTask();
        thread.execute();
    }

    /**
     * Brackets the work with EventStore.beginSync and endSync. For each reservation in range, it
     * updates the linked task or creates one, using a map from reservation id to the existing
     * task's id and time.
     */
    private void syncTaskEvents() {
        // crée ou met à jour les tâches liées aux réservations proches avec la date de celles-ci

        long timeb = System.currentTimeMillis();

        ContentValues values = new ContentValues();

        ArrayList<PersonRecord> reservationsList = null;

        // 2851200000 ms is 33 days (33 × 86400000), so reservations from 33 days back to 33 days
        // ahead are synced.
        reservationsList = ReservationRepository.getInRange(context, database, System.currentTimeMillis() - 2851200000L, System.currentTimeMillis() + 2851200000L);

        // Returning here happens before beginSync, so no endSync is needed on this path.
        if (reservationsList == null) return;

        // Base calendar whose date and time fields are overwritten for each reservation; the
        // millisecond field keeps its current value.
        Calendar reservationTime = Calendar.getInstance();
        reservationTime.set(Calendar.SECOND, 0);
        reservationTime.set(Calendar.SECOND, 1);
        reservationTime.set(Calendar.MINUTE, 0);
        reservationTime.set(Calendar.HOUR_OF_DAY, 0);

        long reservationMillis, reservationMinute, eventMinute;

        EventStore.beginSync(context, database);

        HashMap<Long, long[]> eventsMap = EventStore.getReservationEventMap(context, database);

        for (PersonRecord reservation : reservationsList) {

            values.clear();
            reservationTime.set(Calendar.YEAR, reservation.getValues().getAsInteger(context.getString(R.string.rsv_col_year)));
            reservationTime.set(Calendar.MONTH, reservation.getValues().getAsInteger(context.getString(R.string.rsv_col_month)));
            reservationTime.set(Calendar.DAY_OF_MONTH, reservation.getValues().getAsInteger(context.getString(R.string.rsv_col_day)));
            reservationTime.set(Calendar.HOUR_OF_DAY, reservation.getValues().getAsInteger(context.getString(R.string.rsv_col_hour)));
            reservationTime.set(Calendar.MINUTE, reservation.getValues().getAsInteger(context.getString(R.string.rsv_col_minute)));
            reservationTime.set(Calendar.SECOND, 0);

            long reservationId = reservation.getId();

            // From the use below: index 0 is the linked task id and index 1 its stored time in
            // milliseconds.
            long[] eventSyncData = eventsMap.get(reservationId);
            long eventDataId;

            // A missing entry gets -1 placeholders, which sends the reservation to the insert
            // branch below.
            if (eventSyncData == null) {
                eventDataId = -1;
                eventSyncData = new long[2];
                eventSyncData[0] = -1;
                eventSyncData[1] = -1;
            } else {
                eventDataId = eventSyncData[0];
            }

            // modifie la tâche liée si elle existe sinon la crée
            if (eventDataId != -1) {
                // Times are compared by whole minutes. Example: a reservation at 10:00 and a
                // stored time of 10:00:30 give the same minute, so the done flag is kept.
                reservationMillis = reservationTime.getTimeInMillis();
                eventMinute = eventSyncData[1];

                reservationMinute = reservationMillis / 60000;
                eventMinute = eventMinute / 60000;

                // When the reservation has moved, the task_col_done flag is reset to 0 so the task is
                // no longer filtered out as completed.
                if (reservationMinute != eventMinute) {
                    values.put(context.getString(R.string.task_col_done), 0);
                }
                // The type and time are written on every update, even when the minute did not
                // change.
                values.put(context.getString(R.string.task_col_type), 9);
                values.put(context.getString(R.string.task_col_time), reservationTime.getTimeInMillis());

                EventStore.update(eventDataId, values, context, database);
            }

            // This runs after the update block, so only reservations with no linked task reach the
            // insert.
            if (eventDataId == -1) {
                values.clear();

                values.put(context.getString(R.string.task_col_time), reservationTime.getTimeInMillis());
                // New tasks start with task_col_ref at -1 and carry the reservation id in
                // task_col_rsv_id. That makes them "linked" for taskFilter 1.
                values.put(context.getString(R.string.task_col_ref), -1);

                values.put(context.getString(R.string.task_col_rsv_id), reservationId);
                values.put(context.getString(R.string.task_col_type), 9);
                EventStore.insert(values, context, database);
            }
        }

        long dt = System.currentTimeMillis();

        // Closes the sync bracket opened by beginSync above.
        EventStore.endSync(context, database);

    }

    /**
     * Persists the three filters, then updates the completed, filter and range icons to match
     * them.
     */
    private void saveAndRefreshViews() {
        // mémorisation des réglages de l'affichage
        try {
            SharedPreferences prefs = getSharedPreferences(prefsName, Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            editor.putInt(keyFilter, taskFilter);
            editor.putInt(keyRange, rangeMode);
            editor.putInt(keyIncludeCompleted, includeCompleted);
            // commit writes synchronously on the calling thread; any failure is swallowed and the
            // icons are still updated.
            editor.commit();
        } catch (Exception ex) {
        }

        // include completed tasks button
        if (includeCompleted == 0)
            ((ImageView) findViewById(R.id.completedBut)).setImageResource(R.drawable.ic_tdl_completed_hidden);
        else
            ((ImageView) findViewById(R.id.completedBut)).setImageResource(R.drawable.ic_tdl_completed_shown);

        // filter type buttons
        if (taskFilter == 2) {
            // taskFilter 2 shows only the date button, 1 only the time button, 3 both; any other
            // value hides both.
            findViewById(R.id.timeBut).setVisibility(View.GONE);
            findViewById(R.id.dateBut).setVisibility(View.VISIBLE);
        } else if (taskFilter == 1) {
            findViewById(R.id.timeBut).setVisibility(View.VISIBLE);
            findViewById(R.id.dateBut).setVisibility(View.GONE);
        } else if (taskFilter == 3) {
            findViewById(R.id.timeBut).setVisibility(View.VISIBLE);
            findViewById(R.id.dateBut).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.timeBut).setVisibility(View.GONE);
            findViewById(R.id.dateBut).setVisibility(View.GONE);
        }

        // range buttons
        if (rangeMode == 1) {
            ((ImageView) findViewById(R.id.typeButton)).setImageResource(R.drawable.ic_tdl_today);
        } else if (rangeMode == 2) {
            ((ImageView) findViewById(R.id.typeButton)).setImageResource(ThemeUtils.getThemeResource(context, R.attr.todoRangeDayIcon));
        } else if (rangeMode == 3) {
            ((ImageView) findViewById(R.id.typeButton)).setImageResource(ThemeUtils.getThemeResource(context, R.attr.todoRangeWeekIcon));
        } else if (rangeMode == 4) {
            ((ImageView) findViewById(R.id.typeButton)).setImageResource(ThemeUtils.getThemeResource(context, R.attr.todoRangeMonthIcon));
        } else if (rangeMode == 5) {
            ((ImageView) findViewById(R.id.typeButton)).setImageResource(ThemeUtils.getThemeResource(context, R.attr.todoRangeAllIcon));
        }

    }

    /**
     * Starts from today at 23:58:00 and adds the offset for rangeMode. Example: mode 3 on 15 Mar
     * gives 22 Mar 23:58:00, and mode 5 gives ten years ahead. An unknown mode returns early and
     * keeps the previous rangeEndMillis.
     */
    private void computeRangeEnd() {

        Calendar maxCalend = Calendar.getInstance();
        maxCalend.set(Calendar.SECOND, 0);
        maxCalend.set(Calendar.MINUTE, 58);
        maxCalend.set(Calendar.HOUR_OF_DAY, 23);

        if (rangeMode == 1) {

        } else if (rangeMode == 2) {
            maxCalend.add(Calendar.DATE, 1);
        } else if (rangeMode == 3) {
            maxCalend.add(Calendar.DATE, 7);
        } else if (rangeMode == 4) {
            // This adds one calendar month, so the length depends on the current month.
            maxCalend.add(Calendar.MONTH, 1);
        } else if (rangeMode == 5) {
            maxCalend.add(Calendar.YEAR, 10);
        } else {
            // Error
            return;
        }

        rangeEndMillis = maxCalend.getTimeInMillis();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Runs before onResume. A non-OK result for any request except 23037 sets skipReload. With
        // RESULT_OK, 23042 and 23047 clear it so onResume reloads, and other codes leave it
        // unchanged.
        if (resultCode != Activity.RESULT_OK && requestCode != 23037)
            ToDoTasksActivity.skipReload = true;
        else {

            if (requestCode == StorageAccess.REQUEST_FOLDER) {
                StorageAccess storageAccess = new StorageAccess();
                // Saves the chosen folder, and launches the export only if access is confirmed
                // afterwards.
                storageAccess.saveFolder(context, intent);
                if (storageAccess.hasAccess(getApplicationContext())) {
                    // Settings are reloaded before the export, which then runs with the current
                    // filters and range end.
                    SettingsManager.loadValues(getApplicationContext());
                    ReservationLauncher.launch(taskFilter, rangeMode, includeCompleted, rangeEndMillis, context, database);
                }
            } else if (requestCode == 23037)
                ToDoTasksActivity.skipReload = true;

            else if (requestCode == 23047 || requestCode == 23042)
                ToDoTasksActivity.skipReload = false;

        }

    }

}
