package app.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Wrappers over the default SharedPreferences plus an alarm-based app restart.
 */
public class PreferenceHelper {

    /**
     * A shortcut to putting a preference. Preference types include only
     * Integer, String, Long, Boolean, and Float (which are all atomic values)
     *
     * @param context
     * @param key preference name
     * @param value value to set it to
     * @return whether the value was committed; false for unsupported types.
     */
    public static boolean putPreference(final Context context, final String key, final Object value) {
        final SharedPreferences.Editor sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context).edit();
        if (value instanceof Integer) sharedPreferences.putInt(key, ((Integer) value).intValue());
        else if (value instanceof Boolean) sharedPreferences.putBoolean(key, ((Boolean) value).booleanValue());
        else if (value instanceof Float) sharedPreferences.putFloat(key, ((Float) value).floatValue());
        else if (value instanceof String) sharedPreferences.putString(key, (String) value);
        else if (value instanceof Long) sharedPreferences.putLong(key, ((Long) value).longValue());
        else return false;
        // commit writes synchronously and reports success, unlike apply, so the return value is
        // meaningful.
        return sharedPreferences.commit();
    }

    /**
     * A shortcut to getting a preference.
     *
     * @param context
     * @param key preference name
     * @return value for that key
     */
    public static Object getPreference(final Context context, final String key) {
        // getAll returns the stored boxed type, so callers must cast to the type it was put with;
        // a missing key gives null.
        return PreferenceManager.getDefaultSharedPreferences(context).getAll().get(key);
    }

    /**
     * Restart the application with a slight delay.
     *
     * @param millis delay in milliseconds.
     * @param returnCode return code to exit with at end.
     */
    public static void restartApp(Context context, int millis, int returnCode) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Request code 0 and no flags, so an equal PendingIntent already held by the system is
        // reused.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC does not wake the device; the launch fires once the wall-clock time passes and the
        // device is awake.
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + millis, pendingIntent);
        // Exit must follow scheduling, since the alarm is what brings the process back.
        System.exit(returnCode);
    }
}
