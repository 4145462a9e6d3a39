package tv.pandora.kmpvr.download;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.facebook.ads.a_2;
import com.facebook.ads.c;

import tv.pandora.kmpvr.R;
import tv.pandora.kmpvr.util.DebugLog;

/**
 * Loads the Facebook native ad of one list row. The row stays hidden until the ad has loaded; a
 * loaded ad fills the row and calls onDownloadChanged, a failed one calls onDownloadFailed.
 */
public class DownloadController implements a_2.Listener {
    private final Context context;
    private DownloadListener listener;
    private a_2 ad;
    private boolean loaded;

    public DownloadController(Context context) {
        this.context = context;
    }

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    /**
     * Also drops the listener, so later callbacks reach no one. The next bind starts a new load.
     */
    public void cancel() {
        if (ad != null) ad.destroy();
        ad = null;
        loaded = false;
        listener = null;
    }

    /**
     * Binds a row of layout row_facebook_ad_small: fills it when the controller's ad has loaded,
     * otherwise hides it and starts the load once.
     */
    public static void bind(Context context, DownloadController controller, RecyclerView.ViewHolder holder, int position) {
        View row = holder.itemView;
        View root = row.findViewById(R.id.lay_root);
        // Fields are read on every bind, so a recycled holder is refilled from this controller's
        // ad.
        if (controller.loaded) {
            ((TextView) row.findViewById(R.id.tv_title)).setText(controller.ad.getTitle());
            ((TextView) row.findViewById(R.id.tv_message)).setText(controller.ad.getBody());
            ((TextView) row.findViewById(R.id.tv_store)).setText(controller.ad.getSocialContext());
            ((TextView) row.findViewById(R.id.native_ad_call_to_action)).setText(controller.ad.getCallToAction());
            root.setVisibility(View.VISIBLE);
        } else {
            // GONE rather than INVISIBLE, so the empty row takes no space until the ad arrives.
            root.setVisibility(View.GONE);
            // The null check starts the load once per controller. After onError, ad stays set and
            // loaded stays false, so the row stays hidden and no new load starts until cancel().
            if (controller.ad == null) {
                DebugLog.logDebug("fbad", "load row " + position);
                controller.ad = new a_2(controller.context);
                controller.ad.setListener(controller);
                controller.ad.load();
            }
        }
    }

    @Override
    public void onLoaded(a_2 ad) {
        loaded = true;
        // Nothing is filled here. The row shows the ad only when bind runs again.
        if (listener != null) listener.onDownloadChanged();
    }

    @Override
    public void onError(a_2 ad, c error) {
        DebugLog.logDebug("fbad", "row ad failed " + error.getErrorCode());
        if (listener != null) listener.onDownloadFailed();
    }

    @Override
    public void onDismissed(a_2 ad, int code, int extra) {
    }

    public interface DownloadListener {
        void onDownloadChanged();

        void onDownloadFailed();
    }
}
