// Stand-in for the maker's layout library label (not served anywhere): a node holding a TextView.
package de.monks.libs.layout;

import android.content.Context;
import android.widget.TextView;

public class w_2 extends t_2 {

    public w_2(Context context) {
        super(new TextView(context));
    }

    public void g(String text) {
        ((TextView) view).setText(text);
    }
}
