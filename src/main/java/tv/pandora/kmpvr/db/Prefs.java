/*
 * Wraps one named SharedPreferences file with static helpers that read and write int, string and
 * boolean values. AppSettings builds named settings on top of them, each with a fixed key and a
 * default. Every call fetches the preferences again from the given Context, and every write
 * commits before returning.
 */
package tv.pandora.kmpvr.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

public class Prefs {


    private static SharedPreferences preferences(Context context) {
        // MODE_MULTI_PROCESS is used from Honeycomb on, so the file is reloaded when another
        // process changes it; older systems open it private.
        return context.getSharedPreferences("tv.pandora.kmpvr.pref", Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE);
    }

    /**
     * Returns defaultValue when the key is absent; SharedPreferences throws ClassCastException if
     * the key holds another type.
     */
    public static int readInt(Context c, String key, int defaultValue) {
        SharedPreferences preferences = preferences(c);

        return preferences.getInt(key, defaultValue);
    }

    public static String readString(Context c, String key, String defaultValue) {
        SharedPreferences preferences = preferences(c);

        return preferences.getString(key, defaultValue);
    }

    public static boolean readBoolean(Context c, String key, boolean defaultValue) {
        SharedPreferences preferences = preferences(c);

        return preferences.getBoolean(key, defaultValue);
    }

    /**
     * commit writes to storage synchronously; its success result is discarded.
     */
    public static void writeInt(Context c, String key, int value) {
        SharedPreferences preferences = preferences(c);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public static void writeString(Context c, String key, String value) {
        SharedPreferences preferences = preferences(c);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public static void writeBoolean(Context c, String key, boolean value) {

        SharedPreferences preferences = preferences(c);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        editor.commit();

    }
    /**
     * The three boolean settings default to true when never written, and the repeat mode defaults
     * to 0.
     */
    public static class AppSettings {
        public static void setRepeatMode(Context c, int mode) {
            Prefs.writeInt(c, "PREF_REPEAT_MODE", mode);
        }
        public static int getRepeatMode(Context c) {
            return Prefs.readInt(c, "PREF_REPEAT_MODE", 0);
        }
        public static void setAdHouseEnabled(Context c, boolean enable) {
            Prefs.writeBoolean(c, "ad_house_enable", enable);
        }

        public static boolean isAdHouseEnabled(Context c) {
            return Prefs.readBoolean(c, "ad_house_enable", true);
        }
        /**
         * The value is stored under PREF_LAST_PLAY_VIDEO; getLastPlayVideo returns its default
         * until this has been called.
         */
        public static void setLastPlayVideo(Context c, String video) {
            Prefs.writeString(c, "PREF_LAST_PLAY_VIDEO", video);
        }

        public static String getLastPlayVideo(Context c) {
            return Prefs.readString(c, "PREF_LAST_PLAY_VIDEO", "");
        }

        public static void set360Mode(Context c, boolean enable) {
            Prefs.writeBoolean(c, "PREF_360_MODE", enable);
        }

        public static boolean is360Mode(Context c) {
            return Prefs.readBoolean(c, "PREF_360_MODE", true);
        }

        public static void setGlassMode(Context c, boolean enable) {
            Prefs.writeBoolean(c, "PREF_GLASS_MODE", enable);
        }

        public static boolean isGlassMode(Context c) {
            return Prefs.readBoolean(c, "PREF_GLASS_MODE", true);
        }
    }
}
