package tv.pandora.kmpvr.model;

/**
 * What a site parser finds for a link: the playable stream url, title, thumbnail and quality.
 * Name is the title and subtitle is the thumbnail.
 */
public class MediaMeta extends ParcelableModel {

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

    public void setStreamUrl(String streamUrl) {
        this.url = streamUrl;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getName() {
        return title;
    }

    public void setName(String name) {
        this.title = name;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getSubtitle() {
        return thumbnail;
    }

    public void setQuality(Quality quality) {
        this.quality = quality;
    }
}
