package tv.pandora.kmpvr.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.Locale;

public class FileUtils {

    /**
     * The device language code, such as "en" or "ko".
     */
    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int dpToPx(Context context, float dp) {
        // Rounded to the nearest pixel, e.g. 8 dp at density 2.75 gives 22 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * The file's size in megabytes with one decimal, e.g. "12.3 MB".
     */
    public static String formatSize(File file) {
        // Locale.US keeps a dot as the decimal sign, e.g. 1572864 bytes gives "1.5 MB".
        return String.format(Locale.US, "%.1f MB", file.length() / (1024f * 1024f));
    }

    /**
     * True for a path on removable storage: a mounted volume other than the primary external
     * storage.
     */
    public static boolean isSdCardFile(String path) {
        if (path == null) {
            return false;
        }
        String primary = Environment.getExternalStorageDirectory().getAbsolutePath();
        // Emulated and self paths are the primary storage under other names, so they are excluded
        // before the /storage/ and /mnt/ test.
        return !path.startsWith(primary) && !path.startsWith("/storage/emulated/") && !path.startsWith("/storage/self/")
                && (path.startsWith("/storage/") || path.startsWith("/mnt/"));
    }
}
