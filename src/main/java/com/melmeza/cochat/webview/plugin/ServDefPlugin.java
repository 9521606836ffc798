/*
 * Stores and reads named text values for the web layer under a ServDef folder in app storage.
 * saveServDef writes the value to <key>.txt and saves the remaining request fields through
 * ServDefDao. getServDefValue reads the file back by scanning the folder, and getServDefDigest
 * returns the digest field of the DAO record. Each entry is split between a file and a DAO record,
 * so a save must come before either read.
 */
package com.melmeza.cochat.webview.plugin;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.helper.StorageHelper;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.utils.ToastUtils;
import com.melmeza.function.dao.ServDefDao;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.apache.cordova.CallbackContext;

public class ServDefPlugin extends BasePluginImpl {

	public static ServDefPlugin instance;

	private static Object lock = new Object();

	/**
	 * Resolved once at class load and ends in a slash, so file names are appended directly.
	 */
	private static String path = StorageHelper.getInstance().getFilePath() + "/ServDef/";

	public static ServDefPlugin instance() {
		if (instance != null) return instance;
		synchronized (lock) {
			if (instance != null) return instance;
			instance = new ServDefPlugin();
		}
		return instance;
	}


	public void saveServDef(Bean param , CallbackContext CallbackContext) {
		FileWriter write = null;
		InputStream is = null;
		try {
			File pa = new File(path);
			if (!pa.exists()) {
				pa.mkdirs();
			}
			String key = param.getStr("key");
			String filePath = path + key + ".txt";
			File json = new File(filePath);
			// Rejects keys whose file would resolve outside the folder. The IOException lands in
			// the catch below, which shows the failure toast.
			if (!isInside(pa, json)) {
				throw new IOException("Invalid key: " + key);
			}
			write = new FileWriter(json);
			String value = param.getStr("value");


			is = IOUtils.toInputStream(value);
			IOUtils.copy(is, write, "UTF-8");
			ServDefDao dao = new ServDefDao();
			// The value is removed before the DAO save, so the text itself lives only in the file
			// and the other fields go to the database.
			param.remove("value");
			dao.save(param);
			ToastUtils.shortMsg("存储成功");
		} catch (Exception e) {
			EMLog.i("error",e.toString());
			ToastUtils.shortMsg("存储失败");
		} finally {
			if (write != null) {
				IOUtils.closeQuietly(write);
			}
			if (is != null) {
				IOUtils.closeQuietly(is);
			}
		}

	}


	/**
	 * Compares canonical paths with a trailing separator. For a dir of /a/ServDef,
	 * /a/ServDef/k.txt passes, while /a/ServDefX/k.txt and /a/k.txt fail.
	 */
	private static boolean isInside(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(base);
	}


	public void getServDefValue(Bean param , CallbackContext CallbackContext) {
		String key = param.getStr("key");
		File file = new File(path);
		if(!file.exists()){
			file.mkdirs();
		}
		// listFiles returns null when the folder can't be listed; that case shows a toast and
		// sends no reply.
		File[] files = file.listFiles();
		if(files == null){
			ToastUtils.shortMsg("文件列表null");
			return ;
		}
		// Only a file named exactly key + ".txt" is read. When nothing matches or the read fails,
		// the callback gets no reply.
		for(File v : files ){
			if(v.getName().equals(key+".txt")){
				InputStream inputStream = null;
				try {
					inputStream = new FileInputStream(v);
					String value = IOUtils.toString(inputStream);
					CallbackContext.success(value);
					return;
				} catch (Exception e) {
					EMLog.i("error",e.toString());
				} finally{
					if(inputStream != null){
						IOUtils.closeQuietly(inputStream);
					}
				}
			 }
		}
	}


	public void getServDefDigest(Bean param , CallbackContext CallbackContext) {
		String key = param.getStr("key");
		ServDefDao dao = new ServDefDao();
		Bean b = dao.find(key);
		// When no record exists for the key, no reply is sent.
		if(b != null){
			String digest = b.getStr("digest");
			CallbackContext.success(digest);
		}
	}
}
