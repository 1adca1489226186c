/*
 * A PublishSubject relays each posted event only to current subscribers. ToolbarActivity
 * subscribes in onResume and disposes in onPause, so a 401 posted while no screen is resumed is
 * never seen.
 */
package com.elbetec.praxis_app.core.services;

import com.elbetec.praxis_app.core.events.AppMessageEvent;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.PublishSubject;

/**
 * Hands app-wide messages from the services to whichever screen listens.
 */
public class AppMessageService {

    private final PublishSubject<AppMessageEvent> messages = PublishSubject.create();

    public void post(AppMessageEvent event) {
        messages.onNext(event);
    }

    public Observable<AppMessageEvent> getMessages() {
        return messages;
    }
}
