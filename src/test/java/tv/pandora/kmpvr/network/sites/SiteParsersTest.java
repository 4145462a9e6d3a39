/*
 * Checks the site parsers without going through StreamResolver. First, every link in one table is
 * run through every site's id extractor. Next, selectBestStream gets crafted video-info strings to
 * test its choice order. Last, a local server answers each site's fixed hosts, through the proxy
 * settings from AppTestSupport.useRemote, with malformed or incomplete answers, and each parser
 * must give null or a null url.
 */
package tv.pandora.kmpvr.network.sites;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import okhttp3.mockwebserver.MockWebServer;
import tv.pandora.kmpvr.AppTestSupport;
import tv.pandora.kmpvr.model.MediaMeta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static tv.pandora.kmpvr.network.sites.StreamResolverTest.youkuJson;

/** The parsers' rules: which links each site takes, and how their answers are read. */
@RunWith(RobolectricTestRunner.class)
public class SiteParsersTest {

    @Test
    public void eachExtractorTakesOnlyItsSitesLinks() {
        // A LinkedHashMap keeps the extractors in insertion order, so failures come out in a
        // stable sequence.
        Map<String, Function<String, String>> extractors = new LinkedHashMap<>();
        extractors.put("youtube", VideoUrlParser::extractVideoId);
        extractors.put("vimeo", VimeoParser::extractVimeoId);
        extractors.put("youku", YoukuParser::extractYoukuId);
        extractors.put("tudou", TudouParser::extractTudouId);
        extractors.put("qq", QqVideoParser::extractVid);
        extractors.put("dailymotion", DailymotionUrlParser::extractVideoId);
        extractors.put("naverTv", NaverTvParser::extractVideoId);
        extractors.put("naverSports", NaverSportsParser::extractVideoId);
        // Each row holds the site that should claim the link, the link, and the id expected from
        // that site's extractor.
        String[][] links = {
                {"youtube", "https://www.youtube.com/watch?v=dQw4w9WgXcQ&t=10", "dQw4w9WgXcQ"},
                {"youtube", "https://youtu.be/dQw4w9WgXcQ", "dQw4w9WgXcQ"},
                {"youtube", "https://www.youtube.com/v/dQw4w9WgXcQ", "dQw4w9WgXcQ"},
                {"youtube", "https://www.youtube.com/watch?v=olive12", "olive12"},
                {"vimeo", "https://vimeo.com/76979871", "76979871"},
                {"youku", "http://v.youku.com/v_show/id_XNDk2.html?spm=a2h0k", "XNDk2"},
                {"tudou", "http://video.tudou.com/v/XMzk.html", "XMzk"},
                {"qq", "https://v.qq.com/x/page/m0012abcd.html", "m0012abcd"},
                {"qq", "https://v.qq.com/x/cover/abc/def.html?vid=m0034", "m0034"},
                {"dailymotion", "https://www.dailymotion.com/video/x7abc12", "x7abc12"},
                {"dailymotion", "https://www.dailymotion.com/embed/video/x7abc12", "x7abc12"},
                {"dailymotion", "http://dai.ly/x7abc12", "x7abc12"},
                {"naverTv", "https://tv.naver.com/v/123456", "123456"},
                {"naverSports", "https://sports.news.naver.com/video.nhn?category=kbo&id=777", "777"},
                {"naverSports", "https://m.sports.naver.com/video/777", "777"},
                {"none", "http://media.test/clip.mp4", null},
        };
        // Each link is tried on every extractor. The owning site must return the id, and every
        // other site must return null. Example: the youtu.be link gives dQw4w9WgXcQ from youtube
        // and null from vimeo. The "none" row matches no key, so every extractor must return null.
        for (String[] link : links) {
            for (Map.Entry<String, Function<String, String>> extractor : extractors.entrySet()) {
                String expected = extractor.getKey().equals(link[0]) ? link[2] : null;
                assertEquals(extractor.getKey() + " on " + link[1], expected, extractor.getValue().apply(link[1]));
            }
        }
    }

    /**
     * Form encoding in UTF-8, where a space becomes '+' and '/' becomes %2F.
     */
    private static String enc(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8");
    }

    /** A video-info response whose stream map lists the given itag/mime pairs in order. */
    private static String videoInfo(String... streams) throws Exception {
        // Streams come as itag/mime pairs, so an odd count would index past the array.
        StringBuilder map = new StringBuilder();
        for (int i = 0; i < streams.length; i += 2) {
            if (map.length() > 0) map.append(',');
            // Each entry's url is encoded once, with the mime inside it encoded again. The type
            // adds a codecs suffix after a semicolon. The whole map is encoded a further time
            // below, so the parser must decode several layers.
            map.append("itag=").append(streams[i]).append("&url=")
                    .append(enc("http://r.test/v" + streams[i] + "?itag=" + streams[i] + "&mime=" + enc(streams[i + 1])))
                    .append("&type=").append(enc(streams[i + 1] + "; codecs=\"avc1\""));
        }
        // "My+clip" decodes to the title "My clip", as the assertions expect.
        return "title=My+clip&thumbnail_url=" + enc("http://i.test/hq.jpg") + "&url_encoded_fmt_stream_map=" + enc(map.toString());
    }

    @Test
    public void selectBestStreamPicksFromTheVideoInfo() throws Exception {
        VideoUrlParser parser = new VideoUrlParser();
        // An mp4 with a preferred itag (22, 45, 35, 44) wins; title and thumbnail come from the info.
        MediaMeta best = parser.selectBestStream(videoInfo("22", "video/mp4", "18", "video/mp4", "43", "video/webm"));
        // The address is the decoded stream url with &type=video/mp4 appended. That is the
        // stream's type up to its semicolon.
        assertEquals("http://r.test/v22?itag=22&mime=video/mp4&type=video/mp4", best.getUrl());
        assertEquals("My clip", best.getTitle());
        assertEquals("http://i.test/hq.jpg", best.getThumbnail());
        // Else the last mp4 whose itag is known; else the first stream.
        assertTrue(parser.selectBestStream(videoInfo("43", "video/webm", "18", "video/mp4", "34", "video/mp4", "99", "video/mp4"))
                .getUrl().startsWith("http://r.test/v34?"));
        // No stream is mp4, so the first one listed, 43, is taken.
        assertTrue(parser.selectBestStream(videoInfo("43", "video/webm", "5", "video/x-flv")).getUrl().startsWith("http://r.test/v43?"));
        // Without a stream map the HLS address is the stream.
        MediaMeta hls = parser.selectBestStream("hlsvp=" + enc("http://hls.test/live.m3u8") + "&title=Live");
        assertEquals("http://hls.test/live.m3u8", hls.getUrl());
        assertEquals("Live", hls.getTitle());
        // No stream, or only unknown itags: nothing.
        assertNull(parser.selectBestStream("title=Nothing&status=fail"));
        // A lone mp4 with an unknown itag gives null, not a fallback to the first stream.
        assertNull(parser.selectBestStream(videoInfo("99", "video/mp4")));
    }

    @Test
    public void badOrMissingFieldsGiveNull() throws Exception {
        MockWebServer server = new MockWebServer();
        // Several routes end in '&'. Under prefix matching, that stops a route for one vid from
        // also matching a longer vid that starts the same way.
        server.setDispatcher(new StreamResolverTest.Sites()
                .on("ups.youku.com/ups/get.json?vid=XNOVIDEO&", "{\"data\":{\"stream\":[{\"m3u8_url\":\"http://m3u8.test/a\"}]}}")
                .on("ups.youku.com/ups/get.json?vid=XNOSTREAM&", youkuJson("No stream", "[]"))
                .on("ups.youku.com/ups/get.json?vid=XNOURL&", youkuJson("No url", "[{\"segs\":[{\"size\":1}]}]"))
                .on("vv.video.qq.com/getinfo?otype=json&platform=11&defn=sd&vids=empty0", "QZOutputJson={\"vl\":{\"vi\":[]}};")
                .on("tv.naver.com/v/1", "<script>{\"videoId\":\"V9\"}</script>")
                .on("tv.naver.com/v/2", "<script>{\"videoId\":\"V8\",\"inKey\":\"K8\"}</script>")
                .on("apis.naver.com/rmcnmv/rmcnmv/vod/play/v2.0/V8?key=K8", "{\"videos\":{\"list\":[{\"source\":\"http://cdn.naver.test/a.mp4\"}]}}")
                .on("vimeo.com/1", "<div data-player=\"x\"></div>")
                .on("vimeo.com/2", "<div data-config-url=\"http://player.vimeo.test/2/config\"></div>")
                .on("player.vimeo.test/2/config", "{\"video\":{\"title\":\"T\",\"urls\":{}},\"request\":{\"files\":{\"items\":[]}}}")
                .on("vimeo.com/3", "<div data-config-url=\"http://player.vimeo.test/3/config\"></div>")
                .on("player.vimeo.test/3/config", "{\"video\":{\"title\":\"T\",\"urls\":{}},\"request\":{\"files\":{\"items\":[{\"quality\":\"540p\",\"url\":\"\"}]}}}")
                .on("vimeo.com/4", "<div data-config-url=\"http://player.vimeo.test/4/config\"></div>")
                .on("player.vimeo.test/4/config", "not json"));
        server.start();
        AppTestSupport.useRemote(server);
        // The server is shut down even when an assertion fails. The proxy properties stay set
        // afterwards.
        try {
            // Youku and Tudou: no data.video gives nothing; no readable stream keeps the title with a null url.
            assertNull(new YoukuParser("http://v.youku.com/v_show/id_XNOVIDEO.html").fetchVideo());
            MediaMeta noStream = new YoukuParser("http://v.youku.com/v_show/id_XNOSTREAM.html").fetchVideo();
            assertEquals("No stream", noStream.getTitle());
            assertNull(noStream.getUrl());
            // Tudou's id goes to the same ups host. Its one segment has no cdn_url, so the url
            // stays null.
            assertNull(new TudouParser("http://video.tudou.com/v/XNOURL.html").fetchVideo().getUrl());
            // QQ: no video in the list.
            assertNull(new QqVideoParser("https://v.qq.com/x/page/empty0.html").resolveDownloadLink());
            // Naver: a page without the player key asks the play API nothing; an answer without meta gives nothing.
            int before = server.getRequestCount();
            assertNull(new NaverTvParser("https://tv.naver.com/v/1").resolveDownloadLink());
            assertEquals(before + 1, server.getRequestCount());
            // The play answer for V8 has videos but no meta.
            assertNull(new NaverTvParser("https://tv.naver.com/v/2").resolveDownloadLink());
            // Vimeo: no config link, no files, or a config that isn't JSON give nothing; files without urls keep a null url.
            assertNull(StreamResolverTest.servedVimeo("https://vimeo.com/1").fetchVideo());
            // These answers cover three cases: no data-config-url on the page, an empty file list,
            // and a config that fails to parse. Each gives null.
            assertNull(StreamResolverTest.servedVimeo("https://vimeo.com/2").fetchVideo());
            assertNull(StreamResolverTest.servedVimeo("https://vimeo.com/4").fetchVideo());
            // The one file has an empty url. The title is kept and the url is null.
            MediaMeta noUrl = StreamResolverTest.servedVimeo("https://vimeo.com/3").fetchVideo();
            assertEquals("T", noUrl.getTitle());
            assertNull(noUrl.getUrl());
        } finally {
            server.shutdown();
        }
    }
}
