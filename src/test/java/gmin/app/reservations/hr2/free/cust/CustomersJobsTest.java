/*
 * Drives the customer list screen end to end under Robolectric. Each test starts from one servant
 * and one customer seeded in setUp, builds CustomersActivity, taps rows and popup entries, and
 * checks the intents the list starts and the rows it then shows. Child screens such as the
 * customer editor and the contacts picker are run on their own with open(...), and their result
 * intents are handed back to the list with receiveResult, the way the platform would deliver them.
 * Seeding, popup lookup and row flattening come from TestSupport and CustomersTestSupport.
 */
package gmin.app.reservations.hr2.free.cust;

import static gmin.app.reservations.hr2.free.TestSupport.*;
import static gmin.app.reservations.hr2.free.cust.CustomersTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.db.ColorMap;
import app.db.DateFormatter;
import app.db.SettingsManager;
import contacts.PhoneContactsProvider;
import gmin.app.reservations.hr2.free.CreateUserActivity;
import gmin.app.reservations.hr2.free.CustomersActivity;
import gmin.app.reservations.hr2.free.PhoneContactsListAct;
import gmin.app.reservations.hr2.free.R;
import gmin.app.reservations.hr2.free.srch2.SearchRsv_v2;
import gmin.app.reservations.hr2.free.timeline.ActTimeLine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;

/** The customer list's jobs, through the screens. */
@RunWith(RobolectricTestRunner.class)
public class CustomersJobsTest {

    /**
     * Database ids of the servant and customer seeded before each test, compared later against the
     * ids carried in started and returned intents.
     */
    private long eva, ann;

    @Before
    public void setUp() {
        // The third argument is the servant's colour number; the swatch check below expects
        // ColorMap.getColor(a, 3) for a customer assigned to this servant.
        eva = servant("Eva", "", 3);
        // Seeded first and linked to the servant, this customer is row 0 of the list in every test
        // below.
        ann = customer("Ann", "Lee", "0911111111", "ann@mail.test", eva);
    }

    /**
     * setup() takes the activity through create, start and resume, so its list is filled and laid
     * out before the test taps it.
     */
    private ActivityController<CustomersActivity> list(Intent intent) {
        return Robolectric.buildActivity(CustomersActivity.class, intent).setup();
    }

    /** Runs the customer editor the list started, with the given field texts (null: unchanged). */
    private Intent editCustomer(Intent start, String first, String last, String mobile, boolean pickServant) {
        // The editor is opened with the exact intent the list started, so its "user_db_id" extra
        // (-1 for a new customer, an id for an edit) reaches it as in the app.
        CreateUserActivity editor = open(CreateUserActivity.class, start);
        // The two arrays are parallel: index i pairs a field id with its text, and a null text
        // leaves the loaded value, as the edit step below does for both names.
        int[] ids = {R.id.cu_first_name, R.id.cu_last_name, R.id.cu_mobile};
        String[] texts = {first, last, mobile};
        for (int i = 0; i < ids.length; i++)
            if (texts[i] != null)
                ((EditText) editor.findViewById(ids[i])).setText(texts[i]);
        // Opens the servant chooser and taps its first row; with only the one seeded servant, that
        // gives the new customer colour 3.
        if (pickServant) {
            editor.findViewById(R.id.cu_servant).performClick();
            click(((ViewGroup) popup(R.id.servant_list)).getChildAt(0));
        }
        // Saving must set RESULT_OK; the result intent returned here is what the caller feeds back
        // into the list.
        editor.findViewById(R.id.cu_save).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        return shadowOf(editor).getResultIntent();
    }

    @Test
    public void addEditAndFindCustomers() {
        // A plain intent without the "ppm" extra opens the list in its normal, non-pick mode.
        CustomersActivity a = list(new Intent()).get();
        // In normal mode this view starts the editor for a new customer, for result.
        a.findViewById(R.id.include_verified_calendar_califonia_rural).performClick();
        ShadowActivity.IntentForResult add = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(CreateUserActivity.class.getName(), add.intent.getComponent().getClassName());
        // -1 under "user_db_id" is how the list asks for a new customer rather than an edit.
        assertEquals(-1, add.intent.getExtras().get("user_db_id"));
        Intent added = editCustomer(add.intent, "Carl", "Moss", "0933333333", true);
        long carl = added.getLongExtra("user_db_id", -1);
        // Handing the editor's result to the list is what makes it reload and show the new row.
        shadowOf(a).receiveResult(add.intent, Activity.RESULT_OK, added);

        // Each row's swatch yields an empty text, so text() gives only the label "first last  /
        // mobile", with two spaces on each side of the slash.
        assertEquals(Arrays.asList("Ann Lee  /  0911111111", "Carl Moss  /  0933333333"), rows(a, R.id.list_users));
        // Child 0 of row 1, the new customer's row, is the colour swatch.
        View swatch = ((ViewGroup) ((ViewGroup) a.findViewById(R.id.list_users)).getChildAt(1)).getChildAt(0);
        // getCreatedFromResId gives the drawable resource the background came from; it must be the
        // colour of the servant picked in the editor.
        assertEquals(ColorMap.getColor(a, 3), shadowOf(swatch.getBackground()).getCreatedFromResId());

        ((ViewGroup) a.findViewById(R.id.list_users)).getChildAt(1).performClick();
        // A row tap opens a popup; its modify entry starts the editor for that row's customer.
        popup(R.id.itemmenu_user_mod).performClick();
        ShadowActivity.IntentForResult edit = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(carl, edit.intent.getLongExtra("user_db_id", -1));
        // Only the mobile number changes; both names keep their loaded values and no servant is
        // picked.
        Intent edited = editCustomer(edit.intent, null, null, "0944444444", false);
        // The editor hands back the same id it was given, so the list updates the customer instead
        // of adding one.
        assertEquals(carl, edited.getLongExtra("user_db_id", -1));
        shadowOf(a).receiveResult(edit.intent, Activity.RESULT_OK, edited);
        // Still two customer rows in the table: the edit did not insert a copy.
        assertEquals(2, count(R.string.tbl_customers));

        ((TextView) a.findViewById(R.id.searchrsv_value)).setText("mOSS");
        assertEquals(Collections.singletonList("Carl Moss  /  0944444444"), rows(a, R.id.list_users));
        ((TextView) a.findViewById(R.id.searchrsv_value)).setText("0911");
        assertEquals(Collections.singletonList("Ann Lee  /  0911111111"), rows(a, R.id.list_users));
    }

    @Test
    public void pickModeReturnsTheTappedCustomer() {
        // Seeded after the first customer, this one is row 1 of the list.
        long bob = customer("Bob", "Ray", "0922222222", "", eva);
        // With "ppm" set the list is in pick mode, which hides sep_btm, the view that starts the
        // contacts import in normal mode.
        CustomersActivity a = list(new Intent().putExtra("ppm", true)).get();
        assertEquals(View.GONE, a.findViewById(R.id.sep_btm).getVisibility());
        ((ViewGroup) a.findViewById(R.id.list_users)).getChildAt(1).performClick();
        // In pick mode a row tap returns RESULT_OK with the customer's id under "pid" and
        // finishes, instead of opening the row menu.
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(bob, shadowOf(a).getResultIntent().getLongExtra("pid", -1));
        assertTrue(a.isFinishing());
    }

    /**
     * Registers a fake activity for the action and URI scheme, so package manager lookups for the
     * dial and sms intents in the menu test find one.
     */
    private static void resolves(String action, String uri) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "phone.app";
        info.activityInfo.name = "phone.app.Main";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(action, Uri.parse(uri)), info);
    }

    /**
     * Taps row 0, the seeded customer, chooses the given popup entry and pops the next plainly
     * started activity.
     */
    private Intent menuItem(Activity a, int id) {
        ((ViewGroup) a.findViewById(R.id.list_users)).getChildAt(0).performClick();
        popup(id).performClick();
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void rowMenuMailsTextsCallsAndOpensTimelineAndReservations() {
        resolves(Intent.ACTION_DIAL, "tel:");
        resolves(Intent.ACTION_SENDTO, "smsto:");
        // Sets the message template; [DATE] and [TIME] are filled from the customer's upcoming
        // reservation, as the expected text below shows.
        SettingsManager.setSettingValue(RuntimeEnvironment.getApplication(),
                s(R.string.help_settings_item_essage_sample), "See you [DATE] at [TIME]");
        // The reservation two days ahead at 10:00 supplies the date and time that fill the
        // template.
        Calendar at = daysFromNow(2, 10, 0);
        // Customers are passed as a string of ids, the same form that takes "id,id" for several
        // customers in the search tests.
        reservation(at, "Cut", "", eva, "" + ann);
        CustomersActivity a = list(new Intent()).get();
        // The expected text is built with the app's own formatters, so it matches in any locale.
        String text = "See you " + DateFormatter.formatDate(a, at) + " at " + DateFormatter.formatTime(a, 10, 0);

        ((ViewGroup) a.findViewById(R.id.list_users)).getChildAt(0).performClick();
        popup(R.id.itemmenu_user_tml).performClick();
        ShadowActivity.IntentForResult timeline = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(ActTimeLine.class.getName(), timeline.intent.getComponent().getClassName());
        assertEquals(ann, timeline.intent.getLongExtra("pi", -1));
        // The timeline is started for result, with this request code.
        assertEquals(19492, timeline.requestCode);
        // The timeline intent also sits in the started queue; clearing it makes menuItem's
        // getNextStartedActivity return the mail intent and not the timeline.
        shadowOf(a).clearNextStartedActivities();

        // The mail entry starts a wrapping intent whose EXTRA_INTENT holds the actual send intent.
        Intent mail = menuItem(a, R.id.itemmenu_user_callemail_b1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertEquals("ann@mail.test", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(text, mail.getStringExtra(Intent.EXTRA_TEXT));
        // This entry yields an smsto intent to the mobile number, with the filled template under
        // "sms_body".
        Intent sms = menuItem(a, R.id.itemmenu_user_callvoice_b1);
        assertEquals("smsto:0911111111", sms.getDataString());
        assertEquals(text, sms.getStringExtra("sms_body"));
        assertEquals("tel:0911111111", menuItem(a, R.id.itemmenu_user_callphone_b1).getDataString());
        // The reservations entry opens SearchRsv_v2 with the customer's id under "cid", the extra
        // SearchJobsTest uses for a customer search.
        Intent search = menuItem(a, R.id.itemmenu_user_show_reservations);
        assertEquals(SearchRsv_v2.class.getName(), search.getComponent().getClassName());
        assertEquals(ann, search.getLongExtra("cid", -1));
    }

    @Test
    public void importsTheChosenPhoneContacts() {
        // Registers the test provider under the contacts authority so the app's contact queries
        // reach it; its entries are static, so clear() drops any left by an earlier test.
        Robolectric.buildContentProvider(PhoneContactsProvider.class).create(ContactsContract.AUTHORITY);
        PhoneContactsProvider.clear();
        PhoneContactsProvider.add("Dora", "Kent", "0955555555", "dora@mail.test");
        PhoneContactsProvider.add("Ed", "Fox", "0966666666", "ed@mail.test");
        // The import reads contacts, so the permission is granted before the list is built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        ActivityController<CustomersActivity> c = list(new Intent());
        // In normal mode sep_btm starts the phone contacts picker.
        c.get().findViewById(R.id.sep_btm).performClick();
        Intent start = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(PhoneContactsListAct.class.getName(), start.getComponent().getClassName());

        PhoneContactsListAct contacts = open(PhoneContactsListAct.class, start);
        LinearLayout boxes = (LinearLayout) contacts.findViewById(R.id.pcl_list);
        // One check box per provider entry, in the order they were added.
        assertEquals(2, boxes.getChildCount());
        ((CheckBox) boxes.getChildAt(0)).setChecked(true);
        contacts.findViewById(R.id.pcl_import).performClick();
        // Importing finishes the picker screen.
        assertTrue(contacts.isFinishing());

        // A pause and resume makes the list reload, which is what brings the imported customer
        // into view.
        c.pause().resume();
        // The unchecked contact is absent, and the new row sorts in after the seeded customer.
        assertEquals(Arrays.asList("Ann Lee  /  0911111111", "Dora Kent  /  0955555555"), rows(c.get(), R.id.list_users));
    }
}
