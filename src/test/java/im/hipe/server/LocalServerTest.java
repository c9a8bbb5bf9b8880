/*
 * Drives the app's own requests through a SpiceManager against a LocalServer that is started once
 * for the whole class, so request building, the wire format and the server's replies are tested
 * together. The server's base URL goes into the hipe.server system property before any test runs.
 * Each test then resets Storage and starts its own SpiceManager on JacksonService, and stops it
 * afterwards. The run helper turns RoboSpice's asynchronous listener into a blocking call. The
 * register, signIn, befriend and send helpers build the users, friendships and messages that the
 * tests assert on.
 */
package im.hipe.server;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.SpiceRequest;
import com.octo.android.robospice.request.listener.RequestListener;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import im.hipe.Storage;
import im.hipe.application.HipeApplication;
import im.hipe.device.Services;
import im.hipe.model.DialogObject;
import im.hipe.model.DialogResponse;
import im.hipe.model.Friend;
import im.hipe.model.Group;
import im.hipe.model.HipeException;
import im.hipe.model.LoginResponse;
import im.hipe.model.Message;
import im.hipe.model.MessageRequest;
import im.hipe.model.Subview;
import im.hipe.model.SubviewType;
import im.hipe.model.TokenObject;
import im.hipe.request.GetDialogListRequest;
import im.hipe.request.Hipe;
import im.hipe.request.GetGroupsRequest;
import im.hipe.request.GetMessageListRequest;
import im.hipe.request.LoginRequest;
import im.hipe.request.PostFriendRequest;
import im.hipe.request.PostGroupRequest;
import im.hipe.request.PutGroupRequest;
import im.hipe.request.PutMessageRequest;
import im.hipe.request.RegisterRequest;
import im.hipe.request.SMSCodeRequest;
import im.hipe.request.UploadRequest;
import im.hipe.service.EventService;
import im.hipe.service.JacksonService;
import retrofit.RestAdapter;
import retrofit.client.UrlConnectionClient;
import retrofit.converter.JacksonConverter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The local server through the app's own requests, executed on RoboSpice as the app does.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalServerTest {

    /**
     * Static, so every test in the class talks to the same server and the users that earlier tests
     * created remain on it.
     */
    private static LocalServer sServer;
    private SpiceManager mSpice;
    /**
     * A per-instance counter appended to each generated phone number. It keeps two registrations
     * in one test distinct even if they read the same nanoTime remainder.
     */
    private int mPhones;

    @BeforeClass
    public static void startServer() throws Exception {
        sServer = LocalServer.start(0);
        // Set before any test builds a request, so code that reads hipe.server during the tests
        // gets this server's base URL.
        System.setProperty("hipe.server", sServer.getBaseUrl());
    }

    @AfterClass
    public static void stopServer() {
        sServer.stop();
    }

    @Before
    public void startApp() {
        Application app = RuntimeEnvironment.getApplication();
        // The shared instance is cleared before getInstance, so this test does not reuse the
        // Storage object, token or user left by the previous one.
        Storage.instance = null;
        Storage.getInstance(app);
        Services.bind(app);
        mSpice = new SpiceManager(JacksonService.class);
        mSpice.start(app);
    }

    @After
    public void stopApp() {
        // Stops this test's manager. The next test starts a new one in startApp.
        mSpice.shouldStop();
    }

    /**
     * Blocks until the request finishes, then returns its result or rethrows its failure. Both
     * outcomes share one AtomicReference that the wait condition polls with a limit of 30000.
     */
    private <T> T run(SpiceRequest<T> request) throws SpiceException {
        final AtomicReference<Object> result = new AtomicReference<>();
        mSpice.execute(request, new RequestListener<T>() {
            @Override
            public void onRequestFailure(SpiceException e) {
                result.set(e);
            }

            @Override
            public void onRequestSuccess(T t) {
                // A null success result is stored as Boolean.TRUE, because null in the reference
                // means still waiting. The callers here ignore the result of such requests.
                result.set(t == null ? Boolean.TRUE : t);
            }
        });
        Services.runUntil(() -> result.get() != null, 30000);
        // A failure is rethrown on the test thread, so tests can catch it and check its code with
        // errorCode.
        if (result.get() instanceof SpiceException) {
            throw (SpiceException) result.get();
        }
        @SuppressWarnings("unchecked") T t = (T) result.get();
        return t;
    }

    private LoginResponse register(String password) throws SpiceException {
        // The number is built by string concatenation. With a nanoTime remainder of 123456 and
        // mPhones at 0, it gives "79991234560".
        String phone = "7999" + System.nanoTime() % 1000000 + (mPhones++);
        run(new SMSCodeRequest(phone));
        // Uses the code that the server recorded for this phone in response to the SMSCodeRequest
        // just above, so the order of the two calls matters. The new user also becomes the current
        // one.
        return signIn(run(new RegisterRequest(phone, sServer.lastCode(phone), password)));
    }

    /**
     * Stores the user's uid, token and profile in Storage, so the requests that follow act as that
     * user. Tests call it again to switch to another user.
     */
    private static LoginResponse signIn(LoginResponse login) {
        Storage.instance.setTokenObject(new TokenObject(login.client.uid, login.client.token));
        Storage.instance.setCurrentUser(login.user);
        return login;
    }

    private static String errorCode(SpiceException e) {
        // Uses the cause when there is one and otherwise the exception itself. Either way, it must
        // be a HipeException or the assertion fails.
        Throwable cause = e.getCause() == null ? e : e.getCause();
        assertTrue(String.valueOf(e), cause instanceof HipeException);
        return ((HipeException) cause).getCode();
    }

    private Friend befriend(LoginResponse other) throws SpiceException {
        // Adds the other user by their code, acting as whoever is currently signed in.
        return run(new PostFriendRequest(other.user.code));
    }

    /**
     * Sends one text subview to a single friend and no groups, acting as the current user.
     */
    private DialogResponse send(Friend friend, String text) throws SpiceException {
        Subview subview = new Subview();
        subview.type = SubviewType.TEXT.ordinal();
        subview.text = text;
        Message message = new Message();
        message.setSubviews(new ArrayList<>(Arrays.asList(subview)));
        List<Friend> friends = new ArrayList<>(Arrays.asList(friend));
        return run(new PutMessageRequest(RuntimeEnvironment.getApplication(),
                new MessageRequest(new ArrayList<Group>(), friends, message)));
    }

    /**
     * Linear search by dialog id. It returns false for an empty list and expects a non-null id.
     */
    private static boolean has(List<DialogObject> dialogs, String id) {
        for (DialogObject dialog : dialogs) {
            if (id.equals(dialog.id)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void registerThenLogin() throws Exception {
        LoginResponse registered = register("secret1");
        String phone = registered.user.phone;
        LoginResponse login = run(new LoginRequest(phone, "secret1"));
        assertEquals(registered.client.uid, login.client.uid);
        // the password travels in the body, not in the URL that logs and proxies keep
        List<String> urls = new ArrayList<>();
        // A separate Retrofit adapter whose client records each request URL before sending it with
        // UrlConnectionClient. The list lets the test inspect the URL of the login call.
        Hipe api = new RestAdapter.Builder().setServer(sServer.getBaseUrl()).setConverter(new JacksonConverter(new ObjectMapper()))
                .setClient(r -> { urls.add(r.getUrl()); return new UrlConnectionClient().execute(r); }).build().create(Hipe.class);
        assertEquals(registered.client.uid, api.login(phone, "secret1").client.uid);
        // urls.get(0) is the URL of the login call made just above.
        assertFalse(urls.get(0), urls.get(0).contains("secret1"));
        try {
            run(new LoginRequest(phone, "wrong1"));
            fail();
        } catch (SpiceException e) {
            assertEquals("API_AuthFailed", errorCode(e));
        }
        try {
            // The phone is already registered, so the request is refused whatever code is given.
            run(new RegisterRequest(phone, "0000", "secret2"));
            fail();
        } catch (SpiceException e) {
            assertEquals("API_AlreadyInUse", errorCode(e));
        }
    }

    @Test
    public void aMessageToAFriendMakesTheDialogBothSee() throws Exception {
        LoginResponse bob = register("secret1");
        // Ann registers last, so she is the signed-in user when befriend and send run.
        LoginResponse ann = register("secret1");
        Friend friend = befriend(bob);
        assertEquals(bob.client.uid, friend.user.id);
        DialogResponse response = send(friend, "hi Bob");
        // The one-to-one dialog id is built from the other party's uid, here Bob's as seen from
        // Ann's side.
        String dialogId = MessageRequest.createDialogId(bob.client.uid);
        assertEquals(dialogId, response.dialog.id);
        assertTrue(has(run(new GetDialogListRequest()).dialogs, dialogId));

        // Switching to Bob checks that the recipient sees the same dialog and can list its message
        // through the dialog's oid.
        signIn(bob);
        assertTrue(has(run(new GetDialogListRequest()).dialogs, dialogId));
        List<Message> messages = run(new GetMessageListRequest(response.dialog.oid)).messages;
        assertEquals(1, messages.size());
        assertEquals(ann.client.uid, messages.get(0).getUserId());
        assertEquals("hi Bob", messages.get(0).getSubviews().get(0).text);
    }

    @Test
    public void uploadServesTheSameBytes() throws Exception {
        // Registering only signs a user in, so the upload runs authenticated.
        register("secret1");
        File file = new File(HipeApplication.getCache(), "photo.png");
        byte[] bytes = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        Files.write(file.toPath(), bytes);
        // Uploads the seven bytes written just above. The returned URL keeps the file's .png
        // extension and must serve back exactly those bytes.
        String url = run(new UploadRequest(file.getPath())).url;
        assertTrue(url, url.endsWith(".png"));
        try (InputStream in = new URL(url).openStream()) {
            assertArrayEquals(bytes, in.readAllBytes());
        }
    }

    @Test
    public void groupsAreCreatedAndRenamed() throws Exception {
        LoginResponse bob = register("secret1");
        LoginResponse cid = register("secret1");
        // The third user stays signed in and creates the group with the two friends.
        register("secret1");
        ArrayList<Friend> friends = new ArrayList<>(Arrays.asList(befriend(bob), befriend(cid)));
        // The group's dialog id is derived from the friend list. The test later looks the group up
        // in Storage by this id.
        String dialogId = Group.createGroupId(friends);
        run(new PostGroupRequest("Trio", dialogId));
        // Fetching the groups fills Storage, which is where the name is read from. The rename
        // below addresses the group by its oid instead.
        run(new GetGroupsRequest());
        Group group = Storage.instance.getGroup(dialogId);
        assertEquals("Trio", group.getName());
        run(new PutGroupRequest("Quartet", group.oid));
        run(new GetGroupsRequest());
        assertEquals("Quartet", Storage.instance.getGroup(dialogId).getName());
    }

    @Test
    public void eventsTellOfAnotherUsersMessage() throws Exception {
        LoginResponse bob = register("secret1");
        LoginResponse ann = register("secret1");
        Friend friend = befriend(bob);
        final List<DialogObject> events = new ArrayList<>();
        // Registered before the message is sent, so no ACTION_NEW_DIALOG broadcast is missed.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent.<DialogObject>getParcelableExtra("EXTRA_DIALOG"));
            }
        }, new IntentFilter("ACTION_NEW_DIALOG"));

        send(friend, "hi");
        // Ann sends and Bob then listens, so the event must concern the dialog as Bob sees it,
        // keyed by Ann's uid.
        signIn(bob);
        EventService.isStarted = true;
        // Builds, creates and starts the service by hand. The flag is set just before and cleared
        // after the wait.
        ServiceController<EventService> service = Robolectric.buildService(EventService.class).create().startCommand(0, 1);
        Services.runUntil(() -> !events.isEmpty(), 30000);
        EventService.isStarted = false;
        service.destroy();
        assertEquals(MessageRequest.createDialogId(ann.client.uid), events.get(0).id);
    }
}
