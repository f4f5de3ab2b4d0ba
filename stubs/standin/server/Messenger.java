/*
 * Stand-in servers for the hosts the app talks to (see Servers): the messenger account of the device
 * as the SDK's API host, the OBS and the app's own API all see it: its friends and groups from the
 * data folder, its sign-in state, and the pictures, from the received folder when one was uploaded.
 */
package standin.server;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

final class Messenger {

    static final String PICTURES = "pictures";
    static final String PICTURE_PATH = "/r/talk/p/";

    final Data data;
    final Store store;
    final Accounts accounts = new Accounts();

    Messenger(Data data, Store store) {
        this.data = data;
        this.store = store;
    }

    /** The uploaded picture, else the data folder's; null when the account has none. */
    byte[] picture(String mid) throws IOException {
        byte[] uploaded = store.get(PICTURES, mid + ".png");
        if (uploaded != null) {
            return uploaded;
        }
        File file = data.picture(mid);
        return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
    }

    /** The picture's address on the OBS host of obsBase ("http://store.example"); "" without one. */
    String pictureUrl(String obsBase, String mid) throws IOException {
        return picture(mid) == null ? "" : obsBase + PICTURE_PATH + mid;
    }

    /** The account itself or one of its friends, or null. */
    JsonObject person(String mid) throws IOException {
        JsonObject me = data.me();
        if (me.get("mid").getAsString().equals(mid)) {
            return me;
        }
        return data.contact(data.friends(), mid);
    }

    /** A person as the SDK's profile: {mid, displayName, pictureUrl, statusMessage}. */
    JsonObject profile(String obsBase, JsonObject person) throws IOException {
        String mid = person.get("mid").getAsString();
        JsonObject profile = new JsonObject();
        profile.addProperty("mid", mid);
        profile.addProperty("displayName", person.get("displayName").getAsString());
        profile.addProperty("pictureUrl", pictureUrl(obsBase, mid));
        profile.addProperty("statusMessage", person.has("statusMessage") ? person.get("statusMessage").getAsString() : "");
        return profile;
    }

    boolean isFriend(String mid) throws IOException {
        return data.contact(data.friends(), mid) != null;
    }

    boolean isGroup(String mid) throws IOException {
        return data.contact(data.groups(), mid) != null;
    }

    static boolean isTrue(JsonObject item, String field) {
        JsonElement value = item.get(field);
        return value != null && value.getAsBoolean();
    }

    static boolean contains(JsonArray array, String value) {
        if (array != null) {
            for (JsonElement element : array) {
                if (element.getAsString().equals(value)) {
                    return true;
                }
            }
        }
        return false;
    }
}
