/*
 * Stateless helpers: theme lookups resolve attributes against a Context's theme, and the colour
 * helpers work only on ARGB ints.
 */
package offline.holyquran.abdulrahmansudais;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Theme colour lookups and the launcher grid's reference width.
 */
public final class ScreenUtils {

    /** Width in dp that the grid's minimum number of columns shares. */
    private static final int REFERENCE_WIDTH_DP = 320;

    private ScreenUtils() {
    }

    /**
     * Returns the resource id that a theme attribute refers to, or 0 when it refers to none.
     */
    public static int getAttributeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs is false, so a reference is not followed and data holds the referenced
        // resource id.
        return context.getTheme().resolveAttribute(attr, value, false)
                && value.type == TypedValue.TYPE_REFERENCE ? value.data : 0;
    }

    /**
     * Returns the colorPrimary of a theme resource, or -1 when it sets none.
     */
    public static int getThemeColor(Context context, int themeResId) {
        TypedArray a = context.obtainStyledAttributes(themeResId, new int[] {R.attr.colorPrimary});
        int color = a.getColor(0, -1);
        // The TypedArray goes back to a shared pool here and must not be read afterwards.
        a.recycle();
        return color;
    }

    /**
     * Returns the colour of a theme attribute of the context's theme, or -1 when it has none.
     */
    public static int getAttributeColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        int color = a.getColor(0, -1);
        a.recycle();
        return color;
    }

    /**
     * Returns black or white, whichever reads better on the colour.
     */
    public static int getContrastColor(int color) {
        // Weighted brightness from 0 to 255: pure red gives 76245 / 1000 = 76, so white is chosen;
        // pure green gives 149685 / 1000 = 149, so black is chosen.
        int luminance = (299 * Color.red(color) + 587 * Color.green(color) + 114 * Color.blue(color)) / 1000;
        return luminance >= 128 ? Color.BLACK : Color.WHITE;
    }

    /**
     * Returns the colour halfway between the two.
     */
    public static int getMutedColor(int background, int color) {
        // Each channel, alpha included, is averaged with integer division; 255 and 0 give 127.
        return Color.argb((Color.alpha(background) + Color.alpha(color)) / 2,
                (Color.red(background) + Color.red(color)) / 2,
                (Color.green(background) + Color.green(color)) / 2,
                (Color.blue(background) + Color.blue(color)) / 2);
    }

    public static boolean useAdaptiveColumns(Context context) {
        // Always true; the context is not read.
        return true;
    }

    /**
     * Returns the reference width in pixels.
     */
    public static int getReferenceWidth(Context context) {
        // With a density of 2.0 the result is 640 px, and with 1.5 it is 480 px.
        return Math.round(REFERENCE_WIDTH_DP * context.getResources().getDisplayMetrics().density);
    }
}
