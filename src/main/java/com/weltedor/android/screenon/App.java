/*
 * Stores the application instance in a static field at creation, so code without its own Context
 * can reach application-wide services.
 */
package com.weltedor.android.screenon;

import android.app.Application;
import android.content.Context;

public class App extends Application {
    private static Context appContext = null;

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
    }
}
