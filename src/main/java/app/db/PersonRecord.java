/*
 * Pairs a table row's id with its column values so list queries can return both together; the two
 * are fixed at construction and handed back exactly as given.
 */
package app.db;

import android.content.ContentValues;

/** One table row: its id and its column values. */
public class PersonRecord {

    private final long id;
    private final ContentValues values;

    public PersonRecord(long id, ContentValues values) {
        this.id = id;
        this.values = values;
    }

    public long getId() {
        return id;
    }

    public ContentValues getValues() {
        return values;
    }
}
