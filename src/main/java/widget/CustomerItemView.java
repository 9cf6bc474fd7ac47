/*
 * A TextView that carries its customer's row id in a public field, so handlers can read it back
 * from the clicked view.
 */
package widget;

import android.content.Context;
import android.widget.TextView;

/** A text row that stands for one customer; customerId is that customer's row id. */
public class CustomerItemView extends TextView {

    public long customerId;

    public CustomerItemView(Context context, long customerId) {
        super(context);
        this.customerId = customerId;
    }
}
