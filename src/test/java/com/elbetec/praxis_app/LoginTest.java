/*
 * Robolectric tests of the login screen against the test backend from TestSupport. A right
 * password opens TabActivity and logs in. A wrong one shows a dialog and stays logged out. A token
 * refused during an account reload sends TabActivity back to login and clears the token. The two
 * links open password reset and the first registration step.
 */
package com.elbetec.praxis_app;

import static com.elbetec.praxis_app.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.elbetec.praxis_app.account.AccountInfo;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.UserCredentials;
import com.elbetec.praxis_app.account.activities.LoginActivity;
import com.elbetec.praxis_app.account.activities.PasswordResetActivity;
import com.elbetec.praxis_app.core.activities.TabActivity;
import com.elbetec.praxis_app.settings.activities.NewEmailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import a4.e_2;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private LoginActivity logIn(String email, String password) throws Exception {
        backend().addPatient("login@example.org", "Passwort1234");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        inputs(login).get(0).setText(email);
        inputs(login).get(1).setText(password);
        click(login, e_2.c("login_button"));
        return login;
    }

    @Test
    public void loginOpensTheServiceMenu() throws Exception {
        LoginActivity login = logIn("login@example.org", "Passwort1234");
        // The login result arrives asynchronously, so the test polls until a started activity is
        // recorded before asserting.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(TabActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(AccountInfo.getInstance().isLoggedIn());
    }

    @Test
    public void wrongPasswordShowsTheErrorAndStays() throws Exception {
        LoginActivity login = logIn("login@example.org", "Falsch12345");
        waitFor(() -> dialog() != null && dialog().isShowing());
        assertEquals(e_2.c("invalid_credentials"), dialogMessage());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(AccountInfo.getInstance().isLoggedIn());
    }

    @Test
    public void aTokenTheBackendRefusesLogsTheResumedScreenOut() throws Exception {
        // Called only for its side effect on the backend; the credentials are then set directly,
        // without going through the login screen.
        backend();
        AccountInfo.getInstance().setCredentials(new UserCredentials("1", "abgelaufen", "m")).logIn();
        TabActivity tab = Robolectric.buildActivity(TabActivity.class).setup().get();
        // Forces an account reload through the AccountSource returned by a4.b_2.b().d; the token
        // abgelaufen is expected to be refused there, which leads to the logout.
        a4.b_2.b().d(AccountSource.class).reload();
        waitFor(() -> shadowOf(tab).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(tab).getNextStartedActivity().getComponent().getClassName());
        assertFalse(AccountInfo.getInstance().isLoggedIn());
        // The token itself must be gone, not only the logged-in flag.
        assertNull(AccountInfo.getInstance().getCredentials().getToken());
    }

    @Test
    public void linksOpenPasswordResetAndTheFirstRegistrationStep() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, e_2.c("forgot_password"));
        assertEquals(PasswordResetActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        click(login, e_2.c("register"));
        Intent register = shadowOf(login).getNextStartedActivity();
        assertEquals(NewEmailActivity.class.getName(), register.getComponent().getClassName());
        // The first registration step carries current_step email, matching STEPS[0] in
        // RegisterDispatcher.
        assertEquals("email", register.getStringExtra("current_step"));
    }
}
