package com.elbetec.praxis_app.core.services;

import android.app.Application;

/**
 * A service the factory can make with the Application; none of this app's screens calls it yet.
 */
public class EncryptedSharedPrefService {

    public EncryptedSharedPrefService(Application application) {
    }
}
