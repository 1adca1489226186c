package com.elbetec.praxis_app.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * The toolbar of the app's screens: title, up button and buttons on the right.
 */
public class YToolbar extends Toolbar {

    private final AppCompatActivity activity;

    public YToolbar(AppCompatActivity activity) {
        super(activity);
        this.activity = activity;
        setBackgroundColor(Color.rgb(0, 121, 107));
        setTitleTextColor(Color.WHITE);
    }

    public void addRightButton(View button) {
        Toolbar.LayoutParams params = new Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.END;
        addView(button, params);
    }

    public void setDisplayHomeAsUpEnabled(boolean enabled) {
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(enabled);
    }
}
