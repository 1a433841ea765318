package com.pelleren.samsung.af.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import com.pelleren.samsung.af.UserLogin;

import java.util.Locale;

/**
 * Applies the language stored with UserLogin.SetLocale. The value is a Windows LCID: "1036" is
 * French, and any other value, including "", is English.
 */
public class LanguageSetting {

    private static final String TAG = LanguageSetting.class.getName();
    private static final String LCID_FRENCH = "1036";

    /**
     * Updates the configuration of the given context's resources and of the application's
     * resources, so later getString calls and inflated layouts use the stored language. Errors are
     * only logged.
     */
    public static void SetLanguage(Context ctx) {
        if (ctx == null) {
            return;
        }
        try {
            Locale locale = GetLocale(ctx);
            Locale.setDefault(locale);

            updateResources(ctx.getResources(), locale);

            Context appContext = ctx.getApplicationContext();
            if (appContext != null && appContext.getResources() != ctx.getResources()) {
                updateResources(appContext.getResources(), locale);
            }
        } catch (Exception e) {
            LogUtil.LogE(TAG, "SetLanguage|Exception := " + e.toString());
        }
    }

    /**
     * Never returns null: French for "1036", English otherwise.
     */
    public static Locale GetLocale(Context ctx) {
        try {
            if (ctx != null && LCID_FRENCH.equals(UserLogin.GetLocale(ctx))) {
                return Locale.FRENCH;
            }
        } catch (Exception e) {
            LogUtil.LogE(TAG, "GetLocale|Exception := " + e.toString());
        }
        return Locale.ENGLISH;
    }

    private static void updateResources(Resources res, Locale locale) {
        if (res == null) {
            return;
        }
        Configuration config = new Configuration(res.getConfiguration());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            config.setLocale(locale);
        } else {
            config.locale = locale;
        }
        res.updateConfiguration(config, res.getDisplayMetrics());
    }
}
