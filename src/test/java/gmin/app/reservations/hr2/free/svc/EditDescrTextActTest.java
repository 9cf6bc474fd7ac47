/*
 * Checks the note text editor in its two modes. With a row id, table name and two column names it
 * loads the title and body from that row. It keeps edits through a stop and restart, and on save
 * writes the trimmed title and the edited body back to the same row. With only a column name and
 * text it stores nothing and hands the column name and edited text back in the result intent.
 * Database rows, screens and clicks all go through the shared TestSupport helpers.
 */
package gmin.app.reservations.hr2.free.svc;

import static gmin.app.reservations.hr2.free.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import gmin.app.reservations.hr2.free.EditDescrTextAct;
import gmin.app.reservations.hr2.free.R;

@RunWith(RobolectricTestRunner.class)
public class EditDescrTextActTest {

    @Test
    public void loadsSavesANoteAndReturnsOk() {
        String titleCol = context().getString(R.string.note_col_title), bodyCol = context().getString(R.string.note_col_txt);
        // The inserted row's id is what the editor gets under "rid", so the later save must update
        // this row rather than add one.
        long id = insert(R.string.text_notes, R.string.note_col_title, "Visit", R.string.note_col_txt, "Bring the forms");

        // "tn" names the table, while "dcn1" and "dcn2" name the title and body columns the editor
        // reads and writes.
        ActivityController<EditDescrTextAct> screen = Robolectric.buildActivity(EditDescrTextAct.class, new Intent(context(), EditDescrTextAct.class)
                .putExtra("tl", "Note").putExtra("rid", id).putExtra("tn", context().getString(R.string.text_notes))
                .putExtra("dcn1", titleCol).putExtra("dcn2", bodyCol)).setup();
        EditDescrTextAct a = screen.get();
        assertEquals("Note", ((TextView) a.findViewById(R.id.textViewTitle)).getText().toString());
        EditText title = a.findViewById(R.id.edit_text_title), body = a.findViewById(R.id.edit_text_body);
        assertEquals("Visit", title.getText().toString());
        assertEquals("Bring the forms", body.getText().toString());

        // The trailing space is deliberate: the stored title checked below has no trailing space,
        // so saving trims it.
        title.setText("Second visit ");
        screen.pause().stop().restart().start().resume(); // leaving the app and coming back keeps the edit
        // The expected body below shows what this button does despite its name. It adds a newline,
        // six dashes and a newline to the end of the body, and "Sign" is appended after them.
        click(a, R.id.button_add_separator_title);
        body.append("Sign");
        click(a, R.id.button_save);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        ContentValues note = row(R.string.text_notes, "_id", id);
        assertEquals("Second visit", note.getAsString(titleCol));
        assertEquals("Bring the forms\n------\nSign", note.getAsString(bodyCol));

        // without a stored row (the appointment screen's fields) the text comes back under its column
        String descr = context().getString(R.string.key_description);
        // This intent has no "rid" or "tn", so there is no row to load and the starting body is
        // the "t" text.
        a = open(EditDescrTextAct.class, new Intent(context(), EditDescrTextAct.class)
                .putExtra("dcn2", descr).putExtra("t", "old notes"));
        ((EditText) a.findViewById(R.id.edit_text_body)).append(" and more");
        click(a, R.id.button_save);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // The result echoes the "dcn2" column name under "dcn", so the caller can tell which field
        // the returned "t" text belongs to.
        assertEquals(descr, shadowOf(a).getResultIntent().getStringExtra("dcn"));
        assertEquals("old notes and more", shadowOf(a).getResultIntent().getStringExtra("t"));
    }
}
