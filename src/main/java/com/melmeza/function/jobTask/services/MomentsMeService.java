/*
 * Stores a user's moments list in ShareDao and reads it back. save clears the table, formats each
 * incoming bean with TaskFeedDao.formatBean, then batch-saves the whole list, so every call
 * replaces all earlier rows.
 */
package com.melmeza.function.jobTask.services;

import com.melmeza.base.bean.Bean;
import com.melmeza.function.dao.ShareDao;
import com.melmeza.function.dao.TaskFeedDao;

import java.util.ArrayList;
import java.util.List;

public class MomentsMeService {

    private ShareDao shareDao;

    public MomentsMeService() {
        shareDao = new ShareDao();
    }

    public void save(List<Bean> list) {
        ArrayList<Bean> beans = new ArrayList<>();
        // The clear happens before formatting, so an empty list leaves the table empty.
        shareDao.clear();
        for (Bean bean : list) {
            beans.add(TaskFeedDao.formatBean(bean));
        }
        shareDao.batchSave(beans);
    }

    public List<Bean> getDate() {
        return shareDao.finds(null);
    }
}
