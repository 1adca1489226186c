package com.elbetec.praxis_app.account;

import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.core.services.NetworkingService;

import java.util.Map;
import java.util.UUID;

import a4.d_2;
import e4.b_2;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

/**
 * Logs in and keeps the logged-in patient's account. getSubject() reads it again and hands on the
 * account as the backend has it now, then each later one; getLastReadyAccount() takes the latest.
 */
public class AccountSource {

    private final BehaviorSubject<Account> subject = BehaviorSubject.create();

    public AccountSource() {
        if (AccountInfo.getInstance().isLoggedIn()) reload();
    }

    private static NetworkingService networking() {
        return a4.b_2.b().d(NetworkingService.class);
    }

    /** Stores the access token through AccountInfo and loads the account on success. */
    public Observable<d_2> login(String email, String password) {
        d_2 call = new d_2("login");
        call.c("request", new b_2()
                .b("grant_type", "password")
                .b("username", email.trim())
                .b("password", password)
                .b("client_id", a4.e_2.c("client_id")));
        return networking().performBackendJSONRequest("POST", "patient_api/v1/oauth/token", null, call)
                .doOnNext(result -> {
                    if (result.b == d_2.a_2.SUCCESS) {
                        Map<String, Object> json = ((c4.a_2) result.b("json")).q();
                        String mobileId = AccountInfo.getInstance().getCredentials().getMobileId();
                        AccountInfo.getInstance().setCredentials(new UserCredentials(
                                String.valueOf(json.get("user_id")), (String) json.get("access_token"),
                                mobileId != null ? mobileId : UUID.randomUUID().toString())).logIn();
                        reload();
                    }
                });
    }

    public Observable<Account> getSubject() {
        if (!AccountInfo.getInstance().isLoggedIn()) return subject;
        int known = subject.hasValue() ? 1 : 0;
        reload();
        return subject.skip(known);
    }

    public Observable<Account> getLastReadyAccount() {
        return subject.filter(account -> account.isReady).take(1);
    }

    /** Reads the account again and hands it to the subject; without an answer the known one again. */
    public void reload() {
        networking().performBackendJSONRequest("GET", "patient_api/v1/patients/me", null, new d_2("account"))
                .subscribe(result -> {
                    if (result.b == d_2.a_2.SUCCESS) {
                        subject.onNext(new Account(((c4.a_2) result.b("json")).q()));
                    } else if (subject.hasValue()) {
                        subject.onNext(subject.getValue());
                    }
                });
    }

    /**
     * SUCCESS for a password with at least one letter and one digit, else ERROR "password_rule"; its
     * "code" is 0, as no backend answered.
     */
    public static Observable<d_2> validatePassword(String password) {
        d_2 result = new d_2("validate_password");
        result.c("code", 0);
        boolean valid = password != null && password.matches(".*\\p{L}.*") && password.matches(".*\\d.*");
        result.b = valid ? d_2.a_2.SUCCESS : d_2.a_2.ERROR;
        if (!valid) result.a = "password_rule";
        return Observable.just(result);
    }
}
