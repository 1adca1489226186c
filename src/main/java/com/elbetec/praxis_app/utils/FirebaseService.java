package com.elbetec.praxis_app.utils;

import android.app.Application;

/**
 * A service the factory can make with the Application; none of this app's screens calls it yet.
 */
public class FirebaseService {

    public FirebaseService(Application application) {
    }
}
