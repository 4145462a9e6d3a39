package tv.pandora.kmpvr.ads;

/**
 * AdMob unit ids. Both are placeholders: replace them with the app's own ids (see the README).
 */
public class AdUnitIds {
    /**
     * Only nativeAdUnitId is read by AdData.buildLoader.
     */
    public static final String bannerAdUnitId = "ca-app-pub-0000000000000000/0000000000";
    public static final String nativeAdUnitId = "ca-app-pub-0000000000000000/1111111111";
}
