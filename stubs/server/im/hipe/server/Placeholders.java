/*
 * Part of the local stand-in for the app's REST server (in memory, for running and testing the app
 * here): the small asset catalogue (background and overlay tabs) whose images are plain placeholder
 * PNGs drawn here at start-up, and the file-type helpers for uploads.
 */
package im.hipe.server;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

final class Placeholders {
    /** Colour of pixel (x, y) as ARGB. */
    private interface Paint {
        int at(int x, int y);
    }

    private Placeholders() { }

    /** Fills catalogue {"backgrounds":[tab], "overlays":[tab]} (tab: name_en, name_ru, list of {id, path}) and files. */
    static void addCatalogue(ObjectNode catalogue, Map<String, byte[]> files) {
        ArrayNode bgs = catalogue.putArray("backgrounds");
        ObjectNode colors = tab(bgs, "Colors", "Цвета");
        add(colors, files, 1, 320, 480, (x, y) -> 0xFFF26D5B);
        add(colors, files, 2, 320, 480, (x, y) -> 0xFF4FA3E0);
        add(colors, files, 3, 320, 480, (x, y) -> 0xFF6CCB9A);
        add(colors, files, 4, 320, 480, (x, y) -> 0xFFF2D16B);
        ObjectNode gradients = tab(bgs, "Gradients", "Градиенты");
        add(gradients, files, 5, 320, 480, (x, y) -> mix(0xFFFF9A44, 0xFF8E44AD, y / 479f));
        add(gradients, files, 6, 320, 480, (x, y) -> mix(0xFF48C6EF, 0xFF1B2A6B, y / 479f));

        ArrayNode overlays = catalogue.putArray("overlays");
        ObjectNode shapes = tab(overlays, "Shapes", "Фигуры");
        add(shapes, files, 101, 240, 240, (x, y) -> dist(x, y) < 100 ? 0xCCFFFFFF : 0);
        add(shapes, files, 102, 240, 240, (x, y) -> x >= 40 && x < 200 && y >= 40 && y < 200 ? 0xCC222222 : 0);
        ObjectNode frames = tab(overlays, "Frames", "Рамки");
        add(frames, files, 103, 240, 240, (x, y) -> dist(x, y) < 110 && dist(x, y) > 90 ? 0xFFFFFFFF : 0);
        add(frames, files, 104, 240, 240, (x, y) -> x < 16 || y < 16 || x >= 224 || y >= 224 ? 0xFFE0403A : 0);
    }

    private static ObjectNode tab(ArrayNode tabs, String en, String ru) {
        ObjectNode tab = tabs.addObject();
        tab.put("name_en", en);
        tab.put("name_ru", ru);
        tab.putArray("list");
        return tab;
    }

    private static void add(ObjectNode tab, Map<String, byte[]> files, long id, int w, int h, Paint paint) {
        String path = "/static/asset_" + id + ".png";
        files.put(path, png(w, h, paint));
        ((ArrayNode) tab.get("list")).addObject().put("id", id).put("path", path);
    }

    private static double dist(int x, int y) {
        return Math.hypot(x - 120, y - 120);
    }

    private static int mix(int a, int b, float t) {
        int c = 0xFF000000;
        for (int shift = 0; shift < 24; shift += 8) {
            int ca = (a >> shift) & 255, cb = (b >> shift) & 255;
            c |= Math.round(ca + (cb - ca) * t) << shift;
        }
        return c;
    }

    /** A plain RGBA PNG (no AWT needed). */
    static byte[] png(int w, int h, Paint paint) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
                for (int y = 0; y < h; y++) {
                    z.write(0); // filter: none
                    for (int x = 0; x < w; x++) {
                        int c = paint.at(x, y);
                        z.write(c >> 16 & 255);
                        z.write(c >> 8 & 255);
                        z.write(c & 255);
                        z.write(c >>> 24);
                    }
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(ihdr);
            d.writeInt(w);
            d.writeInt(h);
            d.write(new byte[] {8, 6, 0, 0, 0}); // 8 bits, RGBA
            chunk(out, "IHDR", ihdr.toByteArray());
            chunk(out, "IDAT", raw.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt(data.length);
        d.write(t);
        d.write(data);
        d.writeInt((int) crc.getValue());
    }

    /** ".jpg" for "image/jpeg" and so on; "" when unknown. */
    static String extensionOf(String mime) {
        switch (mime.toLowerCase(Locale.ROOT).split(";")[0].trim()) {
            case "image/jpeg": return ".jpg";
            case "image/png": return ".png";
            case "image/gif": return ".gif";
            case "image/svg+xml": return ".svg";
            case "video/mp4": return ".mp4";
            default: return "";
        }
    }

    /** Content type to serve a stored file with, from its extension. */
    static String contentType(String path) {
        String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        switch (ext) {
            case "jpg": case "jpeg": return "image/jpeg";
            case "png": return "image/png";
            case "gif": return "image/gif";
            case "svg": return "image/svg+xml";
            case "mp4": return "video/mp4";
            default: return "application/octet-stream";
        }
    }
}
