/*
 * Checks how the app starts: which activity the launcher opens and how it reacts to a logged-in
 * account, that the service lookup hands out one kept instance per class, and where the
 * registration id ends up after writing and reading it.
 */
package com.elbetec.praxis_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import com.elbetec.praxis_app.account.AccountInfo;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.activities.LoginActivity;
import com.elbetec.praxis_app.core.activities.TabActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensLoginOrTheServiceMenuWhenLoggedIn() {
        Application app = RuntimeEnvironment.getApplication();
        // The package's launch intent must name LoginActivity, and while nobody is logged in that
        // activity stays open.
        assertEquals(LoginActivity.class.getName(),
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent().getClassName());
        assertFalse(Robolectric.buildActivity(LoginActivity.class).setup().get().isFinishing());

        // After AccountInfo.logIn, a new LoginActivity must finish at once and start TabActivity.
        AccountInfo.getInstance().logIn();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(login.isFinishing());
        assertEquals(TabActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void locatorMakesEachListedServiceOnceThroughTheFactory() {
        AccountSource accounts = a4.b_2.b().d(AccountSource.class);
        assertNotNull(accounts);
        // Getting the same object on a second lookup shows the instance is kept; String, which is
        // not a listed service, must give null.
        assertSame(accounts, a4.b_2.b().d(AccountSource.class));
        assertNotNull(a4.b_2.b().d(e4.c_2.class));
        assertNull(a4.b_2.b().d(String.class));
    }

    @Test
    public void registrationIdIsKeptEncryptedAndAPlainOneIsMigratedOnRead() throws Exception {
        // The keystore provider must be registered before anything is encrypted.
        TestSupport.installKeystore();
        AccountInfo info = AccountInfo.getInstance();
        info.setRegistrationId("push-1");
        assertEquals("push-1", info.getRegistrationId());
        // After the write, the store that k() returns must hold no registration_id entry.
        assertFalse(b4.a_2.k().contains("registration_id"));

        // Puts the value only in k() and none in h(); reading must return it, remove it from k()
        // and leave it under registration_id in h(). commit() writes synchronously, so both edits
        // are in place before the read.
        b4.a_2.h().edit().remove("registration_id").commit();
        b4.a_2.k().edit().putString("registration_id", "push-2").commit();
        assertEquals("push-2", info.getRegistrationId());
        assertFalse(b4.a_2.k().contains("registration_id"));
        assertEquals("push-2", b4.a_2.h().getString("registration_id", ""));
    }
}
