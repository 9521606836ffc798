/*
 * Static file helpers for attachments. Suffixes and file ids come from the last path segment of a
 * name, path or URL, with the query removed. getRemoteFileUrl and getRemoteFileUrl2 convert
 * between download URLs and stored URLs that carry the host placeholder, and getRemoteFileUrl
 * reverses what getRemoteFileUrl2 produces. Local paths are built under StorageHelper's files
 * folder, and copying, deleting and reading wrap java.io and Apache Commons IO.
 */
package com.melmeza.function.utils;

import android.webkit.MimeTypeMap;

import com.melmeza.base.helper.StorageHelper;
import com.melmeza.base.services.ServiceContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * File helpers for attachments: suffix and type checks, server file id / URL conversion, local
 * paths of downloaded files, copy, delete and read.
 * <p>
 * A server file is reached at {@code getHttpServer() + "file/" + fileId}. Stored content (notes,
 * calendars) keeps the server part as the placeholder {@link #HOST_VAR}, so a saved URL survives a
 * change of server address.
 */
public class FileUtils {

    /** Stands for ServiceContext.getHttpServer() in stored content. */
    private static final String HOST_VAR = "@CURRENT_HOST@";

    /**
     * Path between the server address and a file id in a download URL.
     */
    private static final String FILE_URL_PATH = "file/";

    /**
     * The suffix lists are lower case because typeOf lower-cases every name before comparing.
     */
    private static final List<String> IMAGE_SUFFIXES = Arrays.asList("png", "jpg", "jpeg", "bmp", "gif", "webp");
    private static final List<String> DOC_SUFFIXES = Arrays.asList("doc", "docx", "xls", "xlsx", "ppt", "pptx", "pdf", "txt", "wps");
    private static final List<String> VIDEO_SUFFIXES = Arrays.asList("mp4", "3gp", "avi", "flv", "swf", "rmvb", "wmv", "mkv", "mov");

    /**
     * Suffix of a file name, path or URL without the dot, as written ("Report.PDF" gives "PDF");
     * "" when the last path segment has no dot.
     */
    public static String getFileSuffix(String name) {
        if (name == null) {
            return "";
        }
        // Only the last segment is searched for a dot, so "dir.v2/readme" gives "" and "x.pdf?v=1"
        // gives "pdf".
        String last = getRemoteFileId(name);
        int dot = last.lastIndexOf('.');
        return dot < 0 ? "" : last.substring(dot + 1);
    }

    /**
     * Suffix with its dot (".pdf"), "" when the name has none.
     */
    public static String getSuffixByName(String name) {
        String suffix = getFileSuffix(name);
        return suffix.length() == 0 ? "" : "." + suffix;
    }

    /**
     * Lower-case suffix of a name; a bare suffix ("jpg") is taken as it is.
     */
    private static String typeOf(String nameOrSuffix) {
        if (nameOrSuffix == null) {
            return "";
        }
        String suffix = getFileSuffix(nameOrSuffix);
        // A name with no dot is taken as a suffix itself: "JPG" becomes "jpg" and matches, while
        // "readme" becomes "readme" and matches no list.
        if (suffix.length() == 0) {
            suffix = nameOrSuffix;
        }
        return suffix.toLowerCase(Locale.ENGLISH);
    }

    public static boolean isImage(String nameOrSuffix) {
        return IMAGE_SUFFIXES.contains(typeOf(nameOrSuffix));
    }

    /** Office documents and text, which the server can show online (docview). */
    public static boolean isDoc(String nameOrSuffix) {
        return DOC_SUFFIXES.contains(typeOf(nameOrSuffix));
    }

    public static boolean isTxt(String nameOrSuffix) {
        return "txt".equals(typeOf(nameOrSuffix));
    }

    public static boolean isVideo(String nameOrSuffix) {
        return VIDEO_SUFFIXES.contains(typeOf(nameOrSuffix));
    }

    /**
     * MIME type of a file by its suffix, "" when unknown.
     */
    public static String getMIMEType(File file) {
        // The suffix is lower-cased first, since MimeTypeMap looks extensions up in lower case.
        String suffix = getFileSuffix(file.getName()).toLowerCase(Locale.ENGLISH);
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(suffix);
        return type == null ? "" : type;
    }

    /**
     * A URL of the server (or of another host) or a stored URL with the host placeholder; local
     * paths and bare names are not server files.
     */
    public static boolean isServerFile(String url) {
        // A URL of any host counts, not only this server's.
        return url != null && (url.startsWith("http://") || url.startsWith("https://") || url.startsWith(HOST_VAR));
    }

    /** An absolute path or a file: URI. */
    public static boolean isLocalFile(String path) {
        return path != null && (path.startsWith("/") || path.startsWith("file:"));
    }

    /**
     * Puts the current server address in place of the host placeholder.
     */
    public static String transHttpUrl(String url) {
        if (url == null) {
            return null;
        }
        // Every occurrence of the placeholder is replaced, not just a leading one.
        return url.replace(HOST_VAR, ServiceContext.getHttpServer());
    }

    /**
     * Download URL of a server file: a file id becomes {@code <server>file/<id>}, a stored URL gets
     * the current server address, an http(s) URL stays as it is.
     */
    public static String getRemoteFileUrl(String fileIdOrUrl) {
        if (fileIdOrUrl == null || fileIdOrUrl.length() == 0) {
            return fileIdOrUrl;
        }
        if (fileIdOrUrl.startsWith(HOST_VAR)) {
            return transHttpUrl(fileIdOrUrl);
        }
        if (fileIdOrUrl.startsWith("http://") || fileIdOrUrl.startsWith("https://")) {
            return fileIdOrUrl;
        }
        // Anything that is neither a placeholder URL nor an http(s) URL is taken as a file id, so
        // a local path given here also gets the server prefix.
        return ServiceContext.getHttpServer() + FILE_URL_PATH + fileIdOrUrl;
    }

    /**
     * URL of a server file as stored in content: the server address replaced by the placeholder.
     * A file id becomes {@code @CURRENT_HOST@file/<id>}; a URL of another host stays as it is.
     * getRemoteFileUrl turns the result back into the download URL.
     */
    public static String getRemoteFileUrl2(String fileIdOrUrl) {
        if (fileIdOrUrl == null || fileIdOrUrl.length() == 0 || fileIdOrUrl.startsWith(HOST_VAR)) {
            return fileIdOrUrl;
        }
        String server = ServiceContext.getHttpServer();
        if (server.length() > 0 && fileIdOrUrl.startsWith(server)) {
            return HOST_VAR + fileIdOrUrl.substring(server.length());
        }
        if (fileIdOrUrl.startsWith("http://") || fileIdOrUrl.startsWith("https://")) {
            return fileIdOrUrl;
        }
        return HOST_VAR + FILE_URL_PATH + fileIdOrUrl;
    }

    /**
     * File id of a server file URL: its last path segment without the query; a bare id is returned
     * as it is.
     */
    public static String getRemoteFileId(String url) {
        if (url == null) {
            return "";
        }
        String id = url;
        int query = id.indexOf('?');
        if (query >= 0) {
            id = id.substring(0, query);
        }
        return id.substring(id.lastIndexOf('/') + 1);
    }

    /** Temporary download folder (created). */
    public static String getFileTempTUrl() {
        // The folder is created on every call when it is missing, so callers can write into it at
        // once.
        File dir = new File(StorageHelper.getInstance().getFilePath(), "temp");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    /**
     * Local name of a downloaded server file: the file id (without its own suffix) with the suffix
     * of the file name, e.g. ("a1b2", "报告.pdf") gives "a1b2.pdf". "" when the file name has no
     * suffix.
     */
    public static String getLocalFileName(String fileId, String fileName) {
        String suffix = getFileSuffix(fileName);
        if (suffix.length() == 0) {
            return "";
        }
        String id = getRemoteFileId(fileId);
        int dot = id.lastIndexOf('.');
        // dot > 0 keeps a leading dot, so ".a1b2" is not cut down to an empty id.
        if (dot > 0) {
            id = id.substring(0, dot);
        }
        return id + "." + suffix;
    }

    /** Path of a local file name in the files folder. */
    public static String getLocalFilePathFromFileId(String localFileName) {
        return StorageHelper.getInstance().getFilePath().getAbsolutePath() + "/" + localFileName;
    }

    /**
     * Path of a chat file: the files folder, a folder per conversation (made when missing, as the
     * storage folders are), then the file id.
     */
    public static String getLocalFilePathFromFileId(String remoteUrl, String conversationId) {
        File folder = new File(StorageHelper.getInstance().getFilePath(), conversationId);
        // mkdirs does nothing when the folder already exists, so calling this again for a
        // conversation is harmless.
        folder.mkdirs();
        return folder.getAbsolutePath() + "/" + getRemoteFileId(remoteUrl);
    }

    /** A local path as a file: URI (image loader form); URIs are returned as they are. */
    public static String formatLocalPath(String path) {
        if (path == null || path.contains("://")) {
            return path;
        }
        return "file://" + path;
    }

    /** The path of a file: URI; anything else is returned as it is. */
    public static String formatPath(String uri) {
        if (uri != null && uri.startsWith("file://")) {
            return uri.substring("file://".length());
        }
        return uri;
    }

    /**
     * File name (without suffix) sent by a web page download in its Content-Disposition header,
     * e.g. {@code attachment; filename="报告.pdf"} gives "报告"; "" when there is none.
     */
    public static String getWebviewDownloadFileNameByCD(String contentDisposition) {
        if (contentDisposition == null) {
            return "";
        }
        String name = "";
        for (String part : contentDisposition.split(";")) {
            String p = part.trim();
            String lower = p.toLowerCase(Locale.ENGLISH);
            // The filename* form (charset''value) wins over filename: it ends the loop, while a
            // plain filename can still be replaced by a later part; "filename*=UTF-8''report.pdf"
            // gives "report".
            if (lower.startsWith("filename*=")) {
                String value = p.substring("filename*=".length()).trim();
                int quote = value.indexOf("''");
                if (quote >= 0) {
                    value = value.substring(quote + 2);
                }
                name = decode(unquote(value));
                break;
            } else if (lower.startsWith("filename=")) {
                name = decode(unquote(p.substring("filename=".length()).trim()));
            }
        }
        // dot > 0 keeps a name that starts with a dot, such as ".profile", whole.
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    private static String unquote(String value) {
        // Quotes are removed only when both ends have one; a single stray quote stays in the name.
        if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
            return value.substring(1, value.length() - 1);
        }
        return value;
    }

    private static String decode(String value) {
        try {
            // URLDecoder also turns '+' into a space; a malformed % escape throws, and then the
            // raw text is returned.
            return URLDecoder.decode(value, "UTF-8");
        } catch (Exception e) {
            return value;
        }
    }

    /** Copies a file; the target's folder is created. */
    public static void copyFile(File from, File to) throws IOException {
        File parent = to.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        // The nested finally blocks close the output and then the input even when a read or write
        // fails; an existing target is overwritten.
        InputStream in = new FileInputStream(from);
        try {
            OutputStream out = new FileOutputStream(to);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /** Deletes a file, or a folder with everything in it. */
    public static void del(String path) throws IOException {
        File file = new File(path);
        if (file.exists()) {
            // forceDelete deletes a folder with all its contents and throws IOException when
            // something cannot be deleted.
            org.apache.commons.io.FileUtils.forceDelete(file);
        }
    }

    /** Deletes a file if it exists. */
    public static void delFile(File file) {
        if (file != null && file.exists()) {
            // The result of delete is ignored, so a file that cannot be deleted stays without any
            // sign.
            file.delete();
        }
    }

    /** Text of a UTF-8 file. */
    public static String readFile(File file) throws IOException {
        return org.apache.commons.io.FileUtils.readFileToString(file, StandardCharsets.UTF_8);
    }
}
