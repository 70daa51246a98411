/*
 * Declares the news backend's endpoints as a Retrofit interface. Every method returns void and
 * takes a Callback, so each request runs asynchronously and its reply arrives in the callback,
 * mostly as a Gson JsonObject. Most calls put the session token and the paging offset into the URL
 * path, while form-encoded POSTs send their other values as fields. Retrofit requires a
 * form-encoded method to carry at least one @Field, so the bookmark calls take a placeholder field
 * with an empty name.
 */
package com.ralsavel.app.utils;

import com.google.gson.JsonObject;

import retrofit.Callback;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;

public interface PetflowAPI {

    /** FB Login */
    @FormUrlEncoded
    @POST("/users/fb_login/{access_token}/")
    void fbLogin(@retrofit.http.Path("access_token") String access_token, @Field("fbId") String fbId, @Field("fbEmail") String fbEmail, @Field("fbFirstName") String fbFirstName, @Field("fbLastName") String fbLastName, Callback<JsonObject> callback);

    /** Getting posts */
    @GET("/posts/{category}/{token}/{offset}")
    void getPosts(@retrofit.http.Path("category") String category, @retrofit.http.Path("token") String token, @retrofit.http.Path("offset") int offset, Callback<JsonObject> callback);

    /** Getting post by category */
    @GET("/posts/get_posts_by_category/{token}/{category_id}/{offset}")
    void getCategoryPosts(@retrofit.http.Path("token") String token, @retrofit.http.Path("category_id") int category_id, @retrofit.http.Path("offset") int offset, Callback<JsonObject> callback);

    /** Getting post by id */
    @GET("/posts/get_post_by_id/{token}/{post_id}/")
    void getPostById(@retrofit.http.Path("token") String token, @retrofit.http.Path("post_id") int post_id, Callback<JsonObject> callback);

    /** Getting searched posts */
    @GET("/posts/search/{token}/{search}/{offset}")
    void getSearchedPosts(@retrofit.http.Path("token") String token,  @retrofit.http.Path("search") String search, @retrofit.http.Path("offset") int offset, Callback<JsonObject> callback);

    /** Getting searched posts */
    @FormUrlEncoded
    @POST("/posts/search/{token}/{offset}")
    void postSearchedPosts(@retrofit.http.Path("token") String token, @retrofit.http.Path("offset") int offset, @Field("search_string") String search_string, Callback<JsonObject> callback);

    /** Getting Categories */
    @GET("/categories/get_categories/{token}/")
    void getCategories(@retrofit.http.Path("token") String token, Callback<JsonObject> callback);

    /** Getting Bookmarks */
    @FormUrlEncoded
    @POST("/posts/get_bookmarks/{token}/{offset}/")
    void getBookmarks(@retrofit.http.Path("token") String token, @retrofit.http.Path("offset") int offset, @Field("") String dummyfield, Callback<JsonObject> callback);

    /**
     * The post id is a String path segment here, while getPostById takes it as an int.
     */
    @FormUrlEncoded
    @POST("/posts/add_bookmark/{token}/{postID}/")
    void addBookmark(@retrofit.http.Path("token") String token, @retrofit.http.Path("postID") String postID, @Field("") String dummyfield, Callback<JsonObject> callback);

    /**
     * Same token, post id and placeholder-field shape as addBookmark, against the remove route.
     */
    @FormUrlEncoded
    @POST("/posts/remove_bookmark/{token}/{postID}/")
    void removeBookmark(@retrofit.http.Path("token") String token, @retrofit.http.Path("postID") String postID, @Field("") String dummyfield, Callback<JsonObject> callback);

    /**
     * Same shape again; the answer about the bookmark state comes back in the JsonObject callback.
     */
    @FormUrlEncoded
    @POST("/posts/check_bookmark/{token}/{postID}/")
    void checkBookmark(@retrofit.http.Path("token") String token, @retrofit.http.Path("postID") String postID, @Field("") String dummyfield, Callback<JsonObject> callback);

    /** Registering for Google Cloud Messaging **/
    @GET("/users/add_device/{token}/{device_id}/{device_type}")
    void registerForGCM(@retrofit.http.Path("token") String token, @retrofit.http.Path("device_id") String device_id, @retrofit.http.Path("device_type") String device_type, Callback<JsonObject> callback);

    /** Getting post with post name **/
    @FormUrlEncoded
    @POST("/posts/get_post_by_name/{access_token}/")
    void getPostByName(@retrofit.http.Path("access_token") String access_token, @Field("post_name") String post_name, Callback<JsonObject> callback);

    /**
     * Its path shape and String callback type differ from every other endpoint here, which all
     * reply with a JsonObject.
     */
    @GET("/repos/{owner}/{repo}/contributors")
    void get(@retrofit.http.Path("owner") String owner,
             @retrofit.http.Path("repo") String repo, Callback<String> callback);
}
