/*
 * Declares the HTTP API as a Retrofit interface, with each method bound to one endpoint. Retrofit
 * turns @Query arguments into URL query parameters and @Path arguments into path segments. It
 * sends @Field arguments as a form-encoded body and serializes @Body objects as the request body.
 * Each call blocks and returns the decoded response object, so the request classes call these
 * methods inside loadDataFromNetwork. The phone-based auth calls, register and getShare take no
 * uid or token; the other calls pass both as query parameters.
 */
package im.hipe.request;

import im.hipe.model.AssetsResponse;
import im.hipe.model.ContactList;
import im.hipe.model.ContactListPost;
import im.hipe.model.DialogList;
import im.hipe.model.DialogObject;
import im.hipe.model.DialogResponse;
import im.hipe.model.EventList;
import im.hipe.model.FriendList;
import im.hipe.model.GetFavoritesResponse;
import im.hipe.model.Groups;
import im.hipe.model.LoginResponse;
import im.hipe.model.MessageList;
import im.hipe.model.OkResponse;
import im.hipe.model.PostFavoritesQuery;
import im.hipe.model.ShareResponse;
import im.hipe.model.UrlResponse;

import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Part;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.mime.TypedFile;

public interface Hipe {
    /**
     * Asks the server to send a code to the phone number. requestCall below takes the same phone
     * parameter on its own path.
     */
    @GET("/auth/request_code/")
    OkResponse requestCode(@Query("phone") String phone) throws Exception;

    @GET("/auth/request_call/")
    OkResponse requestCall(@Query("phone") String phone) throws Exception;

    /**
     * The phone and the code both travel as query parameters, so they appear in the URL rather
     * than in a body.
     */
    @GET("/auth/check_code/")
    OkResponse checkCode(
            @Query("phone") String phone,
            @Query("code") String code)
            throws Exception;

    /**
     * Registration and login send their credentials as form fields in the POST body, and both
     * decode into a LoginResponse.
     */
    @FormUrlEncoded
    @POST("/users/")
    LoginResponse register(
            @Field("phone") String phone,
            @Field("code") String code,
            @Field("password") String password)
            throws Exception;

    @FormUrlEncoded
    @POST("/auth/login/")
    LoginResponse login(
            @Field("phone") String phone,
            @Field("password") String password)
            throws Exception;

    /**
     * Takes the same three fields as register but answers with a plain OkResponse.
     */
    @FormUrlEncoded
    @POST("/auth/reset_password/")
    OkResponse resetPassword(
            @Field("phone") String phone,
            @Field("code") String code,
            @Field("password") String password)
            throws Exception;

    /**
     * Logout is a GET that carries the uid and token in the query string.
     */
    @GET("/auth/logout/")
    OkResponse logout(
            @Query("uid") long uid,
            @Query("token") String token)
            throws Exception;

    @GET("/dialogs/")
    DialogList getDialogs(
            @Query("uid") long uid,
            @Query("token") String token)
            throws Exception;

    /**
     * The dialog oid fills the {dialogOid} segment. getDialog, putDialogStatus and deleteDialog
     * share this path and differ only in HTTP method and extra parameters.
     */
    @GET("/dialogs/{dialogOid}/")
    DialogObject getDialog(
            @Path("dialogOid") String dialogOid,
            @Query("uid") long uid,
            @Query("token") String token)
            throws Exception;

    /**
     * The new status is an integer sent as a query parameter.
     */
    @PUT("/dialogs/{dialogOid}/")
    OkResponse putDialogStatus(
            @Path("dialogOid") String dialogOid,
            @Query("uid") long uid,
            @Query("token") String token,
            @Query("status") int status)
            throws Exception;

    @DELETE("/dialogs/{dialogOid}/")
    OkResponse deleteDialog(
            @Path("dialogOid") String dialogOid,
            @Query("uid") long uid,
            @Query("token") String token)
            throws Exception;

    /**
     * In this multipart upload the file goes as the "file" part, while is_permanent, uid and token
     * stay in the query string.
     */
    @Multipart
    @POST("/upload/")
    UrlResponse upload(
            @Part("file") TypedFile file,
            @Query("is_permanent") boolean isPermanent,
            @Query("uid") long uid,
            @Query("token") String token)
            throws Exception;

    /**
     * Two overloads share this path: this one adds a friend by numeric id, and the next adds one
     * by code. PostFriendRequest picks between them.
     */
    @POST("/users/{userId}/friends/")
    PostFriendRequest.FriendResponse postFriends(
            @Path("userId") long userId,
            @Query("uid") long uid,
            @Query("token") String token,
            @Query("id") long id)
            throws Exception;

    @POST("/users/{userId}/friends/")
    PostFriendRequest.FriendResponse postFriends(
            @Path("userId") long userId,
            @Query("uid") long uid,
            @Query("token") String token,
            @Query("code") String code)
            throws Exception;

    /**
     * Returns the friends of the user named in the path. GetFriendListRequest indexes the result
     * by user id.
     */
    @GET("/users/{userId}/friends/")
    FriendList getFriends(
            @Path("userId") long userId,
            @Query("uid") long uid,
            @Query("token") String token)
            throws Exception;

    /**
     * Creates a friend entry from a phone and a name sent as form fields. PostFakeUserRequest
     * passes its own uid as the path user id.
     */
    @FormUrlEncoded
    @POST("/users/{userId}/friends/fake/")
    PostFakeUserRequest.FriendResponse postFakeUser(
            @Path("userId") long userId,
            @Query("uid") long uid,
            @Query("token") String token,
            @Field("phone") String phone,
            @Field("name") String name)
            throws Exception;

    @GET("/users/{userId}/contacts/")
    ContactList getContacts(
            @Path("userId") long userId,
            @Query("uid") long uid,
            @Query("token") String token)
            throws Exception;

    /**
     * The contact list object is serialized as the raw request body, with no form encoding.
     */
    @POST("/users/{userId}/contacts/")
    OkResponse postContacts(
            @Path("userId") long userId,
            @Query("uid") long uid,
            @Query("token") String token,
            @Body ContactListPost contactList)
            throws Exception;

    /**
     * Both the owner id and the friend id go into the path, and the new name travels as a query
     * parameter.
     */
    @PUT("/users/{userId}/friends/{friendUserId}/")
    OkResponse renameFriend(
            @Path("userId") long userId,
            @Path("friendUserId") long friendUserId,
            @Query("uid") long uid,
            @Query("token") String token,
            @Query("name") String name)
            throws Exception;

    @GET("/dialogs/{dialogOid}/messages/")
    MessageList getMessageList(
            @Path("dialogOid") String dialogOid,
            @Query("uid") long uid,
            @Query("token") String token)
            throws Exception;

    /**
     * Polls for events using only the uid and token.
     */
    @GET("/polls/events/")
    EventList getEvents(
            @Query("uid") long uid,
            @Query("token") String token)
            throws Exception;

    /**
     * GetGroupsRequest calls this and stores the result keyed by dialog id.
     */
    @GET("/groups/")
    Groups getGroups(
            @Query("uid") long uid,
            @Query("token") String token)
            throws Exception;

    /**
     * This overload creates a group from a dialog id alone, and the next one also sends a name.
     * PostGroupRequest chooses between them by whether its name is null.
     */
    @POST("/groups/")
    OkResponse postGroup(
            @Query("uid") long uid,
            @Query("token") String token,
            @Query("dialog_id") String dialogId)
            throws Exception;

    @POST("/groups/")
    OkResponse postGroup(
            @Query("uid") long uid,
            @Query("token") String token,
            @Query("name") String name,
            @Query("dialog_id") String dialogId)
            throws Exception;

    /**
     * The group oid comes last here, unlike the dialog endpoints where the path value comes first.
     * Retrofit binds parameters by their annotations, not by position.
     */
    @PUT("/groups/{group_oid}/")
    OkResponse putGroup(
            @Query("uid") long uid,
            @Query("token") String token,
            @Query("name") String name,
            @Path("group_oid") String groupOid)
            throws Exception;

    @DELETE("/groups/{group_oid}/")
    OkResponse deleteGroup(
            @Query("uid") long uid,
            @Query("token") String token,
            @Path("group_oid") String groupOid)
            throws Exception;

    /**
     * Adds a message to a dialog through a PUT with the text as a form field. The overload below
     * also sends a need_token query parameter.
     */
    @FormUrlEncoded
    @PUT("/dialogs/{dialogId}/messages/")
    DialogResponse putDialogMessage(
            @Path("dialogId") String dialogId,
            @Query("uid") long uid,
            @Query("token") String token,
            @Field("message") String message)
            throws Exception;

    @FormUrlEncoded
    @PUT("/dialogs/{dialogId}/messages/")
    DialogResponse putDialogMessage(
            @Path("dialogId") String dialogId,
            @Query("uid") long uid,
            @Query("token") String token,
            @Query("need_token") long needToken,
            @Field("message") String message)
            throws Exception;

    /**
     * Share creation sends the message and the preview as form fields. getShare below reads the
     * share back by its code without credentials.
     */
    @FormUrlEncoded
    @POST("/share/")
    ShareResponse postShare(
            @Query("uid") long uid,
            @Query("token") String token,
            @Field("message") String message,
            @Field("preview") String preview)
            throws Exception;

    @GET("/share/{code}/")
    ShareResponse getShare(
            @Path("code") String code)
            throws Exception;

    /**
     * The locale is sent as the Accept-Language header rather than as a query parameter.
     */
    @GET("/assets/")
    AssetsResponse assets(
            @Header("Accept-Language") String locale,
            @Query("uid") long uid,
            @Query("token") String token)
            throws Exception;

    /**
     * The device argument is a JSON string built by PostDeviceRequest and sent as a single form
     * field.
     */
    @FormUrlEncoded
    @POST("/devices/")
    OkResponse postDevices(
            @Field("device") String device,
            @Query("uid") long uid,
            @Query("token") String token)
            throws Exception;

    /**
     * The type value is the lowercased name of a ResourceType, as GetFavoritesRequest builds it.
     */
    @GET("/favorites/")
    GetFavoritesResponse getFavorites(
            @Query("uid") long uid,
            @Query("token") String token,
            @Query("type") String type)
            throws Exception;

    /**
     * Sends the new code as a query parameter on a PUT to the user resource named in the path.
     */
    @PUT("/users/{userId}/")
    OkResponse changeHipeId(
            @Path("userId") long userId,
            @Query("uid") long uid,
            @Query("token") String token,
            @Query("code") String code)
            throws Exception;

    /**
     * The favorites query object is serialized as the request body.
     */
    @POST("/favorites/")
    OkResponse postFavorites(
            @Query("uid") long uid,
            @Query("token") String token,
            @Body PostFavoritesQuery query)
            throws Exception;
}
