/*
 * Robolectric tests of NewEmailActivity as the email step of registration. They cover the address
 * form, then the code form; the twenty-hour window in which a code sent earlier reopens the code
 * form; form state across recreate; and how a backend refusal is shown. open() starts the activity
 * with current_step email and settles pending work before it returns the controller.
 */
package com.elbetec.praxis_app;

import static com.elbetec.praxis_app.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.elbetec.praxis_app.account.activities.LoginActivity;
import com.elbetec.praxis_app.register.RegisterDispatcher;
import com.elbetec.praxis_app.settings.activities.NewEmailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import a4.e_2;

@RunWith(RobolectricTestRunner.class)
public class NewEmailTest {

    private static ActivityController<NewEmailActivity> open() throws Exception {
        // backend() runs before the activity is built, so the backend exists when the screen first
        // uses it.
        backend();
        Intent first = new Intent(RuntimeEnvironment.getApplication(), NewEmailActivity.class).putExtra("current_step", "email");
        ActivityController<NewEmailActivity> controller = Robolectric.buildActivity(NewEmailActivity.class, first).setup();
        settle();
        return controller;
    }


    @Test
    public void addressAndCodeLeadToTheNextStep() throws Exception {
        NewEmailActivity activity = open().get();
        // Tapping ok with the address still empty is expected to give the notempty text.
        submit(activity, e_2.c("ok"), e_2.c("error_notempty"));
        inputs(activity).get(0).setText("neu@example.org");
        submit(activity, e_2.c("ok"), e_2.d("email_code_sent_message", "NEU@EXAMPLE.ORG"));
        assertTrue(text(activity.getWindow().getDecorView(), e_2.d("email_code_ready_title", "NEU@EXAMPLE.ORG")).isShown());

        inputs(activity).get(1).setText("000000");
        // The wrong code 000000 keeps the step open with code_invalid; the real code is then read
        // from the last mail the backend sent.
        submit(activity, e_2.c("confirm"), e_2.c("code_invalid"));
        inputs(activity).get(1).setText(code(backend().lastMailTo("neu@example.org")));
        click(activity, e_2.c("confirm"));
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // After confirmation, the address and a non-empty confirmation token are kept in the
        // RegisterDispatcher singleton, and because email is the only step, the next screen is the
        // login.
        assertEquals("neu@example.org", RegisterDispatcher.getInstance().getValue(NewEmailActivity.SAVED_EMAIL_ADDRESS));
        assertFalse(RegisterDispatcher.getInstance().getValue(NewEmailActivity.EMAIL_CONFIRMATION_TOKEN).isEmpty());
    }

    @Test
    public void aCodeSentWithinTwentyHoursShowsTheCodeStepAndRotationKeepsTheForms() throws Exception {
        // Seeds the plain preferences with a pending address and a send time 19 hours back, inside
        // the window, so open() should land on the code form.
        b4.a_2.k().edit().putString(NewEmailActivity.CURRENT_NEW_EMAIL_TAG, "alt@example.org")
                .putLong(NewEmailActivity.NEW_EMAIL_SENT_LMD, System.currentTimeMillis() - 19 * 3600 * 1000L).commit();
        ActivityController<NewEmailActivity> controller = open();
        assertTrue(inputs(controller.get()).get(1).isShown());
        // The code is typed with a space, and recreate must restore the text exactly, space
        // included.
        inputs(controller.get()).get(1).setText("123 456");
        controller.recreate();
        assertEquals("123 456", inputs(controller.get()).get(1).getText().toString());

        // The re-enter link returns to the address form.
        click(controller.get(), e_2.c("email_reenter_hint"));
        assertTrue(inputs(controller.get()).get(0).isShown());

        // At 21 hours back the send falls outside the window, so a fresh open shows the address
        // form.
        b4.a_2.k().edit().putLong(NewEmailActivity.NEW_EMAIL_SENT_LMD, System.currentTimeMillis() - 21 * 3600 * 1000L).commit();
        assertTrue(inputs(open().get()).get(0).isShown());
    }

    @Test
    public void takenAddressShowsTheBackendErrorWithItsCode() throws Exception {
        backend().addPatient("vergeben@example.org", "Passwort1234");
        NewEmailActivity activity = open().get();
        inputs(activity).get(0).setText("vergeben@example.org");
        // A taken address gives the backend's email_taken text, followed on a new line by a
        // support sentence ending in the code 422.
        submit(activity, e_2.c("ok"), e_2.c("email_taken") + "\nNennen Sie bitte bei der Support-Anfrage diesen Code: 422");
    }
}
