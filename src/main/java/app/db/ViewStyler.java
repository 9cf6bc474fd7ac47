/*
 * Adds no members, so every static helper is reached through this name unchanged.
 */
package app.db;

/** The name some screens use for ThemeUtils: the same helpers. */
public class ViewStyler extends ThemeUtils {

    private ViewStyler() {
    }
}
