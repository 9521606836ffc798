/*
 * Packs the log files for one date, or the app database, into a zip and uploads it, recording the
 * outcome on a bean saved as JSON under the UPLOAD_BEAN key. doUpload and upLoadFiles first
 * require a Wi-Fi connection; without it they only set their flag to 2 and save. With it, a
 * background thread builds the zip with writeByApacheZipOutputStream, then calls uploadLogs or
 * uploadDb, or deletes the zip if building failed. The upload callbacks either set the flag to 1
 * and delete the zip, or set it to 2 and keep it.
 */
package com.melmeza.base.helper;

import android.util.Log;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.db.DbOpenHelper;
import com.melmeza.base.http.HttpPostProgressHandler;
import com.melmeza.base.http.ShortConnection;
import com.melmeza.base.services.KeyValueMgr;
import com.melmeza.base.utils.DateUtils;
import com.melmeza.base.utils.EchatAppUtil;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.base.utils.NetUtils;
import com.melmeza.base.utils.StringUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.CheckedOutputStream;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipHelper {
	private static ZipHelper instance = null;
	private ZipHelper(){
		
	}
	public static ZipHelper getInstance(){
		if(instance == null){
			instance = new ZipHelper();
		}
		return instance;
	}
	/**
	 * Returns true only if every source was added and the streams closed without an exception; a
	 * missing source or an empty directory throws inside and returns false, possibly leaving a
	 * partial zip at dest.
	 */
	public boolean writeByApacheZipOutputStream(String src[], String dest,
			String comment) {
		Log.e("cc", "writeByApacheZipOutputStream");
		try {
			FileOutputStream f = new FileOutputStream(dest);
			// 建立带校验的输出流
			CheckedOutputStream csum = new CheckedOutputStream(f, new CRC32());
			ZipOutputStream zos = new ZipOutputStream(csum);
			// File bytes go through this buffer while entries open on zos directly, so
			// writeRecursive flushes it before the next entry.
			BufferedOutputStream out = new BufferedOutputStream(zos);

			zos.setComment(comment);
			zos.setMethod(ZipOutputStream.DEFLATED);
			// 设置压缩级别
			zos.setLevel(Deflater.BEST_COMPRESSION);
			// 递归压缩文件
			for (int i = 0; i < src.length; i++) {
				// 压缩目录层次信息
				String prefixDir = null;
				File srcFile = new File(src[i]);
				if (!srcFile.exists()
						|| (srcFile.isDirectory() && srcFile.list().length == 0)) {
					Log.e("cc", "!srcFile.exists()");
					throw new FileNotFoundException(
							"File must exist and ZIP file must have at least one entry.");
				}
				// 将路径中的"////"替换成"/"
				String strSrcString = src[i].replaceAll("////", "/");

				if (srcFile.isFile()) {
					// For a file, keep the text up to the last slash, so /sd/logs/a.log gives
					// /sd/logs/.
					prefixDir = strSrcString.substring(0, strSrcString
							.lastIndexOf("/") + 1);
				} else {
					// 目录末尾统一为一个"/"
					prefixDir = strSrcString.replaceAll("/$", "") + "/";
				}
				// With more than one slash, drop the last segment so entries keep their parent
				// folder: /sd/logs/ becomes /sd/, and a.log is stored as logs/a.log.
				if (prefixDir.indexOf("/") != prefixDir.length() - 1) {
					prefixDir = prefixDir.replaceAll("[^/]+/$", "");
				}
				writeRecursive(zos, out, srcFile, prefixDir);
			} // end of for
			// Closing the outer buffer flushes it and closes zos, which finishes the zip and
			// closes the streams beneath.
			out.close();
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * Entry names are the absolute path with slashes collapsed, every occurrence of prefixDir
	 * removed and any trailing slash dropped.
	 */
	private static void writeRecursive(ZipOutputStream zos,
			BufferedOutputStream bo, File srcFile, String prefixDir)
			throws IOException, FileNotFoundException {
		Log.e("cc", "writeRecursive");
		// 将路径中的"////"替换成"/"
		String filePath = srcFile.getAbsolutePath().replaceAll("////", "/")
				.replaceAll("//", "/");
		if (srcFile.isDirectory()) {
			filePath = filePath.replaceAll("/$", "")
					+ "/";
		}
		// ZIP内部路径不要绝对路径形式
		String entryName = filePath.replace(prefixDir, "").replaceAll("/$", "");
		// 目录：创建目录条目，只压缩其中的文件，不处理子目录
		if (srcFile.isDirectory()) {
			// An empty name means the directory is the prefix itself, so it gets no entry of its
			// own.
			if (!"".equals(entryName)) {
				Log.e("cc", "正在创建目录 - " + srcFile.getAbsolutePath() + " entryName=" + entryName);
				ZipEntry zipEntry = new ZipEntry(entryName
						+ "/");
				zos.putNextEntry(zipEntry);
			}
			File[] srcFiles = srcFile.listFiles();
			for (int i = 0; i < srcFiles.length; i++) {
				if (!srcFiles[i].isDirectory())
					writeRecursive(zos, bo, srcFiles[i], prefixDir);
			}
		} else {
			Log.e("cc", "正在写文件 - " + srcFile.getAbsolutePath() + " entryName=" + entryName);
			BufferedInputStream bi = new BufferedInputStream(
					new FileInputStream(srcFile));
			ZipEntry zipEntry = new ZipEntry(entryName);
			zos.putNextEntry(zipEntry);
			int readCount = 0;
			byte[] buffer = new byte[1024];
			readCount = bi.read(buffer);
			while (readCount != -1) {
				bo.write(buffer, 0, readCount);
				readCount = bi.read(buffer);
			}
			// Without this flush, buffered bytes would be written after the next putNextEntry and
			// land in the following entry.
			bo.flush();
			bi.close();
		}
	}


	// 首先进行压缩，然后进行上传

	public void doUpload(Bean dataBean) {

		// The chosen date is the name prefix that selects which log files are zipped.
		String uploadDate = DateUtils.getToday();
		if(dataBean.isNotEmpty("UPLOAD_DATE")){
			uploadDate = dataBean.getStr("UPLOAD_DATE").trim();
		}

		if (NetUtils.isWifiConnection(EchatAppUtil.getAppContext())) {
			// 获取要压缩的文件数组
			List<Bean> list = getBeforeZip(uploadDate);
			// If no logs match, nothing is zipped, uploaded or flagged.
			if (list.size() > 0) {
				String[] str = new String[list.size()];
				for (int i = 0; i < list.size(); i++) {
					str[i] = StorageHelper.getInstance().getLogsPath() + "/"
							+ list.get(i).getStr("NAME");
				}
				Log.e("cc", "开始压缩");
				final File file = StorageHelper.getInstance().getZipLogPath(uploadDate);
				// doUpload returns before compression or upload finishes.
				new Thread(new Runnable() {
					public void run() {
						boolean flag = getInstance()
								.writeByApacheZipOutputStream(str,
										file.getAbsolutePath(), "zip_log");
						if (flag) {
							uploadLogs(file, dataBean);
						} else {
							Log.e("cc", "压缩日志文件失败 ，删掉本地的这个破损文件");
							deleteFile(file);
						}
					}
				}).start();
			}
		} else {
			// 标记有网络的时候上传
			dataBean.set("UPLOAD_LOGS_FLAG", 2);
			// Every save in this class uses UPLOAD_BEAN, so each write replaces the last with the
			// bean's current flags.
			KeyValueMgr.saveValue("UPLOAD_BEAN",JsonUtils.toJson(dataBean));
		}
	}

	// 获取需要压缩的文件
	public List<Bean> getBeforeZip(String uploadDate) {
		List<Bean> list = new ArrayList<Bean>();
		File logDir = StorageHelper.getInstance().getLogsPath();
		File[] files = logDir.listFiles();
		// A path that is not a readable directory makes listFiles return null, which gives an
		// empty list.
		if (files != null && files.length > 0) {
			for (File file : files) {
				if (file.getName().startsWith(uploadDate)) {
					Bean bean = new Bean();
					bean.set("NAME", file.getName());
					bean.set("TIME", file.lastModified());
					bean.set("SIZE", file.length());
					list.add(bean);
				}
			}
		}
		// Ten or fewer names keep listFiles order; more are reordered by the number in each name,
		// and none are dropped.
		if (list.size() > 10) {
			list = upToTen(list);
		}
		return list;
	}

	/**
	 * Orders beans by the number cut from each NAME, highest first. Each NAME needs a dot with
	 * only digits between index 11 and it, or parsing throws. Beans that share a number are each
	 * added once per occurrence, so two beans numbered 5 give four entries.
	 */
	private List<Bean> upToTen(List<Bean> beanList) {
		List<Bean> copyList = new ArrayList<Bean>();
		int[] intstr = new int[beanList.size()];
		// 将所有的name值截取出来 然后存到bean里面
		for (int i = 0; i < beanList.size(); i++) {
			Bean bean = beanList.get(i);
			bean.set("sortNum", cutString(bean.getStr("NAME")));
			beanList.set(i, bean);
			//转换为int
			intstr[i] = Integer.parseInt(cutString(bean.getStr("NAME")));
		}
		//进行排序
		int[] add = BubbleSort(intstr);
		for (int i = 0; i < add.length; i++) {
			for (int j = 0; j < beanList.size(); j++) {
				Bean bean = beanList.get(j);
				if (bean.getInt("sortNum") == add[i]) {
					copyList.add(bean);
					Log.e("cc",bean.getStr("NAME"));
				}
			}
		}
		return copyList;
	}

	//冒泡排序
	public int[] BubbleSort(int[] score) {
		// Sorts in place from highest to lowest, so {3, 7, 5} becomes {7, 5, 3}, and returns a
		// copy; the argument is left sorted too.
		for (int i = 0; i < score.length; i++) {
			for (int j = 0; j < score.length - i - 1; j++) {
				if (score[j] < score[j + 1]) {
					int temp = score[j];
					score[j] = score[j + 1];
					score[j + 1] = temp;
				}
			}
		}
		int[] copy = new int[score.length];
		for (int i = 0; i < score.length; i++) {
			copy[i] = score[i];
		}
		return copy;
	}

	/**
	 * Takes the text before the first dot, then drops its first eleven characters, so
	 * abcdefghijk42.txt yields 42.
	 */
	private String cutString(String str) {
		String cutString = "";
		if (StringUtils.isNotEmpty(str)) {
			cutString = str.substring(0, str.indexOf(".")).substring(11);
		}
		return cutString;
	}



	/**
	 * Children go first because a directory can only be deleted once empty; a missing path is just
	 * logged.
	 */
	public void deleteFile(File file) {
		if (file.exists()) {
			if (file.isFile()) {
				file.delete();
			} else if (file.isDirectory()) {
				File files[] = file.listFiles();
				for (int i = 0; i < files.length; i++) {
					deleteFile(files[i]);
				}
			}
			// Removes the emptied directory; for a plain file the earlier delete already ran, so
			// this finds nothing left.
			file.delete();
		} else {
			Log.e("cc", "文件不存在！");
		}

	}

	public void uploadLogs(final File file, final Bean dataBean) {
		Map<Object, Object> params = new HashMap<>();
		// FILE_CAT is the only parameter that differs from uploadDb.
		params.put("SERV_ID", "CC_CLIENT_LOG_DB");
		params.put("FILE_CAT", "LOG_FILE_ANDROID");
		params.put("FILE_NAME", file.getName());
		ShortConnection.uploadFile(file.getAbsolutePath(), params, new HttpPostProgressHandler() {
			@Override
			public void onProgress(long i) {

			}
			@Override
			public void onSuccess(OutBean outBean) {
				Log.e("cc","成功压缩上传");
				dataBean.set("UPLOAD_LOGS_FLAG",1);
				KeyValueMgr.saveValue("UPLOAD_BEAN",JsonUtils.toJson(dataBean));
				deleteFile(file);
			}

			@Override
			public void onError(OutBean outBean) {
				Log.e("cc","上传压缩包失败 ， 没有删除本地的zip");
				dataBean.set("UPLOAD_LOGS_FLAG",2);
				KeyValueMgr.saveValue("UPLOAD_BEAN",JsonUtils.toJson(dataBean));
			}
		});
	}

	/**
	 * Zips only the database file: for /x/databases/app.db the prefix becomes /x/, so the entry is
	 * databases/app.db.
	 */
	public void upLoadFiles(final Bean dataBean) {
		if(NetUtils.isWifiConnection(EchatAppUtil.getAppContext())){
			String daseName = DbOpenHelper.getInstance().getDatabaseName();
			String dasePath = EchatAppUtil.getAppContext().getDatabasePath(
					daseName).getPath();
			final String[] str = new String[]{
					dasePath
			};
			final File file = StorageHelper.getInstance().getZipDbPath();
			new Thread(new Runnable() {
				public void run() {
					boolean flag = getInstance()
							.writeByApacheZipOutputStream(str,
									file.getAbsolutePath(), "zip_db");
					if (flag) {
						uploadDb(file,dataBean);
					}else{
						deleteFile(file);
						Log.e("cc", "压缩数据库文件失败 ，删掉本地的这个破损文件");
					}
				}
			}).start();
		}else{
			dataBean.set("UPLOAD_DB_FLAG",2);
			KeyValueMgr.saveValue("UPLOAD_BEAN",JsonUtils.toJson(dataBean));
		}
	}

	public void uploadDb(final File file,final Bean dataBean){
		Map<Object, Object> params = new HashMap<>();
		params.put("SERV_ID", "CC_CLIENT_LOG_DB");
		params.put("FILE_CAT", "DB_FILE_ANDROID");
		params.put("FILE_NAME", file.getName());
		ShortConnection.uploadFile(file.getAbsolutePath(), params, new HttpPostProgressHandler() {
			@Override
			public void onProgress(long i) {

			}
			@Override
			public void onSuccess(OutBean outBean) {
				Log.e("cc","DB上传成功");
				dataBean.set("UPLOAD_DB_FLAG",1);
				KeyValueMgr.saveValue("UPLOAD_BEAN",JsonUtils.toJson(dataBean));
				deleteFile(file);
			}
			@Override
			public void onError(OutBean outBean) {
				Log.e("cc","DB上传失败 ， 没有删除本地的zip");
				dataBean.set("UPLOAD_DB_FLAG",2);
				KeyValueMgr.saveValue("UPLOAD_BEAN",JsonUtils.toJson(dataBean));
			}
		});
	}
}
