/*
 * Local stand-in for the app's REST server: the data (kept in memory only) and the logic of every
 * route the app calls, for running and testing the app here. LocalServer does the HTTP side and
 * hands each request to handle(); the JSON names follow gaps/core.md sections 8 and 9.
 */
package im.hipe.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

final class ServerState {
    static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Seconds a member has to answer once he has read the last message (DialogUser "expires");
     * the system property hipe.server.replyWindow sets another.
     */
    private final long REPLY_WINDOW = Long.getLong("hipe.server.replyWindow", 100);
    static final long POLL_MILLIS = 25000;
    private static final long CODE_LIFETIME = 15 * 60;
    private static final int CODES_PER_HOUR = 20;
    /** Seconds before another SMS code is sent while the last one is unused (the app counts 30 down). */
    private static final long RESEND_SECONDS = 30;
    private static final List<Integer> STATUSES = Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7, 8, 100);

    /** A request as the HTTP side parsed it: query and form fields together in params. */
    static final class Req {
        String method, lang, fileName, fileType;
        String[] path;
        final Map<String, String> params = new HashMap<>();
        JsonNode body;
        byte[] fileBytes;
    }

    /** Becomes a non-2xx answer {"ok":false,"error":{"code","message"}}. */
    static final class ApiException extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final String code;

        ApiException(String code, String message) {
            super(message);
            this.code = code;
            List<String> codes = Arrays.asList("API_BadParams", "API_AuthFailed", "API_Rejected",
                    "API_ObjectNotFound", "API_AlreadyInUse", "API_RateLimit", "API_OverLimit");
            int[] statuses = {400, 401, 403, 404, 409, 429, 429};
            status = codes.contains(code) ? statuses[codes.indexOf(code)] : 500;
        }
    }

    private static final class User {
        long id, lastActivity; // lastActivity: epoch seconds, 0 = never
        String phone, password, code, name;
        boolean temporary;
        final Map<Long, Friend> friends = new LinkedHashMap<>();
        final Map<String, String> contacts = new LinkedHashMap<>(); // phone as uploaded -> name
        final Map<String, JsonNode> devices = new LinkedHashMap<>(); // push token -> device
        final Map<String, List<JsonNode>> favorites = new HashMap<>(); // type -> pics
        final Map<String, String> events = new LinkedHashMap<>(); // dialog id -> "dialog"/"dialog_update"
        final Set<String> seenDialogs = new HashSet<>();
        final Set<String> newMessages = new HashSet<>(); // queued dialogs whose update brings a new message
    }

    private static final class Friend {
        long uid;
        String name;
        int popularity; // messages sent to him
    }

    private static final class Member {
        long uid;
        int status;
        Long expiresAt, lastMessageAt; // epoch seconds or null
    }

    private static final class Dialog {
        String id, oid, name;
        long createdAt, updatedAt;
        final Map<Long, Member> members = new LinkedHashMap<>();
        final List<JsonNode> messages = new ArrayList<>();
        final Set<Long> hiddenFor = new HashSet<>();
    }

    private static final class Group {
        String oid, dialogId, name;
        long owner;
        List<Long> users;
    }

    private final SecureRandom mRandom = new SecureRandom();
    private final String mRoot; // http://127.0.0.1:<port>
    private final Map<Long, User> mUsers = new LinkedHashMap<>();
    private final Map<String, Long> mSessions = new HashMap<>(); // token -> uid
    private final Map<String, long[]> mCodes = new HashMap<>(); // phone -> {code, epoch seconds}
    private final Map<String, Deque<Long>> mCodeRequests = new HashMap<>(); // phone -> millis
    private final Map<String, Dialog> mDialogs = new LinkedHashMap<>(); // derived id -> dialog
    private final Map<String, Dialog> mDialogsByOid = new HashMap<>();
    private final Map<String, Group> mGroups = new LinkedHashMap<>(); // oid -> group
    private final Map<String, ObjectNode> mShares = new HashMap<>();
    private final Map<String, byte[]> mFiles = new ConcurrentHashMap<>(); // URL path -> bytes
    private final ObjectNode mAssets = MAPPER.createObjectNode(); // see Placeholders
    private long mLastOid, mLastUserId;
    private boolean mStopped;

    ServerState(String root) {
        mRoot = root;
        Placeholders.addCatalogue(mAssets, mFiles);
    }

    /** Bytes of an uploaded file or an asset image, by URL path; null when unknown. */
    byte[] file(String path) {
        return mFiles.get(path);
    }

    synchronized String lastCode(String phone) {
        long[] c = mCodes.get(normalizePhone(phone));
        return c == null ? null : String.format("%04d", c[0]);
    }

    synchronized void stop() {
        mStopped = true;
        notifyAll();
    }

    synchronized JsonNode handle(Req r) throws InterruptedException {
        String[] s = r.path;
        int n = s.length;
        String route = r.method + " " + (n == 0 ? "" : s[0]) + "/" + n;
        String at = n > 1 ? s[1] : null;
        switch (route) {
            case "GET auth/2":
                switch (at) {
                    case "request_code": return requestCode(r, false);
                    case "request_call": return requestCode(r, true);
                    case "check_code": checkCode(phone(r), need(r, "code"), false); return ok();
                    case "logout": auth(r); mSessions.remove(r.params.get("token")); return ok();
                }
                break;
            case "POST auth/2":
                switch (at) {
                    case "login": return login(r);
                    case "reset_password": return resetPassword(r);
                }
                break;
            case "POST users/1": return register(r);
            case "GET dialogs/1": return dialogs(auth(r));
            case "GET dialogs/2": { User me = auth(r); return seen(me, dialogOf(me, at)); }
            case "PUT dialogs/2": return status(auth(r), at, r);
            case "DELETE dialogs/2": return deleteDialog(auth(r), at);
            case "GET dialogs/3":
                if (s[2].equals("messages")) return obj("messages", dialogOf(auth(r), at).messages);
                break;
            case "PUT dialogs/3":
                if (s[2].equals("messages")) return putMessage(auth(r), at, r);
                break;
            case "POST upload/1": return upload(auth(r), r);
            case "GET polls/2":
                if (at.equals("events")) return events(auth(r));
                break;
            case "GET groups/1": return groups(auth(r));
            case "POST groups/1": return postGroup(auth(r), r);
            case "PUT groups/2": return renameGroup(auth(r), at, need(r, "name"));
            case "DELETE groups/2": mGroups.remove(groupOf(auth(r), at).oid); return ok();
            case "POST share/1": return postShare(auth(r), r);
            case "GET share/2": {
                if (!mShares.containsKey(at)) throw error("API_ObjectNotFound", "no share " + at);
                return mShares.get(at);
            }
            case "GET assets/1": auth(r); return assets(r.lang);
            case "POST devices/1": return postDevice(auth(r), r);
            case "GET favorites/1": return favorites(auth(r), r);
            case "POST favorites/1": return postFavorite(auth(r), r);
        }
        if (s.length >= 2 && s[0].equals("users")) return userRoute(r, s);
        throw error("API_ObjectNotFound", "no route " + r.method + " /api/" + String.join("/", s) + "/");
    }

    /** /users/{me}/..., where {me} must be the caller. */
    private JsonNode userRoute(Req r, String[] s) {
        User me = auth(r);
        if (!s[1].equals(String.valueOf(me.id))) throw error("API_Rejected", "user " + s[1] + " is not you");
        String route = r.method + " " + String.join("/", Arrays.copyOfRange(s, 2, s.length)).replaceAll("^friends/\\d+$", "friends/ID");
        switch (route) {
            case "PUT ": return changeCode(me, need(r, "code").trim());
            case "GET friends": {
                List<JsonNode> list = new ArrayList<>();
                for (Friend f : me.friends.values()) list.add(friendJson(f));
                return obj("friends", list);
            }
            case "POST friends": return addFriend(me, r);
            case "POST friends/fake": return fakeFriend(me, r);
            case "PUT friends/ID": {
                Friend f = me.friends.get(Long.parseLong(s[3]));
                if (f == null) throw error("API_ObjectNotFound", "user " + s[3] + " is not your friend");
                f.name = need(r, "name").trim();
                return ok();
            }
            case "GET contacts": {
                List<JsonNode> list = new ArrayList<>();
                for (Map.Entry<String, String> c : me.contacts.entrySet()) {
                    String p = c.getKey();
                    list.add(obj("name", c.getValue(), "phones", Collections.singletonList(p), "phone", p, "raw_phone", p));
                }
                return obj("contacts", list);
            }
            case "POST contacts": return postContacts(me, r);
        }
        throw error("API_ObjectNotFound", "no route " + r.method + " /api/" + String.join("/", s) + "/");
    }

    // ---- auth --------------------------------------------------------------------------------

    private JsonNode requestCode(Req r, boolean call) {
        String phone = phone(r);
        long millis = System.currentTimeMillis();
        Deque<Long> times = mCodeRequests.computeIfAbsent(phone, k -> new ArrayDeque<>());
        while (!times.isEmpty() && times.peekFirst() < millis - 3600_000L) times.pollFirst();
        long[] code = mCodes.get(phone);
        if (!call && code != null && code[1] > now() - RESEND_SECONDS) { // an unused code was just sent
            throw error("API_RateLimit", "wait " + RESEND_SECONDS + " s before asking for another code");
        }
        if (times.size() >= CODES_PER_HOUR) throw error("API_OverLimit", "too many codes for " + phone + " this hour");
        times.addLast(millis);
        if (!call || code == null || code[1] < now() - CODE_LIFETIME) { // a call reads out the pending code
            code = new long[] {mRandom.nextInt(10000), now()};
            mCodes.put(phone, code);
        }
        // The code is only printed to the console here, for whoever runs the app locally to read
        // off; unlike the real server, which sends it by SMS or by call, this stub neither sends a
        // message nor places a call.
        System.out.println("SMS code for " + phone + ": " + String.format("%04d", code[0]) + (call ? " (by call)" : ""));
        System.out.flush();
        return ok();
    }

    private void checkCode(String phone, String code, boolean use) {
        long[] c = mCodes.get(phone);
        if (c == null || c[1] < now() - CODE_LIFETIME || !String.format("%04d", c[0]).equals(code.trim())) {
            throw error("API_Rejected", "wrong or expired code for " + phone);
        }
        if (use) mCodes.remove(phone);
    }

    private JsonNode register(Req r) {
        String phone = phone(r);
        String code = need(r, "code");
        String password = need(r, "password");
        User u = userByPhone(phone);
        if (u != null && !u.temporary) throw error("API_AlreadyInUse", phone + " is already registered");
        checkCode(phone, code, true);
        if (u == null) u = newUser(phone, false);
        u.temporary = false;
        u.password = password;
        for (User other : mUsers.values()) { // people who have this number in their address book
            for (Map.Entry<String, String> c : other.contacts.entrySet()) {
                if (other != u && samePhone(c.getKey(), phone)) befriend(other, u, c.getValue());
            }
        }
        return loginResponse(u, r);
    }

    private JsonNode login(Req r) {
        String phone = phone(r);
        String password = need(r, "password");
        User u = userByPhone(phone);
        if (u == null || u.temporary) throw error("API_ObjectNotFound", "no user with phone " + phone);
        if (!password.equals(u.password)) throw error("API_AuthFailed", "wrong password");
        return loginResponse(u, r);
    }

    private JsonNode resetPassword(Req r) {
        String phone = phone(r);
        String code = need(r, "code");
        String password = need(r, "password");
        User u = userByPhone(phone);
        if (u == null || u.temporary) throw error("API_Rejected", "no user with phone " + phone);
        checkCode(phone, code, true);
        u.password = password;
        return ok();
    }

    private JsonNode loginResponse(User u, Req r) {
        u.lastActivity = now();
        String now = String.valueOf(now());
        String locale = r.lang == null || r.lang.isEmpty() ? "en" : r.lang;
        return obj("client", obj("uid", u.id, "token", newSession(u), "create_timestamp", now,
                "active_timestamp", now, "locale", locale), "user", userJson(u));
    }

    private User auth(Req r) {
        Long uid = mSessions.get(r.params.get("token"));
        if (uid == null || !String.valueOf(uid).equals(r.params.get("uid"))) throw error("API_AuthFailed", "bad uid or token");
        User u = mUsers.get(uid);
        u.lastActivity = now();
        return u;
    }

    private String newSession(User u) {
        String token = random("0123456789abcdef", 32);
        mSessions.put(token, u.id);
        return token;
    }

    // ---- users, friends, contacts ------------------------------------------------------------

    private JsonNode changeCode(User me, String code) {
        checkCodeFormat(code);
        User owner = userByCode(code);
        if (owner != null && owner != me) throw error("API_AlreadyInUse", "code " + code + " is taken");
        me.code = code;
        return ok();
    }

    private static void checkCodeFormat(String code) {
        if (!code.matches("[A-Za-z0-9_.]{3,32}")) throw error("API_BadParams", "a code is 3-32 letters, digits, '_' or '.'");
    }

    private JsonNode addFriend(User me, Req r) {
        String code = r.params.get("code");
        String id = r.params.get("id");
        User u;
        if (code != null && !code.trim().isEmpty()) {
            checkCodeFormat(code.trim());
            u = userByCode(code.trim());
        } else if (id != null) u = mUsers.get(number(id, "id"));
        else throw error("API_BadParams", "give id or code");
        if (u == null) throw error("API_ObjectNotFound", "no such user");
        if (u == me) throw error("API_BadParams", "you can't add yourself");
        return obj("friend", friendJson(befriend(me, u, null)));
    }

    /** A friend for a phone number; the number gets a temporary user unless it is registered. */
    private JsonNode fakeFriend(User me, Req r) {
        String phone = phone(r);
        String name = r.params.get("name");
        User u = userByPhone(phone);
        if (u == null) u = newUser(phone, true);
        if (u == me) throw error("API_BadParams", "that is your own phone");
        Friend f = befriend(me, u, null);
        if (name != null && !name.trim().isEmpty()) f.name = name.trim();
        return obj("friend", friendJson(f));
    }

    /** Body {"contacts": "<JSON text of [{"name"?, "phone"}]>"}; registered numbers become friends. */
    private JsonNode postContacts(User me, Req r) {
        JsonNode list = r.body == null ? null : json(r.body.path("contacts").asText(), "contacts");
        if (list == null || !list.isArray()) throw error("API_BadParams", "body must be {\"contacts\": \"<JSON array as a string>\"}");
        for (JsonNode c : list) {
            String phone = c.path("phone").asText().trim();
            if (phone.replaceAll("\\D", "").length() < 5) continue;
            String name = c.hasNonNull("name") ? c.get("name").asText() : null;
            me.contacts.put(phone, name);
            for (User u : mUsers.values()) {
                if (u != me && !u.temporary && samePhone(u.phone, phone)) befriend(me, u, name);
            }
        }
        return ok();
    }

    private Friend befriend(User me, User other, String name) {
        Friend f = me.friends.get(other.id);
        if (f == null) {
            f = new Friend();
            f.uid = other.id;
            f.name = name != null && !name.trim().isEmpty() ? name.trim() : other.name != null ? other.name : other.phone;
            me.friends.put(other.id, f);
        }
        return f;
    }

    private JsonNode friendJson(Friend f) {
        User u = mUsers.get(f.uid);
        return obj("name", f.name, "phones", Collections.singletonList(u.phone), "phone", u.phone, "raw_phone", u.phone,
                "user", userJson(u), "popularity", f.popularity, "last_activity", u.lastActivity == 0 ? null : now() - u.lastActivity);
    }

    private JsonNode userJson(User u) {
        return obj("id", u.id, "code", u.code, "phone", u.phone, "is_temporary", u.temporary, "name", u.name);
    }

    private User newUser(String phone, boolean temporary) {
        User u = new User();
        u.id = ++mLastUserId;
        u.phone = phone;
        u.temporary = temporary;
        do u.code = random("abcdefghijkmnpqrstuvwxyz23456789", 6); while (userByCode(u.code) != null);
        mUsers.put(u.id, u);
        return u;
    }

    private User userByPhone(String phone) {
        for (User u : mUsers.values()) if (u.phone.equals(phone)) return u;
        return null;
    }

    private User userByCode(String code) {
        for (User u : mUsers.values()) if (code.equalsIgnoreCase(u.code)) return u;
        return null;
    }

    // ---- dialogs, messages, events -----------------------------------------------------------

    private JsonNode dialogs(User me) {
        List<Dialog> mine = new ArrayList<>();
        for (Dialog d : mDialogs.values()) if (d.members.containsKey(me.id) && !d.hiddenFor.contains(me.id)) mine.add(d);
        mine.sort((a, b) -> Long.compare(b.updatedAt, a.updatedAt));
        List<JsonNode> list = new ArrayList<>();
        for (Dialog d : mine) list.add(seen(me, d));
        return obj("dialogs", list);
    }

    private JsonNode seen(User me, Dialog d) {
        me.seenDialogs.add(d.id);
        return dialogJson(d, me);
    }

    /** A dialog of mine by oid (the app's paths) or by derived id. */
    private Dialog dialogOf(User me, String key) {
        Dialog d = mDialogsByOid.containsKey(key) ? mDialogsByOid.get(key) : mDialogs.get(key);
        if (d == null || !d.members.containsKey(me.id)) throw error("API_ObjectNotFound", "no dialog " + key);
        return d;
    }

    private JsonNode status(User me, String key, Req r) {
        Dialog d = dialogOf(me, key);
        int status = (int) number(need(r, "status"), "status");
        if (!STATUSES.contains(status)) throw error("API_BadParams", "unknown status " + status);
        Member mine = d.members.get(me.id);
        mine.status = status;
        // Reading a message someone else sent starts my reply window.
        boolean windowStarted = status == 1 && mine.expiresAt == null && !d.messages.isEmpty() && lastSender(d) != me.id;
        if (windowStarted) {
            mine.expiresAt = now() + REPLY_WINDOW;
        }
        notifyOthers(d, windowStarted ? null : me, false); // a started window is my countdown too
        return ok();
    }

    private JsonNode deleteDialog(User me, String key) {
        Dialog d = dialogOf(me, key);
        d.hiddenFor.add(me.id); // it comes back with the next message
        me.seenDialogs.remove(d.id);
        me.events.remove(d.id);
        me.newMessages.remove(d.id);
        return ok();
    }

    /** PUT /dialogs/{derived id}/messages/: creates the dialog on the first message. */
    private JsonNode putMessage(User me, String dialogId, Req r) {
        JsonNode msg = json(need(r, "message"), "message");
        if (!msg.isObject()) throw error("API_BadParams", "message must be a JSON object");
        List<Long> uids = parseDialogId(dialogId);
        if (!uids.contains(me.id)) throw error("API_BadParams", "you are not in dialog " + dialogId);
        for (long uid : uids) if (!mUsers.containsKey(uid)) throw error("API_ObjectNotFound", "no user " + uid);
        Dialog d = mDialogs.containsKey(dialogId) ? mDialogs.get(dialogId) : newDialog(dialogId, uids, me);

        long now = now();
        ((ObjectNode) msg).put("user_id", me.id).put("created_at", now);
        d.messages.add(msg);
        d.updatedAt = now;
        d.hiddenFor.clear();
        for (Member m : d.members.values()) {
            m.expiresAt = null; // the sender has answered; the others' windows start when they read it
            if (m.uid == me.id) m.lastMessageAt = now;
            if (m.uid == me.id || m.status == 1) m.status = 0;
        }
        if (!dialogId.startsWith("group_")) {
            User peer = mUsers.get(uids.get(0) == me.id ? uids.get(1) : uids.get(0));
            befriend(me, peer, null).popularity++; // the peer sees "add contact" until he adds the sender
        }
        String authToken = null;
        String needToken = r.params.get("need_token");
        if (needToken != null && !needToken.equals("-1")) {
            long uid = number(needToken, "need_token");
            if (uid == me.id || !d.members.containsKey(uid)) throw error("API_BadParams", "need_token is not a recipient");
            if (mUsers.get(uid).temporary) authToken = newSession(mUsers.get(uid));
        }
        notifyOthers(d, null, true); // the sender too: the dialog takes the place of his "sending" row
        return obj("dialog", seen(me, d), "auth_token", authToken);
    }

    /** "3_7" (two uids, smaller first) or "group_3_7_9" (sorted, distinct); anything else is refused. */
    private static List<Long> parseDialogId(String id) {
        boolean group = id.startsWith("group_");
        TreeSet<Long> set = new TreeSet<>();
        for (String p : (group ? id.substring(6) : id).split("_")) set.add(number(p, "dialog id"));
        StringBuilder canonical = new StringBuilder(group ? "group" : "");
        for (long uid : set) canonical.append(canonical.length() == 0 ? "" : "_").append(uid);
        if (!canonical.toString().equals(id) || set.size() < 2 || (!group && set.size() != 2)) {
            throw error("API_BadParams", "dialog id " + id + " is not uid_uid (smaller first) or group_<sorted uids>");
        }
        return new ArrayList<>(set);
    }

    private Dialog newDialog(String id, List<Long> uids, User creator) {
        Dialog d = new Dialog();
        d.id = id;
        d.oid = String.format("%024x", ++mLastOid);
        d.createdAt = d.updatedAt = now();
        for (long uid : uids) {
            Member m = new Member();
            m.uid = uid;
            d.members.put(uid, m);
        }
        Group g = groupFor(creator, id);
        if (g != null) d.name = g.name;
        mDialogs.put(id, d);
        mDialogsByOid.put(d.oid, d);
        return d;
    }

    /**
     * Queues the dialog for every member but the actor (if any) for his next poll: "dialog" if it is new to him. An
     * update carries the last message only when it brings a new one (a status change carries none).
     */
    private void notifyOthers(Dialog d, User actor, boolean newMessage) {
        for (long uid : d.members.keySet()) {
            User u = mUsers.get(uid);
            if ((actor != null && uid == actor.id) || d.hiddenFor.contains(uid)) continue;
            u.events.putIfAbsent(d.id, u.seenDialogs.add(d.id) ? "dialog" : "dialog_update");
            if (newMessage) u.newMessages.add(d.id);
        }
        notifyAll();
    }

    /** Long poll: answers as soon as something is queued for me, or empty after POLL_MILLIS. */
    private JsonNode events(User me) throws InterruptedException {
        long end = System.currentTimeMillis() + POLL_MILLIS;
        while (me.events.isEmpty() && !mStopped && System.currentTimeMillis() < end) {
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
        List<JsonNode> list = new ArrayList<>();
        for (Map.Entry<String, String> e : me.events.entrySet()) {
            ObjectNode dialog = (ObjectNode) dialogJson(mDialogs.get(e.getKey()), me);
            if (e.getValue().equals("dialog_update") && !me.newMessages.contains(e.getKey())) dialog.putNull("last_message");
            list.add(obj("type", e.getValue(), "event", dialog));
        }
        me.events.clear();
        me.newMessages.clear();
        return obj("events", list);
    }

    /** The dialog as viewer sees it; every DialogUser key is always written, "expires" too. */
    private JsonNode dialogJson(Dialog d, User viewer) {
        long now = now();
        List<JsonNode> users = new ArrayList<>();
        for (Member m : d.members.values()) {
            long active = mUsers.get(m.uid).lastActivity;
            users.add(obj("id", m.uid, "status", m.status, "is_sclicked", false,
                    "expires", m.expiresAt == null ? null : Math.max(0, m.expiresAt - now),
                    "last_message", m.lastMessageAt == null ? null : now - m.lastMessageAt,
                    "last_activity", active == 0 ? null : now - active));
        }
        Group mine = groupFor(viewer, d.id);
        return obj("id", d.id, "oid", d.oid, "is_alive", isAlive(d), "created_at", d.createdAt, "updated_at", d.updatedAt,
                "messages_count", d.messages.size(), "last_message", d.messages.isEmpty() ? null : d.messages.get(d.messages.size() - 1),
                "users", users, "name", mine != null ? mine.name : d.name, "isGroup", d.id.startsWith("group_"));
    }

    /** Alive while someone other than the last sender has not read it yet or still has time. */
    private boolean isAlive(Dialog d) {
        if (d.messages.isEmpty()) return true;
        for (Member m : d.members.values()) {
            if (m.uid != lastSender(d) && (m.expiresAt == null || m.expiresAt > now())) return true;
        }
        return false;
    }

    private static long lastSender(Dialog d) {
        return d.messages.get(d.messages.size() - 1).path("user_id").asLong();
    }

    // ---- groups (each user's own list of group dialogs) -----------------------------------------

    private JsonNode groups(User me) {
        List<JsonNode> list = new ArrayList<>();
        for (Group g : mGroups.values()) {
            if (g.owner == me.id) list.add(obj("oid", g.oid, "dialog_id", g.dialogId, "name", g.name, "users", g.users));
        }
        return obj("groups", list);
    }

    /** Creates (or names) my group for a group dialog id, or stars an existing dialog of mine. */
    private JsonNode postGroup(User me, Req r) {
        String dialogId = need(r, "dialog_id");
        String name = r.params.get("name");
        List<Long> uids = parseDialogId(dialogId);
        if (!uids.contains(me.id)) throw error("API_BadParams", "you are not in " + dialogId);
        for (long uid : uids) if (!mUsers.containsKey(uid)) throw error("API_ObjectNotFound", "no user " + uid);
        Group g = groupFor(me, dialogId);
        if (g == null) {
            g = new Group();
            g.oid = String.format("%024x", ++mLastOid);
            g.owner = me.id;
            g.dialogId = dialogId;
            g.users = uids;
            mGroups.put(g.oid, g);
        }
        Dialog d = mDialogs.get(dialogId);
        if (name != null && !name.trim().isEmpty()) return renameGroup(me, g.oid, name);
        if (g.name == null && d != null) g.name = d.name;
        if (g.name == null) { // the other members' names, as I know them
            StringBuilder b = new StringBuilder();
            for (long uid : uids) {
                Friend f = me.friends.get(uid);
                User u = mUsers.get(uid);
                if (uid != me.id) b.append(b.length() == 0 ? "" : ", ").append(f != null ? f.name : u.name != null ? u.name : u.phone);
            }
            g.name = b.toString();
        }
        return ok();
    }

    private JsonNode renameGroup(User me, String oid, String name) {
        Group g = groupOf(me, oid);
        if (name.trim().isEmpty()) throw error("API_BadParams", "empty name");
        g.name = name.trim();
        Dialog d = mDialogs.get(g.dialogId);
        if (d != null) {
            d.name = g.name;
            notifyOthers(d, me, false);
        }
        return ok();
    }

    private Group groupOf(User me, String oid) {
        Group g = mGroups.get(oid);
        if (g == null || g.owner != me.id) throw error("API_ObjectNotFound", "no group " + oid);
        return g;
    }

    private Group groupFor(User owner, String dialogId) {
        for (Group g : mGroups.values()) if (g.owner == owner.id && g.dialogId.equals(dialogId)) return g;
        return null;
    }

    // ---- files, assets, share, devices, favourites ---------------------------------------------

    private JsonNode upload(User me, Req r) {
        if (r.fileBytes == null) throw error("API_BadParams", "multipart part \"file\" is missing");
        String ext = r.fileType == null ? "" : Placeholders.extensionOf(r.fileType);
        if (r.fileName != null && r.fileName.matches(".*\\.[A-Za-z0-9]{1,5}")) {
            ext = r.fileName.substring(r.fileName.lastIndexOf('.')).toLowerCase(Locale.ROOT);
        }
        String path = "/files/" + me.id + "_" + random("0123456789abcdef", 16) + ext;
        mFiles.put(path, r.fileBytes);
        return obj("url", mRoot + path);
    }

    /** {"assets":{"backgrounds":[{"name","list":[{"id","url"}]}],"overlays":[...]}}, names by language. */
    private JsonNode assets(String lang) {
        String nameKey = lang != null && lang.toLowerCase(Locale.ROOT).startsWith("ru") ? "name_ru" : "name_en";
        ObjectNode assets = MAPPER.createObjectNode();
        for (String type : Arrays.asList("backgrounds", "overlays")) {
            ArrayNode tabs = assets.putArray(type);
            for (JsonNode tab : mAssets.get(type)) {
                List<JsonNode> list = new ArrayList<>();
                for (JsonNode pic : tab.get("list")) list.add(obj("id", pic.get("id"), "url", mRoot + pic.get("path").asText()));
                tabs.add(obj("name", tab.get(nameKey), "list", list));
            }
        }
        return obj("assets", assets);
    }

    private JsonNode postShare(User me, Req r) {
        String code = random("abcdefghijkmnpqrstuvwxyz23456789", 8);
        String url = mRoot + "/api/share/" + code + "/";
        mShares.put(code, obj("code", code, "url", url, "message", json(need(r, "message"), "message"),
                "preview", r.params.get("preview")));
        return obj("code", code, "url", url);
    }

    private JsonNode postDevice(User me, Req r) {
        JsonNode device = json(need(r, "device"), "device");
        String token = device.path("token").asText();
        if (token.isEmpty() || token.equals("null")) throw error("API_BadParams", "device needs a token");
        me.devices.put(token, device);
        // The device is only stored and its token printed; unlike the real server, this stub never
        // sends a push to it, so users get updates only from the long poll in events().
        System.out.println("Push device of " + me.phone + ": " + token);
        System.out.flush();
        return ok();
    }

    private static String favoriteType(String type) {
        if (!"backgrounds".equals(type) && !"overlays".equals(type)) throw error("API_BadParams", "type is backgrounds or overlays");
        return type;
    }

    private JsonNode favorites(User me, Req r) {
        List<JsonNode> list = new ArrayList<>();
        for (JsonNode pic : me.favorites.getOrDefault(favoriteType(r.params.get("type")), Collections.emptyList())) {
            list.add(obj("pic", pic));
        }
        return obj("favorites", list);
    }

    /** Body {"type", "pic": {"id", "url"}} or {"type", "id"|"url"}; "remove": true takes it away. */
    private JsonNode postFavorite(User me, Req r) {
        JsonNode b = r.body;
        if (b == null || !b.isObject()) throw error("API_BadParams", "body must be a JSON object");
        String type = favoriteType(b.hasNonNull("type") ? b.get("type").asText() : r.params.get("type"));
        JsonNode p = b.has("pic") ? b.get("pic") : b;
        long id = p.path("id").asLong(-1);
        String url = p.hasNonNull("url") ? p.get("url").asText() : null;
        for (JsonNode tab : mAssets.get(type)) {
            for (JsonNode pic : tab.get("list")) if (url == null && pic.get("id").asLong() == id) url = mRoot + pic.get("path").asText();
        }
        if (url == null) throw error("API_BadParams", "no picture with id " + id);
        List<JsonNode> list = me.favorites.computeIfAbsent(type, k -> new ArrayList<>());
        final String key = url;
        list.removeIf(x -> x.get("url").asText().equals(key));
        if (!b.path("remove").asBoolean(false)) list.add(obj("id", id, "url", url));
        return ok();
    }

    // ---- helpers -------------------------------------------------------------------------------

    static ApiException error(String code, String message) {
        return new ApiException(code, message);
    }

    /** {"k1": v1, ...}; values are JSON nodes, or plain values Jackson writes (null gives null). */
    private static ObjectNode obj(Object... keysAndValues) {
        ObjectNode o = MAPPER.createObjectNode();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            Object v = keysAndValues[i + 1];
            o.set((String) keysAndValues[i], v == null ? NullNode.getInstance() : v instanceof JsonNode ? (JsonNode) v : MAPPER.valueToTree(v));
        }
        return o;
    }

    private static JsonNode ok() {
        return obj("ok", true);
    }

    private static JsonNode json(String text, String what) {
        try {
            return MAPPER.readTree(text);
        } catch (Exception e) {
            throw error("API_BadParams", what + " is not JSON");
        }
    }

    private static String need(Req r, String key) {
        String v = r.params.get(key);
        if (v == null || v.trim().isEmpty()) throw error("API_BadParams", key + " is missing");
        return v;
    }

    private static long number(String v, String what) {
        try {
            return Long.parseLong(v.trim());
        } catch (RuntimeException e) {
            throw error("API_BadParams", what + " is not a number: " + v);
        }
    }

    private static String phone(Req r) {
        String phone = normalizePhone(need(r, "phone"));
        if (phone == null) throw error("API_BadParams", "bad phone number " + r.params.get("phone"));
        return phone;
    }

    /** "+" and the digits ("+7 (999) 123-45-67" gives "+79991234567"); null unless 6-15 digits. */
    static String normalizePhone(String phone) {
        String digits = phone == null ? "" : phone.replaceAll("\\D", "");
        return digits.length() < 6 || digits.length() > 15 ? null : "+" + digits;
    }

    /** Same number when the last (up to 10) digits agree, so local and international forms match. */
    private static boolean samePhone(String a, String b) {
        String x = a.replaceAll("\\D", ""), y = b.replaceAll("\\D", "");
        int k = Math.min(10, Math.min(x.length(), y.length()));
        return k >= 6 && x.substring(x.length() - k).equals(y.substring(y.length() - k));
    }

    private static long now() {
        return System.currentTimeMillis() / 1000L;
    }

    private String random(String chars, int length) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < length; i++) b.append(chars.charAt(mRandom.nextInt(chars.length())));
        return b.toString();
    }
}
