/*
 * Retrofit declaration of the API endpoints, relative to the base URL set in ServerApi. Every
 * argument goes out as a query parameter, including on the two POST calls, which send no body. The
 * feed, favorites and comments calls are converted to Posts or Comments, while the rest return a
 * raw JsonElement that callers parse themselves.
 */
package org.zalnolio.naildesign.api;

import com.google.gson.JsonElement;

import org.zalnolio.naildesign.models.Comments;
import org.zalnolio.naildesign.models.Posts;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface ServerService {

    @GET("push")
    Call<JsonElement> push(@Query("apikey") String apikey, @Query("token") String token, @Query("lang") String lang, @Query("country") String country);

    @GET("user")
    Call<JsonElement> user(@Query("apikey") String apikey, @Query("token") String token, @Query("username") String username, @Query("provider") String provider);

    @GET("posts")
    Call<Posts> getPosts(@Query("api_token") String apiToken, @Query("apikey") String apikey, @Query("page") int page);

    /**
     * Same "posts" path as getPosts, with the sortby and days parameters added.
     */
    @GET("posts")
    Call<Posts> getPostsFilter(@Query("api_token") String apiToken, @Query("apikey") String apikey, @Query("page") int page, @Query("sortby") int sortby, @Query("days") int days);

    @GET("favorites")
    Call<Posts> getFavorites(@Query("apikey") String apikey, @Query("page") int page);

    /**
     * FragmentFavorite sends type 0 for a like and 1 for a dislike.
     */
    @GET("like")
    Call<JsonElement> like(@Query("apikey") String apikey, @Query("post_id") int post_id, @Query("type") int type);

    /**
     * FragmentFavorite treats an "ok" reply whose message is "remove" as the post having left the
     * favorites.
     */
    @POST("favorites")
    Call<JsonElement> favorite(@Query("apikey") String apikey, @Query("post_id") int post_id);

    @POST("comments")
    Call<JsonElement> addComment(@Query("apikey") String apikey, @Query("post_id") int post_id,
                                @Query("comment") String comment);

    @GET("comments")
    Call<Comments> getComments(@Query("apikey") String apikey, @Query("post_id") int post_id);

}
