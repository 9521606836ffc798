/*
 * Manages local tags and their links to favorites. A tag's CLIENT_ID is the MD5 of its name, so
 * one name always maps to one tag ID. A link's ID is the favorite's CLIENT_ID followed by that tag
 * ID. The feak variants record pending local edits: a link with TAG_ACTION "1" or a soft delete.
 * addTags and delTags change the tables directly and are the ones FavoritesManager uses when
 * applying server data. Tags left without links are removed by delTags (on the last link) and by
 * clearTag.
 */
package com.melmeza.function.favorite.manager;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.utils.DigestUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.function.favorite.dao.FavoritesTagDao;
import com.melmeza.function.favorite.dao.FavoritesTagRelationDao;

import java.util.List;

public class FavoritesTagManager {

    /**
     * Same as addTags except the link gets TAG_ACTION "1", which getPendingAction in
     * FavoritesManager reports as a tag change still to be sent.
     */
    public static void feakaddTags(String CLIENT_ID, String owner, String name) {
        FavoritesTagDao dao = new FavoritesTagDao();
        FavoritesTagRelationDao tagRelationDao = new FavoritesTagRelationDao();
        Bean bean1 = new Bean();
        String clientId = DigestUtils.md5(name);
        if (StringUtils.isNotEmpty(clientId)) {
            bean1.set("CLIENT_ID", clientId);
            bean1.set("NAME", name);
            bean1.set("OWNER", owner);
            dao.save(bean1);
        }
        // The tag ID is read back by name, so the link uses whatever ID the stored tag row has.
        String FAVORITES_TAG_ID = dao.findByName(name).getStr("CLIENT_ID");
        Bean bean2 = new Bean();
        bean2.set("ID", CLIENT_ID + FAVORITES_TAG_ID);
        bean2.set("FAVORITES_ID", CLIENT_ID);
        bean2.set("FAVORITES_TAG_ID", FAVORITES_TAG_ID);
        bean2.set("TAG_ACTION", "1");
        tagRelationDao.save(bean2);
    }

    public static void addTags(String CLIENT_ID, String owner, String name) {
        FavoritesTagDao dao = new FavoritesTagDao();
        FavoritesTagRelationDao tagRelationDao = new FavoritesTagRelationDao();
        Bean bean1 = new Bean();
        String clientId = DigestUtils.md5(name);
        if (StringUtils.isNotEmpty(clientId)) {
            bean1.set("CLIENT_ID", clientId);
            bean1.set("NAME", name);
            bean1.set("OWNER", owner);
            dao.save(bean1);
        }
        String FAVORITES_TAG_ID = dao.findByName(name).getStr("CLIENT_ID");
        Bean bean2 = new Bean();
        bean2.set("ID", CLIENT_ID + FAVORITES_TAG_ID);
        bean2.set("FAVORITES_ID", CLIENT_ID);
        bean2.set("FAVORITES_TAG_ID", FAVORITES_TAG_ID);
        bean2.set("TAG_ACTION", "");
        tagRelationDao.save(bean2);
    }

    /**
     * A link with TAG_ACTION "1" was only added locally, so it is deleted outright; any other link
     * is soft-deleted with feakDelete.
     */
    public static void feakDelTags(String CLIENT_ID, String tag) {
        FavoritesTagDao tagDao = new FavoritesTagDao();
        FavoritesTagRelationDao relationDao = new FavoritesTagRelationDao();
        String favoriteTagId = tagDao.findByName(tag).getStr("CLIENT_ID");
        String tagAction = relationDao.findRelByFavIdAndFavTagId(favoriteTagId, CLIENT_ID).getStr("TAG_ACTION");
        if (StringUtils.isNotEmpty(tagAction) && tagAction.equals("1")) {
            delTags(CLIENT_ID, tag);
        } else {
            relationDao.feakDelete(favoriteTagId, CLIENT_ID);
        }
    }

    /**
     * The tag row itself is deleted when exactly one link points at it, then this favorite's link
     * is removed. For example, a tag used only by this favorite loses both its tag row and its
     * link.
     */
    public static void delTags(String CLIENT_ID, String tag) {

        FavoritesTagDao tagDao = new FavoritesTagDao();
        FavoritesTagRelationDao relationDao = new FavoritesTagRelationDao();
        String favoriteTagId = tagDao.findByName(tag).getStr("CLIENT_ID");
        List<Bean> list = relationDao.findRelationByFavoriteTagId(favoriteTagId);
        if (list.size() == 1) //如起只有一个收藏，直接把标签删除
            tagDao.delete(favoriteTagId);
        relationDao.deleteByFavoriteTagId(favoriteTagId, CLIENT_ID);
    }

    /**
     * Drops every link of one favorite, then clearTag sweeps out any tag left with no links.
     */
    public static void deltag(String client_id) {
        FavoritesTagRelationDao tagRelationDao = new FavoritesTagRelationDao();
        List<Bean> list = tagRelationDao.findRelationByFavoriteId(client_id);
        for (Bean bean : list) {
            tagRelationDao.deleteByFavoriteTagId(bean.getStr("FAVORITES_TAG_ID"), bean.getStr("FAVORITES_ID"));
        }
        clearTag();
    }

    /**
     * Checks each stored tag against the relation table and deletes those with zero links, so each
     * call costs one query per tag.
     */
    public static void clearTag() {
        FavoritesTagDao tagDao = new FavoritesTagDao();
        FavoritesTagRelationDao tagRelationDao = new FavoritesTagRelationDao();
        List<Bean> list = tagDao.finds(null);
        for (Bean bean : list) {
            if (tagRelationDao.findByFavoriteTagId(bean.getStr("CLIENT_ID")).size() == 0) //收藏标签关联表中没有关联的id时，删掉标签
                tagDao.delete(bean.getStr("CLIENT_ID"));
        }
    }
}
