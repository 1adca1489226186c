package com.elbetec.praxis_app.ui;

import android.content.Context;
import android.widget.ScrollView;

import de.monks.libs.layout.t_2;

/**
 * A scrolling node filling the free height, with one panel for the content.
 */
public class ScrollViewWithPanel extends t_2 {

    public final t_2 panel;

    public ScrollViewWithPanel(Context context) {
        super(new ScrollView(context));
        setFlex(1);
        panel = new t_2(context);
        appendChild(panel);
    }
}
