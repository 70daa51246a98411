package com.ralsavel.app.model;

import java.io.Serializable;

/**
 * One post of a list, as the API lists it. Travels in Intents and fragment arguments.
 */
public class Post implements Serializable {

    private int postID;
    private String postTitle;
    private String postImage;

    public int getPostID() {
        return postID;
    }

    public void setPostID(int postID) {
        this.postID = postID;
    }

    public String getPostTitle() {
        return postTitle;
    }

    public void setPostTitle(String postTitle) {
        this.postTitle = postTitle;
    }

    public String getPostImage() {
        return postImage;
    }

    public void setPostImage(String postImage) {
        this.postImage = postImage;
    }
}
