/*
 * A CheckBox that holds a row id in a public, mutable field set by its constructor.
 */
package widgets;

import android.content.Context;
import android.widget.CheckBox;

/**
 * A check box that carries the id of the person in its row; -1 marks a box bound to no person
 * (a select-all box).
 */
public class PersonCheckBox extends CheckBox {

    public long id;

    public PersonCheckBox(Context context, long id) {
        super(context);
        this.id = id;
    }
}
