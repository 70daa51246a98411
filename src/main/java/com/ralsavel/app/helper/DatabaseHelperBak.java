/*
 * Stores full post details, one row per addPost call, in a single ten-column posts table and
 * rebuilds PostDetail objects from it. Each row gets an automatic integer KEY_ID, while the post's
 * own id is kept as text in postID. getPostDetail looks rows up by KEY_ID but deletePost matches
 * on postID, so the two methods take different ids. The gallery is written as JSON text and parsed
 * back into a Gson JsonArray on every read, and readers depend on columns 0 to 9 following the
 * CREATE TABLE order.
 */
package com.ralsavel.app.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.ralsavel.app.model.PostDetail;

import java.util.ArrayList;

/**
 * Keeps its wider posts table in a file of its own, "petflow_bak": DatabaseHelper's "petflow" file
 * has a posts table of its own, and onCreate runs only for a file with no version yet.
 */
public class DatabaseHelperBak extends SQLiteOpenHelper {

    // All Static variables
    // Database Version
    private static final int DATABASE_VERSION = 1;

    // Database Name
    private static final String DATABASE_NAME = "petflow_bak";

    // Posts table name
    private static final String TABLE_POSTS = "posts";

    // Posts Table Columns names
    private static final String KEY_ID = "id";
    private static final String postTitle = "postTitle";
    private static final String postContent = "postContent";
    private static final String postYoutubeId = "postYoutubeId";
    private static final String postUrl = "postUrl";
    private static final String postGallery = "postGallery";
    private static final String postCategory = "postCategory";
    private static final String postVideo = "postVideo";
    private static final String postID = "postID";
    private static final String postImage = "postImage";

    public DatabaseHelperBak(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {
        // KEY_ID as INTEGER PRIMARY KEY aliases the row id, so addPost, which never sets it, gets
        // the next free number; postID is plain TEXT, so the same post id can sit on more than one
        // row.
        String CREATE_POSTS_TABLE = "CREATE TABLE " + TABLE_POSTS + "("
                + KEY_ID + " INTEGER PRIMARY KEY,"
                + postTitle + " TEXT,"
                + postContent + " TEXT, "
                + postYoutubeId + " TEXT,"
                + postUrl + " TEXT,"
                + postGallery + " TEXT,"
                + postCategory + " TEXT,"
                + postVideo + " TEXT,"
                + postID + " TEXT,"
                + postImage + " TEXT"

                + ")";
        db.execSQL(CREATE_POSTS_TABLE);
    }

    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_POSTS);

        // Create tables again
        onCreate(db);
    }



    // Adding new post
    public void addPost(PostDetail postDetail) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(postTitle, postDetail.getPostTitle()); // Post title
        values.put(postContent, postDetail.getPostContent1());  // Post content
        values.put(postUrl, postDetail.getPostUrl());
        values.put(postYoutubeId, postDetail.getPostYoutubeId());
        values.put(postCategory, postDetail.getPostCategory());
        // JsonArray.toString writes JSON text, the form the readers parse back; getPostGallery,
        // getVideo, getPostID and getPostImage must all be non-null here because toString is
        // called on each.
        values.put(postGallery, postDetail.getPostGallery().toString());
        values.put(postVideo, postDetail.getVideo().toString());
        values.put(postID, postDetail.getPostID().toString());
        values.put(postImage, postDetail.getPostImage().toString());


        // Inserting Row
        db.insert(TABLE_POSTS, null, values);
        db.close(); // Closing database connection
    }

    // Getting single post
    public PostDetail getPostDetail(int id) {
        SQLiteDatabase db = this.getReadableDatabase();

        // The id argument is the automatic KEY_ID row number, not the post's own postID.
        Cursor cursor = db.query(TABLE_POSTS, new String[] { KEY_ID,
                        postTitle, postContent, postYoutubeId,
                        postUrl, postGallery, postCategory, postVideo, postID, postImage}, KEY_ID + "=?",
                new String[]{String.valueOf(id)}, null, null, null, null);

        if (cursor != null)
            cursor.moveToFirst();

        PostDetail post = new PostDetail();
        // The finally block closes the cursor even when a read or the JSON parse throws, for
        // example when no row has this id or column 5 does not hold a JSON array.
        try {
            // Index 0 (KEY_ID) is selected but not copied onto the PostDetail; reading starts at
            // the title in column 1.
            post.setPostTitle(cursor.getString(1));
            post.setPostContent1(cursor.getString(2));
            post.setPostYoutubeId(cursor.getString(3));
            post.setPostUrl(cursor.getString(4));
            JsonParser parser = new JsonParser();
            JsonElement galleryElement = parser.parse(cursor.getString(5));
            // getAsJsonArray throws IllegalStateException if the stored gallery text parses to
            // anything other than an array.
            JsonArray gallery = galleryElement.getAsJsonArray();
            System.out.println(gallery);
            post.setPostGallery(gallery);

            post.setPostCategory(cursor.getString(6));
            post.setVideo(cursor.getString(7));
            post.setPostID(cursor.getString(8));
            post.setPostImage(cursor.getString(9));
        } finally {
            cursor.close();
        }

        return post;
    }


    // Getting all posts
    public ArrayList<PostDetail> getAllPosts() {
        ArrayList<PostDetail> postsList = new ArrayList<PostDetail>();
        // Select All Query
        String selectQuery = "SELECT  * FROM " + TABLE_POSTS;

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                PostDetail post = new PostDetail();
                // Same index mapping as getPostDetail, from the title at 1 to the image at 9, with
                // a new parser for each row's gallery.
                post.setPostTitle(cursor.getString(1));
                post.setPostContent1(cursor.getString(2));
                post.setPostYoutubeId(cursor.getString(3));
                post.setPostUrl(cursor.getString(4));
                JsonParser parser = new JsonParser();
                JsonElement galleryElement = parser.parse(cursor.getString(5));
                JsonArray gallery = galleryElement.getAsJsonArray();

                post.setPostGallery(gallery);
                post.setPostCategory(cursor.getString(6));
                post.setVideo(cursor.getString(7));
                post.setPostID(cursor.getString(8));
                post.setPostImage(cursor.getString(9));

                // Adding post to list
                postsList.add(post);
            } while (cursor.moveToNext());
        }
        cursor.close();

        // return post list
        return postsList;
    }

    // Getting posts Count
    public int getPostsCount() {
        String countQuery = "SELECT  * FROM " + TABLE_POSTS;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        // Counts by fetching every row and reading getCount; an empty table gives 0.
        int count = cursor.getCount();
        cursor.close();

        // return count
        return count;
    }


    // Deleting single post
    public void deletePost(PostDetail postDetail) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Matches the text postID column, so String.valueOf of the id must equal what addPost
        // stored with toString: an id "42" stored as "42" is matched, and every row carrying it is
        // removed.
        db.delete(TABLE_POSTS, postID + " = ?",
                new String[] { String.valueOf(postDetail.getPostID()) });
        db.close();
    }
}
