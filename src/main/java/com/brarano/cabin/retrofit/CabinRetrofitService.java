/*
 * Declares the Retrofit endpoints for chats, chat comments, notifications and invites. Retrofit
 * builds the implementation and decodes each JSON body into the declared return type.
 */
package com.brarano.cabin.retrofit;

import com.brarano.retrofit.ServerWrapper;

import java.util.List;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.Headers;
import retrofit.http.Path;

public interface CabinRetrofitService {
  @GET("/chats")
  @Headers("Content-Type: application/json")
  ServerWrapper<ServerChat> getChats();

  @GET("/chats/{chatId}/comments")
  @Headers("Content-Type: application/json")
  ServerWrapper<ServerComment> getComments(@Path("chatId") String chatId);

  @GET("/notifications")
  @Headers("Content-Type: application/json")
  List<LatestActivityItem> getActivityFeed();

  @GET("/profile/invites")
  @Headers("Content-Type: application/json")
  List<MyInvite> listInvites();

  /**
   * Sends the same request as the listInvites above, but returns at once and passes the decoded
   * list to the callback instead of blocking.
   */
  @GET("/profile/invites")
  @Headers("Content-Type: application/json")
  void listInvites(Callback<List<MyInvite>> callback);

  /**
   * Returns the raw Response rather than a decoded body.
   */
  @DELETE("/invites/{id}")
  @Headers("Content-Type: application/json")
  Response declineInvite(@Path("id") String inviteId);
}
