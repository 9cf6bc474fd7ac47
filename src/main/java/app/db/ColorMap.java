package app.db;

/**
 * Colour helpers of the servants (groups) table.
 */
public class ColorMap {

    /** Colour indexes: ids[i] is colour i. */
    public static int[] ids = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};
}
