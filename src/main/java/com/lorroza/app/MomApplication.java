/*
 * Stores the application context on ClientErrorReporter, wraps the existing default uncaught
 * exception handler in a CrashHandler, then queues a StartupTask on the reporter's executor.
 */
package com.lorroza.app;

import android.app.Application;
import android.content.Context;

import unnamed.ClientErrorReporter;
import unnamed.CrashHandler;
import unnamed.StartupTask;

public final class MomApplication extends Application {
    @Override
    public final void onCreate() {
        super.onCreate();
        ClientErrorReporter.appContext = getApplicationContext();
        // The current default is read before it is replaced, so CrashHandler receives the previous
        // handler rather than itself.
        Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(defaultUncaughtExceptionHandler));
        Context context = ClientErrorReporter.appContext;
        if (context == null) {
            return;
        }
        ClientErrorReporter.executor.execute(new StartupTask(context, 1));
    }
}
