/*
 * Stand-in for the app's own messenger API (/v2/line on the API hosts of every server phase), as the
 * app's LineInfoLoaderWithCacher and SelfieServerApi call it with the SDK's access token in x-lct:
 * the account's profile, its friends, groups and favourites, sticker image messages to a friend (F)
 * or a group (G) and timeline posts, both naming an image uploaded to the OBS. Sent messages and
 * posts are kept and listed by GET on the same path; only the tests call those listings. The app
 * reads errors from the body, so they come as 200 with {"success": false, "error": {errorCode,
 * errorMessageCode, timeStamp}}, in the app's error codes. Also push registration (/v1/push), kept
 * per device and listed by a register call without parameters, which only the tests make.
 */
package standin.server;

import java.util.regex.Matcher;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

final class LineApi {

    // error codes of the app's line/net/ErrorType
    private static final String ACCESS_TOKEN_NOT_FOUND = "10908";
    private static final String ACCESS_TOKEN_EXPIRED = "10909";
    private static final String ACCESS_TOKEN_INVALIDATED = "11425";
    private static final String NOT_EXIST_RECEIVER = "220408";
    private static final String INVALID_OID = "220411";

    private static final String MESSAGES = "messages/";
    private static final String TIMELINE = "timeline";
    private static final String PUSH = "push";

    private final Messenger messenger;

    LineApi(Messenger messenger) {
        this.messenger = messenger;
    }

    Http.Router router(Http.Router router) {
        return router
                .on("GET", "/v2/line/profile", this::profile)
                .on("GET", "/v2/line/friends", this::friends)
                .on("POST", "/v2/line/message/sticker/(F|G)", this::sendMessage)
                .on("GET", "/v2/line/message/sticker/(F|G)", this::messages)
                .on("POST", "/v2/line/timeline", this::post)
                .on("GET", "/v2/line/timeline", this::posts)
                .on("GET", "/v1/push/register", (r, m) -> register(r))
                .on("GET", "/v1/push/unregister", (r, m) -> unregister(r));
    }

    private static Http.Response error(String errorCode, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("errorCode", errorCode);
        error.addProperty("errorMessageCode", message);
        error.addProperty("timeStamp", System.currentTimeMillis());
        JsonObject json = new JsonObject();
        json.addProperty("success", false);
        json.add("error", error);
        return Http.json(200, json);
    }

    private static Http.Response success() {
        JsonObject json = new JsonObject();
        json.addProperty("success", true);
        return Http.json(200, json);
    }

    private Accounts.Token caller(Http.Request r) {
        return messenger.accounts.token(r.header("x-lct"));
    }

    private Http.Response tokenError(Http.Request r) {
        switch (messenger.accounts.check(r.header("x-lct"))) {
        case MISSING:
            return error(ACCESS_TOKEN_NOT_FOUND, "no access token");
        case EXPIRED:
            return error(ACCESS_TOKEN_EXPIRED, "the access token has expired");
        default:
            return error(ACCESS_TOKEN_INVALIDATED, "the access token is not valid");
        }
    }

    private JsonObject user(String obsBase, JsonObject contact, String nameField) throws Exception {
        String mid = contact.get("mid").getAsString();
        JsonObject user = new JsonObject();
        user.addProperty("mid", mid);
        user.addProperty("name", contact.get(nameField).getAsString());
        user.addProperty("thumbnailUrl", messenger.pictureUrl(obsBase, mid));
        return user;
    }

    /** {"items": [...]} of the contacts, only the favourites when favoritesOnly. */
    private JsonObject users(String obsBase, JsonArray contacts, String nameField, boolean favoritesOnly) throws Exception {
        JsonArray items = new JsonArray();
        for (JsonElement element : contacts) {
            JsonObject contact = element.getAsJsonObject();
            if (!favoritesOnly || Messenger.isTrue(contact, "favorite")) {
                items.add(user(obsBase, contact, nameField));
            }
        }
        JsonObject json = new JsonObject();
        json.add("items", items);
        return json;
    }

    private Http.Response profile(Http.Request r, Matcher m) throws Exception {
        Accounts.Token token = caller(r);
        if (token == null) {
            return tokenError(r);
        }
        return Http.json(200, user(Servers.obsBase(r.host), messenger.person(token.mid), "displayName"));
    }

    private Http.Response friends(Http.Request r, Matcher m) throws Exception {
        Accounts.Token token = caller(r);
        if (token == null) {
            return tokenError(r);
        }
        String obsBase = Servers.obsBase(r.host);
        JsonObject json = new JsonObject();
        json.add("invitationInterval", messenger.data.channel(token.channelId).get("invitationInterval"));
        json.add("friends", users(obsBase, messenger.data.friends(), "displayName", false));
        json.add("groups", users(obsBase, messenger.data.groups(), "name", false));
        json.add("favoriteFriends", users(obsBase, messenger.data.friends(), "displayName", true));
        json.add("favoriteGroups", users(obsBase, messenger.data.groups(), "name", true));
        return Http.json(200, json);
    }

    /** The JSON object body, or null. */
    private static JsonObject body(Http.Request r) {
        try {
            return JsonParser.parseString(r.text()).getAsJsonObject();
        } catch (RuntimeException e) {
            return null;
        }
    }

    private Http.Response sendMessage(Http.Request r, Matcher m) throws Exception {
        Accounts.Token token = caller(r);
        if (token == null) {
            return tokenError(r);
        }
        JsonObject message = body(r);
        if (message == null || !message.has("toMid") || !message.has("oid")) {
            return Http.text(400, "a JSON body with toMid and oid is needed");
        }
        String toMid = message.get("toMid").getAsString();
        boolean group = m.group(1).equals("G");
        if (group ? !messenger.isGroup(toMid) : !messenger.isFriend(toMid)) {
            return error(NOT_EXIST_RECEIVER, "no " + (group ? "group " : "friend ") + toMid);
        }
        if (!ObsApi.exists(messenger.store, token.channelId, message.get("oid").getAsString())) {
            return error(INVALID_OID, "no uploaded object " + message.get("oid").getAsString());
        }
        message.addProperty("from", token.mid);
        message.addProperty("time", System.currentTimeMillis());
        messenger.store.add(MESSAGES + m.group(1), message);
        return success();
    }

    /** The messages the caller's account has sent this way. */
    private Http.Response messages(Http.Request r, Matcher m) throws Exception {
        Accounts.Token token = caller(r);
        if (token == null) {
            return tokenError(r);
        }
        JsonObject json = new JsonObject();
        json.add("messages", sentBy(token.mid, messenger.store.list(MESSAGES + m.group(1))));
        return Http.json(200, json);
    }

    private Http.Response post(Http.Request r, Matcher m) throws Exception {
        Accounts.Token token = caller(r);
        if (token == null) {
            return tokenError(r);
        }
        JsonObject post = body(r);
        if (post == null || !post.has("message") || !post.has("oid")) {
            return Http.text(400, "a JSON body with message and oid is needed");
        }
        if (!ObsApi.exists(messenger.store, token.channelId, post.get("oid").getAsString())) {
            return error(INVALID_OID, "no uploaded object " + post.get("oid").getAsString());
        }
        post.addProperty("from", token.mid);
        post.addProperty("time", System.currentTimeMillis());
        messenger.store.add(TIMELINE, post);
        return success();
    }

    private Http.Response posts(Http.Request r, Matcher m) throws Exception {
        Accounts.Token token = caller(r);
        if (token == null) {
            return tokenError(r);
        }
        JsonObject json = new JsonObject();
        json.add("posts", sentBy(token.mid, messenger.store.list(TIMELINE)));
        return Http.json(200, json);
    }

    private static JsonArray sentBy(String mid, JsonArray items) {
        JsonArray sent = new JsonArray();
        for (JsonElement item : items) {
            if (item.getAsJsonObject().get("from").getAsString().equals(mid)) {
                sent.add(item);
            }
        }
        return sent;
    }

    /**
     * deviceToken and deviceId register the device (a new token replaces its old one); neither
     * lists the registrations.
     */
    private Http.Response register(Http.Request r) throws Exception {
        String deviceToken = r.param("deviceToken");
        String deviceId = r.param("deviceId");
        if (deviceToken == null && deviceId == null) {
            JsonObject json = new JsonObject();
            json.add("registrations", messenger.store.list(PUSH));
            return Http.json(200, json);
        }
        if (deviceToken == null || deviceToken.isEmpty() || deviceId == null || deviceId.isEmpty()) {
            return Http.text(400, "deviceToken and deviceId are needed");
        }
        JsonObject registration = new JsonObject();
        registration.addProperty("deviceId", deviceId);
        registration.addProperty("deviceToken", deviceToken);
        registration.addProperty("userAgent", r.header("User-Agent"));
        registration.addProperty("time", System.currentTimeMillis());
        messenger.store.putJson(PUSH, ObsApi.safe(deviceId) + ".json", registration);
        return Http.text(200, "registered");
    }

    private Http.Response unregister(Http.Request r) throws Exception {
        String deviceToken = r.param("deviceToken");
        if (deviceToken == null || deviceToken.isEmpty()) {
            return Http.text(400, "deviceToken is needed");
        }
        boolean found = false;
        for (JsonElement element : messenger.store.list(PUSH)) {
            JsonObject registration = element.getAsJsonObject();
            if (registration.get("deviceToken").getAsString().equals(deviceToken)) {
                found |= messenger.store.delete(PUSH, ObsApi.safe(registration.get("deviceId").getAsString()) + ".json");
            }
        }
        return found ? Http.text(200, "unregistered") : Http.text(404, "no device with that token");
    }
}
