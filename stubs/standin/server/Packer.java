/*
 * Stand-in servers for the hosts the app talks to (see Servers): packs the password zips the CDN
 * serves from package folders of the data folder, and scales images. A packed zip is kept while its
 * folder is unchanged, so the same request gets the same bytes (and etag).
 */
package standin.server;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import net.lingala.zip4j.io.outputstream.ZipOutputStream;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.AesKeyStrength;
import net.lingala.zip4j.model.enums.EncryptionMethod;

final class Packer {

    /** The app draws small stickers at 240 px from templates designed at 640 px. */
    static final int TEMPLATE_SIZE = 640;
    static final int SMALL_SIZE = 240;
    private static final String SMALL_SUFFIX = "_t";

    private final Map<String, byte[]> packed = new ConcurrentHashMap<>();

    /**
     * The folder's files, each under its own name, in a zip encrypted with the password; with
     * small, each PNG scaled from 640 to 240 and named with "_t" before ".png".
     */
    byte[] zip(File folder, String password, boolean small) throws IOException {
        String key = folder.getCanonicalPath() + "|" + password + "|" + small + "|" + Data.newestFileTime(folder);
        byte[] zip = packed.get(key);
        if (zip == null) {
            zip = pack(entries(folder, small), password);
            packed.put(key, zip);
        }
        return zip;
    }

    private static Map<String, byte[]> entries(File folder, boolean small) throws IOException {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        File[] files = folder.listFiles(File::isFile);
        if (files == null) {
            throw new IOException("no package folder " + folder);
        }
        java.util.Arrays.sort(files);
        for (File file : files) {
            String name = file.getName();
            byte[] content = Files.readAllBytes(file.toPath());
            if (small && name.endsWith(".png")) {
                name = name.substring(0, name.length() - ".png".length()) + SMALL_SUFFIX + ".png";
                content = scale(content, SMALL_SIZE, TEMPLATE_SIZE);
            }
            entries.put(name, content);
        }
        return entries;
    }

    private static byte[] pack(Map<String, byte[]> entries, String password) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes, password.toCharArray())) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                ZipParameters parameters = new ZipParameters();
                parameters.setFileNameInZip(entry.getKey());
                parameters.setEncryptFiles(true);
                parameters.setEncryptionMethod(EncryptionMethod.AES);
                parameters.setAesKeyStrength(AesKeyStrength.KEY_STRENGTH_256);
                zip.putNextEntry(parameters);
                zip.write(entry.getValue());
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** A PNG scaled by numerator/denominator in both directions, as PNG. */
    static byte[] scale(byte[] png, int numerator, int denominator) throws IOException {
        BufferedImage source = ImageIO.read(new ByteArrayInputStream(png));
        if (source == null) {
            throw new IOException("not an image");
        }
        int width = Math.max(1, Math.round(source.getWidth() * (float) numerator / denominator));
        int height = Math.max(1, Math.round(source.getHeight() * (float) numerator / denominator));
        BufferedImage target = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = target.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(source, 0, 0, width, height, null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(target, "png", out);
        return out.toByteArray();
    }

    /** A PNG scaled to the given width, keeping its proportions, as PNG. */
    static byte[] toWidth(byte[] png, int width) throws IOException {
        BufferedImage source = ImageIO.read(new ByteArrayInputStream(png));
        if (source == null) {
            throw new IOException("not an image");
        }
        return scale(png, width, source.getWidth());
    }
}
