/*
 * Builds, stores and looks up attachment records in the local file table through FileDao, keyed by
 * a service id and data id pair; mail attachments use cc_open_mail with the mail id as data id.
 * getFileFromPath makes a record from a path on disk, and getList and delete query by the pair.
 * getUrlFormBean picks a URL to display, and saveFilePath spreads a downloaded path to every
 * record with the same checksum.
 */
package com.melmeza.function.mail.service;

import android.net.Uri;
import android.text.TextUtils;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.Lang;
import com.melmeza.base.bean.SqlBean;
import com.melmeza.base.utils.DateUtils;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.function.dao.FileDao;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MailFileMgr {

	public static Bean getMailFileFromPath(String filePath, String mailId, int fileSort) {
		return getFileFromPath(filePath,mailId, "cc_open_mail", fileSort);
	}

	/**
	 * Each call mints a new FILE_ID, so calling twice for one path gives two records. FILE_SIZE is
	 * 0 when the path does not exist, since File.length returns 0 then.
	 */
	public static Bean getFileFromPath(String filePath, String dataId, String servId,int fileSort) {
		File file = new File(filePath);
		return new Bean()
				.set("FILE_ID", Lang.getUUID())
				.set("FILE_NAME", file.getName())
				.set("DIS_NAME", file.getName())
				.set("CLIENT_SERV_ID", servId)
				.set("CLIENT_DATA_ID", dataId)
				.set("FILE_PATH", file.getAbsolutePath())
				.set("FILE_SIZE", file.length())
				.set("FILE_SORT", fileSort)
				.set("S_MTIME", DateUtils.getCurrentTime(null));
	}

	public static List<Bean> getListForMail(String mailId) {
		return getList("cc_open_mail", mailId);
	}

	public static void deleteFilesFromMail(String mailId) {
		delete("cc_open_mail", mailId);
	}

	public static void batchSave(List<Bean> files) {
		FileDao.newInstance().batchSave(files);
	}

	public static void save(Bean f) {
		FileDao.newInstance().save(f);
	}

	public static List<Bean> getList(String servId, String dataId) {
		SqlBean sqlBean = new SqlBean()
				.and("CLIENT_SERV_ID", servId)
				.and("CLIENT_DATA_ID", dataId)
				.orders(String.format("%s asc, %s desc", "FILE_SORT", "S_MTIME"));
		// The query already orders by FILE_SORT and then newest S_MTIME. Collections.sort is
		// stable, so re-sorting by FILE_SORT keeps that time order among equal sort values.
		List<Bean> list = FileDao.newInstance().finds(sqlBean);
		sortList(list);
		return list;
	}

	public static void delete(String servId, String dataId) {
		SqlBean sqlBean = new SqlBean()
				.and("CLIENT_SERV_ID", servId)
				.and("CLIENT_DATA_ID", dataId);
		FileDao.newInstance().delete(sqlBean);
	}

	public static String getUrlFormBean(Bean fileBean, String size) {
		String url = "";
		if (fileBean != null) {
			String servId = fileBean.getStr("SERV_FILE_ID");
			String path = fileBean.getStr("FILE_PATH");
			File file = new File(path);

			if (isLocal(fileBean)) {//如果本地地址存在展示本地图片
				url = Uri.fromFile(file).toString();
			} else if (!TextUtils.isEmpty(servId)) {//展示服务器图片
				url = ImagebaseUtils.getImageUrl(servId, size);
			} else {//展示服务器图片
				url = ImagebaseUtils.getImageUrl(fileBean.getStr("FILE_ID"), size);
			}
		}
		return url;
	}

	public static void sortList(List<Bean> list){
		Collections.sort(list,new Comparator<Bean>() {
			@Override
			public int compare(Bean o1, Bean o2) {
				return o1.getInt("FILE_SORT") - o2.getInt("FILE_SORT");
			}
		});
	}

	public static boolean isOnline(Bean fileBean) {
		return fileBean.isNotEmpty("SERV_FILE_ID");
	}

	public static boolean isLocal(Bean fileBean) {
		File file = new File(fileBean.getStr("FILE_PATH"));
		return file.exists();
	}

	/**
	 * servId is looked up as the file's primary key. After that record is updated, every record
	 * with the same FILE_CHECKSUM, the first one included, gets the same path, so identical
	 * attachments share one download.
	 */
	public static void saveFilePath(String servId, String filePath){
		Bean file = FileDao.newInstance().find(servId);
		if(file != null){
			Bean updateBean = new Bean()
					.set("FILE_ID", file.getStr("FILE_ID"))
					.set("FILE_PATH", filePath);
			FileDao.newInstance().save(updateBean);

			if(file.isNotEmpty("FILE_CHECKSUM")){
				String checksum = file.getStr("FILE_CHECKSUM");
				List<Bean> sameFiles = FileDao.newInstance().finds(new SqlBean().and("FILE_CHECKSUM", checksum));
				for(Bean f : sameFiles){
					Bean lb = new Bean()
							.set("FILE_ID", f.getStr("FILE_ID"))
							.set("FILE_PATH", filePath);
					FileDao.newInstance().save(lb);
				}
			}
		}
	}
}
