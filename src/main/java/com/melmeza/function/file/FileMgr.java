/*
 * Keeps the local file-cache table, made of LocalFileBean rows that each link a server file id, an
 * owning kind (SERV_ID) and a data id to a path on disk. It also removes cached files once no row
 * uses them. All methods are static and share a single FileCacheDao. Saves build a LocalFileBean
 * and store it, lookups pass a partly filled LocalFileBean as the query criteria, and deletion
 * removes rows first and then decides whether the file on disk can go.
 */
package com.melmeza.function.file;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.Lang;
import com.melmeza.base.bean.SqlBean;
import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.imageloader.ImageLoaderService;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.function.dao.FileCacheDao;
import com.melmeza.function.file_cache.LocalFileBean;

import java.io.File;
import java.util.List;

/**
 * 缓存文件管理类
 */
public class FileMgr {
    private static FileCacheDao dao = new FileCacheDao();

    /**
     * 保存一条LocalFileBean
     * @param file
     * @return
     */
    public static LocalFileBean save(LocalFileBean file) {
        dao.save(file);
        return file;
    }

    /**
     * 保存临时文件，指定ID
     * @param fileId
     * @param id
     * @param dataId
     * @return
     */
    public static LocalFileBean save(String fileId, String id, String dataId) {
        LocalFileBean file = new LocalFileBean();
        file.put(LocalFileBean.ID, id);
        file.put(LocalFileBean.SERVER_FILEID, fileId);
        file.put(LocalFileBean.SERV_ID, LocalFileBean.MESSAGE);
        file.put(LocalFileBean.DATA_ID, dataId);

        // Size and path come from the image loader's cache file for this file id's image URL with
        // the chat image parameters, so the image must already be cached. SERV_ID is always
        // MESSAGE here.
        File cacheFile = ImageLoaderService.getInstance().findInCache(ImagebaseUtils.getImageUrl(fileId), ImageLoaderParam.getChatImageParam(dataId));
        file.put(LocalFileBean.FILE_SIZE, cacheFile.length());
        file.put(LocalFileBean.PATH, cacheFile.getPath());
        dao.save(file);
        return file;
    }

    /**
     * 临时文件存到数据库上
     * @param id 未使用，ID由UUID生成
     * @param FileId FileId
     * @param servId 目前是指类型，如：聊天使用MESSAGE
     * @param dataId  消息的ID
     * @param fileSize 文件大小
     * @param path     文件路径
     * @return
     */
    public static LocalFileBean save(String id, String FileId, String servId, String dataId, String fileSize, String path) {
        LocalFileBean file = new LocalFileBean();
        file.put(LocalFileBean.ID, Lang.getUUID());
        file.put(LocalFileBean.SERVER_FILEID, FileId);
        file.put(LocalFileBean.SERV_ID, servId);
        file.put(LocalFileBean.DATA_ID, dataId);
        file.put(LocalFileBean.FILE_SIZE, fileSize);
        file.put(LocalFileBean.PATH, path);
        dao.save(file);
        return file;
    }

    /**
     * 查找指定dataId和路径的缓存记录，不存在时返回null
     * @return
     */
    public static LocalFileBean findByDataIdAndPath(String dataId,String path){
        // Only PATH and DATA_ID are set, so these two fields form the query; when several rows
        // match, the first is returned.
        LocalFileBean file = new LocalFileBean();
        file.set(LocalFileBean.PATH,path);//path
        file.set(LocalFileBean.DATA_ID,dataId);
        List<Bean> list = finds(file);
        if(list.size() > 0){
            return new LocalFileBean(list.get(0));
        }
        return null;
    }

    /**
     * 查看缓存,是否存在指定文件
     * @param servId
     * @param dataId
     * @param fileId
     * @return
     */
    public static LocalFileBean find(String servId, String dataId, String fileId) {
        return dao.findDataInCache(servId, dataId, fileId);
    }

    public static LocalFileBean localHasFile(String fileid) {
        LocalFileBean ll = new LocalFileBean();
        ll.put(LocalFileBean.SERVER_FILEID,ImagebaseUtils.getImageId(fileid));
        LocalFileBean fileBean = find(ll);
        boolean is = false;
        // A record counts only when its PATH names a regular file longer than zero bytes; a
        // missing or empty file gives null even though the row exists.
        if (!fileBean.isEmpty()) {
            File file = new File(fileBean.getPATH());
            if (file.isFile() && file.length() > 0) {
                is = true;
            }
        }
        if (is) {
            return fileBean;
        } else {
            return null;
        }
    }

    /**
     * 按条件查询一条缓存记录
     * @return
     */
    public static LocalFileBean find(LocalFileBean file){
        return dao.findCache(file);
    }

    /**
     * 按条件查询缓存记录列表
     * @return
     */
    private static List<Bean> finds(LocalFileBean file){
        return dao.findCacheList(file);
    }

    /**
     * 删除消息附带的文件缓存记录
     * @param servId
     * @param dataId
     */
    public static void delete(String servId,String dataId){
        // Finds every row for this servId and dataId and deletes each one through the private
        // delete, which does the shared-path check per row.
        LocalFileBean file = new LocalFileBean();
        file.set(LocalFileBean.SERV_ID,servId);
        file.set(LocalFileBean.DATA_ID,dataId);
        List<Bean> fileBeanList = finds(file);
        if(fileBeanList.size() > 0) {
            for (Bean f : fileBeanList) {
                delete(new LocalFileBean(f));
            }
        }
    }

    /**
     * 删除消息附带的文件缓存记录
     * @param row
     */
    private static void delete(LocalFileBean row) {
        // The row is removed before counting, so the count covers only other rows with the same
        // PATH. For example, two rows sharing one path give a count of 1 after the first delete,
        // so the file is kept, and 0 after the second, when the file is removed.
        dao.delete(row.getID());
        String path = row.getStr("PATH");//path
        SqlBean sqlBean1 = new SqlBean();
        sqlBean1.and("PATH", path);
        int count = dao.count(sqlBean1);
        if (count == 0) {
            ImagebaseUtils.deleteTempImage(path);//删除上传文件临时文件
        }
    }
}
