package im.hipe.device;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;

import im.hipe.model.DialogResponse;
import im.hipe.model.LoginResponse;
import im.hipe.model.Message;
import im.hipe.model.Subview;
import im.hipe.model.SubviewType;
import im.hipe.model.Transform;
import im.hipe.request.Hipe;
import im.hipe.server.LocalServer;
import retrofit.RestAdapter;
import retrofit.converter.JacksonConverter;

/**
 * Another user of the local server, on another phone: registered and acting through the app's
 * own API interface.
 */
public class OtherUser {

    public final Hipe api;
    public final long uid;
    public final String token;
    public final String code;

    public OtherUser(LocalServer server, String phone) throws Exception {
        api = new RestAdapter.Builder().setServer(server.getBaseUrl())
                .setConverter(new JacksonConverter(new ObjectMapper())).build().create(Hipe.class);
        api.requestCode(phone);
        LoginResponse login = api.register(phone, server.lastCode(phone), "secret1");
        uid = login.client.uid;
        token = login.client.token;
        code = login.user.code;
    }

    public void befriend(long otherUid) throws Exception {
        api.postFriends(uid, uid, token, otherUid);
    }

    /** Sends a text message to the one-to-one dialog with that user. */
    public DialogResponse send(long toUid, String text) throws Exception {
        return send(toUid, subview(SubviewType.TEXT, null, text, 0.8f, 0.1f, 0.5f, 0.5f));
    }

    /** Sends a message of these subviews to the one-to-one dialog with that user. */
    public DialogResponse send(long toUid, Subview... subviews) throws Exception {
        return send(Math.min(uid, toUid) + "_" + Math.max(uid, toUid), subviews);
    }

    /** Sends a message of these subviews to the dialog of that id (a group's, say). */
    public DialogResponse send(String dialogId, Subview... subviews) throws Exception {
        Message message = new Message();
        message.setSubviews(new ArrayList<>(java.util.Arrays.asList(subviews)));
        return api.putDialogMessage(dialogId, uid, token, new ObjectMapper().writeValueAsString(message));
    }

    /** A subview as the compose screen makes it: size and center as fractions of the picture. */
    public static Subview subview(SubviewType type, String url, String text, float width, float height, float x, float y) {
        Subview subview = new Subview();
        subview.type = type.ordinal();
        subview.url = url;
        subview.text = text;
        subview.size = new float[]{width, height};
        subview.center = new float[]{x, y};
        subview.transform = new Transform();
        subview.transform.scale = new float[]{1, 1};
        subview.textColor = 0xFFFFFFFF;
        subview.fontSize = 30;
        return subview;
    }

    /** The url of the first picture of the server's background or overlay catalogue. */
    public String asset(boolean background) throws Exception {
        im.hipe.model.AssetsObject assets = api.assets("en", uid, token).assets;
        return (background ? assets.backgrounds : assets.overlays).get(0).list.get(0).getUrl();
    }

    /** Uploads a file and gives its url. */
    public String upload(java.io.File file, String mimeType) throws Exception {
        return api.upload(new retrofit.mime.TypedFile(mimeType, file), false, uid, token).url;
    }
}
