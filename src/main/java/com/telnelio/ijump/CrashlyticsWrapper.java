/*
 * Sends log messages and exceptions to Crashlytics, except in staging builds, where they go to
 * local output through LogCat under the tag "Crashlytics".
 */
package com.telnelio.ijump;

import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.telnelio.ijump.widget.LogCat;

public class CrashlyticsWrapper {

    public static void log(final Context context, final String msg) {
        // A null context skips the staging check, so the message goes to Crashlytics.
        if (context == null || !Util.isStaging(context)) {
            Crashlytics.log(msg);
        } else {
            new LogCat(msg).t("Crashlytics").v();
        }
    }

    public static void logException(final Context context, final Throwable e) {
        if (context == null || !Util.isStaging(context)) {
            Crashlytics.logException(e);
        } else {
            new LogCat(e).t("Crashlytics").e();
        }
    }
}
