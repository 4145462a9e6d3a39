package tv.pandora.kmpvr.network.sites;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Recognises Dailymotion links; StreamResolver reports them as failed without fetching.
 */
public class DailymotionUrlParser {

    /**
     * Returns null for any other site, e.g. "dailymotion.com/video/x7abc12" and "dai.ly/x7abc12"
     * both give "x7abc12".
     */
    public static String extractVideoId(String url) {
        // find() matches anywhere in the string. The id stops at the first character outside A-Z,
        // a-z and 0-9, so "dai.ly/x7abc12?x=1" gives "x7abc12".
        Matcher matcher = Pattern.compile("(?:dailymotion\\.com/(?:embed/)?video/|dai\\.ly/)([A-Za-z0-9]+)").matcher(url);
        return matcher.find() ? matcher.group(1) : null;
    }
}
