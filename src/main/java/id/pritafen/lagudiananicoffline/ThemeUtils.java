/*
 * Thin wrappers that read the accent colour from the theme and the app's name from the string
 * resources.
 */
package id.pritafen.lagudiananicoffline;

import android.content.Context;

/**
 * Theme helpers for the screens.
 */
final class ThemeUtils {

    private ThemeUtils() {
    }

    static int getAccentColor(Context context) {
        // Gives 0 when the theme defines no colorAccent.
        return ThemeAttributes.resolveColor(context, R.attr.colorAccent);
    }

    /**
     * The app's name, shared when there is no track to name. The accent colour is not used by
     * plain text.
     */
    static String getAppName(Context context, int accentColor) {
        return context.getString(R.string.app_name);
    }
}
