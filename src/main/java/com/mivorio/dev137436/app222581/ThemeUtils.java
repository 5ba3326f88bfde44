package com.mivorio.dev137436.app222581;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reading colours off themes. */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The theme that a theme attribute names, or 0 where it names none. */
    public static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context wrapTheme(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The theme's primary text colour. */
    public static int getTextColor(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        int color = a.getColor(0, Color.BLACK);
        a.recycle();
        return color;
    }

    /** The colour made darker on a light theme and lighter on a dark one, by a fifth. */
    public static int adjustColor(Context context, int color) {
        TypedArray a = context.obtainStyledAttributes(new int[]{R.attr.isLightTheme});
        boolean light = a.getBoolean(0, true);
        a.recycle();
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] = light ? hsv[2] * 0.8f : Math.min(1f, hsv[2] * 1.2f);
        return Color.HSVToColor(Color.alpha(color), hsv);
    }
}
