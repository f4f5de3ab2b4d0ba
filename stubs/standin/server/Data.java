/*
 * Stand-in servers for the hosts the app talks to (see Servers): their data folder, read afresh on
 * every request, so an edit there shows in the next answer. Layout:
 *
 *   categories.json                    [{"id": "HAPPY", "title": "Happy"}, ...]  the categories, in order
 *   stickersets/<setId>/stickerset.json {"displayName", "masterImage", "newMark", "stickers": [ids]}
 *   stickersets/<setId>/img/<file>      the set's images (its masterImage among them)
 *   stickers/<stickerId>/sticker.json   {"categoryId", "zip", "zipPassword", "thumbnailImage"
 *                                       [, "fixedShapes": [ids]]}
 *   stickers/<stickerId>/img/<file>     the sticker's list images (its thumbnailImage among them)
 *   stickers/<stickerId>/package/       the sticker template: <stickerId>.json (stickerType, faces,
 *                                       ...) and its 640x640 layers <stickerId>_skin.png, _body.png,
 *                                       _mask.png, ...; the big zip packs them as they are, the
 *                                       small zip scaled to 240 and named with "_t"
 *   fixedshapes/<id>/fixedshape.json    {"zip", "zipPassword"}
 *   fixedshapes/<id>/package/<id>.json  the shape: {"shapeList": [{"name", "width", "height", "pathList"}]}
 *   line/channels.json                  [{"channelId": 1000001, "invitationInterval": 7}]
 *   line/me.json                        the device's account: {"mid", "displayName", "statusMessage"}
 *   line/friends.json                   [{"mid", "displayName", "statusMessage", "favorite", "channels": [ids]}]
 *   line/groups.json                    [{"mid", "name", "favorite", "members": [mids]}]
 *   line/pictures/<mid>.png             account and group pictures
 *   cdn/<path>                          files of the plain CDN host (push icons)
 *   notices.json                        {"notices": [{"id", "type", "title", "body"[, "link"]}],
 *                                       "appInfo": {"version", "versionCode", "marketAppLink"},
 *                                       "boards": {<category>: [{"id", "title", "body"[, "daysAgo"]}]}}
 *
 * Sticker ids are a word, "_" and three characters ("happy_001"): the app finds a layer's sticker
 * from the layer's file name that way. A package's time is its newest file's modification time.
 */
package standin.server;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.linecorp.selfiecon.infra.helper.SelfieCipher;

final class Data {

    final File root;

    Data(File root) {
        this.root = root;
    }

    static JsonElement read(File file) throws IOException {
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader);
        }
    }

    /** Null when the file is not there. */
    private JsonObject object(String path) throws IOException {
        File file = new File(root, path);
        return file.isFile() ? read(file).getAsJsonObject() : null;
    }

    private JsonArray array(String path) throws IOException {
        File file = new File(root, path);
        return file.isFile() ? read(file).getAsJsonArray() : new JsonArray();
    }

    /** A file under folder by a name taken from a request; null when absent or outside folder. */
    static File child(File folder, String name) throws IOException {
        File file = new File(folder, name);
        if (!file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator) || !file.isFile()) {
            return null;
        }
        return file;
    }

    static List<String> folderNames(File folder) {
        String[] names = folder.list((dir, name) -> new File(dir, name).isDirectory());
        List<String> list = new ArrayList<>(names == null ? List.of() : Arrays.asList(names));
        list.sort(null);
        return list;
    }

    static long newestFileTime(File folder) {
        long newest = 0;
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                newest = Math.max(newest, file.isDirectory() ? newestFileTime(file) : file.lastModified());
            }
        }
        return newest;
    }

    // ---- categories, sets, stickers, fixed shapes

    JsonArray categories() throws IOException {
        return array("categories.json");
    }

    JsonObject category(String id) throws IOException {
        for (JsonElement category : categories()) {
            if (category.getAsJsonObject().get("id").getAsString().equals(id)) {
                return category.getAsJsonObject();
            }
        }
        return null;
    }

    List<String> stickerSetIds() {
        return folderNames(new File(root, "stickersets"));
    }

    JsonObject stickerSet(String setId) throws IOException {
        return object("stickersets/" + setId + "/stickerset.json");
    }

    File stickerSetImages(String setId) {
        return new File(root, "stickersets/" + setId + "/img");
    }

    List<String> stickerIds() {
        return folderNames(new File(root, "stickers"));
    }

    JsonObject sticker(String stickerId) throws IOException {
        return object("stickers/" + stickerId + "/sticker.json");
    }

    File stickerImages(String stickerId) {
        return new File(root, "stickers/" + stickerId + "/img");
    }

    File stickerPackage(String stickerId) {
        return new File(root, "stickers/" + stickerId + "/package");
    }

    /**
     * The sticker as the app's lists carry it (StickerCoreData); the zip password goes out
     * encrypted as the app decrypts it. Null for an unknown id.
     */
    JsonObject stickerCoreData(String stickerId) throws IOException {
        JsonObject sticker = sticker(stickerId);
        if (sticker == null) {
            return null;
        }
        JsonObject template = read(new File(stickerPackage(stickerId), stickerId + ".json")).getAsJsonObject();
        JsonObject core = new JsonObject();
        core.addProperty("stickerId", stickerId);
        core.addProperty("categoryId", sticker.get("categoryId").getAsString());
        core.addProperty("zipKey", SelfieCipher.encrypt(sticker.get("zipPassword").getAsString()));
        core.addProperty("zip", sticker.get("zip").getAsString());
        core.addProperty("faceCount", template.has("faces") ? template.getAsJsonArray("faces").size() : 1);
        if (sticker.has("fixedShapes")) {
            core.add("fixedShapes", sticker.get("fixedShapes"));
        }
        core.addProperty("thumbnailImage", sticker.get("thumbnailImage").getAsString());
        core.add("stickerType", template.get("stickerType"));
        core.addProperty("packageUpdated", newestFileTime(stickerPackage(stickerId)));
        return core;
    }

    JsonArray stickerCoreDataList(Iterable<String> stickerIds) throws IOException {
        JsonArray list = new JsonArray();
        for (String stickerId : stickerIds) {
            JsonObject core = stickerCoreData(stickerId);
            if (core != null) {
                list.add(core);
            }
        }
        return list;
    }

    List<String> fixedShapeIds() {
        return folderNames(new File(root, "fixedshapes"));
    }

    JsonObject fixedShape(String id) throws IOException {
        return object("fixedshapes/" + id + "/fixedshape.json");
    }

    File fixedShapePackage(String id) {
        return new File(root, "fixedshapes/" + id + "/package");
    }

    // ---- messenger accounts

    JsonArray channels() throws IOException {
        return array("line/channels.json");
    }

    JsonObject channel(String channelId) throws IOException {
        for (JsonElement channel : channels()) {
            if (channel.getAsJsonObject().get("channelId").getAsString().equals(channelId)) {
                return channel.getAsJsonObject();
            }
        }
        return null;
    }

    JsonObject me() throws IOException {
        return object("line/me.json");
    }

    JsonArray friends() throws IOException {
        return array("line/friends.json");
    }

    JsonArray groups() throws IOException {
        return array("line/groups.json");
    }

    /** The friend or group with that mid, or null. */
    JsonObject contact(JsonArray contacts, String mid) {
        for (JsonElement contact : contacts) {
            if (contact.getAsJsonObject().get("mid").getAsString().equals(mid)) {
                return contact.getAsJsonObject();
            }
        }
        return null;
    }

    File picture(String mid) {
        return new File(root, "line/pictures/" + mid + ".png");
    }

    File cdnFiles() {
        return new File(root, "cdn");
    }

    JsonObject notices() throws IOException {
        return object("notices.json");
    }
}
