package com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker;

import android.content.Context;

/**
 * The app's default label, shared when nothing else can be named.
 */
public class AppDefaults {

    /** The string resource of the app's label. */
    public static int getDefaultLabelId(Context context) {
        // This is 0 when the label is not a string resource.
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int labelId) {
        // With an id of 0, the label is loaded through the package manager instead.
        return labelId != 0 ? context.getString(labelId)
                : String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
