package com.mivorio.dev137436.app222581;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;

/** The theme's accent colour, and a readable name for a colour. */
public final class ColorNames {
    private static final int[] COLORS = {Color.BLACK, Color.WHITE, Color.GRAY, Color.RED, 0xFFFFA500,
            Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, 0xFF800080, 0xFFFF69B4, 0xFF8B4513};
    private static final String[] NAMES = {"black", "white", "grey", "red", "orange",
            "yellow", "green", "cyan", "blue", "purple", "pink", "brown"};

    private ColorNames() {
    }

    /** The theme's colorAccent, or -1 where the theme has none. */
    public static int nameOf(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[]{R.attr.colorAccent});
        int color = a.getColor(0, -1);
        a.recycle();
        return color;
    }

    /** The name of the listed colour nearest to the given one. */
    public static String nameOf(Context context, int color) {
        int best = 0;
        long bestDistance = Long.MAX_VALUE;
        for (int i = 0; i < COLORS.length; i++) {
            long dr = Color.red(color) - Color.red(COLORS[i]);
            long dg = Color.green(color) - Color.green(COLORS[i]);
            long db = Color.blue(color) - Color.blue(COLORS[i]);
            long distance = dr * dr + dg * dg + db * db;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = i;
            }
        }
        return NAMES[best];
    }
}
