/*
 * A plain holder with getters and setters. Only the url is needed at construction; title,
 * thumbnail and quality stay null until a parser sets them.
 */
package tv.pandora.kmpvr.model;

/**
 * What a site parser finds for a link: the playable stream url, title, thumbnail and quality.
 */
public class MediaMeta extends ParcelableModel {

    /**
     * Constants run from the lowest to the highest resolution, 224 up to 1080.
     */
    public enum Quality {
        p224, p270, p360, p480, p720, p1080
    }

    private String url;
    private String title;
    private String thumbnail;
    private Quality quality;

    public MediaMeta(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setQuality(Quality quality) {
        this.quality = quality;
    }
}
