/*
 * Applies the green layout style and the button caption style, then turns each tap into an
 * emission of this button on a PublishSubject, which replays nothing to late subscribers.
 */
package com.elbetec.praxis_app.ui;

import android.content.Context;

import de.monks.libs.layout.v_2;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.PublishSubject;

/**
 * The app's green button; onClick() emits the button at each tap.
 */
public class GreenButton extends v_2 {

    private final PublishSubject<GreenButton> clicks = PublishSubject.create();

    public GreenButton(Context context) {
        super(context);
        getLayout().applyStyles("green");
        applyCaptionStyles("button");
        setOnClickListener(v -> clicks.onNext(this));
    }

    public Observable<GreenButton> onClick() {
        return clicks;
    }
}
