/*
 * Static helpers that resolve theme attributes against a context. Colours are read through a
 * one-entry TypedArray and resource ids through Theme.resolveAttribute, and 0 means "not found"
 * throughout.
 */
package id.pritafen.lagudiananicoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours and resource ids from the current theme.
 */
final class ThemeAttributes {

    private ThemeAttributes() {
    }

    /**
     * The colour the theme gives the attribute, or 0 when it gives none.
     */
    static int resolveColor(Context context, int attr) {
        // With a one-attribute array the value sits at index 0, and the TypedArray is recycled in
        // finally even if getColor throws.
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        try {
            return values.getColor(0, 0);
        } finally {
            values.recycle();
        }
    }

    /**
     * The resource id the theme gives the attribute, or 0 when it gives none.
     */
    static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true resolves references, so an attribute that points at another attribute
        // yields the final resource id.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    static Context createThemedContext(Context context, int themeRes) {
        // Attributes resolved against the returned context see themeRes layered over the base
        // context's theme.
        return new ContextThemeWrapper(context, themeRes);
    }

    /**
     * The primary text colour of the (toolbar) theme.
     */
    static int getPrimaryColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * The secondary text colour of the theme, or the primary colour when the theme has none.
     */
    static int getSecondaryColor(Context context, int primary) {
        int color = resolveColor(context, android.R.attr.textColorSecondary);
        // 0 also means "not set" here, so a theme whose secondary colour is fully transparent
        // black falls back to the primary colour.
        return color != 0 ? color : primary;
    }
}
