/*
 * Looks up theme attributes of a context and turns them into colour values or style resource ids,
 * reporting a missing attribute as 0. getTheme wraps a context in a style, and the colour helpers
 * read whatever context they are given, so passing them that wrapper yields the style's colours.
 */
package com.belvebex.onlinemusicnike;

import android.content.Context;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads colours and theme references from the current theme. */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The colour that a theme attribute such as colorPrimary names, or 0 when it has none. */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, a chain of references is followed to its end; false means the
        // theme lacks the attribute.
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        // A non-zero resourceId means the attribute named a colour resource, which is loaded;
        // otherwise data holds an inline colour.
        return value.resourceId != 0 ? context.getResources().getColor(value.resourceId) : value.data;
    }

    /** The style resource that a theme attribute such as toolbar_theme refers to, or 0. */
    public static int resolveThemeResource(Context context, int attr) {
        TypedValue value = new TypedValue();
        // A reference to a style cannot be resolved further, so it stays TYPE_REFERENCE and data
        // holds the style's id.
        if (context.getTheme().resolveAttribute(attr, value, true) && value.type == TypedValue.TYPE_REFERENCE) {
            return value.data;
        }
        return 0;
    }

    /** The context themed by a style resource. */
    public static Context getTheme(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The primary text colour of a themed context. */
    public static int getPrimaryColor(Context themed) {
        return resolveColor(themed, android.R.attr.textColorPrimary);
    }

    /** The secondary text colour of a themed context, or the fallback when it has none. */
    public static int getSecondaryColor(Context themed, int fallback) {
        int color = resolveColor(themed, android.R.attr.textColorSecondary);
        // A real colour of 0, fully transparent, also takes the fallback.
        return color != 0 ? color : fallback;
    }
}
