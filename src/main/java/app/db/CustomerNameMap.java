/*
 * A HashMap from customer ids to display names that also holds one selected id, which is -1 until
 * setSelectedId or selectId is called.
 */
package app.db;

import java.util.HashMap;

/** Customer id to display name, plus the id of the name picked from a suggestion list. */
public class CustomerNameMap extends HashMap<Long, String> {

    public long selectedId = -1;

    public void setSelectedId(long id) {
        selectedId = id;
    }

    public void selectId(Long id) { setSelectedId(id); }
}
