/*
 * Resolves a link into a MediaMeta with title, thumbnail and stream URL, following the same flow
 * as TudouParser. That flow is: extract an id, build a time-stamped API URL, make a first request
 * to fill the client's cookie jar, and send the API request with those cookies. Then it reads
 * data.video and data.stream. This copy differs in how the id is cut from the link and in the
 * ccode query value. Exceptions are swallowed throughout and surface as null.
 */
package tv.pandora.kmpvr.network.sites;

import okhttp3.Cookie;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import tv.pandora.kmpvr.model.MediaMeta;
import tv.pandora.kmpvr.network.HttpClientFactory;
import tv.pandora.kmpvr.util.DebugLog;

public class YoukuParser {

    String url;
    String videoId;
    String apiUrl;

    /**
     * apiUrl depends on videoId, so the order matters; an exception leaves the later fields null.
     */
    public YoukuParser(String link){
        try {
            url = link;
            videoId = parseVideoId(link);
            apiUrl = buildApiUrl(videoId);

        } catch (Exception e) {

        }

    }
    public static String extractYoukuId (String url){
        Pattern pattern;
        String ret = null;
        pattern = Pattern.compile("youku.com/([^&]*)");
        Matcher matcher = pattern.matcher(url);
        boolean matchFound = matcher.find();

        if(matchFound){

            try {
                pattern = Pattern.compile("id_(.*?)\\.html");
                matcher = pattern.matcher(url);
                if (matcher.find()) {
                    ret  =  matcher.group(1);
                }
            }catch (Exception e){

            }

        }
        return ret;
    }
    /**
     * Prefers the last segment's cdn_url of the last stream. If segs is null or unreadable, it
     * falls back to that stream's m3u8_url. A missing or empty stream array returns null.
     */
    private String parseStreamUrl( JSONObject jsonObj){
        String ret = null;
        try {
            JSONArray streams = jsonObj.getJSONObject("data").getJSONArray("stream");
            JSONObject lastStream = streams.getJSONObject(streams.length()-1);
            try {
                if (!lastStream.isNull("segs")) {
                    JSONArray segs = lastStream.getJSONArray("segs");
                    JSONObject lastSegment = segs.getJSONObject(segs.length()-1);
                    return lastSegment.getString("cdn_url");
                }

            }catch (Exception e){

            }

            return lastStream.getString("m3u8_url");
        }catch (Exception e){

        }
        return ret;
    }

    private String parseVideoId(String url){
         return extractYoukuId(url);

    }

    /**
     * client_ts is epoch milliseconds divided by 1000, e.g. 1234567 ms gives 1234; the id goes
     * into the query without URL encoding.
     */
    private String buildApiUrl(String videoId){
       Date now  = new Date();
       Long timestamp = ((now.getTime()/1000));

        return
                "http://ups.youku.com/ups/get.json?vid="+videoId +"&ccode=0401&client_ip=192.168.1.1&utid=YOUR_UTID&r=YOUR_R_TOKEN&client_ts="+String.valueOf(timestamp);
    }

    public MediaMeta fetchVideo(){
        MediaMeta data = null ;
    try{
        DebugLog.logDebug("dbgxx",videoId +" | "+apiUrl);

        OkHttpClient client = new HttpClientFactory().createClient(5L);

        Request.Builder requestBuilder=  new Request.Builder();

        // This first response's body is never read; the request only lets the client's cookie jar
        // collect cookies before the API call.
        requestBuilder.url("http://log.mmstat.com/eg.js");
        Response cookieResponse =
                client.newCall(requestBuilder.build()).execute();
        DebugLog.logDebug("dbgxxx",  " =============================================  1");
        try {
            for (String name: cookieResponse.headers().names()) {
                try {
                    DebugLog.logDebug("dbgxxx",  name+" : " + cookieResponse.headers().get(name));
                } catch (Exception err) {
                }
            }
        } catch (Exception err) {
        }

        // Closing releases the unread response before the client is used again.
        cookieResponse.close();


        //get CooKie
        List<Cookie> cookies= client.cookieJar().loadForRequest(null);
        DebugLog.logDebug("dbgxxx",  " =============================================  coo");
        // Each cookie adds "name=value;", e.g. a=1 and b=2 give "a=1;b=2;"; no cookies leave the
        // header empty.
        String cookie = "";
        for (Cookie ck: cookies) {
            DebugLog.logDebug("dbgxxx",  ck.domain()+" / "+ ck.name() +" / "+ ck.value());
            cookie+=ck.name() +"="+ ck.value() +";";
        }



        // The builder is reused: url() replaces the target, and these headers are the only ones
        // added.
        requestBuilder.url(apiUrl);

        requestBuilder.addHeader("Referer","http://v.youku.com");
        requestBuilder
                .addHeader("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_12_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/60.0.3112.101 Safari/537.36");
        requestBuilder
                .addHeader("Cookie", cookie);

        Response apiResponse =
                client.newCall(requestBuilder.build()).execute();
        DebugLog.logDebug("dbgxxx",  " =============================================  1");
        try {
            for (String name: apiResponse.headers().names()) {
                try {
                    DebugLog.logDebug("dbgxxx",  name+" : " + apiResponse.headers().get(name));
                } catch (Exception err) {
                }
            }
        } catch (Exception err) {
        }

        // Reads the whole body; if it is not JSON, the parse throws and null is returned.
        String responseString = apiResponse.body().string();
        DebugLog.logDebug("dbgxx",  responseString);

        JSONObject jsonObj = new JSONObject(responseString);

        // Missing data.video, title or logo throws and the result is null, whereas a null stream
        // URL is still returned in the MediaMeta.
        JSONObject videoJson = jsonObj.getJSONObject("data").getJSONObject("video");
        DebugLog.logDebug("dbgxx",  videoJson.toString());
        String title = videoJson.getString("title");
        String thumb = videoJson.getString("logo");
        String streamUrl = parseStreamUrl(jsonObj);

        DebugLog.logDebug("dbgxx",  streamUrl);

        DebugLog.logDebug("dbgxx",  title);
        DebugLog.logDebug("dbgxx",  thumb);
        data = new MediaMeta("");
        data.setTitle(title);
        data.setThumbnail(thumb);
        data.setUrl(streamUrl);
        return data;
    }catch (Exception e){

    }


        // Reached only after an exception, with data still null.
        return data ;
    }

}
