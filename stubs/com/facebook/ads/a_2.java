// Stand-in for a Facebook Audience Network ad (named a_2 where the app uses it). Nothing is served:
// load() ends, on the main looper, in Listener.onError with c.NO_FILL, so the assets stay empty and
// no ad is ever shown or dismissed.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class a_2 {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Listener listener;
    private String title;
    private String body;
    private String socialContext;
    private String callToAction;

    public a_2(Context context) {
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * This always ends in no fill, unlike the real ad, which asks the network and may load.
     */
    public void load() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onError(a_2.this, new c(c.NO_FILL, "No fill"));
                }
            }
        });
    }

    /** Drops a pending answer, so a destroyed ad reports nothing. */
    public void destroy() {
        handler.removeCallbacksAndMessages(null);
        listener = null;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public String getSocialContext() {
        return socialContext;
    }

    public String getCallToAction() {
        return callToAction;
    }

    public interface Listener {
        void onLoaded(a_2 ad);

        void onError(a_2 ad, c error);

        void onDismissed(a_2 ad, int code, int extra);
    }
}
