/*
 * Holds a title and a path with read-only getters; the ad title and ad URL getters return those
 * same two fields.
 */
package tv.pandora.kmpvr.model;

public class MediaInfo extends ParcelableModel {

    private String title;
    private String path;

    public String getTitle() {
        return title;
    }

    public String getPath() {
        return path;
    }

    public String getAdTitle() {
        return title;
    }

    public String getAdUrl() {
        return path;
    }
}
