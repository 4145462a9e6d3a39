/*
 * Keeps a single process-wide manager that owns at most one ad request and the view built for it.
 * showAd and attachTo both start a load through request(), which first releases any earlier ad and
 * view with destroy() but keeps the container. The load result comes back in onLoaded or onError.
 * A set callback takes the loaded ad and view ahead of the container, so attachTo only displays an
 * ad when no callback is set. destroy() clears the ad, the view and the container together.
 */
package tv.pandora.kmpvr.ads;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.widget.FrameLayout;

import com.facebook.ads.a_2;
import com.facebook.ads.c;
import com.facebook.ads.i;

import tv.pandora.kmpvr.util.DebugLog;

/**
 * Loads one Facebook video ad at a time. A loaded ad goes to the callback when one is set (showAd),
 * otherwise into the container given to attachTo.
 */
public class AdManager implements a_2.Listener {
    /**
     * Created lazily under the class lock in getInstance; later calls ignore their context
     * argument.
     */
    private static AdManager instance;

    private final Context context;
    private AdLoadListener callback;
    private FrameLayout container;
    private a_2 ad;
    private i adView;

    private AdManager(Context context) {
        // Holding the application context lets the singleton outlive the activity that first asked
        // for it.
        this.context = context.getApplicationContext();
    }

    public static synchronized AdManager getInstance(Context context) {
        if (instance == null) {
            instance = new AdManager(context);
        }
        return instance;
    }

    /**
     * Requests an ad for the listener.
     *
     * @return whether a request was made; when false no callback will come
     */
    public static boolean showAd(Activity activity, int width, int height, AdLoadListener listener) {
        // A missing or finishing activity returns false before any state changes, so the earlier
        // callback stays in place.
        if (activity == null || activity.isFinishing()) return false;
        DebugLog.logDebug("fbad", "showAd " + width + " x " + height);
        AdManager manager = getInstance(activity);
        // Replaces any earlier listener, so a request still running reports to this one.
        manager.setCallback(listener);
        manager.request();
        return true;
    }

    public void setCallback(AdLoadListener callback) {
        this.callback = callback;
    }

    /** Shows the loaded ad in the container, or requests one that will go there. */
    public void attachTo(FrameLayout container) {
        this.container = container;
        // A loaded view is shown at once; while ad is set but its view is not, a load is running
        // and its onLoaded will use this container.
        if (adView != null) {
            showIn(container);
        } else if (ad == null) {
            request();
        }
    }

    public void destroy() {
        if (adView != null) {
            try {
                ((ViewManager) adView.getParent()).removeView(adView);
            } catch (Exception e) {
            }
            adView.a();
        }
        if (ad != null) ad.destroy();
        adView = null;
        ad = null;
        container = null;
    }

    private void request() {
        if (ad != null && adView == null) return; // a request is already running
        // destroy() also clears the container, so it is saved and put back while the old ad and
        // view are released.
        FrameLayout keep = container;
        destroy();
        container = keep;
        ad = new a_2(context);
        ad.setListener(this);
        ad.load();
    }

    private void showIn(FrameLayout container) {
        // A view that already has a parent is left where it is, so repeated attachTo calls do not
        // add it twice.
        if (adView.getParent() != null) return;
        container.addView(adView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        adView.c();
    }

    @Override
    public void onLoaded(a_2 ad) {
        // The view is built for every loaded ad, even when the callback takes it, so a later
        // attachTo finds it set.
        adView = new i(context, ad);
        if (callback != null) {
            callback.onAdLoaded(ad, adView);
        } else if (container != null) {
            showIn(container);
        }
    }

    @Override
    public void onError(a_2 ad, c error) {
        DebugLog.logDebug("fbad", "onError " + error.getErrorCode() + " " + error.getErrorMessage());
        // Clearing ad lets the next request or attachTo start a new load instead of treating this
        // one as still running.
        this.ad = null;
        if (callback != null) callback.onAdFailed(ad, error);
    }

    @Override
    public void onDismissed(a_2 ad, int code, int extra) {
        if (callback != null) callback.onAdDismissed(ad, code, extra);
    }

    public interface AdLoadListener {
        void onAdLoaded(a_2 ad, i adView);

        void onAdFailed(a_2 ad, c error);

        void onAdDismissed(a_2 ad, int code, int extra);
    }
}
