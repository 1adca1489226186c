/*
 * Builds a toolbar with a fixed background colour, a white title and a white back arrow taken from
 * the AppCompat resources; the arrow calls the activity's onBackPressed, and extra views can be
 * pinned to the end edge.
 */
package com.elbetec.praxis_app.ui;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.R;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

/**
 * The toolbar of the app's screens: title, up button and buttons on the right.
 */
public class YToolbar extends Toolbar {

    private final Drawable upIcon;

    public YToolbar(Activity activity) {
        super(activity);
        setBackgroundColor(Color.rgb(0, 121, 107));
        setTitleTextColor(Color.WHITE);
        // mutate() gives this toolbar its own drawable state, so tinting it white does not alter
        // the shared cached icon.
        upIcon = ContextCompat.getDrawable(activity, R.drawable.abc_ic_ab_back_material).mutate();
        upIcon.setTint(Color.WHITE);
        setNavigationOnClickListener(v -> activity.onBackPressed());
        setDisplayHomeAsUpEnabled(true);
    }

    public void addRightButton(View button) {
        Toolbar.LayoutParams params = new Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.END;
        addView(button, params);
    }

    public void setDisplayHomeAsUpEnabled(boolean enabled) {
        // Null removes the navigation icon and so hides the up button; the click listener stays
        // set.
        setNavigationIcon(enabled ? upIcon : null);
    }
}
