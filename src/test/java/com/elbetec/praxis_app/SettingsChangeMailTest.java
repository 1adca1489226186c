/*
 * Exercises the e-mail change screen end to end against the server from TestSupport.backend().
 * Each test first registers and logs in a patient with its own address, because that server is
 * shared across tests. It then opens SettingsChangeMailActivity, taps buttons found by their text
 * and checks the dialogs it shows. The mail the server records for an address proves that a change
 * or confirmation message went out, and its link is followed to confirm the address.
 */
package com.elbetec.praxis_app;

import static com.elbetec.praxis_app.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;

import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.settings.activities.SettingsChangeMailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import a4.e_2;

@RunWith(RobolectricTestRunner.class)
public class SettingsChangeMailTest {

    /**
     * The last account the account subject emitted; each test instance starts with null, and logIn
     * waits for it to become non-null.
     */
    private final Account[] latest = new Account[1];

    /** Logs in as a new patient and waits for the account. */
    private void logIn(String email) throws Exception {
        // The patient must exist on the server before login; every test uses the password
        // Passwort1234.
        backend().addPatient(email, "Passwort1234");
        AccountSource accounts = a4.b_2.b().d(AccountSource.class);
        // Subscribed before login starts, so the emission that follows the login is seen even if
        // the subject does not replay.
        accounts.getSubject().subscribe(account -> latest[0] = account);
        // The result is ignored: success is judged only by the subject emitting an account, and a
        // failed login ends in waitFor timing out.
        accounts.login(email, "Passwort1234").subscribe();
        waitFor(() -> latest[0] != null);
    }

    private static SettingsChangeMailActivity open(Intent intent) throws Exception {
        SettingsChangeMailActivity activity = Robolectric.buildActivity(SettingsChangeMailActivity.class, intent).setup().get();
        // Runs the tasks the activity posted during setup before the test looks at it.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static void requestChange(SettingsChangeMailActivity activity, String email, String password, String expected) throws Exception {
        // Relies on the tree order from TestSupport.inputs: the first EditText takes the new
        // address and the second the password.
        inputs(activity).get(0).setText(email);
        inputs(activity).get(1).setText(password);
        click(activity, e_2.c("change_email"));
        // Needs a showing dialog with exactly this message, so a dialog still on screen from an
        // earlier step with another message does not satisfy it.
        waitFor(() -> dialog() != null && dialog().isShowing() && dialogMessage().equals(expected));
    }

    private static String link(String mail) {
        Matcher m = Pattern.compile("http\\S+").matcher(mail);
        assertTrue(m.find());
        return m.group();
    }

    private static boolean shows(SettingsChangeMailActivity activity, String text) {
        try {
            return text(activity.getWindow().getDecorView(), text).isShown();
        } catch (AssertionError none) {
            return false;
        }
    }

    @Test
    public void changeRequestShowsThePendingAddressOnReopeningUntilItIsDiscarded() throws Exception {
        logIn("wechsel@example.org");
        SettingsChangeMailActivity activity = open(null);
        waitFor(() -> shows(activity, e_2.c("current_email") + ":\nwechsel@example.org"));

        // A wrong password must give the password_wrong dialog, and confirming that dialog must
        // finish the activity.
        requestChange(activity, "anders@example.org", "Falsch12345", e_2.c("password_wrong"));
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());

        // A fresh activity with the right password sends the change; the dialog text is formatted
        // with the new address, and the server must have mailed that address a link.
        requestChange(open(null), "anders@example.org", "Passwort1234", e_2.d("confirmation_code_sent", "anders@example.org"));
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(backend().lastMailTo("anders@example.org").contains("http"));

        // Reopening shows the pending address under its label; tapping i_have_no_code must hide
        // that button, and asking again at once must be refused as too soon.
        SettingsChangeMailActivity pending = open(null);
        waitFor(() -> shows(pending, e_2.c("pending_email") + ":\nanders@example.org"));
        assertTrue(shows(pending, e_2.c("i_have_no_code")));
        click(pending, e_2.c("i_have_no_code"));
        ShadowLooper.idleMainLooper();
        assertFalse(shows(pending, e_2.c("i_have_no_code")));
        requestChange(pending, "anders@example.org", "Passwort1234", e_2.c("change_email_request_too_soon"));
        dialogButton(DialogInterface.BUTTON_POSITIVE);

        // Discarding from yet another instance and then reopening must show the old address again,
        // with no discard button left.
        click(open(null), e_2.c("discard_change_email"));
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        SettingsChangeMailActivity discarded = open(null);
        waitFor(() -> shows(discarded, e_2.c("current_email") + ":\nwechsel@example.org")
                && !shows(discarded, e_2.c("discard_change_email")));
    }

    @Test
    public void instructionMailIsThrottledAndItsLinkVerifiesTheAddress() throws Exception {
        logIn("bestaetigen@example.org");
        SettingsChangeMailActivity activity = open(null);
        click(activity, e_2.c("send_instruction_email"));
        waitFor(() -> dialog() != null && dialog().isShowing() && dialogMessage().equals(e_2.c("confirmation_link_sent")));
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        click(activity, e_2.c("send_instruction_email"));
        // Read without waitFor, so the too-soon dialog must already be the latest one when click
        // returns.
        assertEquals(e_2.c("email_link_confirm_too_soon"), dialogMessage());

        // Follows the mailed link straight to the server over HTTP and expects 200 before the
        // forced screen is opened.
        HttpURLConnection confirm = (HttpURLConnection) new URL(link(backend().lastMailTo("bestaetigen@example.org"))).openConnection();
        assertEquals(200, confirm.getResponseCode());
        // The extra with its request code opens the screen in forced-confirm mode, in which it
        // must show change_verified_email and set FORCE_CONFIRM_EMAIL_RESULT_CODE as its result.
        Intent forced = new Intent(RuntimeEnvironment.getApplication(), SettingsChangeMailActivity.class)
                .putExtra(SettingsChangeMailActivity.FORCE_CONFIRM_EMAIL_REQUEST, SettingsChangeMailActivity.FORCE_CONFIRM_EMAIL_REQUEST_CODE);
        SettingsChangeMailActivity verified = open(forced);
        waitFor(() -> shows(verified, e_2.c("change_verified_email")));
        assertEquals(SettingsChangeMailActivity.FORCE_CONFIRM_EMAIL_RESULT_CODE, shadowOf(verified).getResultCode());
    }

    @Test
    public void withoutNetworkTheButtonsSayNoConnection() throws Exception {
        logIn("offline@example.org");
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the connectivity service report no connection, so the tap
        // must show error_no_internet_connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        SettingsChangeMailActivity activity = open(null);
        click(activity, e_2.c("send_instruction_email"));
        waitFor(() -> dialog() != null && dialog().isShowing() && dialogMessage().equals(e_2.c("error_no_internet_connection")));
    }
}
