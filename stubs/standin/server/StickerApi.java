/*
 * Stand-in for the app's content API (/v2/sticker on the API hosts of every server phase), as the
 * app's ServerApiVer2 calls it: the sticker set list, a set's stickers, a category's stickers, one
 * sticker's detail (the sets and the category it belongs to), the stickers of a list of ids (for
 * migration), the fixed shapes, and the validation of a rendered sticker. Lists are computed from
 * the data folder; an unknown set, sticker or category is 404 with {"error": {...}}.
 */
package standin.server;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import javax.imageio.ImageIO;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.linecorp.selfiecon.infra.helper.SelfieCipher;

final class StickerApi {

    private final Data data;

    StickerApi(Data data) {
        this.data = data;
    }

    Http.Router router(Http.Router router) {
        return router
                .on("GET", "/v2/sticker/stickerset", (r, m) -> stickerSetList())
                .on("GET", "/v2/sticker/stickerset/([^/]+)", (r, m) -> stickerSetDetail(m.group(1)))
                .on("GET", "/v2/sticker/category/([^/]+)", (r, m) -> category(m.group(1)))
                .on("GET", "/v2/sticker/detail/([^/]+)", (r, m) -> detail(m.group(1)))
                .on("POST", "/v2/sticker/stickers", (r, m) -> stickers(r))
                .on("GET", "/v2/sticker/fixedshapes", (r, m) -> fixedShapes())
                .on("POST", "/v2/sticker/validate/([^/]+)", this::validate);
    }

    /** {"error": {timestamp, errorCode, errorMessage}}, as the app's detail container reads it. */
    static Http.Response error(int status, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("timestamp", System.currentTimeMillis());
        error.addProperty("errorCode", String.valueOf(status));
        error.addProperty("errorMessage", message);
        JsonObject json = new JsonObject();
        json.add("error", error);
        return Http.json(status, json);
    }

    private static JsonObject stickerList(JsonArray stickers) {
        JsonObject json = new JsonObject();
        json.add("stickerList", stickers);
        return json;
    }

    private static List<String> strings(JsonArray array) {
        List<String> list = new ArrayList<>();
        for (JsonElement element : array) {
            list.add(element.getAsString());
        }
        return list;
    }

    private Http.Response stickerSetList() throws Exception {
        JsonArray sets = new JsonArray();
        for (String setId : data.stickerSetIds()) {
            JsonObject set = data.stickerSet(setId);
            if (set == null) {
                continue;
            }
            JsonObject json = new JsonObject();
            json.addProperty("stickersetId", setId);
            json.add("displayName", set.get("displayName"));
            json.add("masterImage", set.get("masterImage"));
            json.addProperty("newMark", Messenger.isTrue(set, "newMark"));
            sets.add(json);
        }
        JsonObject json = new JsonObject();
        json.add("stickersetList", sets);
        return Http.json(200, json);
    }

    private Http.Response stickerSetDetail(String setId) throws Exception {
        JsonObject set = data.stickerSet(setId);
        if (set == null) {
            return error(404, "no sticker set " + setId);
        }
        return Http.json(200, stickerList(data.stickerCoreDataList(strings(set.getAsJsonArray("stickers")))));
    }

    private List<String> categoryStickerIds(String categoryId) throws Exception {
        List<String> ids = new ArrayList<>();
        for (String stickerId : data.stickerIds()) {
            JsonObject sticker = data.sticker(stickerId);
            if (sticker != null && sticker.get("categoryId").getAsString().equals(categoryId)) {
                ids.add(stickerId);
            }
        }
        return ids;
    }

    private Http.Response category(String categoryId) throws Exception {
        if (data.category(categoryId) == null) {
            return error(404, "no category " + categoryId);
        }
        return Http.json(200, stickerList(data.stickerCoreDataList(categoryStickerIds(categoryId))));
    }

    /** The sticker's series: each set holding it, then its category, with their stickers. */
    private Http.Response detail(String stickerId) throws Exception {
        JsonObject sticker = data.sticker(stickerId);
        if (sticker == null) {
            return error(404, "no sticker " + stickerId);
        }
        JsonArray series = new JsonArray();
        for (String setId : data.stickerSetIds()) {
            JsonObject set = data.stickerSet(setId);
            if (set != null && Messenger.contains(set.getAsJsonArray("stickers"), stickerId)) {
                series.add(series(set.get("displayName").getAsString(), strings(set.getAsJsonArray("stickers"))));
            }
        }
        String categoryId = sticker.get("categoryId").getAsString();
        JsonObject category = data.category(categoryId);
        if (category != null) {
            series.add(series(category.get("title").getAsString(), categoryStickerIds(categoryId)));
        }
        JsonObject json = new JsonObject();
        json.add("seriesList", series);
        return Http.json(200, json);
    }

    private JsonObject series(String title, List<String> stickerIds) throws Exception {
        JsonObject json = new JsonObject();
        json.addProperty("title", title);
        json.add("stickerList", data.stickerCoreDataList(stickerIds));
        return json;
    }

    /** The body is a JSON array of sticker ids; ids no longer known are left out. */
    private Http.Response stickers(Http.Request r) throws Exception {
        JsonArray ids;
        try {
            ids = JsonParser.parseString(r.text()).getAsJsonArray();
        } catch (RuntimeException e) {
            return error(400, "the body is not a JSON array of sticker ids");
        }
        return Http.json(200, stickerList(data.stickerCoreDataList(strings(ids))));
    }

    private Http.Response fixedShapes() throws Exception {
        JsonArray shapes = new JsonArray();
        for (String id : data.fixedShapeIds()) {
            JsonObject shape = data.fixedShape(id);
            if (shape == null) {
                continue;
            }
            JsonObject json = new JsonObject();
            json.addProperty("id", id);
            json.addProperty("zipKey", SelfieCipher.encrypt(shape.get("zipPassword").getAsString()));
            json.addProperty("zip", shape.get("zip").getAsString());
            json.addProperty("updated", Data.newestFileTime(data.fixedShapePackage(id)));
            shapes.add(json);
        }
        JsonObject json = new JsonObject();
        json.add("fixedShapeList", shapes);
        return Http.json(200, json);
    }

    /**
     * A rendered sticker in the "imageFile" part: "true" when it reads as a square image, else
     * "false" with the reason in desc.
     */
    private Http.Response validate(Http.Request r, Matcher m) throws Exception {
        if (data.sticker(m.group(1)) == null) {
            return error(404, "no sticker " + m.group(1));
        }
        Http.Part image = r.multipart().get("imageFile");
        if (image == null) {
            return error(400, "no imageFile part");
        }
        BufferedImage bitmap = ImageIO.read(new ByteArrayInputStream(image.content));
        String desc;
        if (bitmap == null) {
            desc = "the image cannot be read";
        } else if (bitmap.getWidth() != bitmap.getHeight()) {
            desc = "the image is " + bitmap.getWidth() + "x" + bitmap.getHeight() + ", not square";
        } else {
            desc = "";
        }
        JsonObject json = new JsonObject();
        json.addProperty("result", desc.isEmpty() ? "true" : "false");
        json.addProperty("desc", desc);
        return Http.json(200, json);
    }
}
