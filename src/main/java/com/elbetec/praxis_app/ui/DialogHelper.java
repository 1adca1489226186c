package com.elbetec.praxis_app.ui;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.PublishSubject;

/**
 * Shows a dialog at once; its observable emits true for the ok button and false for the cancel
 * button (shown only when given).
 */
public class DialogHelper {

    private final PublishSubject<Boolean> answers = PublishSubject.create();
    private final AlertDialog dialog;

    public DialogHelper(Activity activity, String title, String text, String ok, String cancel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(text)
                .setCancelable(false)
                .setPositiveButton(ok, (d, which) -> answers.onNext(true));
        if (cancel != null) builder.setNegativeButton(cancel, (d, which) -> answers.onNext(false));
        dialog = builder.show();
    }

    public Observable<Boolean> getObservable() {
        return answers;
    }

    public void close() {
        dialog.dismiss();
    }
}
