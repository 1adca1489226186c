/*
 * Application entry: stores itself in a static field, passes itself to e_2.init, then registers a
 * MyServiceFactory with b_2.b().
 */
package com.elbetec.praxis_app;

import android.app.Application;

import a4.b_2;
import a4.e_2;

public class MyApplication extends Application {

    public static MyApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        e_2.init(this);
        b_2.b().register(new MyServiceFactory());
    }
}
