package tv.pandora.kmpvr.network.sites;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tv.pandora.kmpvr.model.MediaMeta;

/**
 * Resolves a Naver Sports video: its page embeds the same player as Naver TV, so the play API
 * lookup is NaverTvParser's.
 */
public class NaverSportsParser {

    String url;
    String videoId;

    public NaverSportsParser(String link) {
        url = link;
        videoId = extractVideoId(link);
    }

    /**
     * Returns null for any other site, e.g. "sports.news.naver.com/video.nhn?id=123456" and
     * "m.sports.naver.com/video/123456" give "123456".
     */
    public static String extractVideoId(String url) {
        // The optional "news." and the two id forms cover both the query link and the path link.
        // "(?:.*&)?" lets id come after other query parameters, e.g. "video.nhn?x=1&id=55" gives
        // "55".
        Matcher matcher = Pattern.compile("sports\\.(?:news\\.)?naver\\.com/video(?:\\.nhn\\?(?:.*&)?id=|/)(\\d+)").matcher(url);
        return matcher.find() ? matcher.group(1) : null;
    }

    public MediaMeta resolveDownloadLink() {
        return NaverTvParser.resolvePage("http://sports.news.naver.com/video.nhn?id=" + videoId);
    }
}
