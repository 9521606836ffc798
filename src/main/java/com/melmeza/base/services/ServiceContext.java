/*
 * Holds process-wide connection settings in static fields. The entered server address and the
 * device id are read and written through SharedKeyValueMgr, while the socket server lives only in
 * memory for the session. getHttpServer turns the entered address into a base URL for requests.
 */
package com.melmeza.base.services;

import android.content.Context;

import com.melmeza.base.BuildConfig;
import com.melmeza.base.db.DbOpenHelper;
import com.melmeza.base.db.HxHelper;
import com.melmeza.base.helper.StorageHelper;
import com.melmeza.base.utils.EchatAppUtil;

import java.util.UUID;

/**
 * App-wide service settings: the server address entered on the login screens (kept across
 * starts; there is none until one is entered), the socket server from the login answer, and the
 * device id sent with every request. initBaseInfo(Context) must run first, from
 * Application.onCreate.
 */
public class ServiceContext {

    private static final String KEY_SERVER = "SERVER_ADDRESS";
    private static final String KEY_UUID = "DEVICE_UUID";

    /** Debug build: the login screens show the server address field. */
    public static boolean isDebug = BuildConfig.DEBUG;

    private static String serverAddress = "";
    private static String socketServer = "";
    private static String uuid = null;

    /**
     * Gives the base layer the application context and loads the saved server address and the
     * device id.
     */
    public static void initBaseInfo(Context context) {
        // The context is set first because SharedKeyValueMgr reaches its preferences through
        // EchatAppUtil's app context.
        EchatAppUtil.setContext(context);
        serverAddress = SharedKeyValueMgr.getValue(KEY_SERVER, "");
        // Clearing the field makes getUUID read the stored id again instead of keeping one from
        // before.
        uuid = null;
        getUUID();
    }

    /**
     * Sets and saves the server address as entered, e.g. "192.168.1.5:8080" or
     * "http://host:8080/oa".
     */
    public static void setServer(String address) {
        // A null address is stored as "", which getHttpServer treats as no server.
        serverAddress = address == null ? "" : address.trim();
        SharedKeyValueMgr.saveValue(KEY_SERVER, serverAddress);
    }

    /** The server address as entered. */
    public static String getServerAddress() {
        return serverAddress;
    }

    /**
     * Base URL of the server's services, e.g. "http://192.168.1.5:8080/"; "" while no address is
     * set.
     */
    public static String getHttpServer() {
        if (serverAddress.length() == 0) {
            return "";
        }
        String url = serverAddress;
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "http://" + url;
        }
        return url.endsWith("/") ? url : url + "/";
    }

    public static String getSocketServer() {
        return socketServer;
    }

    public static void setSocketServer(String server) {
        socketServer = server;
    }

    /** Id of this installation, made once and kept. */
    public static synchronized String getUUID() {
        // Synchronized so that two first callers cannot each create and save a different random
        // id.
        if (uuid == null) {
            uuid = SharedKeyValueMgr.getValue(KEY_UUID, "");
            if (uuid.length() == 0) {
                uuid = UUID.randomUUID().toString();
                SharedKeyValueMgr.saveValue(KEY_UUID, uuid);
            }
        }
        return uuid;
    }

    /**
     * Remote wipe ordered by the server: deletes the local database, settings and stored files,
     * drops the login token and sends the app back to the login screen with a notice.
     */
    public static void remoteDestroy() {
        // The database and files are deleted before the token is dropped and the app navigates, so
        // the login screen opens on storage that is already emptied.
        DbOpenHelper.deleteDatabase();
        StorageHelper.deleteContents(StorageHelper.getInstance().getBasePath());
        HxHelper.getInstance().getModel().saveToken(null);
        EchatAppUtil.gotoMain(null, true, "本设备上的数据已被远程销毁，请重新登录", null, true);
    }
}
