/*
 * Reads and writes the files of the note and calendar editors through the paths that ConstantUtil
 * builds. Pictures are read from the editor folder first, and a server picture is downloaded and
 * saved there under the name that later reads look for. Content beans go to a JSON file per
 * editor. Deleting is done per resource, per JSON file or for a whole editor. I/O errors are
 * printed and then swallowed, so callers see null or nothing happen instead of an exception.
 */
package com.melmeza.function.note.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.http.HttpPostProgressHandler;
import com.melmeza.base.http.ShortConnection;
import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.imageloader.ImageLoaderService;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.function.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Files of the note and calendar editors (see ConstantUtil for the layout): the content bean as
 * JSON per editor, and the pictures and voices of an editor in its folder, named by their index
 * (a local index, or the file id of a server URL).
 */
public class EditorFileUtils {

    /** Name of a resource: the last path segment of a URL or path, without its query. */
    public static String getFileName(String index) {
        // Every local file of an editor is named with this result, so saving, loading and deleting
        // all find the same file for a server URL or for a local index.
        return FileUtils.getRemoteFileId(index);
    }

    public static boolean isServerFile(String index) {
        return FileUtils.isServerFile(index);
    }

    /**
     * The picture at path, decoded at a size no wider than the editor needs; null when the file is
     * missing or not a picture.
     */
    public static Bitmap compressBitmap(Context context, String path) {
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first decode only fills in outWidth and outHeight, so the file is read for its size
        // without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int maxWidth = EditorUtils.getEditorWidth(context);
        int sample = 1;
        // Doubles the sample while halving again would still stay at least as wide as the editor;
        // outWidth 4000 with maxWidth 1000 gives 2, then 4 (4000 / 8 = 500 < 1000 stops), which
        // decodes at 1000 px wide. A maxWidth of 0 or less keeps the full size.
        while (maxWidth > 0 && options.outWidth / (sample * 2) >= maxWidth) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    /** The picture of an editor folder; null when it is missing or not a picture. */
    public static Bitmap getBitmapFromLocal(String type, String editorId, String picIndex) {
        String path = ConstantUtil.getFilePath(type, editorId, getFileName(picIndex));
        if (!new File(path).isFile()) {
            return null;
        }
        return BitmapFactory.decodeFile(path);
    }

    /**
     * The picture of an editor: the local copy, else (for a server URL) loaded from the server
     * and kept in the editor folder. Blocks while loading, so it runs off the main thread; null
     * when neither works.
     */
    public static Bitmap getBitmap(String type, String editorId, String picIndex) {
        Bitmap bitmap = getBitmapFromLocal(type, editorId, picIndex);
        // A local index that has no local file returns null here, because only server indexes can
        // be downloaded.
        if (bitmap != null || !isServerFile(picIndex)) {
            return bitmap;
        }
        bitmap = ImageLoaderService.getInstance().loadImageSync(FileUtils.getRemoteFileUrl(picIndex),
                ImagebaseUtils.getDefaultOptions(), ImageLoaderParam.getDefaultImageParam());
        if (bitmap != null) {
            // The picture is saved at the same path that getBitmapFromLocal checks, so the next
            // call for this index reads the local copy and does not download again.
            saveBitmap(bitmap, ConstantUtil.getFilePath(type, editorId, getFileName(picIndex)));
        }
        return bitmap;
    }

    /** Writes the bitmap as a JPEG (PNG when it has transparency); the folder is created. */
    public static void saveBitmap(Bitmap bitmap, String path) {
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                // PNG keeps the transparency that JPEG would lose; the quality value has no effect
                // on PNG.
                if (bitmap.hasAlpha()) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                } else {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                }
            } finally {
                // The stream is closed in finally, so the file handle is released even when
                // compress throws.
                out.close();
            }
        } catch (IOException e) {
            // Write errors are only printed, so the caller cannot tell a failed save from a
            // successful one.
            e.printStackTrace();
        }
    }

    /**
     * Downloads a voice of a note (a server URL or file id) into file; the handler gets the
     * download's outcome.
     */
    public static void getVoiceFile(File file, String voiceIndex, HttpPostProgressHandler handler) {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        // The folder has to exist before the download opens file for writing.
        ShortConnection.download(FileUtils.getRemoteFileUrl(voiceIndex), file, handler);
    }

    /** The content bean saved for an editor, null when there is none. */
    public static Bean readBean(String type, String editorId) {
        File file = new File(ConstantUtil.getJsonPath(type, editorId));
        if (!file.isFile()) {
            return null;
        }
        try {
            // An unreadable file gives null, just as a missing file does.
            return JsonUtils.toBean(FileUtils.readFile(file));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Saves an editor's content bean as JSON, replacing the earlier one. */
    public static void writeBean(String type, String editorId, Bean bean) {
        File file = new File(ConstantUtil.getJsonPath(type, editorId));
        File parent = file.getParentFile();
        if (!parent.exists()) {
            parent.mkdirs();
        }
        try {
            // FileOutputStream truncates the old file, so the JSON written here replaces the
            // previous content completely.
            OutputStream out = new FileOutputStream(file);
            try {
                out.write(JsonUtils.toJson(bean).getBytes(StandardCharsets.UTF_8));
            } finally {
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void deleteJsonFile(String type, String editorId) {
        FileUtils.delFile(new File(ConstantUtil.getJsonPath(type, editorId)));
    }

    /** Deletes the files of the given (removed) pictures and voices from the editor folder. */
    public static void deleteResFile(String type, String editorId, List<RichPlaceHolder.RichTextModel> resList) {
        if (resList == null) {
            return;
        }
        for (RichPlaceHolder.RichTextModel model : resList) {
            // Models without an index have no file in the folder and are skipped.
            if (model.index != null) {
                FileUtils.delFile(new File(ConstantUtil.getFilePath(type, editorId, getFileName(model.index))));
            }
        }
    }

    /** Deletes everything an editor saved: its folder and its content JSON. */
    public static void deleteEditorFile(String type, String editorId) {
        try {
            // A failure to delete the folder is caught here, so the content JSON below is still
            // deleted.
            FileUtils.del(ConstantUtil.getFileParentPath(type, editorId));
        } catch (IOException e) {
            e.printStackTrace();
        }
        deleteJsonFile(type, editorId);
    }

    /** Renames a file inside a folder (e.g. a local picture to its server file id). */
    public static void renameFile(String parentPath, String oldName, String newName) {
        File from = new File(parentPath, oldName);
        if (from.exists()) {
            // The result of renameTo is not checked, so a failed rename leaves the old name in
            // place without any error; a missing source does nothing.
            from.renameTo(new File(parentPath, newName));
        }
    }
}
