/*
 * Keeps the logged-in user's credentials, a login-ready flag and the push registration id in
 * preferences reached through b4.a_2, behind one lazily created instance. Credentials and boolean
 * flags use the preferences from k(). The registration id prefers those from h() and falls back to
 * k() on read and on write.
 */
package com.elbetec.praxis_app.account;

import android.util.Log;

import com.elbetec.praxis_app.utils.Utils;

/**
 * Singleton per conservare le info dell'utente loggato
 */
@Deprecated
public final class AccountInfo {

	private static final String TAG = "acc";

	private static final String REG_ID = "registration_id";
	private static final String PREFS_USER_ID = "user_id";
	private static final String PREFS_USER_TOKEN = "token";
	private static final String PREFS_MOBILE_ID = "prefs_mobile_id";
	private static final String PREFS_READY = "registration_ready";

	/**
	 * The JVM initializes this nested class once, on the first getInstance call, so concurrent
	 * first calls still see a single instance without explicit locking.
	 */
	private static class InstanceHolder {
		public static final AccountInfo instance = new AccountInfo();
	}

	private AccountInfo() {
	}

	public static AccountInfo getInstance() {
		return InstanceHolder.instance;
	}

	/**
	 * Missing keys come back as null, so any field of the returned credentials may be null before
	 * setCredentials has stored them.
	 */
	public UserCredentials getCredentials() {
		return new UserCredentials(
				b4.a_2.k().getString(PREFS_USER_ID, null),
				b4.a_2.k().getString(PREFS_USER_TOKEN, null),
				b4.a_2.k().getString(PREFS_MOBILE_ID, null)
		);
	}

	public boolean getPref(String key) {
		return b4.a_2.k().getBoolean(key, false);
	}

	public String getRegistrationId() {
		String value = "";
		try {
			// An exception from h() is swallowed so the lookup continues with the k() preferences.
			// An empty result from both stores means no id is stored.
			value = b4.a_2.h().getString(REG_ID, "");
		} catch (Exception ignored) {
		}
		if (value.isEmpty()) {
			// fall back to the plain preferences and move the value to the encrypted ones
			value = b4.a_2.k().getString(REG_ID, "");
			if (!value.isEmpty()) {
				Utils.migrateToEncryptedSharedPreferences(REG_ID);
			}
		}
		return value;
	}

	/**
	 * Reads the flag that logIn sets; a missing key defaults to false.
	 */
	public boolean isLoggedIn() {
		return getPref(PREFS_READY);
	}

	public void logIn() {
		setPref(PREFS_READY, true);
	}

	public AccountInfo setCredentials(UserCredentials credentials) {
		// apply() commits the three values in one edit without waiting for the disk write.
		// Returning this lets calls be chained.
		b4.a_2.k().edit()
				.putString(PREFS_USER_ID, credentials.getUserId())
				.putString(PREFS_USER_TOKEN, credentials.getToken())
				.putString(PREFS_MOBILE_ID, credentials.getMobileId())
				.apply();
		return this;
	}

	public void setPref(String key, boolean value) {
		b4.a_2.k().edit().putBoolean(key, value).apply();
	}

	public void setRegistrationId(String value) {
		Log.d(TAG, "storing push token locally");
		// If writing through h() throws, the value goes to k() instead, where getRegistrationId
		// will later find it and migrate it.
		try {
			b4.a_2.h().edit().putString(REG_ID, value).apply();
		} catch (Exception ignored) {
			b4.a_2.k().edit().putString(REG_ID, value).apply();
		}
	}
}
