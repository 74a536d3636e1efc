/*
 * Lazily builds one SettingsRepositoryImpl on the first call and returns that same instance, typed
 * as SettingsRepository, to every later caller.
 */
package ibr.dev.proapps.settings;

import android.content.Context;

public class RepositoryHelper
{
	private static SettingsRepositoryImpl settingsRepo;
    public static synchronized SettingsRepository getSettingsRepository(Context context)
    {
		if (settingsRepo == null)
		{
			settingsRepo = new SettingsRepositoryImpl(context);
		} return settingsRepo;
	}
}
