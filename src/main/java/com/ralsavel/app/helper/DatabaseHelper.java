/*
 * Keeps three local SQLite tables in the "petflow" database: saved posts, liked posts and past
 * search terms, the last held in an FTS3 full-text table. Posts and likes share one layout keyed
 * by the post id, so each id appears at most once per table, and a second insert of the same id is
 * refused rather than replacing the row. Writers open the writable database, insert or delete one
 * row and close it. Readers run a query, copy rows into Post objects or strings and close the
 * cursor, except getSuggestedSearches, which hands its open cursor to the caller. isBookmarked and
 * isLiked answer membership by counting matching rows.
 */
package com.ralsavel.app.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ralsavel.app.model.Post;

import java.util.ArrayList;

/**
 * After a method closes the database, the next getWritableDatabase or getReadableDatabase call
 * opens the file again, so a close does not stop later methods from working.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    // All Static variables
    // Database Version
    private static final int DATABASE_VERSION = 1;

    // Database Name
    private static final String DATABASE_NAME = "petflow";

    // Table names
    private static final String TABLE_POSTS = "posts";
    private static final String TABLE_LIKES = "likes";
    private static final String TABLE_SEARCHES = "searches";

    // Table column names
    private static final String postTitle = "postTitle";
    private static final String postID = "postID";
    private static final String postImage = "postImage";
    /**
     * searchName and id are the only public column names, usable for reading the cursor that
     * getSuggestedSearches returns.
     */
    public static final String searchName = "searchName";
    public static final String id = "_id";

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Declaring postID INTEGER PRIMARY KEY makes it SQLite's row id, so it must be unique and
        // is the lookup key for getPostDetail, deletePost and isBookmarked.
        String CREATE_POSTS_TABLE = "CREATE TABLE " + TABLE_POSTS + "("
                + postID + " INTEGER PRIMARY KEY,"
                + postTitle + " TEXT,"
                + postImage + " TEXT"


                + ")";
        db.execSQL(CREATE_POSTS_TABLE);

        // Same three columns as posts; addLike and isLiked are the only methods that read or write
        // it.
        String CREATE_LIKES_TABLE = "CREATE TABLE " + TABLE_LIKES + "("
                + postID + " INTEGER PRIMARY KEY,"
                + postTitle + " TEXT,"
                + postImage + " TEXT"


                + ")";
        db.execSQL(CREATE_LIKES_TABLE);

        // FTS3 columns are untyped text; the table is queried both with MATCH, which compares
        // whole tokens, and with LIKE, which compares substrings, so the same input can give
        // different results.
        String CREATE_SEARCHES_TABLE = "CREATE VIRTUAL TABLE " + TABLE_SEARCHES + " USING fts3("
                + id  + ","
                + searchName + ","
                + "UNIQUE (_id)"

                + ");";
        db.execSQL(CREATE_SEARCHES_TABLE);
    }

    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_POSTS);
        // Together with the posts drop above, this runs only when DATABASE_VERSION is raised above
        // the version stored in the file, and it discards every saved post, like and search before
        // onCreate rebuilds empty tables.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_LIKES);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_SEARCHES);

        // Create tables again
        onCreate(db);
    }

    // Adding new search
    public void addSearch(String searchText) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        // Only the search term is set; the _id column receives no value here.
        values.put(searchName, searchText); // Search Name


        // Inserting Row
        db.insert(TABLE_SEARCHES, null, values);
        // Closing releases the helper's connection; the next call that asks for the database
        // reopens it.
        db.close(); // Closing database connection
    }

    public Cursor getSuggestedSearches(String searchText) throws SQLException
    {
        SQLiteDatabase db = this.getReadableDatabase();
        // MATCH runs a full-text query, so "dog" matches a stored "big dog toys" by token but not
        // "doghouse"; the term is bound as a parameter, not spliced into the SQL.
        String selectQuery = "SELECT  * FROM " + TABLE_SEARCHES + " WHERE searchName MATCH ?;";
        Cursor mCursor = db.rawQuery(selectQuery, new String[]{String.valueOf(searchText)});
        if (mCursor != null) {
            // The cursor is left on its first row; the caller owns it and must close it, and an
            // empty result leaves it with getCount() equal to 0.
            mCursor.moveToFirst();
        }
        return mCursor;

    }

    public ArrayList<String> getSearches(String searchText) {
        ArrayList<String> searches = new ArrayList<>();
        // Select All Query
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT  * FROM " + TABLE_SEARCHES + " WHERE searchName like ?";

        // Wrapping the input in % makes a substring test: "cat" becomes "%cat%" and matches
        // "wildcat food". An empty input matches every row with a term, and any % or _ the user
        // types acts as a wildcard.
        Cursor mCursor = db.rawQuery(selectQuery, new String[]{"%" + searchText + "%"});


        // looping through all rows and adding to list
        if (mCursor.moveToFirst()) {
            do {

                // Index 1 is searchName, the second declared column of the table.
                searches.add(mCursor.getString(1));
            } while (mCursor.moveToNext());
        }
        mCursor.close();

        // return search list
        return searches;
    }

    public ArrayList<String> getAllSearches() {
        ArrayList<String> searches = new ArrayList<>();
        // Select All Query
        SQLiteDatabase db = this.getReadableDatabase();
        // Rows come back sorted by _id descending, and only the searchName column is collected
        // from each.
        String selectQuery = "SELECT  * FROM " + TABLE_SEARCHES + " ORDER BY " + id + " DESC";


        Cursor mCursor = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (mCursor.moveToFirst()) {
            do {

                searches.add(mCursor.getString(1));
            } while (mCursor.moveToNext());
        }
        mCursor.close();

        // return search list
        return searches;
    }

    // Adding new post
    public void addPost(Post postDetail) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        // postID is the primary key, so inserting an id that is already saved fails inside insert,
        // which returns -1 instead of throwing, and the old row stays.
        values.put(postID, postDetail.getPostID()); // Post id
        values.put(postTitle, postDetail.getPostTitle()); // Post Title
        // getPostImage() must not be null, since its toString() is what gets stored as the image
        // text.
        values.put(postImage, postDetail.getPostImage().toString());  // Image url


        // Inserting Row
        db.insert(TABLE_POSTS, null, values);
        db.close(); // Closing database connection
    }

    // Getting one post
    public Post getPostDetail(int id) {
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.query(TABLE_POSTS, new String[]{postID,
                        postTitle, postImage}, postID + "=?",
                new String[]{String.valueOf(id)}, null, null, null, null);



        // The no-match case returns a Post with id 0 instead of null, so callers must test the id
        // rather than null.
        Post post;

        if (cursor != null && cursor.moveToFirst()) {
            post = new Post();
            post.setPostID(cursor.getInt(0));
            post.setPostTitle(cursor.getString(1));
            post.setPostImage(cursor.getString(2));
        } else {
            // Post not found
            post = new Post();
            post.setPostID(0);
        }
        cursor.close();

        return post;
    }


    // Getting all posts
    public ArrayList<Post> getAllPosts() {
        ArrayList<Post> postsList = new ArrayList<Post>();
        // Select All Query
        String selectQuery = "SELECT  * FROM " + TABLE_POSTS;

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                Post post = new Post();
                // Indices 0 to 2 follow the CREATE TABLE column order, which SELECT * returns.
                post.setPostID(cursor.getInt(0));
                post.setPostTitle(cursor.getString(1));
                post.setPostImage(cursor.getString(2));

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
    public void deletePost(Post postDetail) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Only the post's id is used; an id that is not stored deletes nothing.
        db.delete(TABLE_POSTS, postID + " = ?",
                new String[] { String.valueOf(postDetail.getPostID()) });
        db.close();
    }


    public boolean isBookmarked(int id) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(TABLE_POSTS                , new String[]{postID,
                        postTitle, postImage}, postID + "=?",
                new String[]{String.valueOf(id)}, null, null, null, null);

        // Because postID is the primary key, the count is always 0 or 1.
        boolean found = cursor.getCount() > 0;

        cursor.close();

        return found;
    }


    // Adding new like
    public void addLike(Post postDetail) {
        // Mirrors addPost against the likes table; a post liked twice keeps its first row.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(postID, postDetail.getPostID()); // Post id
        values.put(postTitle, postDetail.getPostTitle()); // Post Title
        values.put(postImage, postDetail.getPostImage().toString());  // Image url


        // Inserting Row
        db.insert(TABLE_LIKES, null, values);
        db.close(); // Closing database connection
    }


    public boolean isLiked(int id){
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(TABLE_LIKES                , new String[]{postID,
                        postTitle, postImage}, postID + "=?",
                new String[]{String.valueOf(id)}, null, null, null, null);
        boolean found = cursor.getCount() > 0;

        cursor.close();
        // Unlike isBookmarked, this also closes the database after the check.
        db.close();
        return found;
    }
}
