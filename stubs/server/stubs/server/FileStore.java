// Stand-in for the app's backend (office/chat server): keeps uploaded files and serves them again.
package stubs.server;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

/**
 * The bytes of each upload under its FILE_ID; the file's record (name, size, type, image size,
 * owner) lives in the SY_COMM_FILE table of the record store.
 */
final class FileStore {

    static final String SERV = "SY_COMM_FILE";

    private final Map<String, byte[]> contents = new ConcurrentHashMap<>();
    private final RecordStore store;

    FileStore(RecordStore store) {
        this.store = store;
    }

    /** Stores one uploaded file and returns its record as the upload answer lists it. */
    Map<String, Object> save(Requests.FilePart part, Map<String, Object> params, String user) {
        String fileId = RecordStore.newId();
        contents.put(fileId, part.data);
        Map<String, Object> rec = new LinkedHashMap<>();
        rec.put("FILE_ID", fileId);
        rec.put("FILE_NAME", part.fileName);
        rec.put("FILE_SIZE", part.data.length);
        rec.put("FILE_MTYPE", contentType(part));
        for (String key : new String[]{"SERV_ID", "DATA_ID", "FILE_CAT"}) {
            if (params.containsKey(key)) {
                rec.put(key, Json.str(params.get(key)));
            }
        }
        BufferedImage image = image(part.data);
        boolean thumb = "true".equals(Json.str(params.get("thum")));
        if (image != null) {
            rec.put("IMG_WIDTH", String.valueOf(image.getWidth()));
            rec.put("IMG_HEIGHT", String.valueOf(image.getHeight()));
        } else if (thumb) {
            rec.put("IMG_WIDTH", "0");
            rec.put("IMG_HEIGHT", "0");
        }
        Map<String, Object> stored = store.upsert(SERV, "FILE_ID", fileId, rec, user);
        Map<String, Object> answer = new LinkedHashMap<>(stored);
        if (image != null && "base64".equals(Json.str(params.get("return")))) {
            int size = (int) Json.num(params.get("size"), 200);
            answer.put("base64", Base64.getEncoder().encodeToString(scaled(image, size)));
        }
        return answer;
    }

    byte[] bytes(String fileId) {
        return fileId == null ? null : contents.get(fileId);
    }

    Map<String, Object> record(String fileId) {
        return store.get(SERV, fileId);
    }

    void delete(String fileId) {
        contents.remove(fileId);
        store.delete(SERV, fileId);
    }

    /** The image scaled to fit a size x size box (never enlarged), as JPEG, or PNG when it has alpha. */
    static byte[] scaled(BufferedImage src, int size) {
        double f = Math.min(1.0, size / (double) Math.max(src.getWidth(), src.getHeight()));
        int w = Math.max(1, (int) Math.round(src.getWidth() * f));
        int h = Math.max(1, (int) Math.round(src.getHeight() * f));
        boolean alpha = src.getColorModel().hasAlpha();
        BufferedImage out = new BufferedImage(w, h, alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(src, 0, 0, w, h, null);
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            ImageIO.write(out, alpha ? "png" : "jpg", bytes);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    static BufferedImage image(byte[] data) {
        try {
            return ImageIO.read(new ByteArrayInputStream(data));
        } catch (Exception e) {
            return null;
        }
    }

    private static String contentType(Requests.FilePart part) {
        if (part.contentType != null && !part.contentType.isEmpty()) {
            return part.contentType;
        }
        String guessed = java.net.URLConnection.guessContentTypeFromName(part.fileName);
        return guessed == null ? "application/octet-stream" : guessed;
    }
}
