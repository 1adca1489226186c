/*
 * Robolectric tests of the password reset flow. They cover address, then PIN, then a new password
 * that also logs in; a demo address that skips the backend; the ten-minute window in which a sent
 * PIN reopens the PIN step; the Problem? dialog; and the backend info screen for an error code. In
 * the first test the list of EditTexts is fetched once and reused across steps, so all three
 * inputs exist from the start, and the steps only change which one is shown.
 */
package com.elbetec.praxis_app;

import static com.elbetec.praxis_app.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.elbetec.praxis_app.account.AccountInfo;
import com.elbetec.praxis_app.account.activities.BackendInfoActivity;
import com.elbetec.praxis_app.account.activities.PasswordResetActivity;
import com.elbetec.praxis_app.core.activities.TabActivity;
import com.elbetec.praxis_app.core.activities.TextViewActivity;
import com.elbetec.praxis_app.core.firebase.GcmManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import a4.e_2;

@RunWith(RobolectricTestRunner.class)
public class PasswordResetTest {


    @Test
    public void resetGoesFromAddressToPinToPasswordAndLogsIn() throws Exception {
        backend().addPatient("reset@example.org", "AltesPasswort1");
        PasswordResetActivity activity = Robolectric.buildActivity(PasswordResetActivity.class).setup().get();
        List<EditText> inputs = inputs(activity);

        // An empty address must fail with the notempty text.
        submit(activity, e_2.c("pin_password"), e_2.c("error_notempty"));
        inputs.get(0).setText("reset@example.org");
        // password_reset_success is the message once the PIN is requested; the next title then
        // shows the address upper-cased.
        submit(activity, e_2.c("pin_password"), e_2.c("password_reset_success"));
        assertTrue(text(activity.getWindow().getDecorView(), e_2.d("email_code_ready_title", "RESET@EXAMPLE.ORG")).isShown());

        inputs.get(1).setText("000000");
        submit(activity, e_2.c("to_continue"), e_2.c("pin_invalid"));
        String pin = code(backend().lastMailTo("reset@example.org"));
        // The PIN is typed as three digits, a space and the rest, so for 123456 the input reads
        // 123 456 and the form has to accept the space.
        inputs.get(1).setText(pin.substring(0, 3) + " " + pin.substring(3));
        click(activity, e_2.c("to_continue"));
        // The password input is shown only after the PIN is accepted, so the test waits for it.
        waitFor(() -> inputs.get(2).isShown());

        inputs.get(2).setText("kurz");
        // kurz has 4 characters, below the length bounds of 10 to 200.
        submit(activity, "Passwort zur\u00fccksetzen & einloggen", e_2.d("error_length", "10", "200"));
        inputs.get(2).setText("NurBuchstabenHier");
        // Long enough but letters only, so the password rule rejects it; NeuesPasswort2 adds a
        // digit and passes.
        submit(activity, "Passwort zur\u00fccksetzen & einloggen", e_2.c("password_rule"));
        inputs.get(2).setText("NeuesPasswort2");
        click(activity, "Passwort zur\u00fccksetzen & einloggen");
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(TabActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(e_2.c("wait_message"), ShadowToast.getTextOfLatestToast());
        assertTrue(AccountInfo.getInstance().isLoggedIn());
        // The SENT_TOKEN_TO_SERVER preference is also expected to be true after this login.
        assertTrue(AccountInfo.getInstance().getPref(GcmManager.SENT_TOKEN_TO_SERVER));
    }

    @Test
    public void demoAddressGoesToThePinStepWithoutARequest() throws Exception {
        PasswordResetActivity activity = Robolectric.buildActivity(PasswordResetActivity.class).setup().get();
        // This address is handled locally: the PIN step opens, and the backend records no mail to
        // it.
        inputs(activity).get(0).setText("reset.demo@clinic.example");
        submit(activity, e_2.c("pin_password"), e_2.c("password_reset_success"));
        assertTrue(inputs(activity).get(1).isShown());
        assertNull(backend().lastMailTo("reset.demo@clinic.example"));
    }

    @Test
    public void aPinSentWithinTenMinutesResumesAtThePinStepAndSurvivesRotation() throws Exception {
        long now = System.currentTimeMillis();
        // A send time 11 minutes back lies outside the ten-minute window, so a new screen opens at
        // the address input.
        b4.a_2.k().edit().putString(PasswordResetActivity.CURRENT_NEW_EMAIL_TAG, "old@example.org")
                .putLong(PasswordResetActivity.NEW_PIN_SENT_LMD, now - 11 * 60 * 1000).commit();
        assertTrue(inputs(Robolectric.buildActivity(PasswordResetActivity.class).setup().get()).get(0).isShown());

        // At 9 minutes back the PIN step is restored, and its text must survive recreate.
        b4.a_2.k().edit().putLong(PasswordResetActivity.NEW_PIN_SENT_LMD, now - 9 * 60 * 1000).commit();
        ActivityController<PasswordResetActivity> controller = Robolectric.buildActivity(PasswordResetActivity.class).setup();
        inputs(controller.get()).get(1).setText("123456");
        assertTrue(inputs(controller.get()).get(1).isShown());
        controller.recreate();
        assertTrue(inputs(controller.get()).get(1).isShown());
        assertEquals("123456", inputs(controller.get()).get(1).getText().toString());

        click(controller.get(), e_2.c("email_reenter_hint"));
        assertTrue(inputs(controller.get()).get(0).isShown());
    }

    @Test
    public void problemDialogLeadsToTheHelpText() {
        PasswordResetActivity activity = Robolectric.buildActivity(PasswordResetActivity.class).setup().get();
        click(activity, "Problem?");
        // The negative button of the Problem? dialog is expected to start TextViewActivity with
        // view_url help.
        dialogButton(DialogInterface.BUTTON_NEGATIVE);
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(TextViewActivity.class.getName(), help.getComponent().getClassName());
        assertEquals("help", help.getStringExtra("view_url"));
    }

    @Test
    public void backendInfoShowsTheTextOfTheErrorCode() {
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), BackendInfoActivity.class)
                .putExtra("error_code", "410_error");
        // The screen is expected to show the text keyed by body_ plus the error_code extra, here
        // body_410_error.
        BackendInfoActivity info = Robolectric.buildActivity(BackendInfoActivity.class, intent).setup().get();
        assertTrue(text(info.getWindow().getDecorView(), e_2.c("body_410_error")).isShown());
    }
}
