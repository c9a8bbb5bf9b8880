/*
 * Sends one message to several friends and groups and gathers SMS tokens for temporary recipients.
 * loadDataFromNetwork first runs prepareMessage, which uploads local attachments and rewrites
 * subview URLs. It then serializes the message once and sends the same JSON to each dialog listed
 * by extractData, friends before groups. When a friend dialog's reply carries an authToken, that
 * token is paired with the phone from getPhoneNumber into an SmsToken. Progress goes to an
 * optional listener through a Handler.
 */
package im.hipe.request;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import im.hipe.Storage;
import im.hipe.model.DialogResponse;
import im.hipe.model.Friend;
import im.hipe.model.Group;
import im.hipe.model.Message;
import im.hipe.model.MessageRequest;
import im.hipe.model.SmsToken;
import im.hipe.model.Subview;
import im.hipe.model.TokenObject;
import im.hipe.model.UrlResponse;
import im.hipe.model.User;
import im.hipe.service.JacksonService;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PutMessageRequest extends BaseRequest<DialogResponse, Hipe> {
    private static final String TAG = "hipe.PutMessageRequest";

    /**
     * One outgoing send: the dialog to target and, for friend dialogs, the friend and the
     * temporary user's id; needToken -1 means no token is passed.
     */
    private static class RequestData {
        long needToken = -1;
        String dialogId;
        Friend friend;
        boolean isGroup;
    }

    public interface ProgressListener {
        void onProgress(float progress);
    }

    private Handler mProgressHandler;
    private ProgressListener mProgressListener;
    private List<Friend> mFriends;
    private List<Group> mGroups;
    private Message mMessage;
    private boolean isGroup;
    private Context mContext;

    public PutMessageRequest(@NotNull Context context, @NotNull MessageRequest messageRequest) {
        super(DialogResponse.class, Hipe.class);
        if (context == null) throw new IllegalArgumentException("context can't be null");
        if (messageRequest == null) throw new IllegalArgumentException("messageRequest can't be null");

        setRetryPolicy(new JacksonService.DefaultRetryPolicy(0, 0, 0));

        mContext = context;
        mFriends = messageRequest.getFriends();
        mGroups = messageRequest.getGroups();
        mMessage = messageRequest.getMessage();
    }

    /**
     * The Handler is created here, so it binds to the calling thread's Looper and onProgress runs
     * on that thread; call this from a Looper thread before the request runs.
     */
    public void setProgressListener(ProgressListener listener) {
        this.mProgressListener = listener;
        this.mProgressHandler = new Handler();
    }

    @Override
    public DialogResponse loadDataFromNetwork() throws Exception {
        postProgress(.2f);
        // Must run before serialization, since it replaces local subview URLs in mMessage with
        // uploaded ones.
        prepareMessage(mMessage);

        DialogResponse dialogResponse = new DialogResponse(); // stays empty when nothing is sent
        ArrayList<SmsToken> tokens = new ArrayList<SmsToken>();
        ObjectMapper mapper = new ObjectMapper();
        // Map entries with null values are left out of the JSON.
        mapper.configure(SerializationFeature.WRITE_NULL_MAP_VALUES, false);

        final String json = mapper.writeValueAsString(mMessage);

        List<RequestData> list = extractData();

        // perform message sending
        TokenObject tokenObject = Storage.instance.getTokenObject();
        long uid = tokenObject.uid;
        String token = tokenObject.token;

        // Each iteration overwrites dialogResponse, so the returned object is the last dialog's
        // reply, carrying the tokens collected from all of them.
        for (RequestData data : list) {
            // -1 selects the overload without a token; otherwise the temporary user's id is sent.
            if (data.needToken == -1) {
                dialogResponse = getService().putDialogMessage(data.dialogId, uid, token, json);
            } else {
                dialogResponse = getService().putDialogMessage(data.dialogId, uid, token, data.needToken, json);
            }

            if (!data.isGroup) {
                if (!TextUtils.isEmpty(dialogResponse.authToken)) {
                    String authToken = dialogResponse.authToken;
                    String phone = getPhoneNumber(data.friend);

                    SmsToken smsToken = new SmsToken(authToken, phone);
                    tokens.add(smsToken);
                }
            }
        }

        // With no recipients the loop never runs, and the empty DialogResponse gets an empty token
        // list.
        dialogResponse.authTokens = tokens;

        return dialogResponse;

    }

    private List<RequestData> extractData() {
        ArrayList<RequestData> list = new ArrayList<RequestData>();

        for (Friend friend : mFriends) {
            User user = friend.user;
            long uid = user.id;

            // skip messages addressed to the current user
            if (uid == Storage.instance.getMyUid()) continue;

            String dialogId = MessageRequest.createDialogId(uid);

            long needToken;
            // Temporary users get needToken set to their own id, e.g. user 42 gives needToken 42.
            if (isTemporary(user)) {
                needToken = user.id;
            } else {
                needToken = -1;
            }

            RequestData data = new RequestData();
            data.dialogId = dialogId;
            data.friend = friend;
            data.needToken = needToken;

            list.add(data);
        }

        // Group dialogs use the group's stored dialogId and never produce SMS tokens.
        for (Group group : mGroups) {
            RequestData data = new RequestData();
            data.dialogId = group.dialogId;
            data.isGroup = true;

            list.add(data);
        }

        return list;
    }

    private void prepareMessage(@NotNull Message message) throws Exception {
        if (message == null) throw new IllegalArgumentException("message can't be null");

        // Progress starts at 0.2 and rises 0.2 per subview, uploaded or not; with two subviews it
        // posts 0.4 and 0.6, then 0.8 at the end.
        float progress = .2f;

        for (Subview subview : message.getSubviews()) {
            if (subview.url != null) {
                Uri uri = Uri.parse(subview.url);

                // Only URLs without an http or https scheme, such as content URIs or plain paths,
                // are uploaded, as non-permanent files.
                if (!"http".equalsIgnoreCase(uri.getScheme()) && !"https".equalsIgnoreCase(uri.getScheme())) {
                    UrlResponse urlResponse = UploadRequest.uploadFile(getService(), subview.url);
                    subview.url = urlResponse.url;
                }
            }

            progress += .2f;
            postProgress(progress);
        }

        postProgress(.8f);
    }

    @Nullable
    private String getPhoneNumber(Friend friend) {
        User friendUser = friend.user;
        long uid = friendUser.id;
        String phone = friend.rawPhone;

        // friend may already exist, so try to obtain it from local database
        if (TextUtils.isEmpty(friendUser.phone)) {
            Friend storedFriend = Storage.instance.getFriend(uid);
            if (storedFriend != null) {
                phone = storedFriend.rawPhone;
            }
        }

        // An empty result is only logged; the caller still builds an SmsToken with it.
        if (TextUtils.isEmpty(phone)) {
            Log.e(TAG, "Phone can not be null for temporary user");
        }

        return phone;
    }

    @NotNull
    private DialogResponse sendToGroupDialog() throws Exception {
        String dialogId = MessageRequest.createGroupDialogId(mFriends);
        ObjectMapper mapper = new ObjectMapper();

        TokenObject tokenObject = Storage.instance.getTokenObject();
        long uid = tokenObject.uid;
        String token = tokenObject.token;

        DialogResponse dialogResponse = getService().putDialogMessage(dialogId, uid, token, mapper.writeValueAsString(mMessage));

        if (dialogResponse == null) throw new IllegalStateException("dialogResponse can't be null");

        return dialogResponse;
    }

    /**
     * The user's own flag wins when true; otherwise the flag of the locally stored friend with the
     * same id is used, defaulting to false.
     */
    private boolean isTemporary(User user) {
        long uid = user.id;
        boolean isTemporary = user.isTemporary;
        if (!isTemporary) {
            // friend maybe already exist, so try to obtain it from local database
            Friend friend = Storage.instance.getFriend(uid);
            if (friend != null) {
                isTemporary = friend.user.isTemporary;
            }
        }
        return isTemporary;
    }

    /**
     * Skipped when no listener is set; the listener is checked again inside the Runnable, so one
     * cleared before the post runs is not called.
     */
    private void postProgress(final float progress) {
        if (mProgressListener != null) {
            mProgressHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mProgressListener != null)
                        mProgressListener.onProgress(progress);
                }
            });
        }
    }
}
