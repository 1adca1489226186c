/*
 * Captures, at construction, the activity, five w_2 values, six t_2 values, a GreenButton and an
 * int, so that an Account emitted later can reach a static handler together with all of them. As
 * an RxJava Consumer it can be passed straight to subscribe. Nothing captured is read until accept
 * runs.
 */
package com.elbetec.praxis_app.settings.activities;

import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.ui.GreenButton;

import de.monks.libs.layout.t_2;
import de.monks.libs.layout.w_2;
import io.reactivex.rxjava3.functions.Consumer;

/**
 * Hands each account, with the views it updates, to SettingsChangeMailActivity.forwardAccountLoaded.
 */
final class UpdateLayoutCallback implements Consumer<Account> {

    private final SettingsChangeMailActivity activity;
    private final w_2 currentEmailLabel;
    private final t_2 currentEmailNode;
    private final t_2 spacerNode2;
    private final t_2 spacerNode4;
    private final w_2 pendingEmailLabel;
    private final w_2 spacerLabel1;
    private final w_2 spacerLabel2;
    private final t_2 spacer2Node;
    private final t_2 changeButtonNode;
    /**
     * Passed through unchanged; what it means is decided only inside forwardAccountLoaded.
     */
    private final int initiatedByApp;
    private final GreenButton verifyButton;
    private final w_2 spacerLabel3;
    private final t_2 spacer4Node;

    UpdateLayoutCallback(SettingsChangeMailActivity activity, w_2 currentEmailLabel, t_2 currentEmailNode, t_2 spacerNode2, t_2 spacerNode4, w_2 pendingEmailLabel, w_2 spacerLabel1, w_2 spacerLabel2, t_2 spacer2Node, t_2 changeButtonNode, int initiatedByApp, GreenButton verifyButton, w_2 spacerLabel3, t_2 spacer4Node) {
        this.activity = activity;
        this.currentEmailLabel = currentEmailLabel;
        this.currentEmailNode = currentEmailNode;
        this.spacerNode2 = spacerNode2;
        this.spacerNode4 = spacerNode4;
        this.pendingEmailLabel = pendingEmailLabel;
        this.spacerLabel1 = spacerLabel1;
        this.spacerLabel2 = spacerLabel2;
        this.spacer2Node = spacer2Node;
        this.changeButtonNode = changeButtonNode;
        this.initiatedByApp = initiatedByApp;
        this.verifyButton = verifyButton;
        this.spacerLabel3 = spacerLabel3;
        this.spacer4Node = spacer4Node;
    }

    @Override
    public void accept(Account account) {
        // The argument order must match forwardAccountLoaded's parameter list exactly: several
        // parameters share the types w_2 or t_2, so a swap still compiles but updates the wrong
        // view.
        SettingsChangeMailActivity.forwardAccountLoaded(activity, currentEmailLabel, currentEmailNode, spacerNode2, spacerNode4, pendingEmailLabel, spacerLabel1, spacerLabel2, spacer2Node, changeButtonNode, initiatedByApp, verifyButton, spacerLabel3, spacer4Node, account);
    }
}
