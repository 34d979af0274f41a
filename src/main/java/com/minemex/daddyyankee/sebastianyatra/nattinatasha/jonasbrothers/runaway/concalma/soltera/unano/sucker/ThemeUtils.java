package com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;

/**
 * Reads the colours of a theme that an attribute of the screen's theme names (the toolbar theme).
 */
public class ThemeUtils {

    /** The theme resource that the attribute names in the context's theme, or 0. */
    public static int getThemeResId(Context context, int attr) {
        // The array holds only the one attribute, so index 0 is attr.
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        int res = a.getResourceId(0, 0);
        // The TypedArray must be recycled once read.
        a.recycle();
        return res;
    }

    /**
     * Attributes read through the returned context resolve against themeRes, such as an id from
     * getThemeResId.
     */
    public static Context themeContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The colour of text and icons drawn over the theme's primary colour. */
    public static int contrastColor(Context themed) {
        TypedArray a = themed.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
        // White when the theme sets no primary text colour.
        int color = a.getColor(0, Color.WHITE);
        a.recycle();
        return color;
    }

    /** The colour halfway between the given colour and the theme's primary colour. */
    public static int blendColor(Context themed, int color) {
        int background = resolveColor(themed, R.attr.colorPrimary);
        // Alpha is always fully opaque; only the red, green and blue bytes are averaged, rounding
        // down. Example: 0xFFFF0000 over a black primary gives 0xFF7F0000.
        int blended = 0xFF000000;
        for (int shift = 0; shift < 24; shift += 8) {
            int mix = (((color >> shift) & 0xFF) + ((background >> shift) & 0xFF)) / 2;
            blended |= mix << shift;
        }
        return blended;
    }

    public static int resolveColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        // 0 (transparent black) when the attribute is unset, which makes blendColor halve the
        // colour towards black.
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }
}
