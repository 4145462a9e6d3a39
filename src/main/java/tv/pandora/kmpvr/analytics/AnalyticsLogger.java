/*
 * Static helpers that each send one Firebase Analytics event for a user action. Every method
 * builds a Bundle whose ITEM_ID and ITEM_NAME hold the same label and whose CONTENT_TYPE carries
 * the variant, such as the source screen, a mode or a url, then calls logEvent. Each body sits in
 * a try block with an empty catch, so a failure in analytics never reaches the caller.
 */
package tv.pandora.kmpvr.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Help logging analytics
 */
public class AnalyticsLogger {

    // Start activity
    public static void logActivityStart (Activity context) {
        // Screen tracking and the event are in separate try blocks, so a failure in
        // setCurrentScreen still lets the startActivity event go out.
        try {
            FirebaseAnalytics.getInstance(context).setCurrentScreen(context, context.getClass().getSimpleName(), "onCreate");
        }catch (Exception e){}
        try {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "startActivity");
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "startActivity");
            // CONTENT_TYPE is the activity's simple class name, so each activity shows up as its
            // own value.
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, context.getClass().getSimpleName());
            FirebaseAnalytics.getInstance(context).logEvent("startActivity", bundle);
        }catch (Exception e){}
    }

    // Load local video
    public static void logLocalVideoLoad (Context context) {
        try {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "loadVideo");
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "loadVideo");
            // Shares the loadVideo event name with logUrlVideoLoad; only CONTENT_TYPE, "local"
            // here, tells the two apart.
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "local");
            FirebaseAnalytics.getInstance(context).logEvent("loadVideo", bundle);
        }catch (Exception e){}
    }

    // Copy url
    public static void logUrlCopy (Context context, int page) {
        // Page codes 1, 2 and 3 map to UrlList, HistoryList and FavoriteList; any other value,
        // such as 0, is sent as "none".
        String from = "none";
        if (page == 1) from = "UrlList";
        else if (page == 2) from = "HistoryList";
        else if (page == 3) from = "FavoriteList";
        try {
            Bundle bundle = new Bundle();
            // The event name, ITEM_ID and ITEM_NAME are all url_copy; only CONTENT_TYPE varies
            // with the page.
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "url_copy");
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "url_copy");
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, from);
            FirebaseAnalytics.getInstance(context).logEvent("url_copy", bundle);
        }catch (Exception e){}
    }

    // Add favorite
    public static void logFavoriteAdd (Context context, int page) {
        // The page codes mean something else here: 1 is VideoView, 2 is UrlList, 3 is HistoryList,
        // and anything else is "none".
        String from = "none";
        if (page == 1) from = "VideoView";
        else if (page == 2) from = "UrlList";
        else if (page == 3) from = "HistoryList";
        try {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "favorite_add");
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "favorite_add");
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, from);
            // Adding and removing both log the event "favorite"; ITEM_ID, favorite_add or
            // favorite_remove, tells them apart.
            FirebaseAnalytics.getInstance(context).logEvent("favorite", bundle);
        }catch (Exception e){}
    }

    // Remove favorite
    public static void logFavoriteRemove (Context context, int page) {
        // Only codes 1 and 2 are mapped, so page 3 is sent as "none"; code 2 gives the generic
        // "List".
        String from = "none";
        if (page == 1) from = "VideoView";
        else if (page == 2) from = "List";
        try {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "favorite_remove");
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "favorite_remove");
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, from);
            FirebaseAnalytics.getInstance(context).logEvent("favorite", bundle);
        }catch (Exception e){}
    }

    // Load url video
    public static void logUrlVideoLoad (Context context) {
        try {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "loadVideo");
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "loadVideo");
            // CONTENT_TYPE "url" marks a stream load, against "local" from logLocalVideoLoad,
            // under the same loadVideo event name.
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "url");
            FirebaseAnalytics.getInstance(context).logEvent("loadVideo", bundle);
        }catch (Exception e){}
    }

    // Click url search
    public static void logUrlSearch (Context context) {
        try {
            Bundle bundle = new Bundle();
            // No CONTENT_TYPE is set, so this event carries only the id and the name.
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "urlSearch");
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "urlSearch");
            FirebaseAnalytics.getInstance(context).logEvent("urlSearch", bundle);
        }catch (Exception e){}
    }

    // Report url
    public static void logUrlReport (Context context, String url) {
        try {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "urlReport");
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "urlReport");
            // The whole url string goes into CONTENT_TYPE.
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, url);
            FirebaseAnalytics.getInstance(context).logEvent("urlReport", bundle);
        }catch (Exception e){}
    }

    // Add or remove url history
    public static void logUrlHistory (Context context, boolean remove) {
        try {
            // remove true is sent as "remove", false as "add".
            String type = remove ? "remove" : "add";
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "urlhistory");
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "urlhistory");
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, type);
            FirebaseAnalytics.getInstance(context).logEvent("urlhistory", bundle);
        }catch (Exception e){}
    }

    // Click 360
    public static void logClick360 (Context context, boolean is360) {
        try {
            // is360 true is sent as "360" and false as "normal"; logClickGlass below follows the
            // same true/false pattern.
            String type = (is360 ? "360" : "normal");
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "click360");
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "click360");
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, type);
            FirebaseAnalytics.getInstance(context).logEvent("click360", bundle);
        }catch (Exception e){}
    }

    // Click glass
    public static void logClickGlass (Context context, boolean isGlass) {
        try {
            // isGlass true gives "glass", false gives "normal".
            String type = (isGlass ? "glass" : "normal");
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "clickGlass");
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "clickGlass");
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, type);
            FirebaseAnalytics.getInstance(context).logEvent("clickGlass", bundle);
        }catch (Exception e){}
    }
}
