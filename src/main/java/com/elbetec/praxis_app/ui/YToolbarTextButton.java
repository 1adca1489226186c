/*
 * Creates a centred white text view for the toolbar's end slot, with horizontal padding from
 * b_2.c(12) on each side and none vertically, so its height comes from the toolbar's layout
 * params.
 */
package com.elbetec.praxis_app.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A text button on the right of the toolbar.
 */
public class YToolbarTextButton extends AppCompatTextView {

    public YToolbarTextButton(Context context) {
        super(context);
        setTextColor(Color.WHITE);
        setGravity(Gravity.CENTER);
        int padding = de.monks.libs.layout.b_2.c(12);
        setPadding(padding, 0, padding, 0);
    }

    public void setCaption(String caption) {
        setText(caption);
    }
}
