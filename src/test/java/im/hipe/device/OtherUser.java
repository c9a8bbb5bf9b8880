package im.hipe.device;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collections;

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
        Subview subview = new Subview();
        subview.type = SubviewType.TEXT.ordinal();
        subview.text = text;
        subview.size = new float[]{0.8f, 0.1f};
        subview.center = new float[]{0.5f, 0.5f};
        subview.transform = new Transform();
        subview.transform.scale = new float[]{1, 1};
        subview.textColor = 0xFFFFFFFF;
        subview.fontSize = 30;
        Message message = new Message();
        message.setSubviews(new ArrayList<>(Collections.singletonList(subview)));
        String dialogId = Math.min(uid, toUid) + "_" + Math.max(uid, toUid);
        return api.putDialogMessage(dialogId, uid, token, new ObjectMapper().writeValueAsString(message));
    }
}
