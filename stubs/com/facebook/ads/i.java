// Stand-in for Facebook Audience Network's video ad view (named i where the app uses it): a
// FrameLayout that shows its ad with c() and is destroyed with a(). It renders nothing.
package com.facebook.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class i extends FrameLayout {
    private a_2 ad;

    public i(Context context, a_2 ad) {
        super(context);
        this.ad = ad;
    }

    /** Shows the ad; nothing is drawn. */
    public void c() {
        setVisibility(VISIBLE);
    }

    /** Destroys the ad behind the view. */
    public void a() {
        if (ad != null) {
            ad.destroy();
        }
        ad = null;
    }
}
