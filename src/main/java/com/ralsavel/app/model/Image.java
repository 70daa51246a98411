/*
 * A plain data holder for one gallery entry: title, URL, caption, source name and link, a blur
 * flag and a media type, each with a getter and setter and no other logic.
 */
package com.ralsavel.app.model;

/**
 * One item of a post's gallery. blurred is 0 for an image shown as it is.
 */
public class Image {

    private String title;
    private String url;
    private String caption;
    private String source;
    private String sourceURL;
    /**
     * An int flag rather than a boolean; this class reads no meaning into any value, including 0.
     */
    private int blurred;
    /**
     * A free-form string; this class places no limit on its values.
     */
    private String mediaType;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getSourceURL() {
        return sourceURL;
    }

    public void setSourceURL(String sourceURL) {
        this.sourceURL = sourceURL;
    }

    public int getBlurred() {
        return blurred;
    }

    public void setBlurred(int blurred) {
        this.blurred = blurred;
    }

    public String getMediaType() {
        return mediaType;
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }
}
