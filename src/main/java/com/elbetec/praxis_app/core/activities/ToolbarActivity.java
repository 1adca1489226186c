package com.elbetec.praxis_app.core.activities;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.elbetec.praxis_app.core.events.AppMessageEvent;
import com.elbetec.praxis_app.core.services.AppMessageService;
import com.elbetec.praxis_app.ui.YToolbar;
import com.elbetec.praxis_app.utils.Utils;

import de.monks.libs.layout.t_2;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

/**
 * Base of the app's screens: a root column holding the toolbar, to which the screen appends its
 * content before adding root.view as content view. While resumed, a 401 from the backend reaches
 * handle401Error, which logs out.
 */
public class ToolbarActivity extends AppCompatActivity {

    protected t_2 root;
    protected YToolbar toolbar;
    protected final CompositeDisposable disposables = new CompositeDisposable();
    private Disposable messages;
    private boolean firstLayoutPassDone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        root = new t_2(this);
        toolbar = new YToolbar(this);
        root.appendChild(new t_2(toolbar));
    }

    @Override
    protected void onResume() {
        super.onResume();
        messages = a4.b_2.b().d(AppMessageService.class).getMessages()
                .filter(event -> event.code == 401)
                .subscribe(this::handle401Error);
    }

    @Override
    protected void onPause() {
        messages.dispose();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        disposables.dispose();
        super.onDestroy();
    }

    protected void handle401Error(AppMessageEvent message) {
        Utils.logOut(this);
    }

    /** Reports the first layout pass of root.view, then each change of its size. */
    protected void attachLayoutListeners() {
        root.view.addOnLayoutChangeListener((View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) -> {
            if (!firstLayoutPassDone) {
                firstLayoutPassDone = true;
                onFirstLayoutPass(r - l, b - t);
            } else if (r - l != or - ol || b - t != ob - ot) {
                onLayoutChange(r - l, b - t);
            }
        });
    }

    protected void onFirstLayoutPass(int width, int height) {
    }

    protected void onLayoutChange(int width, int height) {
    }
}
