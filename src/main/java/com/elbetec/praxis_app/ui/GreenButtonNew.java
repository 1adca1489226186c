/*
 * Wraps a TextView in a t_2 node styled by the given style name, and emits this node on each
 * accepted tap. The subscriber owns the unlock: if it never calls setBusy(false), for instance on
 * an error path, the button stays at half alpha and ignores taps.
 */
package com.elbetec.praxis_app.ui;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import de.monks.libs.layout.t_2;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.PublishSubject;

/**
 * A button node that is busy from a tap until setBusy(false): taps while busy are dropped.
 */
public class GreenButtonNew extends t_2 {

    private final PublishSubject<GreenButtonNew> clicks = PublishSubject.create();
    private boolean busy;

    public GreenButtonNew(Context context, String style) {
        super(new TextView(context));
        applyStyles(style);
        view.setOnClickListener(v -> {
            if (!busy) {
                // Busy is set before emitting, so a subscriber that resets it to false
                // synchronously is not overwritten afterwards.
                setBusy(true);
                clicks.onNext(this);
            }
        });
    }

    public void setCaption(String caption) {
        ((TextView) view).setText(caption);
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
        view.setAlpha(busy ? 0.5f : 1f);
    }

    public Observable<GreenButtonNew> onClickWithBusyCheck() {
        return clicks;
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public Context getContext() {
        return view.getContext();
    }
}
