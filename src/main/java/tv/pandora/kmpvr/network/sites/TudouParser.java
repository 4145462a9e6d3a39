/*
 * Resolves a page link into a MediaMeta holding a title, thumbnail and stream URL. The constructor
 * extracts the id from the link and builds the JSON API URL from it. fetchVideo first sends a
 * plain request, collects whatever cookies the client's cookie jar then holds, and sends them on
 * the API request together with Referer and desktop User-Agent headers. It then reads title and
 * logo from data.video, and parseStreamUrl picks the stream. Every failure is caught, so callers
 * get null instead of an exception.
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

public class TudouParser {

    String url;
    String videoId;
    String apiUrl;

    /**
     * Steps run in order because apiUrl is built from videoId; an exception here is swallowed and
     * leaves the remaining fields null.
     */
    public TudouParser(String link){
        try {
            url = link;
            videoId = parseVideoId(link);
            apiUrl = buildApiUrl(videoId);

        } catch (Exception e) {

        }

    }
    public static String extractTudouId(String url){
        Pattern pattern;
        String ret = null;
        pattern = Pattern.compile("tudou.com/([^&]*)");
        Matcher matcher = pattern.matcher(url);
        boolean matchFound = matcher.find();

        if(matchFound){

            try {
                pattern = Pattern.compile("(.*?)\\.html");
                matcher = pattern.matcher(url);
                if (matcher.find()) {
                   String [] words = matcher.group(1).split("/");

                    if(words!=null){
                        ret  = words[words.length - 1];
                    }

                }
            }catch (Exception e){

            }

        }
      return ret;
    }
    /**
     * Uses the last entry of data.stream. If that entry has a non-null "segs" array, the last
     * segment's cdn_url is returned; if segs is null or reading it fails, m3u8_url is used
     * instead. A missing data or stream, or an empty stream array (index -1), returns null.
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
       return extractTudouId(url);

    }

    /**
     * client_ts is whole seconds since the epoch, e.g. 1234567 ms gives 1234. The id is appended
     * to the query as is, without URL encoding.
     */
    private String buildApiUrl(String videoId){
        Date now  = new Date();
        Long timestamp = ((now.getTime()/1000));

        return
                "http://ups.youku.com/ups/get.json?vid="+videoId +"&ccode=050F&client_ip=192.168.1.1&utid=YOUR_UTID&r=YOUR_R_TOKEN&client_ts="+String.valueOf(timestamp);
    }

    public MediaMeta fetchVideo(){
        MediaMeta data = null ;
        try{
            DebugLog.logDebug("dbgxx",videoId +" | "+apiUrl);

            OkHttpClient client = new HttpClientFactory().createClient(5L);

            Request.Builder requestBuilder=  new Request.Builder();

            // This first request exists so the client's cookie store is filled before the API
            // call; its body is not read, only closed.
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

            // The body is never read, so the response is closed here to release its connection
            // before the same client is reused.
            cookieResponse.close();


            //get CooKie
            List<Cookie> cookies= client.cookieJar().loadForRequest(null);
            DebugLog.logDebug("dbgxxx",  " =============================================  coo");
            // Builds the header value as "name=value;" for each cookie, e.g. cookies a=1 and b=2
            // give "a=1;b=2;". With no cookies the header is sent empty.
            String cookie = "";
            for (Cookie ck: cookies) {
                DebugLog.logDebug("dbgxxx",  ck.domain()+" / "+ ck.name() +" / "+ ck.value());
                cookie+=ck.name() +"="+ ck.value() +";";
            }



            // The same builder is reused; url() replaces the first target, and the first request
            // added no headers, so only these three are sent.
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

            // Reads the whole body into memory. Non-JSON content makes the JSONObject constructor
            // throw, which ends in a null result.
            String responseString = apiResponse.body().string();
            DebugLog.logDebug("dbgxx",  responseString);

            JSONObject jsonObj = new JSONObject(responseString);

            // data.video, title and logo are required; getString throws when one is missing and
            // the whole call returns null. A null stream URL does not stop the result.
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


        // Only reached after an exception, while data is still null.
        return data ;
    }

}
