/*
 * Downloads a fixed remote JSON file and reduces it to a map of five integer settings for the
 * device language. The constructor stores the locale's lowercase language code and keeps "gb" if
 * that lookup fails. parseResponse delegates to parseConfig, which reads the "kr" block for Korean
 * and the "gb" block otherwise.
 */
package tv.pandora.kmpvr.network.sites;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import tv.pandora.kmpvr.network.ApiRequest;

public class TvBoxConfig extends ApiRequest{
    private String language="gb";

   public TvBoxConfig(Context context){
      super();
      try {
          language = context.getResources().getConfiguration().locale.getLanguage().toLowerCase();
      }catch (Exception e){
      }

   }
    @Override
    public Object parseResponse(final String pData) {
        return  parseConfig(pData);
    }

    @Override
    public String buildUrl() {
        // One URL serves every language; both language blocks arrive in the same file.
        return "http://cdn.vendor.example/static/js/app/tvbox_info.json";
    }

    @Override
    public String buildBody() {
        // The request body is always the empty JSON object "{}".
        return new JSONObject().toString();
    }

    /**
     * Keys missing from set_data fall back through optInt to 0, or to 7 for version_cycle_day,
     * e.g. {"run":1} gives run 1, version 0, cycle 7. If the JSON, tvbox_info, the language block
     * or set_data cannot be read, all five defaults are returned. A null pData ends the same way,
     * because String.valueOf turns it into "null", which does not parse.
     */
    public Map<String, Object> parseConfig(String pData) {
        try {
            pData = pData.replace("\n","");
        } catch (Exception e) {
        }


        int banner_ad = 0;
        int native_ad = 0;
        int run= 0;
        int ver= 0;
        int version_cycle_day =7;

        try {
            JSONObject jsonObject = new JSONObject(String.valueOf(pData));
            JSONObject tvbox_info = jsonObject.getJSONObject("tvbox_info");
            JSONObject languageBlock= null;
            // Only "ko" selects "kr"; "en", "ja" and every other code use "gb". If the "kr" block
            // is missing, parsing fails and the defaults are returned; there is no fallback to
            // "gb".
            if ("ko".equals(language)) {
                languageBlock = tvbox_info.getJSONObject("kr");
            }else{
                languageBlock =  tvbox_info.getJSONObject("gb");
            }
            JSONObject set_data = languageBlock.getJSONObject("set_data");
            run = set_data != null? set_data.optInt("run",0) : 0;
            ver = set_data != null ? set_data.optInt("version",0) : 0;
            version_cycle_day = set_data != null ? set_data.optInt("version_cycle_day",7) : 7;
            banner_ad = set_data != null ? set_data.optInt("banner_ad",0) : 0;
            native_ad = set_data != null ? set_data.optInt("native_ad",0) : 0;
        } catch (Exception e) {
        }

        Map<String, Object> result = new HashMap<String, Object>();

        result.put("run", run);
        result.put("version", ver);
        result.put("banner_ad", banner_ad);
        result.put("version_cycle_day", version_cycle_day);
        result.put("native_ad", native_ad);

        return result;
    }
}
