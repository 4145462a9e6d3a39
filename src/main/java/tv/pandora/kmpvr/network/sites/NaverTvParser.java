package tv.pandora.kmpvr.network.sites;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import tv.pandora.kmpvr.model.MediaMeta;
import tv.pandora.kmpvr.network.HttpClientFactory;

/**
 * Resolves a Naver TV clip: its page names the player's video id and key, and the public play
 * API answers with title, cover and the list of mp4 sources.
 */
public class NaverTvParser {

    String url;
    String videoId;

    public NaverTvParser(String link) {
        url = link;
        videoId = extractVideoId(link);
    }

    /**
     * Returns null for any other site, e.g. "tv.naver.com/v/123456" gives "123456".
     */
    public static String extractVideoId(String url) {
        // find rather than matches, so any scheme, subdomain or trailing query is allowed; only
        // the digits right after "/v/" are kept.
        Matcher matcher = Pattern.compile("tv\\.naver\\.com/v/(\\d+)").matcher(url);
        return matcher.find() ? matcher.group(1) : null;
    }

    public MediaMeta resolveDownloadLink() {
        return resolvePage("http://tv.naver.com/v/" + videoId);
    }

    /**
     * Reads "videoId" (or "masterVid") and "inKey" from the page, then takes the last, largest
     * source of the play API; null on any network or JSON failure.
     */
    static MediaMeta resolvePage(String pageUrl) {
        try {
            OkHttpClient client = new HttpClientFactory().createClient(5L);
            String page = fetch(client, pageUrl);
            // Either key name is accepted, and the first one found in the page wins.
            Matcher vid = Pattern.compile("\"(?:videoId|masterVid)\"\\s*:\\s*\"([^\"]+)\"").matcher(page);
            Matcher key = Pattern.compile("\"inKey\"\\s*:\\s*\"([^\"]+)\"").matcher(page);
            // Both values are required before the play API is called; a page lacking either gives
            // null without a second request.
            if (!vid.find() || !key.find()) {
                return null;
            }
            JSONObject json = new JSONObject(fetch(client,
                    "http://apis.naver.com/rmcnmv/rmcnmv/vod/play/v2.0/" + vid.group(1) + "?key=" + key.group(1)));
            JSONArray list = json.getJSONObject("videos").getJSONArray("list");
            // The last entry of videos.list is used. An empty list throws, and the catch turns
            // that into null.
            MediaMeta meta = new MediaMeta(list.getJSONObject(list.length() - 1).getString("source"));
            meta.setTitle(json.getJSONObject("meta").getString("subject"));
            meta.setThumbnail(json.getJSONObject("meta").getJSONObject("cover").getString("source"));
            return meta;
        } catch (Exception e) {
            return null;
        }
    }

    private static String fetch(OkHttpClient client, String url) throws Exception {
        // The response is closed once its body has been read in full.
        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
            return response.body().string();
        }
    }
}
