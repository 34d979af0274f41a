package com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker;

import android.content.Context;

/**
 * The app's default label, shared when nothing else can be named.
 */
public class AppDefaults {

    /** The string resource of the app's label. */
    public static int getDefaultIndex(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int index) {
        return index != 0 ? context.getString(index)
                : String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
