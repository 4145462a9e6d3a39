/*
 * Turns a video link into a MediaMeta by scraping. The constructor extracts the numeric or path id
 * and builds the canonical page URL. fetchVideo downloads that page and finds the data-config-url
 * attribute. It downloads that JSON and maps it with Gson onto the private nested classes
 * (PlayerConfig to Video and Request, to Files, to Source), then chooses a stream from the listed
 * sources. fetchPage does every download with a fixed mobile User-Agent. Any failure yields null.
 */
package tv.pandora.kmpvr.network.sites;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tv.pandora.kmpvr.model.MediaMeta;
import tv.pandora.kmpvr.util.DebugLog;

public class VimeoParser {

    private String videoUrl;
    private String videoId;
    private String pageUrl;
    private String userAgent =
            "Mozilla/5.0 (Linux; U; Android 2.3.3; ko-kr; LG-L160L Build/IML74K) AppleWebkit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30";
    private String quality = "sd";

    /**
     * Throws ParseException when neither id pattern in extractId matches.
     */
    public VimeoParser(String link) throws ParseException {
        videoUrl = link;
        videoId = extractId(link);
        DebugLog.logDebug("dbgxx",  videoUrl + " | "+videoId);
        pageUrl = "https://vimeo.com/" + videoId;
    }
    /**
     * Returns null unless the text contains "vimeo.com" (the dot matches any character). Otherwise
     * it builds a parser only to read its id, and a ParseException becomes null.
     */
    public static String extractVimeoId (String urlToParse){
        Pattern pattern;
        String ret = null;
        pattern = Pattern.compile("vimeo.com");
        Matcher matcher = pattern.matcher(urlToParse.toString());
        boolean matchFound = matcher.find();

        if(matchFound){

            try {
                VimeoParser parser =  new VimeoParser(urlToParse);
                ret  =   parser.getVideoId();
            }catch (Exception e){

            }

        }
       return ret;
    }

    private String extractId(String url) throws ParseException {
        Pattern pattern = Pattern.compile("vimeo.com/([^&]*)");
        Matcher matcher = pattern.matcher(url);
        if (matcher.find()) {
           return matcher.group(1);
        }
        pattern = Pattern.compile(
                "((http://|https://){0,1}vimeo.com/(m/){0,1}){0,1}(\\d+)[^0-9]*");
        matcher = pattern.matcher(url);
        if (matcher.find()) {
           return matcher.group(4);
        }
        throw new ParseException(url, -1);
    }

    public MediaMeta fetchVideo() {
        MediaMeta data = null;
        try {
            final String videoPage = fetchPage(pageUrl);
            DebugLog.logDebug("dbgxx",  "videoPage:"+videoPage);
            final Pattern linkPattern = Pattern.compile("data-config-url=\"([^\"]+)\"");
            final Matcher matcher = linkPattern.matcher(videoPage);
            // Without the attribute the method falls through to return null.
            if (matcher.find()) {
                final String playerConfigLink = matcher.group(1);
                if (playerConfigLink != null) {
                    // The config link comes HTML-escaped inside an attribute, so "&amp;" must be
                    // turned back into "&" before it is requested.
                    final String configLink = playerConfigLink.replace("&amp;", "&");
                    DebugLog.logDebug("dbgxx",  "playerConfigLink:"+configLink);
                    final String vimeoInfo = fetchPage(configLink);
                    final com.google.gson.Gson jsonParser = new com.google.gson.Gson();
                    final PlayerConfig playerConfig =
                            jsonParser.fromJson(vimeoInfo, PlayerConfig.class);
                    data = new MediaMeta("");
                    // Thumbnail comes from the "base" key of video.urls; a missing video or urls
                    // map throws and is caught below.
                    data.setThumbnail(playerConfig.getVideo().getUrls().get("base"));
                    data.setTitle(playerConfig.getVideo().getTitle());
                    String streamUrl =  null;
                    // The first source with quality "540p" and a non-empty URL is taken at once;
                    // otherwise the last source with a non-empty URL is kept. E.g. [360p a, 720p
                    // b] gives b, [360p a, 540p c, 720p d] gives c. An empty list returns null;
                    // sources that all lack URLs give a MediaMeta with a null URL.
                    if(playerConfig.getRequest().getFiles().getItems().size()>0){
                        for(Source s : playerConfig.getRequest().getFiles().getItems()){
                            if("540p".equals(s.getQuality())&& !TextUtils.isEmpty(s.getUrl())){
                                streamUrl  = s.getUrl();
                                break;
                            }else if(!TextUtils.isEmpty(s.getUrl())){
                                streamUrl = s.getUrl();
                            }
                        }


                        data.setUrl(streamUrl);

                        return data;
                    }
                }



            }
        } catch (Exception err) {
         // Network, parse and null-access failures all end here, are logged, and give null.
         DebugLog.logDebug("dbgxx",  "urlss:"+err.toString());
        }

        return null;


    }

    public String getVideoId() {
        return videoId;
    }
    /**
     * Lines are joined without separators, so the page comes back as a single line; the regex in
     * fetchVideo does not rely on line breaks. The reader is closed in finally even if reading
     * fails, and bytes are decoded with the platform default charset.
     */
    protected String fetchPage(String url) throws IOException {
        final URL pageUrl = new URL(url);
        final URLConnection vimeoPageConn = pageUrl.openConnection();
        vimeoPageConn.setRequestProperty("User-Agent", userAgent);
        vimeoPageConn.setRequestProperty("Connection", "Keep-Alive");
        vimeoPageConn.setRequestProperty("Referrer", url);
        BufferedReader in =
                new BufferedReader(new InputStreamReader(vimeoPageConn.getInputStream()));
        String line;
        final StringBuilder stringBuilder = new StringBuilder();
        try {
            while ((line = in.readLine()) != null) {
                stringBuilder.append(line);
            }
        } finally {
            in.close();
        }

        return stringBuilder.toString();
    }


    /**
     * Gson fills these private fields by name from the config JSON, so field names must match its
     * keys: request.files.items[] with quality and url.
     */
    private class Source{
        private String quality;
        private String url;

        public String getUrl(){
            return url;
        }
        public String getQuality(){
            return quality;
        }
    }
    private class Files{
        private ArrayList<Source> items;

        public ArrayList<Source> getItems(){
            return items;
        }
    }
    private class Request{
        private Files files;

        private Files getFiles() {
            return files;
        }
    }
    private class Video{
        private String title;
        private Map<String, String> urls;

        public String getTitle() {
            return title;
        }

        public Map<String, String> getUrls() {
            return urls;
        }
    }
    /**
     * Root of the config JSON: video holds title and urls, request holds the file list.
     */
    private class PlayerConfig {
        private Video video;
        private Request request;

        private Request getRequest() {
            return request;
        }

        public Video getVideo() {
            return video;
        }
    }
}
