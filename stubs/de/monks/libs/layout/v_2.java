// Stand-in for the maker's layout library button (not served anywhere): a view holding a caption.
package de.monks.libs.layout;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

public class v_2 extends t_2.Box {

    private final TextView caption;
    private t_2 layout;

    public v_2(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        caption = new TextView(context);
        caption.setGravity(Gravity.CENTER);
        addView(caption);
    }

    public void setCaption(String text) {
        setCaption(text, true);
    }

    public void setCaption(String text, boolean upperCase) {
        caption.setText(upperCase ? text.toUpperCase() : text);
    }

    public void applyCaptionStyles(String classes) {
        t_2.style(caption, classes);
    }

    public t_2 getLayout() {
        if (layout == null) layout = new t_2(this);
        return layout;
    }
}
