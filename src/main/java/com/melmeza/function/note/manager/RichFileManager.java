/*
 * Static helpers over rich-text model lists. getAllImageIndex keeps the indexes of image items
 * from one list that do not appear in a second list, and getAllImagePath maps such indexes to
 * paths, leaving server files untouched and resolving local names through ConstantUtil.
 */
package com.melmeza.function.note.manager;

import com.melmeza.function.note.util.ConstantUtil;
import com.melmeza.function.note.util.EditorFileUtils;
import com.melmeza.function.note.util.RichPlaceHolder;
import com.melmeza.function.note.util.RichPlaceHolder.RichTextModel;

import java.util.ArrayList;
import java.util.List;

public class RichFileManager {

    /**
     * 获取添加后未被删除的图片的index
     */
    public static ArrayList getAllImageIndex(List<RichTextModel> related, List<RichTextModel> results) {
    	// Example: related holds images with indexes a and b, and results holds an entry with
    	// index b, so the result is [a]; entries in results are matched by index only, whatever
    	// their type.
    	ArrayList<String> images = new ArrayList();
        for (RichTextModel bean : related) {
            if (bean.type.equals(RichPlaceHolder.RichTextType.img)) {
                Boolean hasBeen = false;
                for (RichTextModel deletedPic : results) {
                    if (deletedPic.index.equals(bean.index)) {
                        hasBeen = true;
                    }
                }
                if (!hasBeen) {
                    images.add(bean.index);
                }
            }
        }
        return images;
    }

    /**
     * 获取全部笔记的图片和音频地址，服务端文件保留原地址
     *
     * @param mCurrentlyImage
     * @return
     */
    public static ArrayList<String> getAllImagePath(String serv_id, String noteId, ArrayList<String> mCurrentlyImage) {
        ArrayList<String> path = new ArrayList<>();
        for (String picIndex : mCurrentlyImage) {
            // Server files keep their original address, and local names become absolute paths
            // built from serv_id and noteId.
            if (EditorFileUtils.isServerFile(picIndex)) {
                path.add(picIndex);
            } else {
                path.add(ConstantUtil.getFilePath(serv_id, noteId, picIndex));
            }
        }
        return path;
    }
}
