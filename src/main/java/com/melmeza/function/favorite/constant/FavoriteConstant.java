/*
 * Holds shared string keys for favorites. The upper-case values TYPE, CONTENT, CLIENT_ID,
 * LAST_MODIFIED and HAS_SYNC match column names that FavoritesDao queries on the favorites table.
 * The lower-case values are field and item-kind keys that other favorite code reads.
 */
package com.melmeza.function.favorite.constant;

public class FavoriteConstant
{
    public final static String CC_COMM_FAVORITES = "CC_COMM_FAVORITES";
    public final static String TYPE = "TYPE";
    public final static String CONTENT = "CONTENT";
    public final static String OWNER = "OWNER";
    public final static String CLIENT_ID = "CLIENT_ID";
    public final static String LAST_MODIFIED = "LAST_MODIFIED";

    public final static String HAS_SYNC = "HAS_SYNC";



    /**
     * These lower-case keys are plain strings, kept apart from the column names above.
     */
    public final static String TEXT = "text";
    public final static String FILE = "file";
    public final static String IMG = "img";
    public final static String LINK = "link";
    public final static String MEDIA = "media";

    public final static String FILE_NAME = "fileName";
    public final static String TITLE = "title";
    public final static String FILE_SIZE = "fileSize";
    public final static String REMOTE_URL = "remoteUrl";
    public final static String FILE_ID = "fileId";
    public final static String LOCAL_PATH = "localPath";
    public final static String AUTHOR = "author";
    public final static String AUTHOR_NAME = "authorName";
    public final static String IS_SHOW = "isshow";
    public final static String FAVBEAN = "favbean";
    public final static String LAST_FAV = "last_fav";

}
