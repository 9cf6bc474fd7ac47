/*
 * Round-trips the timeline and services tables through their backup stores: rows are inserted,
 * exported as lines, the table is emptied, each line is parsed back into its key and fields and
 * re-inserted, and the re-read row must equal the one read before deletion. Each test ends with a
 * deleteById check, and the shared helper is closed after every test.
 */
package app.db;

import static gmin.app.reservations.hr2.free.TestSupport.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import gmin.app.reservations.hr2.free.R;

/** ItemStore (timeline) and RecordStore (services) export, import and delete. */
@RunWith(RobolectricTestRunner.class)
public class BackupStoresTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private final AppDatabaseHelper helper = new AppDatabaseHelper(ctx);
    /**
     * Mixes angle-bracket tags, an ampersand, a percent sign and a line break, so the equality
     * checks after re-import prove the export carries such text unchanged.
     */
    private static final String TRICKY = "<f1>a</f0> & 100% \n</r> ok";

    @After
    public void close() {
        helper.close();
    }

    /** Splits one exported line the way a restore reads it: key, then "<fk>value" per field. */
    private void importLine(String line, boolean items) {
        String open = ctx.getString(R.string.bkp_rec_open), close = ctx.getString(R.string.bkp_close);
        String fieldOpen = ctx.getString(R.string.bkp_field_open);
        // Everything after the record-open marker; the key is the text up to the first close
        // marker, so it must be a plain number for parseLong.
        String rec = line.substring(line.indexOf(open) + open.length());
        long key = Long.parseLong(rec.substring(0, rec.indexOf(close)));
        // A field starts with the field-open marker, one digit and the close marker, and ends at
        // the field-close marker carrying that same digit (backreference \1); the lazy group stops
        // at the first such end.
        Matcher m = Pattern.compile(Pattern.quote(fieldOpen) + "(\\d)" + Pattern.quote(close) + "(.*?)"
                + Pattern.quote(ctx.getString(R.string.bkp_field_close)) + "\\1" + Pattern.quote(close)).matcher(rec);
        List<String> fields = new ArrayList<>();
        while (m.find())
            fields.add(fieldOpen + m.group(1) + close + m.group(2));
        if (items)
            ItemStore.insertParsed(ctx, helper, key, fields.toArray(new String[0]));
        else
            RecordStore.insertParsed(ctx, helper, key, fields.toArray(new String[0]));
    }

    @Test
    public void itemStoreExportsImportsAndDeletesTimelineEntries() {
        long[] ids = new long[3];
        for (int i = 0; i < 3; i++) {
            ContentValues v = new ContentValues();
            // The first two entries belong to person 5 and the third to person 6, with times one
            // millisecond apart.
            v.put(ctx.getString(R.string.tb_tmln_pr_id), i < 2 ? 5L : 6L);
            v.put(ctx.getString(R.string.tb_tmln_dt), 1700000000000L + i);
            v.put(ctx.getString(R.string.tb_tmln_info), TRICKY + i);
            ids[i] = ItemStore.insert(v, ctx, helper);
        }
        // Read before deleting; finding it again by ids[0] after the import shows the exported key
        // restores the same row id.
        ContentValues first = ItemStore.readValues(ids[0], ctx, helper);
        ArrayList lines = ItemStore.listAll(ctx, helper);
        assertEquals(3, lines.size());
        assertTrue(((String) lines.get(0)).startsWith(ctx.getString(R.string.bkp_hdr_open)
                + ctx.getString(R.string.bkp_tag_timeline) + ctx.getString(R.string.bkp_hdr_close)));

        assertTrue(ItemStore.deleteAll(ctx, helper));
        assertEquals(0, count(R.string.tbl_timeline));
        for (Object line : lines)
            importLine((String) line, true);
        assertEquals(3, count(R.string.tbl_timeline));
        assertEquals(first, ItemStore.readValues(ids[0], ctx, helper));

        // deleteById removes the entries of the person it names.
        ItemStore.deleteById(5, ctx, helper);
        assertNull(ItemStore.readValues(ids[1], ctx, helper));
        assertEquals(1, count(R.string.tbl_timeline));
    }

    @Test
    public void recordStoreExportsImportsAndDeletesServices() {
        long[] ids = new long[2];
        for (int i = 0; i < 2; i++) {
            ContentValues v = new ContentValues();
            v.put(ctx.getString(R.string.service_name), TRICKY + i);
            // Duration 45 and 46, enabled 0 and 1, price 12.5 and 13.5, so the two rows differ in
            // every column.
            v.put(ctx.getString(R.string.service_duration_min), 45 + i);
            v.put(ctx.getString(R.string.service_enabled), i);
            v.put(ctx.getString(R.string.service_price), 12.5 + i);
            ids[i] = RecordStore.insert(v, ctx, helper);
        }
        ContentValues second = RecordStore.readValues(ids[1], ctx, helper);
        ArrayList lines = RecordStore.listAll(ctx, helper);
        assertTrue(((String) lines.get(0)).startsWith(ctx.getString(R.string.bkp_hdr_open)
                + ctx.getString(R.string.bkp_tag_services) + ctx.getString(R.string.bkp_hdr_close)));

        assertTrue(RecordStore.deleteAll(ctx, helper));
        assertEquals(0, count(R.string.tbl_services));
        for (Object line : lines)
            importLine((String) line, false);
        assertEquals(2, count(R.string.tbl_services));
        assertEquals(second, RecordStore.readValues(ids[1], ctx, helper));

        // Here the argument is the service's own row id, unlike ItemStore.deleteById, which takes
        // a person id.
        RecordStore.deleteById(ids[0], ctx, helper);
        assertNull(RecordStore.readValues(ids[0], ctx, helper));
        assertEquals(1, count(R.string.tbl_services));
    }
}
