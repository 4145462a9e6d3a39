/*
 * Recognizes urls by host text and extracts a video id from them. It also turns a form-encoded
 * video-info response into MediaMeta stream entries and picks one of them to play. As an
 * ApiRequest it returns the url field from buildUrl and sends an empty JSON object as the body.
 * parseResponse hands the response to selectBestStream, which calls parseVideoInfo to read the
 * fields. That method calls parseStreamUrls to cut the stream map into per-stream urls, and
 * parseStreamUrls calls createStreamForItag to keep only the itags it maps to a quality.
 * extractVideoId is static and is used on its own.
 */
package tv.pandora.kmpvr.network.sites;

import android.net.Uri;
import android.text.TextUtils;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import tv.pandora.kmpvr.model.MediaMeta;
import tv.pandora.kmpvr.network.ApiRequest;
import tv.pandora.kmpvr.util.DebugLog;

public class VideoUrlParser extends ApiRequest{

    /**
     * Package-private; buildUrl returns it unchanged as the request address.
     */
    String url;

    // Maps a stream itag to its quality; unknown itags are skipped
    private MediaMeta createStreamForItag(Integer itag, String url) {
        MediaMeta.Quality quality = null;

        // Example: itag 22 yields p720 and 18 yields p360, while 137 falls to default and returns
        // null, so parseStreamUrls drops that stream.
        switch (itag) {
            case 17:
            case 5:
                quality = MediaMeta.Quality.p224;
                break;
            case 16:
            case 6:
                quality = MediaMeta.Quality.p270;
                break;

            case 34:
            case 18:
            case 43:
                quality = MediaMeta.Quality.p360;
                break;

            case 35:
            case 44:
                quality = MediaMeta.Quality.p480;
                break;

            case 22:
            case 45:
                quality = MediaMeta.Quality.p720;
                break;

            case 46:
            case 38:
            case 37:
                quality = MediaMeta.Quality.p1080;
                break;
            default:
                return null;
        }

        return createStream(quality,url);


    }

    /**
     * The MediaMeta is built before the null check, so a null url returns null rather than an
     * entry without a url.
     */
    private MediaMeta createStream(MediaMeta.Quality quality, String url) {
        DebugLog.logDebug("mun","addVideo :"+url);
        MediaMeta meta = new MediaMeta(url);
        if(url!=null){
            meta.setQuality(quality);
            return meta;
        }
        return null;
    }


    public static String extractVideoId(String ytUrl) {
        boolean isYoutubeUrl = false;
        Pattern ytUrlPattern = Pattern.compile("youtube.com");
        Matcher ytUrlMatcher = ytUrlPattern.matcher(ytUrl.toString());
        isYoutubeUrl = ytUrlMatcher.find();
        Pattern ytShortUrlPattern = Pattern.compile("youtu.be");
        Matcher ytShortUrlPatternMatcher = ytShortUrlPattern.matcher(ytUrl.toString());
        isYoutubeUrl = isYoutubeUrl || ytShortUrlPatternMatcher.find();
        if (isYoutubeUrl) {
            // The last expression takes anything after ".com/", so a youtube.com url that fits
            // none of the earlier forms still yields its path text, for example "youtube.com/xyz"
            // gives "xyz".
            String[] expressions = {"live/([^&]*)", "live\\?v=([^&]*)", "watch?.*v=([^&]*)", "watch?v=([^&]*)", "/v/([^&]*)", "\\.be/([^&]*)", "\\.com/([^&]*)"};
            for (String expression : expressions) {
                Pattern compiledPattern = Pattern.compile(expression);
                Matcher matcher = compiledPattern.matcher(ytUrl.toString());
                if (matcher.find()) {
                    return matcher.group(1);
                }
            }
        }
        return null;
    }


    @Override
    public Object parseResponse(String response) {
       return selectBestStream(response);
    }

    @Override
    public String buildUrl() {
        return url;
    }

    @Override
    public String buildBody() {
        // An empty JSONObject serializes to "{}".
        return new JSONObject().toString();
    }


    /**
     * Returns null when the response yields no streams, or when an exception escapes before a
     * stream is chosen.
     */
    public MediaMeta selectBestStream(String response) {
         MediaMeta selectedMeta = null;
        try {
            // Prefixing a scheme, a host and '?' makes Uri.parse read the whole response as the
            // query part of a url, so parseVideoInfo can read each field with getQueryParameter.
            ArrayList<MediaMeta> resultList = parseVideoInfo("http://test.com?" + response);
            if (resultList != null && resultList.size()>0) {
                MediaMeta lastMp4Meta = null;
                // Takes the first mp4 stream whose itag is 22, 45, 35 or 44 and stops there;
                // otherwise it remembers the last mp4 stream seen. Example: itags 18 (mp4), 43
                // (webm), 22 (mp4) give 22. With only 18 (mp4) and 43 (webm), the result is 18.
                for (MediaMeta meta:
                        resultList) {
                    try{
                        Uri uri = Uri.parse(meta.getUrl());
                        String itag = uri.getQueryParameter("itag");
                        String mime = uri.getQueryParameter("mime");
                        // Streams without a mime parameter are never mp4 candidates, but the
                        // first-entry fallback below can still return them.
                        if (!TextUtils.isEmpty(mime)) {
                            if ("video%2Fmp4".equals(mime) || "video/mp4".equals(mime)) {
                                lastMp4Meta = meta;
                                try {
                                    if(!TextUtils.isEmpty(itag)) {
                                        if ("22".equals(itag) || "45".equals(itag)
                                                || "35".equals(itag) || "44".equals(itag)) {
                                            lastMp4Meta = meta;
                                            selectedMeta = meta;
                                            break;
                                        }
                                    }
                                }
                                catch (Exception ignore){}
                            }
                        }
                    }
                    catch (Exception e){
                        continue;
                    }
                }

                // With no preferred itag, the last mp4 stream wins; with no mp4 stream at all, the
                // first stream in list order is returned.
                if(selectedMeta == null && lastMp4Meta!=null){
                    return lastMp4Meta;
                }

                if(selectedMeta == null){
                    return resultList.get(0);
                }
            }

        } catch (Exception e) {

        }
        return selectedMeta;
    }

    /**
     * Visits every query parameter once. url_encoded_fmt_stream_map and hlsvp are stored, title
     * goes to mediaInfo, and each of the six thumbnail keys overwrites the thumbnail, so the one
     * visited last wins. A stream map takes precedence over hlsvp. With neither, or when decoding
     * fails, the result is null.
     */
    public ArrayList<MediaMeta> parseVideoInfo(String videoInfo) {
        String streamMap = "";
        String hlsvp = "";
        Uri videoUri = Uri.parse(videoInfo);
        MediaMeta mediaInfo = new MediaMeta("");
        for (String queryText : videoUri.getQueryParameterNames()) {
            String queryValue = videoUri.getQueryParameter(queryText);
            DebugLog.logDebug("mun", queryText + " ||| " + queryValue);
            if ("url_encoded_fmt_stream_map".equals(queryText) && !TextUtils.isEmpty(queryValue)) {
                streamMap = queryValue;
            } else if ("hlsvp".equals(queryText) && !TextUtils.isEmpty(queryValue)) {
                hlsvp = queryValue;
            } else if ("title".equals(queryText) && !TextUtils.isEmpty(queryValue)) {
                mediaInfo.setTitle(queryValue);
            } else {
                if (("thumbnail_url".equals(queryText) && !TextUtils.isEmpty(queryValue))
                        || ("iurlhq".equals(queryText) && !TextUtils.isEmpty(queryValue))
                        || ("iurlmaxres".equals(queryText) && !TextUtils.isEmpty(queryValue))
                        || ("iurlmq".equals(queryText) && !TextUtils.isEmpty(queryValue))
                        || ("iurlsd".equals(queryText) && !TextUtils.isEmpty(queryValue))
                        || ("iurlhq720".equals(queryText) && !TextUtils.isEmpty(queryValue))
                        ) {
                    mediaInfo.setThumbnail(queryValue);
                }
            }
        }

        /**
         * Store the thumbnail and video title from the parsed video info
         */

        if (!TextUtils.isEmpty(streamMap)) {
            try {
                // The map is URL-decoded again here, on top of the decoding getQueryParameter
                // already applied, before it is split. Every stream then receives the shared title
                // and thumbnail.
                ArrayList<MediaMeta> mediaMetas = parseStreamUrls(URLDecoder.decode(streamMap, "UTF-8"));
                for (MediaMeta meta : mediaMetas) {
                    meta.setTitle(mediaInfo.getTitle());
                    meta.setThumbnail(mediaInfo.getThumbnail());
                }
                return mediaMetas;
            } catch (Exception e) {

            }
            return null;
        } else if (!TextUtils.isEmpty(hlsvp)) {
            // This path returns a single entry: mediaInfo itself, with its url set to the decoded
            // hlsvp value and no quality set.
            try {
                String decodeStream = URLDecoder.decode(hlsvp, "UTF-8");
                ArrayList<MediaMeta> mediaMetas = new ArrayList<>();
                mediaInfo.setUrl(decodeStream);
                mediaMetas.add(mediaInfo);
                return mediaMetas;
            } catch (Exception e) {

            }
        }
        return null;

    }

    /**
     * Splitting on "url=" makes each piece start with one stream's url, followed by the trailing
     * fields of that entry. The text before the first "url=" goes through the same steps and is
     * kept only if an itag parses from it. An exception outside the per-step catches ends the loop
     * and returns the streams gathered so far.
     */
    public ArrayList<MediaMeta> parseStreamUrls(String url_encoded_fmt_stream_map) {
        ArrayList<MediaMeta> mediaList = new ArrayList<>();
        try {
            String[] arrUrl = url_encoded_fmt_stream_map.split("url=");
            for (String tempUrl : arrUrl) {
                DebugLog.logDebug("mun", "video 0url :" + tempUrl);
                // unescapeJava turns backslash escape sequences into real characters, so escaped
                // separators become literal before the cuts below.
                String streamUrl = org.apache.commons.lang3.StringEscapeUtils.unescapeJava(tempUrl);
                DebugLog.logDebug("mun", "video 0url :" + streamUrl);
                DebugLog.logDebug("mun", "video 1url :" + streamUrl);
                try {
                    // Keeps only the text before the first ';', then before ",type=", then before
                    // ",itag=". A piece made only of ';' characters splits into an empty array;
                    // indexing it throws, and the piece stays unchanged.
                    streamUrl = streamUrl.split(";")[0];
                } catch (Exception e) {
                }

                try {
                    streamUrl = streamUrl.split(",type=")[0];
                } catch (Exception e) {
                }

                try {
                    streamUrl = streamUrl.split(",itag=")[0];
                } catch (Exception e) {
                }

                DebugLog.logDebug("mun", "video 2url :" + streamUrl);

                // Rebuild the url from its parts; falls back to the split url on failure
                String rebuiltUrl;
                try {
                    Uri videoUri = Uri.parse(streamUrl);
                    rebuiltUrl = videoUri.getScheme() + "://" + videoUri.getHost() + videoUri.getPath();
                    Set<String> queries = videoUri.getQueryParameterNames();
                    int index = 0;
                    for (String queryText : queries) {
                        String subUrl = "";
                        String queryValue = videoUri.getQueryParameter(queryText);
                        if (index == 0) {
                            subUrl = rebuiltUrl + "?";
                        } else {
                            subUrl = rebuiltUrl + "&";
                        }
                        rebuiltUrl = subUrl + queryText + "=" + queryValue;
                        index++;
                    }

                    try {
                        DebugLog.logDebug("mun", "video 3url :" + rebuiltUrl);
                    }
                    catch (Exception e) {
                    }

                } catch (Exception e) {
                    rebuiltUrl = streamUrl;
                }

                int streamItag = -1;
                try {
                    // Integer.decode also accepts hex and leading-zero octal forms. A missing itag
                    // makes it throw, leaving -1, so the stream is skipped. Example: "22" decodes
                    // to 22, which maps to p720.
                    streamItag = Integer.decode(Uri.parse(rebuiltUrl).getQueryParameter("itag"));
                } catch (Exception e) {
                }

                // Only positive itags reach the quality mapping, and unmapped ones come back null,
                // so the list holds only streams with a known quality.
                if (streamItag > 0) {
                    MediaMeta streamInfo = createStreamForItag(streamItag, rebuiltUrl);
                    if (streamInfo != null) {
                        mediaList.add(streamInfo);
                    }
                }
            }
        } catch (Exception e) {
        }
        return mediaList;
    }

}
