/*
 * Maps a requested class to a newly built instance, so code holding the interface this class
 * implements can get services by type. Each call constructs a new object, and nothing is cached
 * here. Constructors that need an Android context receive the application from getApp. getApp
 * prefers the static MyApplication.instance and falls back to e_2.a().
 */
package com.elbetec.praxis_app;

import a4.b_2;
import a4.e_2;

import android.app.Application;
import android.util.Log;

import com.elbetec.praxis_app.account.AccountPropertiesSource;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.chat.ChatService;
import com.elbetec.praxis_app.core.services.AppMessageService;
import com.elbetec.praxis_app.core.services.AuthTokenService;
import com.elbetec.praxis_app.core.services.CheckFileTypeService;
import com.elbetec.praxis_app.core.services.CryptoService;
import com.elbetec.praxis_app.core.services.EncryptedSharedPrefService;
import com.elbetec.praxis_app.core.services.LogService;
import com.elbetec.praxis_app.core.services.NetworkingService;
import com.elbetec.praxis_app.logbook.LogbookSource;
import com.elbetec.praxis_app.messages.MessageSource;
import com.elbetec.praxis_app.studies.StudiesService;
import com.elbetec.praxis_app.therapies.models.TherapyFeed;
import com.elbetec.praxis_app.utils.FirebaseService;
import com.elbetec.praxis_app.utils.KeystoreService;
import com.elbetec.praxis_app.utils.PasswordStorageHelper;

import e4.c_2;

@SuppressWarnings("unchecked")
public class MyServiceFactory implements b_2.b_3 {

	private static final String TAG = "app:";

	/**
	 * Returns null if MyApplication.instance is null and e_2.a() also yields null, or if either
	 * lookup throws. The exception is only printed, so callers receive null instead of an error.
	 */
	private Application getApp() {
		Application application = null;
		try {
			application = MyApplication.instance;
			if (application == null) {
				application = e_2.a();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return application;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T createService(Class<T> serviceClass) {
		Log.d(TAG, "creating service: " + serviceClass.getName());
		if (serviceClass == AccountSource.class) {
			return (T) new AccountSource();
		} else if (serviceClass == EncryptedSharedPrefService.class) {
			return (T) new EncryptedSharedPrefService(getApp());
		} else if (serviceClass == c_2.class) {
			return (T) new c_2(getApp());
		} else if (serviceClass == FirebaseService.class) {
			return (T) new FirebaseService(getApp());
    } else if (serviceClass == PasswordStorageHelper.class) {
			return (T) new PasswordStorageHelper(getApp());
		} else if (serviceClass == AccountPropertiesSource.class) {
			return (T) new AccountPropertiesSource();
		} else if (serviceClass == KeystoreService.class) {
			return (T) new KeystoreService();
		} else if (serviceClass == MessageSource.class) {
			return (T) new MessageSource();
		} else if (serviceClass == AppMessageService.class) {
			return (T) new AppMessageService();
		} else if (serviceClass == LogbookSource.class) {
			return (T) new LogbookSource();
		} else if (serviceClass == ChatService.class) {
			return (T) new ChatService();
		} else if (serviceClass == NetworkingService.class) {
			return (T) new NetworkingService();
		} else if (serviceClass == CryptoService.class) {
			return (T) new CryptoService();
		} else if (serviceClass == StudiesService.class) {
		  return (T) new StudiesService();
		} else if (serviceClass == TherapyFeed.class) {
			return (T) new TherapyFeed();
		} else if (serviceClass == AuthTokenService.class) {
			return (T) new AuthTokenService();
		} else if (serviceClass == LogService.class) {
			return (T) new LogService();
		} else if (serviceClass == CheckFileTypeService.class) {
			return (T) new CheckFileTypeService(getApp());
		} else {
			// Unknown classes yield null rather than an exception, so callers must check the
			// result before using it.
			return null;
		}
	}
}
