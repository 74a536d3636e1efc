/*
 * Applies the theme stored in settings to the whole app. It maps the saved string to an AppCompat
 * default night mode, which AppCompatDelegate applies process-wide.
 */
package ibr.dev.proapps.utils;

import android.content.Context;

import androidx.appcompat.app.AppCompatDelegate;

import ibr.dev.proapps.settings.RepositoryHelper;

public final class ThemeUtils {
    private static final String dark = "dark";
    private static final String light = "light";
    private static final String system = "system";

    private ThemeUtils() {
        super();
    }

    public static void setActivityTheme(Context context) {
        changeTheme(RepositoryHelper.getSettingsRepository(context).theme());
    }

    private static void changeTheme(String theme) {
        switch (theme) {
            case light:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                break;
            case dark:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                break;
            case system:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                break;
            // Any other string matches no case and leaves the current night mode as it is.
            default:
                break;
        }
    }
}
