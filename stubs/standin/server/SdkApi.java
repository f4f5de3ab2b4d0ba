/*
 * Stand-in for the messenger SDK's API host (sdk-api.example, /v1), as the SDK's API calls use it:
 * one time passwords and access tokens for the device's account, its profile and picture, friends,
 * groups and their members, and events (messages) sent to friends and groups, kept and listed.
 * Every call but the OTP and the token exchange names its access token in X-Line-ChannelToken; a
 * missing, unknown or expired one gets 401. Errors carry {statusCode, statusMessage}.
 */
package standin.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

final class SdkApi {

    private static final String EVENTS = "events";
    private static final int DISPLAY_MAX = 500;

    private final Messenger messenger;

    SdkApi(Messenger messenger) {
        this.messenger = messenger;
    }

    Http.Router router() {
        return new Http.Router()
                .on("POST", "/v1/oauth/otp", (r, m) -> otp(r))
                .on("POST", "/v1/oauth/accessToken", (r, m) -> accessToken(r))
                .on("POST", "/v1/oauth/accessToken/refresh", (r, m) -> refresh(r))
                .on("DELETE", "/v1/oauth/logout", (r, m) -> logout(r))
                .on("GET", "/v1/profile", this::profile)
                .on("POST", "/v1/profile/image", this::profileImage)
                .on("GET", "/v1/friends", this::friends)
                .on("GET", "/v1/friends/favorite", this::friends)
                .on("GET", "/v1/friends/channel", this::friends)
                .on("GET", "/v1/profiles", this::profiles)
                .on("GET", "/v1/groups", this::groups)
                .on("GET", "/v1/groups/([^/]+)/members", this::members)
                .on("POST", "/v1/events", this::postEvent)
                .on("GET", "/v1/events", this::events);
    }

    static Http.Response error(int status, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("statusCode", status);
        error.addProperty("statusMessage", message);
        return Http.json(status, error);
    }

    private static JsonObject tokenJson(Accounts.Token token) {
        JsonObject json = new JsonObject();
        json.addProperty("mid", token.mid);
        json.addProperty("accessToken", token.accessToken);
        json.addProperty("expire", token.expire);
        json.addProperty("refreshToken", token.refreshToken);
        return json;
    }

    private Http.Response otp(Http.Request r) throws Exception {
        String channelId = r.form().get("channelId");
        if (channelId == null || messenger.data.channel(channelId) == null) {
            return error(400, "unknown channel: " + channelId);
        }
        String[] otp = messenger.accounts.issueOtp(channelId);
        JsonObject json = new JsonObject();
        json.addProperty("otpId", otp[0]);
        json.addProperty("otp", otp[1]);
        return Http.json(200, json);
    }

    private Http.Response accessToken(Http.Request r) throws Exception {
        Map<String, String> form = r.form();
        String requestToken = form.get("requestToken");
        if (requestToken == null || requestToken.isEmpty()) {
            return error(400, "no request token");
        }
        Accounts.Token token = messenger.accounts.redeemOtp(form.get("otp"), messenger.data.me().get("mid").getAsString());
        if (token == null) {
            return error(400, "the one time password is not valid");
        }
        return Http.json(200, tokenJson(token));
    }

    private Http.Response refresh(Http.Request r) {
        Accounts.Token token = messenger.accounts.refresh(r.form().get("refreshToken"));
        if (token == null) {
            return error(401, "the refresh token is not valid");
        }
        return Http.json(200, tokenJson(token));
    }

    /** The caller's valid token, or null. */
    private Accounts.Token caller(Http.Request r) {
        return messenger.accounts.token(r.header("X-Line-ChannelToken"));
    }

    private static Http.Response unauthorized(Http.Request r, Accounts accounts) {
        return error(401, "access token " + accounts.check(r.header("X-Line-ChannelToken")).name().toLowerCase());
    }

    private Http.Response logout(Http.Request r) {
        if (!messenger.accounts.revoke(r.header("X-Line-ChannelToken"))) {
            return unauthorized(r, messenger.accounts);
        }
        JsonObject json = new JsonObject();
        json.addProperty("result", "OK");
        return Http.json(200, json);
    }

    private Http.Response profile(Http.Request r, Matcher m) throws Exception {
        Accounts.Token token = caller(r);
        if (token == null) {
            return unauthorized(r, messenger.accounts);
        }
        return Http.json(200, messenger.profile(Servers.obsBase(r.host), messenger.person(token.mid)));
    }

    private Http.Response profileImage(Http.Request r, Matcher m) throws Exception {
        Accounts.Token token = caller(r);
        if (token == null) {
            return unauthorized(r, messenger.accounts);
        }
        Http.Part file = r.multipart().get("Filedata");
        if (file == null || file.content.length == 0) {
            return error(400, "no Filedata part");
        }
        messenger.store.put(Messenger.PICTURES, token.mid + ".png", file.content);
        JsonObject json = new JsonObject();
        json.addProperty("result", "OK");
        return Http.json(200, json);
    }

    /** start and display of the request, or null when out of range (start from 1, display 1 to 500). */
    private static int[] page(Http.Request r) {
        try {
            int start = Integer.parseInt(r.param("start"));
            int display = Integer.parseInt(r.param("display"));
            return start < 1 || display < 1 || display > DISPLAY_MAX ? null : new int[] {start, display};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static JsonObject pageOf(List<JsonObject> all, int start, int display, String field) {
        JsonArray items = new JsonArray();
        for (int i = start - 1; i < all.size() && i < start - 1 + display; i++) {
            items.add(all.get(i));
        }
        JsonObject json = new JsonObject();
        json.addProperty("count", items.size());
        json.addProperty("start", start);
        json.addProperty("display", display);
        json.addProperty("total", all.size());
        json.add(field, items);
        return json;
    }

    private Http.Response friends(Http.Request r, Matcher m) throws Exception {
        Accounts.Token token = caller(r);
        if (token == null) {
            return unauthorized(r, messenger.accounts);
        }
        int[] page = page(r);
        if (page == null) {
            return error(400, "start and display are out of range");
        }
        String obsBase = Servers.obsBase(r.host);
        List<JsonObject> contacts = new ArrayList<>();
        for (JsonElement element : messenger.data.friends()) {
            JsonObject friend = element.getAsJsonObject();
            boolean wanted;
            if (r.path.endsWith("/favorite")) {
                wanted = Messenger.isTrue(friend, "favorite");
            } else if (r.path.endsWith("/channel")) {
                wanted = Messenger.contains(friend.getAsJsonArray("channels"), token.channelId);
            } else {
                wanted = true;
            }
            if (wanted) {
                contacts.add(messenger.profile(obsBase, friend));
            }
        }
        return Http.json(200, pageOf(contacts, page[0], page[1], "contacts"));
    }

    private Http.Response profiles(Http.Request r, Matcher m) throws Exception {
        if (caller(r) == null) {
            return unauthorized(r, messenger.accounts);
        }
        String mids = r.param("mids");
        if (mids == null || mids.isEmpty()) {
            return error(400, "no mids");
        }
        String obsBase = Servers.obsBase(r.host);
        List<JsonObject> contacts = new ArrayList<>();
        for (String mid : mids.split(",")) {
            JsonObject person = messenger.person(mid);
            if (person != null) {
                contacts.add(messenger.profile(obsBase, person));
            }
        }
        return Http.json(200, pageOf(contacts, 1, Math.max(1, contacts.size()), "contacts"));
    }

    private Http.Response groups(Http.Request r, Matcher m) throws Exception {
        if (caller(r) == null) {
            return unauthorized(r, messenger.accounts);
        }
        int[] page = page(r);
        if (page == null) {
            return error(400, "start and display are out of range");
        }
        String obsBase = Servers.obsBase(r.host);
        List<JsonObject> groups = new ArrayList<>();
        for (JsonElement element : messenger.data.groups()) {
            JsonObject group = element.getAsJsonObject();
            String mid = group.get("mid").getAsString();
            JsonObject json = new JsonObject();
            json.addProperty("mid", mid);
            json.addProperty("name", group.get("name").getAsString());
            json.addProperty("pictureUrl", messenger.pictureUrl(obsBase, mid));
            groups.add(json);
        }
        return Http.json(200, pageOf(groups, page[0], page[1], "groups"));
    }

    private Http.Response members(Http.Request r, Matcher m) throws Exception {
        if (caller(r) == null) {
            return unauthorized(r, messenger.accounts);
        }
        JsonObject group = messenger.data.contact(messenger.data.groups(), m.group(1));
        if (group == null) {
            return error(404, "no group " + m.group(1));
        }
        int[] page = page(r);
        if (page == null) {
            return error(400, "start and display are out of range");
        }
        String obsBase = Servers.obsBase(r.host);
        List<JsonObject> members = new ArrayList<>();
        for (JsonElement mid : group.getAsJsonArray("members")) {
            JsonObject person = messenger.person(mid.getAsString());
            if (person != null) {
                members.add(messenger.profile(obsBase, person));
            }
        }
        return Http.json(200, pageOf(members, page[0], page[1], "contacts"));
    }

    private Http.Response postEvent(Http.Request r, Matcher m) throws Exception {
        Accounts.Token token = caller(r);
        if (token == null) {
            return unauthorized(r, messenger.accounts);
        }
        JsonObject event;
        try {
            event = JsonParser.parseString(r.text()).getAsJsonObject();
        } catch (RuntimeException e) {
            return error(400, "the body is not a JSON object");
        }
        JsonArray to = event.has("to") && event.get("to").isJsonArray() ? event.getAsJsonArray("to") : null;
        if (to == null || to.size() == 0) {
            return error(400, "no receivers");
        }
        for (JsonElement mid : to) {
            if (!messenger.isFriend(mid.getAsString()) && !messenger.isGroup(mid.getAsString())) {
                return error(400, "unknown receiver " + mid.getAsString());
            }
        }
        if (!event.has("toChannel") || messenger.data.channel(event.get("toChannel").getAsString()) == null) {
            return error(400, "unknown channel");
        }
        if (!event.has("eventType")) {
            return error(400, "no eventType");
        }
        long timestamp = System.currentTimeMillis();
        event.addProperty("from", token.mid);
        event.addProperty("timestamp", timestamp);
        String messageId = messenger.store.add(EVENTS, event);
        JsonObject json = new JsonObject();
        json.addProperty("messageId", messageId);
        json.addProperty("timestamp", timestamp);
        return Http.json(200, json);
    }

    /** The events the caller's account has sent. */
    private Http.Response events(Http.Request r, Matcher m) throws Exception {
        Accounts.Token token = caller(r);
        if (token == null) {
            return unauthorized(r, messenger.accounts);
        }
        JsonArray sent = new JsonArray();
        for (JsonElement event : messenger.store.list(EVENTS)) {
            if (event.getAsJsonObject().get("from").getAsString().equals(token.mid)) {
                sent.add(event);
            }
        }
        JsonObject json = new JsonObject();
        json.add("events", sent);
        return Http.json(200, json);
    }
}
