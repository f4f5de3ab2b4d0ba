/*
 * Stand-in for the object storage (OBS) hosts of every server phase (store.example and its phase
 * variants, http and https), as the app's LineOBSImageUploader and its picture URLs use them: an
 * image posted to /r/cp/<channelId>/<oid> (multipart "params" JSON and "Filedata", the access token
 * in X-Line-ChannelToken) is kept under an oid the server assigns, answered 201 with it in
 * x-obs-oid; GET on the object gives it back, GET on the channel lists the uploads (those two GETs
 * only the tests call). Account and group pictures are served at /r/talk/p/<mid>, with /large
 * (100 px) and /small (50 px) sizes.
 */
package standin.server;

import java.util.regex.Matcher;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

final class ObsApi {

    private static final String UPLOADS = "obs/";
    private static final int LARGE = 100;
    private static final int SMALL = 50;

    private final Messenger messenger;
    private long lastOidTime;

    ObsApi(Messenger messenger) {
        this.messenger = messenger;
    }

    Http.Router router() {
        return new Http.Router()
                .on("POST", "/r/cp/([^/]+)/([^/]+)", this::upload)
                .on("GET", "/r/cp/([^/]+)/([^/]+)", this::object)
                .on("GET", "/r/cp/([^/]+)", this::uploads)
                .on("GET", "/r/talk/p/([^/]+)(/large|/small)?", this::picture);
    }

    /** Whether the object was uploaded to the channel. */
    static boolean exists(Store store, String channelId, String oid) throws Exception {
        return store.get(UPLOADS + channelId, safe(oid) + ".json") != null;
    }

    static String safe(String name) {
        return name.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /** The uploader's mid, "t" and eight hex digits of the upload's time in seconds, unique per server. */
    private synchronized String newOid(String mid) {
        lastOidTime = Math.max(lastOidTime + 1, System.currentTimeMillis() / 1000);
        return mid + "t" + String.format("%08x", lastOidTime);
    }

    private Http.Response upload(Http.Request r, Matcher m) throws Exception {
        Accounts.Token token = messenger.accounts.token(r.header("X-Line-ChannelToken"));
        if (token == null) {
            return Http.text(401, "access token " + messenger.accounts.check(r.header("X-Line-ChannelToken")).name().toLowerCase());
        }
        String channelId = m.group(1);
        if (messenger.data.channel(channelId) == null) {
            return Http.text(404, "no channel " + channelId);
        }
        if (!channelId.equals(token.channelId)) {
            return Http.text(403, "the token is not for channel " + channelId);
        }
        Http.Part file = r.multipart().get("Filedata");
        Http.Part params = r.multipart().get("params");
        if (file == null || file.content.length == 0 || params == null) {
            return Http.text(400, "a params part and a non-empty Filedata part are needed");
        }
        JsonObject item = new JsonObject();
        try {
            item.add("params", JsonParser.parseString(new String(params.content, "UTF-8")));
        } catch (RuntimeException e) {
            return Http.text(400, "params is not JSON");
        }
        String oid = newOid(token.mid);
        item.addProperty("oid", oid);
        item.addProperty("mid", token.mid);
        item.addProperty("requestedOid", m.group(2));
        item.addProperty("size", file.content.length);
        item.addProperty("time", System.currentTimeMillis());
        messenger.store.put(UPLOADS + channelId, safe(oid) + ".data", file.content);
        messenger.store.putJson(UPLOADS + channelId, safe(oid) + ".json", item);
        JsonObject json = new JsonObject();
        json.addProperty("oid", oid);
        return Http.json(201, json).header("x-obs-oid", oid);
    }

    private Http.Response object(Http.Request r, Matcher m) throws Exception {
        if (messenger.data.channel(m.group(1)) == null) {
            return Http.text(404, "no channel " + m.group(1));
        }
        byte[] content = messenger.store.get(UPLOADS + m.group(1), safe(m.group(2)) + ".data");
        if (content == null) {
            return Http.text(404, "no object " + m.group(2));
        }
        return Http.bytes(Http.imageType(content), content);
    }

    private Http.Response uploads(Http.Request r, Matcher m) throws Exception {
        if (messenger.data.channel(m.group(1)) == null) {
            return Http.text(404, "no channel " + m.group(1));
        }
        JsonObject json = new JsonObject();
        json.add("uploads", messenger.store.list(UPLOADS + m.group(1)));
        return Http.json(200, json);
    }

    private Http.Response picture(Http.Request r, Matcher m) throws Exception {
        byte[] picture = messenger.picture(m.group(1));
        if (picture == null) {
            return Http.text(404, "no picture for " + m.group(1));
        }
        if ("/large".equals(m.group(2))) {
            picture = Packer.toWidth(picture, LARGE);
        } else if ("/small".equals(m.group(2))) {
            picture = Packer.toWidth(picture, SMALL);
        }
        return Http.bytes(Http.imageType(picture), picture);
    }
}
