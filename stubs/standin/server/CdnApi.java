/*
 * Stand-in for the content CDN hosts (static.example and its beta variant), as the app's
 * StickerResourceName builds its URLs under /ycon/v2: sticker list images, set images, a sticker's
 * small and big password zips and a fixed shape's zip, packed from the data folder with the
 * password the lists give out (encrypted there). Also the plain CDN host cdn.example, whose files
 * (push icons) are the data folder's cdn/ folder.
 */
package standin.server;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;

import com.google.gson.JsonObject;

final class CdnApi {

    private final Data data;
    private final Packer packer = new Packer();

    CdnApi(Data data) {
        this.data = data;
    }

    Http.Router router() {
        return new Http.Router()
                .on("GET", "/ycon/v2/sticker/([^/]+)/img/([^/]+)", (r, m) -> file(data.stickerImages(m.group(1)), m.group(2)))
                .on("GET", "/ycon/v2/stickerset/([^/]+)/img/([^/]+)", (r, m) -> file(data.stickerSetImages(m.group(1)), m.group(2)))
                .on("GET", "/ycon/v2/sticker/([^/]+)/file/(.+?)(_small)?\\.zip", this::stickerZip)
                .on("GET", "/ycon/v2/fixedshape/(.+)\\.zip", this::fixedShapeZip);
    }

    Http.Router plainRouter() {
        return new Http.Router().on("GET", "/(.+)", (r, m) -> file(data.cdnFiles(), m.group(1)));
    }

    static Http.Response file(File folder, String name) throws Exception {
        File file = Data.child(folder, name);
        if (file == null) {
            return Http.text(404, "no file " + name);
        }
        byte[] content = Files.readAllBytes(file.toPath());
        return Http.bytes(Http.imageType(content), content);
    }

    /** The zip name must be the sticker's; "_small" asks for the small zip. */
    private Http.Response stickerZip(Http.Request r, Matcher m) throws Exception {
        JsonObject sticker = data.sticker(m.group(1));
        if (sticker == null || !sticker.get("zip").getAsString().equals(m.group(2))) {
            return Http.text(404, "no zip " + m.group(2) + " for sticker " + m.group(1));
        }
        byte[] zip = packer.zip(data.stickerPackage(m.group(1)), sticker.get("zipPassword").getAsString(), m.group(3) != null);
        return Http.bytes("application/zip", zip);
    }

    private Http.Response fixedShapeZip(Http.Request r, Matcher m) throws Exception {
        for (String id : data.fixedShapeIds()) {
            JsonObject shape = data.fixedShape(id);
            if (shape != null && shape.get("zip").getAsString().equals(m.group(1))) {
                return Http.bytes("application/zip", packer.zip(data.fixedShapePackage(id), shape.get("zipPassword").getAsString(), false));
            }
        }
        return Http.text(404, "no fixed shape zip " + m.group(1));
    }
}
