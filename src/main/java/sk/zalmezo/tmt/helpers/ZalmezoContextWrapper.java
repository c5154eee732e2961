/*
 * Applies a language code to a context's resources so strings resolve in that language. wrap
 * returns a context wrapper for a given code. getForceLocaleString fetches one string in the
 * language saved in settings without changing the application's own configuration.
 */
package sk.zalmezo.tmt.helpers;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;

import java.util.Locale;

import sk.zalmezo.tmt.ApplicationTMT;

public class ZalmezoContextWrapper extends ContextWrapper {

    public ZalmezoContextWrapper(Context base) {
        super(base);
    }

    public static ZalmezoContextWrapper wrap(Context context, String localePref) {
        Resources res = context.getResources();
        Configuration configuration = res.getConfiguration();

        // An empty code falls back to English.
        if(localePref.equals("")) localePref = "en";

        Locale locale = new Locale(localePref);
        // From API 25, a new configuration context is created and the default LocaleList changes
        // process-wide. Older releases update the passed context's resources in place.
        if(Build.VERSION.SDK_INT >= 25) {
            configuration.setLocale(locale);

            LocaleList localeList = new LocaleList(locale);
            LocaleList.setDefault(localeList);
            configuration.setLocales(localeList);

            context = context.createConfigurationContext(configuration);
        } else {
            configuration.locale = locale;
            res.updateConfiguration(configuration, res.getDisplayMetrics());
        }
        return new ZalmezoContextWrapper(context);
    }

    public static String getForceLocaleString(Application application, int resourceId) {

        // Below API 25, or with no saved language, the current locale is used. Otherwise the
        // configuration is copied so the application's own resources stay untouched, and a
        // temporary context supplies the string.
        if( (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) && (!ApplicationTMT.getSettings().language.getValue().equals(""))) {
            //Create a new configuration
            Configuration configuration = new Configuration(application.getResources().getConfiguration());

            //Change its locale
            configuration.setLocale(new Locale(ApplicationTMT.getSettings().language.getValue()));

            return application.createConfigurationContext(configuration).getResources().getString(resourceId);
        }
        else return application.getString(resourceId);
    }

}
