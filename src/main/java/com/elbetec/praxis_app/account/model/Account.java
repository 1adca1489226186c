package com.elbetec.praxis_app.account.model;

import com.elbetec.praxis_app.core.services.NetworkingService;

import java.util.Map;

import a4.d_2;
import e4.b_2;
import io.reactivex.rxjava3.core.Observable;

/**
 * The logged-in patient's account as the backend reports it.
 */
public class Account {

    public String email;
    public String pendingEmail;
    public boolean isVerified;
    public boolean isConfirmed;
    public boolean isReady;

    public Account(Map<String, Object> json) {
        email = (String) json.get("email");
        pendingEmail = (String) json.get("pending_email");
        isVerified = Boolean.TRUE.equals(json.get("is_verified"));
        isConfirmed = Boolean.TRUE.equals(json.get("is_confirmed"));
        isReady = Boolean.TRUE.equals(json.get("is_ready"));
    }

    private static Observable<d_2> send(String method, String path, b_2 params) {
        d_2 call = new d_2(path);
        if (params != null) call.c("request", params);
        return a4.b_2.b().d(NetworkingService.class)
                .performBackendRequest(method, "patient_api/v1/patients/" + path, null, call);
    }

    /** Mails the instructions with the confirmation link to that address. */
    public Observable<d_2> sendInstructionTo(String address) {
        return send("POST", "me/email_instruction", new b_2().b("email", address));
    }

    /** Asks for a change to that address; the backend mails a confirmation link to it. */
    public Observable<d_2> changeEmail(String address, String currentPassword) {
        return send("POST", "me/email", new b_2().b("email", address).b("current_password", currentPassword));
    }

    public static Observable<d_2> discardPendingEmailChange() {
        return send("DELETE", "me/pending_email", null);
    }
}
