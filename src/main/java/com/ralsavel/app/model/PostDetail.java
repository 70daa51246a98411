/*
 * A data holder for a full post: title, two content parts, video and YouTube fields, URLs, images,
 * author, neighbour ids and the raw gallery. It holds no logic beyond its getters and setters.
 */
package com.ralsavel.app.model;

import com.google.gson.JsonArray;

/**
 * A whole post as get_post_by_id and get_post_by_name answer it. postCategory holds the category
 * image; prevPost and nextPost are 0 where there is no neighbour.
 */
public class PostDetail {

    /**
     * The id is a String here, while prevPost and nextPost are longs, so comparing a post with its
     * neighbours needs a conversion.
     */
    private String postID;
    private String postTitle;
    /**
     * The content comes in two parts, kept apart in postContent1 and postContent2.
     */
    private String postContent1;
    private String postContent2;
    /**
     * The YouTube id and the video and videoUrl pair are separate fields; nothing here checks
     * which of them are set.
     */
    private String postYoutubeId;
    private String postUrl;
    private String postImage;
    private String postCategory;
    private String video;
    private String videoUrl;
    private String authorName;
    private String authorImage;
    /**
     * These are long ids, whereas postID is a String; a caller stepping to a neighbour has to test
     * for 0 first.
     */
    private long prevPost;
    private long nextPost;
    /**
     * Kept as a raw Gson JsonArray rather than a list of Image, so each element has to be read or
     * converted by the caller; the field is null until it is set.
     */
    private JsonArray postGallery;

    public String getPostID() {
        return postID;
    }

    public void setPostID(String postID) {
        this.postID = postID;
    }

    public String getPostTitle() {
        return postTitle;
    }

    public void setPostTitle(String postTitle) {
        this.postTitle = postTitle;
    }

    public String getPostContent1() {
        return postContent1;
    }

    public void setPostContent1(String postContent1) {
        this.postContent1 = postContent1;
    }

    public String getPostContent2() {
        return postContent2;
    }

    public void setPostContent2(String postContent2) {
        this.postContent2 = postContent2;
    }

    public String getPostYoutubeId() {
        return postYoutubeId;
    }

    public void setPostYoutubeId(String postYoutubeId) {
        this.postYoutubeId = postYoutubeId;
    }

    public String getPostUrl() {
        return postUrl;
    }

    public void setPostUrl(String postUrl) {
        this.postUrl = postUrl;
    }

    public String getPostImage() {
        return postImage;
    }

    public void setPostImage(String postImage) {
        this.postImage = postImage;
    }

    public String getPostCategory() {
        return postCategory;
    }

    public void setPostCategory(String postCategory) {
        this.postCategory = postCategory;
    }

    public String getVideo() {
        return video;
    }

    public void setVideo(String video) {
        this.video = video;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public String getAuthorName() {
        return authorName;
    }

    public void setAuthorName(String authorName) {
        this.authorName = authorName;
    }

    public String getAuthorImage() {
        return authorImage;
    }

    public void setAuthorImage(String authorImage) {
        this.authorImage = authorImage;
    }

    public long getPrevPost() {
        return prevPost;
    }

    public void setPrevPost(long prevPost) {
        this.prevPost = prevPost;
    }

    public long getNextPost() {
        return nextPost;
    }

    public void setNextPost(long nextPost) {
        this.nextPost = nextPost;
    }

    public JsonArray getPostGallery() {
        return postGallery;
    }

    public void setPostGallery(JsonArray postGallery) {
        this.postGallery = postGallery;
    }
}
