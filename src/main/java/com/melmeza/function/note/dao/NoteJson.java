/*
 * Defines the keys of the note content JSON and static accessors for it. A content bean holds a
 * noteId and a parags list, and each paragraph carries a type, an index (a file name or server
 * path) and either text or a nested content bean. getFileBeanList walks the paragraphs and turns
 * each pic, map or voice entry into a FileBean, marking server files by SERV_FILE_ID and local
 * files by FILE_PATH. saveFileBeanListToContentBean takes such beans back with SERV_FILE_ID filled
 * in. It rewrites matching paragraph indexes to the server URL, renames the local files, updates
 * the local file records and returns the possibly updated cover.
 */
package com.melmeza.function.note.dao;

import android.app.Activity;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.FileBean;
import com.melmeza.base.bean.Lang;
import com.melmeza.function.file.FileMgr;
import com.melmeza.function.file_cache.LocalFileBean;
import com.melmeza.function.note.util.ConstantUtil;
import com.melmeza.function.note.util.EditorFileUtils;
import com.melmeza.function.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 笔记内容 json 的字段与读写方法
 */
public class NoteJson {

    /**
     * 当前段落的类型,有 text、pic、voice、map 四种类型
     */
    public static final String TYPE = "type";
    /**
     * 文字笔记内容的字段名
     */
    public static final String TITLE = "title";
    /**
     * 笔记内容的段落List
     */
    public static final String PARAGS = "parags";
    /**
     * 当前段落的类型是图片、音频、地图的path
     */
    private static final String INDEX = "index";
    /**
     * 地图、图片的名字
     */
    public static final String NAME = "name";
    /**
     * 当前段落实体的json
     */
    private static final String CONTENT = "content";

    /**
     * Paragraph type values; only pic, map and voice are file-backed in getFileBeanList, so text
     * paragraphs never produce file entries.
     */
    public static final String TYPE_TEXT = "text";
    public static final String TYPE_PIC = "pic";
    public static final String TYPE_VOICE = "voice";
    public static final String TYPE_MAP = "map";

    /**
     * 笔记ID
     */
    private static final String NOTE_ID = "noteId";

    //地图的地址
    public static final String ADDRESS = "address";
    //地图的纬度
    public static final String LATITUDE = "latitude";
    //地图的经度
    public static final String LONGITUDE = "longitude";
    //语音的时长
    private static final String TIME = "time";


    /**
     * Unchecked cast of whatever list is stored under parags; the callers below treat every
     * element as a Bean.
     */
    public static ArrayList<Object> getParags(Bean editNoteContentBean) {
        return (ArrayList<Object>) editNoteContentBean.getList(PARAGS);
    }

    /**
     * 判断是图片、地图或语音时，必须要用
     *
     * @param bean
     * @return
     */
    public static String getType(Bean bean) {
        return bean.getStr(TYPE);
    }

    public static String getContentText(Bean bean) {
        return bean.getStr(CONTENT);
    }

    public static Bean getContentBean(Bean bean) {
        return bean.getBean(CONTENT);
    }

    /**
     * Before saving, the index is the local file name; after a successful save,
     * saveFileBeanListToContentBean replaces it with the server URL.
     */
    public static String getIndex(Bean bean) {
        return bean.getStr(INDEX);
    }

    /**
     * 更新保存后的图片的路径
     *
     * @param bean
     * @param remoteFileUrl
     */
    private static void setIndex(Bean bean, String remoteFileUrl) {
        bean.set(INDEX, remoteFileUrl);
    }

    public static String getVoiceTime(Bean voiceContent) {
        return voiceContent.getStr(TIME);
    }

    /**
     * 给上传图片音频用
     *
     * @param contentBean
     * @return
     */
    public static List<Bean> getFileBeanList(Bean contentBean, String funName) {
        // The note id read here is used to build absolute local paths for non-server files.
        ArrayList<Object> arrayList = getParags(contentBean);
        String noteId = getNoteId(contentBean);
        List<Bean> fileBeanList = new ArrayList<>();
        for (Object object : arrayList) {
            Bean bean = (Bean) object;
            String type = NoteJson.getType(bean);
            // Switching on a String needs a non-null type; types without a case, such as text, are
            // skipped.
            switch (type) {
                case NoteJson.TYPE_PIC:
                case NoteJson.TYPE_MAP:
                case NoteJson.TYPE_VOICE:
                    FileBean fileBean = new FileBean();
                    String index = NoteJson.getIndex(bean);
                    //当前是服务端返回的路径，直接从FILE_ID下载
                    if (FileUtils.isServerFile(index)) {
                        // A server path gives its file name as both SERV_FILE_ID and FILE_NAME, so
                        // no local path is attached.
                        String fileName = EditorFileUtils.getFileName(index);
                        fileBean.set("SERV_FILE_ID", fileName);
                        fileBean.set("FILE_NAME", fileName);
                    } else {
                        // A local file keeps the raw index as FILE_NAME, so the save step can
                        // match it back to its paragraph; FILE_PATH is the absolute path built
                        // from funName, noteId and that index.
                        fileBean.set("FILE_NAME", index);
                        fileBean.set("FILE_PATH", ConstantUtil.getFilePath(funName, noteId, index));
                    }
                    fileBeanList.add(fileBean);
                    break;
            }
        }
        return fileBeanList;
    }

    private static String getNoteId(Bean contentBean) {
        return contentBean.getStr(NoteJson.NOTE_ID);
    }

    /**
     * 根据上传后的返回图片的fileId，替换content中的图片的路径imageIndex，不然从这里删除拿不到绝对路径
     *
     * @param activity
     * @param list
     * @return 封面的路径
     */
    public static String saveFileBeanListToContentBean(Activity activity, List<Bean> list, Bean contentBean, String notePic, final String type) {

        // The paragraph beans in contentBean are changed in place, so the caller's content bean
        // receives the new indexes.
        ArrayList<Object> arrayList = getParags(contentBean);
        final String noteId = getNoteId(contentBean);

        for (Bean fileBean : list) {
            final String servFileId = fileBean.getStr("SERV_FILE_ID");
            final String srcIndex = fileBean.getStr("FILE_NAME");

            // The server URL is derived from the returned file id and is used both for the
            // paragraph index and for the cover.
            String serverFileUrl = FileUtils.getRemoteFileUrl2(servFileId);

            //如果不为空，说明已经上传过附件;会保存，但是不会更新其他字段.
            final String oldFilePath = ConstantUtil.getFilePath(type, noteId, srcIndex);
            // A non-empty id means this entry has a server file id, so its paragraph is rewritten
            // and its local file renamed to the id.
            if (!servFileId.isEmpty()) {
                for (Object object : arrayList) {
                    Bean bean = (Bean) object;
                    String index = NoteJson.getIndex(bean);
                    // Matching is exact string equality on the index, and the loop does not stop
                    // at the first hit, so every paragraph referencing the same file gets the URL.
                    if (index.equals(srcIndex)) {
                        // The index changes at once on the calling thread, while the rename and
                        // database update are posted to the UI thread and run later, so
                        // contentBean already holds the URL before the file is renamed.
                        setIndex(bean, serverFileUrl);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                //重命名本地文件
                                EditorFileUtils.renameFile(
                                        ConstantUtil.getFileParentPath(type, noteId),
                                        srcIndex,
                                        servFileId);
                                //数据库中更新本地的图片路径
                                String newFilePath = ConstantUtil.getFilePath(type, noteId, servFileId);
                                File file = new File(newFilePath);
                                // The record is looked up by note id and the pre-rename path; an
                                // existing row is updated in place, otherwise a new row with a
                                // fresh UUID and both timestamps is created.
                                LocalFileBean bean = FileMgr.findByDataIdAndPath(noteId, oldFilePath);
                                if (bean == null) {
                                    //实例化实体类，保存到本地数据库。
                                    bean = new LocalFileBean();
                                    bean.put("ID", Lang.getUUID());
                                    bean.put("SERV_ID", type);
                                    bean.put("DATA_ID", noteId);
                                    bean.put("S_ATIME", System.currentTimeMillis());
                                    bean.put("S_MTIME", System.currentTimeMillis());
                                }
                                bean.put("SERVER_FILEID", servFileId);
                                bean.put("PATH", newFilePath);
                                // File.length returns 0 when the renamed file does not exist, so
                                // the recorded size falls back to 0 rather than failing.
                                bean.put("FILE_SIZE", file.length());
                                FileMgr.save(bean);
                            }
                        });

                    }
                }
                //如果是封面，顺便更新一下封面
                if (notePic.equals(srcIndex)) {
                    // Example: if notePic is "a.jpg" and this entry's FILE_NAME is "a.jpg", the
                    // returned cover becomes this file's server URL; notePic must be non-null for
                    // the equals call.
                    notePic = serverFileUrl;
                }
            } else {
                //新增数据库
                //实例化实体类，保存到本地数据库。
                LocalFileBean bean = new LocalFileBean();
                bean.put("ID", Lang.getUUID());
                bean.put("SERV_ID", type);
                bean.put("DATA_ID", noteId);
                bean.put("SERVER_FILEID", "");
                bean.put("S_ATIME", System.currentTimeMillis());
                bean.put("S_MTIME", System.currentTimeMillis());
                bean.put("PATH", oldFilePath);
                bean.put("FILE_SIZE", new File(oldFilePath).length());
                FileMgr.save(bean);
            }
        }
        // Returns the cover unchanged when no entry with a server id matched it.
        return notePic;
    }
}
