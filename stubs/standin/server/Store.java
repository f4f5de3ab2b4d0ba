/*
 * Stand-in servers for the hosts the app talks to (see Servers): the folder where they keep what
 * clients sent (messages, timeline posts, events, uploads, push registrations, profile pictures),
 * one file per item, so that later answers and listings are computed from it. It outlives the
 * server process.
 */
package standin.server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

final class Store {

    private final File root;

    Store(File root) {
        this.root = root;
    }

    private File folder(String name) {
        return new File(root, name);
    }

    private File madeFolder(String name) {
        File folder = folder(name);
        folder.mkdirs();
        return folder;
    }

    /**
     * Keeps the item under the next number of its folder and returns that number; the item gets it
     * as "id" unless it has one.
     */
    synchronized String add(String folderName, JsonObject item) throws IOException {
        File folder = madeFolder(folderName);
        String[] names = folder.list((dir, name) -> name.endsWith(".json"));
        int next = 1;
        for (String name : names == null ? new String[0] : names) {
            try {
                next = Math.max(next, Integer.parseInt(name.substring(0, name.length() - 5)) + 1);
            } catch (NumberFormatException e) {
                // not a numbered item
            }
        }
        String number = String.format("%06d", next);
        if (!item.has("id")) {
            item.addProperty("id", number);
        }
        put(folderName, number + ".json", json(item));
        return number;
    }

    synchronized void put(String folderName, String fileName, byte[] content) throws IOException {
        Files.write(new File(madeFolder(folderName), fileName).toPath(), content);
    }

    synchronized void putJson(String folderName, String fileName, JsonObject item) throws IOException {
        put(folderName, fileName, json(item));
    }

    /** Null when there is no such file. */
    synchronized byte[] get(String folderName, String fileName) throws IOException {
        File file = Data.child(folder(folderName), fileName);
        return file == null ? null : Files.readAllBytes(file.toPath());
    }

    synchronized boolean delete(String folderName, String fileName) throws IOException {
        File file = Data.child(folder(folderName), fileName);
        return file != null && file.delete();
    }

    /** The folder's JSON items in the order of their file names. */
    synchronized JsonArray list(String folderName) throws IOException {
        File[] files = folder(folderName).listFiles((dir, name) -> name.endsWith(".json"));
        JsonArray items = new JsonArray();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                items.add(Data.read(file));
            }
        }
        return items;
    }

    private static byte[] json(JsonObject item) {
        return new GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create().toJson(item)
                .getBytes(StandardCharsets.UTF_8);
    }
}
