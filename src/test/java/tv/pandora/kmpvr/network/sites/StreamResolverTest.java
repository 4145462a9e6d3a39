/*
 * Sends links through StreamResolver and records which of its three callbacks fires, with the
 * callback's two flags. Each test gets a fresh local server, set as the HTTP proxy, and the Sites
 * dispatcher answers each site's fixed host by request-line prefix. resolve idles the main looper
 * until a callback arrives. resolveNow only sees callbacks made inside the resolve call itself.
 * The recorded requests also show the order and headers of the calls a parser makes.
 */
package tv.pandora.kmpvr.network.sites;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import tv.pandora.kmpvr.AppTestSupport;
import tv.pandora.kmpvr.model.MediaMeta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Links resolved through StreamResolver, the sites' fixed hosts answered by a local server. */
@RunWith(RobolectricTestRunner.class)
public class StreamResolverTest {

    /** Answers as the sites: the first route whose "host/path" prefix matches the request, else 404. */
    public static class Sites extends Dispatcher {
        /**
         * Insertion order matters: when two prefixes both match a request, the route added first
         * wins.
         */
        final Map<String, MockResponse> routes = new LinkedHashMap<>();

        /**
         * The response keeps MockResponse's default status, 200.
         */
        public Sites on(String hostPath, String body) {
            return on(hostPath, new MockResponse().setBody(body));
        }

        /**
         * Adding the same prefix twice replaces the response but keeps its first position. Returns
         * this, so calls can be chained.
         */
        public Sites on(String hostPath, MockResponse response) {
            routes.put(hostPath, response);
            return this;
        }

        @Override
        public MockResponse dispatch(RecordedRequest request) {
            // Through a proxy the request line holds the whole url: "GET http://host/path HTTP/1.1".
            String target = request.getRequestLine().split(" ")[1].replaceFirst("^https?://", "");
            for (Map.Entry<String, MockResponse> route : routes.entrySet()) {
                if (target.startsWith(route.getKey())) return route.getValue();
            }
            return new MockResponse().setResponseCode(404);
        }
    }

    /** Records the one callback a resolve gives. */
    static class Outcome implements StreamResolver.ResolveCallback {
        /**
         * kind is null until a callback arrives, which is what resolve polls for.
         */
        String kind, url;
        MediaMeta meta;
        boolean notYoutube, notDailyMotion;

        public void onUnsupported(String url, boolean notYoutube, boolean notDailyMotion) {
            set("unsupported", url, null, notYoutube, notDailyMotion);
        }

        public void onResolved(MediaMeta meta, boolean notYoutube, boolean notDailyMotion) {
            set("resolved", meta.getUrl(), meta, notYoutube, notDailyMotion);
        }

        public void onFailed(String url, boolean notYoutube, boolean notDailyMotion) {
            set("failed", url, null, notYoutube, notDailyMotion);
        }

        /**
         * Every callback passes through here. A second callback fails the null check on kind.
         */
        private void set(String kind, String url, MediaMeta meta, boolean notYoutube, boolean notDailyMotion) {
            assertNull("one callback only", this.kind);
            this.kind = kind;
            this.url = url;
            this.meta = meta;
            this.notYoutube = notYoutube;
            this.notDailyMotion = notDailyMotion;
        }
    }

    static String youkuJson(String title, String streams) {
        return "{\"data\":{\"video\":{\"title\":\"" + title + "\",\"logo\":\"http://img.test/" + title + ".jpg\"},\"stream\":" + streams + "}}";
    }

    /**
     * The cover source is the same for every subject, which is why both Naver cases expect one
     * thumbnail.
     */
    static String naverPlayJson(String subject, String sources) {
        return "{\"meta\":{\"subject\":\"" + subject + "\",\"cover\":{\"source\":\"http://img.test/cover.jpg\"}},\"videos\":{\"list\":" + sources + "}}";
    }

    public static final String QQ_LINK = "https://v.qq.com/x/page/m0012abcd.html";
    public static final String QQ_INFO = "QZOutputJson={\"vl\":{\"vi\":[{\"ti\":\"QQ clip\",\"fn\":\"m0012abcd.mp4\",\"fvkey\":\"K1\","
            + "\"ul\":{\"ui\":[{\"url\":\"http://cdn.qq.test/v/\"},{\"url\":\"http://cdn2.qq.test/\"}]}}]}};";

    MockWebServer server;

    @Before
    public void setUp() throws IOException {
        // Each test starts its own server, whose port changes, so useRemote must be called again
        // every time.
        server = new MockWebServer();
        server.start();
        AppTestSupport.useRemote(server);
    }

    @After
    public void tearDown() throws IOException {
        server.shutdown();
    }

    /**
     * Waits up to about five seconds. If no callback comes, kind stays null and the caller's
     * assertions fail.
     */
    static Outcome resolve(String url) throws InterruptedException {
        final Outcome outcome = new Outcome();
        new StreamResolver(url, outcome).resolve();
        AppTestSupport.waitUntil(() -> outcome.kind != null);
        return outcome;
    }

    /**
     * No idling here, so only callbacks made inside resolve() itself are seen. Work posted to the
     * looper would leave kind null.
     */
    static Outcome resolveNow(String url) {
        Outcome outcome = new Outcome();
        new StreamResolver(url, outcome).resolve();
        return outcome;
    }

    private void assertResolved(String link, String stream, String title, String thumbnail) throws InterruptedException {
        Outcome outcome = resolve(link);
        assertEquals(link, "resolved", outcome.kind);
        assertEquals(stream, outcome.url);
        assertEquals(title, outcome.meta.getTitle());
        assertEquals(thumbnail, outcome.meta.getThumbnail());
        // Every resolved link here is expected with notYoutube false and notDailyMotion true.
        assertTrue(!outcome.notYoutube && outcome.notDailyMotion);
    }

    @Test
    public void siteLinksResolveThroughTheirParsers() throws Exception {
        server.setDispatcher(new Sites()
                .on("vv.video.qq.com/getinfo?otype=json&platform=11&defn=sd&vids=m0012abcd", QQ_INFO)
                .on("log.mmstat.com/eg.js", new MockResponse().addHeader("Set-Cookie", "cna=c00kie; Path=/"))
                .on("ups.youku.com/ups/get.json?vid=XNDk2&ccode=0401", youkuJson("Youku clip",
                        "[{\"m3u8_url\":\"http://m3u8.test/low\"},{\"segs\":[{\"cdn_url\":\"http://cdn.test/y1\"},{\"cdn_url\":\"http://cdn.test/y2\"}]}]"))
                .on("ups.youku.com/ups/get.json?vid=XMzk&ccode=050F", youkuJson("Tudou clip",
                        "[{\"m3u8_url\":\"http://m3u8.test/t1\"},{\"segs\":null,\"m3u8_url\":\"http://m3u8.test/t2\"}]"))
                .on("tv.naver.com/v/123456", "<script>var player = {\"videoId\": \"V1\", \"inKey\" : \"K2\"};</script>")
                .on("sports.news.naver.com/video.nhn?id=777", "<script>{\"masterVid\":\"V2\",\"inKey\":\"K3\"}</script>")
                .on("apis.naver.com/rmcnmv/rmcnmv/vod/play/v2.0/V1?key=K2", naverPlayJson("Naver clip",
                        "[{\"source\":\"http://cdn.naver.test/270.mp4\"},{\"source\":\"http://cdn.naver.test/720.mp4\"}]"))
                .on("apis.naver.com/rmcnmv/rmcnmv/vod/play/v2.0/V2?key=K3", naverPlayJson("Sports clip",
                        "[{\"source\":\"http://cdn.naver.test/sports.mp4\"}]"))
                .on("short.test/go", new MockResponse().setResponseCode(302).addHeader("Location", "http://media.test/final.mp4"))
                .on("media.test/final.mp4", "not read"));

        // The thumbnail is built from the vid, since QQ_INFO holds no thumbnail.
        assertResolved(QQ_LINK, "http://cdn.qq.test/v/m0012abcd.mp4?vkey=K1", "QQ clip",
                "http://puui.qpic.cn/qqvideo_ori/0/m0012abcd_496_280/0");
        // Youku: the cookie primed on the log host goes with the API call; the last stream's last segment wins.
        assertResolved("http://v.youku.com/v_show/id_XNDk2.html?spm=a2h0k", "http://cdn.test/y2", "Youku clip", "http://img.test/Youku clip.jpg");
        // Requests are taken in arrival order. QQ's single call comes first, so Youku's log-host
        // call and API call follow it.
        server.takeRequest(); // QQ's
        // Through the proxy, the Host header tells which site each request was meant for.
        assertEquals("log.mmstat.com", server.takeRequest().getHeader("Host"));
        RecordedRequest youkuApi = server.takeRequest();
        assertTrue(youkuApi.getHeader("Cookie").contains("cna=c00kie"));
        assertEquals("http://v.youku.com", youkuApi.getHeader("Referer"));
        // Tudou: the last stream has no segments, so its m3u8 url is taken.
        assertResolved("http://video.tudou.com/v/XMzk.html", "http://m3u8.test/t2", "Tudou clip", "http://img.test/Tudou clip.jpg");
        // Naver TV and Naver Sports: the page's player id and key, then the play API's last source.
        assertResolved("https://tv.naver.com/v/123456?list=x", "http://cdn.naver.test/720.mp4", "Naver clip", "http://img.test/cover.jpg");
        // The mobile sports link is answered by the sports.news.naver.com/video.nhn?id=777 route.
        assertResolved("https://m.sports.naver.com/video/777", "http://cdn.naver.test/sports.mp4", "Sports clip", "http://img.test/cover.jpg");
        // Any other link: its redirects are followed to where they end.
        assertResolved("http://short.test/go", "http://media.test/final.mp4", null, null);
    }

    /** Vimeo's page is read over https, which http.proxyHost doesn't cover: fetchPage asks for the same address over http. */
    @Test
    public void vimeoReadsThePagesConfigFiles() throws Exception {
        server.setDispatcher(new Sites()
                .on("vimeo.com/76979871", "<div class=\"player\"\n data-config-url=\"http://player.vimeo.test/video/76979871/config?a=1&amp;s=2\"></div>")
                .on("player.vimeo.test/video/76979871/config?a=1&s=2", "{\"video\":{\"title\":\"Vimeo clip\",\"urls\":{\"base\":\"http://i.vimeo.test/1.jpg\"}},"
                        + "\"request\":{\"files\":{\"items\":[{\"quality\":\"360p\",\"url\":\"http://v.test/360\"},"
                        + "{\"quality\":\"540p\",\"url\":\"http://v.test/540\"},{\"quality\":\"720p\",\"url\":\"http://v.test/720\"}]}}}"));

        MediaMeta meta = servedVimeo("https://vimeo.com/76979871").fetchVideo();

        // Of the 360p, 540p and 720p files, the 540p url is expected.
        assertEquals("http://v.test/540", meta.getUrl());
        assertEquals("Vimeo clip", meta.getTitle());
        assertEquals("http://i.vimeo.test/1.jpg", meta.getThumbnail());
    }

    /**
     * The anonymous subclass only rewrites https: to http: before calling the parser's own
     * fetchPage. Both the page and the config address go through it.
     */
    static VimeoParser servedVimeo(String link) throws Exception {
        return new VimeoParser(link) {
            @Override
            protected String fetchPage(String url) throws IOException {
                return super.fetchPage(url.replaceFirst("^https:", "http:"));
            }
        };
    }

    @Test
    public void youtubeDailymotionAndDeadLinksFail() throws Exception {
        // QQ answers with HTML in place of JSON. The 301 leads to media.test/gone.mp4, which has
        // no route, so it gets 404.
        server.setDispatcher(new Sites()
                .on("vv.video.qq.com/getinfo", "<html>busy</html>")
                .on("short.test/gone", new MockResponse().setResponseCode(301).addHeader("Location", "http://media.test/gone.mp4")));

        // YouTube and Dailymotion are reported failed at once, before any request.
        for (String link : new String[]{"https://www.youtube.com/watch?v=dQw4w9WgXcQ", "https://youtu.be/dQw4w9WgXcQ",
                "https://www.youtube.com/live/Abc123", "https://www.dailymotion.com/video/x7abc12", "http://dai.ly/x7abc12"}) {
            Outcome outcome = resolveNow(link);
            assertEquals(link, "failed", outcome.kind);
            assertEquals(link, outcome.url);
            // The flags for these failures match those of a resolved link.
            assertTrue(!outcome.notYoutube && outcome.notDailyMotion);
        }
        // A local path is handed back at once, to be played as a path.
        Outcome local = resolveNow("/sdcard/Movies/clip.mp4");
        assertEquals("unsupported", local.kind);
        assertEquals("/sdcard/Movies/clip.mp4", local.url);
        // The flags are the reverse of those for a resolved link.
        assertTrue(local.notYoutube && !local.notDailyMotion);
        // No request reached the server, so every case above was settled without the network.
        assertEquals(0, server.getRequestCount());

        // A site answering no JSON, and a redirect ending in 404, fail with the link.
        for (String link : new String[]{QQ_LINK, "http://short.test/gone"}) {
            Outcome outcome = resolve(link);
            assertEquals(link, "failed", outcome.kind);
            assertEquals(link, outcome.url);
        }
    }
}
