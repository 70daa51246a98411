// Stand-in for the Facebook sign-in/Graph service, used because that service can't be reached
// here: a feed post to share, built with Feed.Builder and only recorded locally.
package com.sromku.simple.fb.entities;

public class Feed {

    private final String message;
    private final String name;
    private final String caption;
    private final String description;
    private final String picture;
    private final String link;

    private Feed(Builder builder) {
        message = builder.message;
        name = builder.name;
        caption = builder.caption;
        description = builder.description;
        picture = builder.picture;
        link = builder.link;
    }

    @Override
    public String toString() {
        return "Feed{message=" + message + ", name=" + name + ", caption=" + caption
                + ", description=" + description + ", picture=" + picture + ", link=" + link + "}";
    }

    public static class Builder {

        private String message;
        private String name;
        private String caption;
        private String description;
        private String picture;
        private String link;

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setCaption(String caption) {
            this.caption = caption;
            return this;
        }

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        public Builder setPicture(String picture) {
            this.picture = picture;
            return this;
        }

        public Builder setLink(String link) {
            this.link = link;
            return this;
        }

        public Feed build() {
            return new Feed(this);
        }
    }
}
