/*
 * A Button whose selection, lock and hour/minute live in public fields that other code reads and
 * sets; the class adds no behaviour around them.
 */
package ui;

import android.content.Context;
import android.widget.Button;

/**
 * A time button of the main grid: a row label in the time column, or a free slot in the strip of
 * free places. selected marks the one highlighted; a locked slot opens no popup.
 */
public class SelectableButton extends Button {

    public boolean selected = false;
    public boolean locked = false;
    public int hour;
    public int minute;

    public SelectableButton(Context context) {
        super(context);
    }
}
