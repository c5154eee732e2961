package sk.zalmezo.framework;

import android.app.Application;
import android.content.Context;

import com.google.firebase.FirebaseApp;

/**
 * Base of the application class. Keeps the running instance, so that framework helpers without a
 * context of their own (settings, push token, device info) can reach one. Firebase is initialized
 * here, at the start of the process, before anything asks it for the push token.
 */
public class ApplicationFramework extends Application {

    // running instance
    private static ApplicationFramework application;

    @Override
    public void onCreate() {
        super.onCreate();

        ApplicationFramework.application = this;

        FirebaseApp.initializeApp(this);
    }

    /**
     * Returns the running application as a context
     *
     * @return Application context, or null before the application is created
     */
    public static Context getContext() {
        return ApplicationFramework.application;
    }
}
