package tv.pandora.kmpvr.network.sites;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import tv.pandora.kmpvr.model.MediaMeta;
import tv.pandora.kmpvr.network.HttpClientFactory;

/**
 * Resolves a v.qq.com link through the public getinfo API, which answers "QZOutputJson={...};".
 */
public class QqVideoParser {

    String url;
    String vid;

    public QqVideoParser(String link) {
        url = link;
        vid = extractVid(link);
    }

    /**
     * Returns null unless the link is on v.qq.com; the vid is the "vid" parameter, else the last
     * path segment before ".html", e.g. "v.qq.com/x/page/m0012abcd.html" gives "m0012abcd".
     */
    public static String extractVid(String url) {
        // Checked first, so links from other sites never reach the vid patterns, even when they
        // have a "vid=" parameter.
        if (!url.contains("v.qq.com/")) {
            return null;
        }
        // The query parameter wins over the path, e.g. "v.qq.com/x/cover/abc.html?vid=m0012" gives
        // "m0012".
        Matcher matcher = Pattern.compile("[?&]vid=([A-Za-z0-9]+)").matcher(url);
        if (matcher.find()) {
            return matcher.group(1);
        }
        matcher = Pattern.compile("/([A-Za-z0-9]+)\\.html").matcher(url);
        return matcher.find() ? matcher.group(1) : null;
    }

    /**
     * The stream url is the first cdn host of vl.vi[0] followed by its file name and key; null on
     * any network or JSON failure.
     */
    public MediaMeta resolveDownloadLink() {
        OkHttpClient client = new HttpClientFactory().createClient(5L);
        Request request = new Request.Builder()
                .url("http://vv.video.qq.com/getinfo?otype=json&platform=11&defn=sd&vids=" + vid).build();
        try (Response response = client.newCall(request).execute()) {
            String body = response.body().string();
            // Cutting from the first '{' to the last '}' drops the "QZOutputJson=" prefix and the
            // trailing ";". A body without braces throws and gives null.
            JSONObject json = new JSONObject(body.substring(body.indexOf('{'), body.lastIndexOf('}') + 1));
            JSONObject vi = json.getJSONObject("vl").getJSONArray("vi").getJSONObject(0);
            String host = vi.getJSONObject("ul").getJSONArray("ui").getJSONObject(0).getString("url");
            // The file name is appended to the host string as it is, with no separator added.
            MediaMeta meta = new MediaMeta(host + vi.getString("fn") + "?vkey=" + vi.getString("fvkey"));
            meta.setTitle(vi.getString("ti"));
            meta.setThumbnail("http://puui.qpic.cn/qqvideo_ori/0/" + vid + "_496_280/0");
            return meta;
        } catch (Exception e) {
            return null;
        }
    }
}
