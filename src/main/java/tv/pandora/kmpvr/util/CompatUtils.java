/*
 * Android version flags computed once when the class loads, plus two helpers that turn a path or a
 * string into a Uri.
 */
package tv.pandora.kmpvr.util;

import android.net.Uri;
import android.os.Build;

import java.io.File;

public class CompatUtils {
    public static final boolean atLeastOreo = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    /**
     * Each flag ORs in the next newer one, so a flag is true exactly when SDK_INT reaches its
     * level: on a Marshmallow device atLeastOreo and atLeastNougat are false while
     * atLeastMarshmallow and every older flag are true.
     */
    public static final boolean atLeastNougat = atLeastOreo || Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    public static final boolean atLeastMarshmallow = atLeastNougat || Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    public static final boolean atLeastLollipop = atLeastMarshmallow || Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    public static final boolean atLeastKitKat = atLeastLollipop || Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    public static final boolean atLeastJellyBeanMr2 = atLeastKitKat || Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    public static final boolean atLeastJellyBeanMr1 = atLeastJellyBeanMr2 || Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    public static final boolean atLeastJellyBean = atLeastJellyBeanMr1 || Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    /**
     * Compares against ICE_CREAM_SANDWICH itself, not its MR1 release.
     */
    public static final boolean atLeastIceCreamSandwich = atLeastJellyBean || Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    public static final boolean atLeastHoneycombMr2 = atLeastIceCreamSandwich || Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2;
    public static final boolean atLeastHoneycombMr1 = atLeastHoneycombMr2 || Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1;
    public static final boolean atLeastHoneycomb = atLeastHoneycombMr1 || Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;

    public static Uri fileUri(String path) {
        return Uri.fromFile(new File(path));
    }

    public static Uri parseSchemedUri(String file) {
        Uri uri = Uri.parse(file);
        if (uri.getScheme() == null)
            throw new IllegalArgumentException("location has no scheme");
        return uri;
    }

}
