/*
 * Shared base for message bodies that carry a file. It holds the file name, local and remote
 * locations, secret and base64 data, plus a callback that is either stored for a pending download
 * or run at once.
 */
package com.melmeza.function.body;

import com.melmeza.base.callback.EMCallBack;

import java.io.File;

public abstract class FileMessageBody extends MessageBody {
	/**
	 * transient keeps the callback and downloaded state out of Java serialization, so neither
	 * survives it.
	 */
	public transient EMCallBack downloadCallback = null;
	public transient boolean downloaded = false;
	public long localThumbLength;
	public String fileName = null;
	public String localUrl = null;
	public String remoteUrl = null;
	public String secret = null;
	public String base64 = "";

	public void setDownloadCallback(EMCallBack callback) {
		// If the download already finished, the callback gets progress 100 and then success right
		// away instead of being stored.
		if (downloaded) {
			callback.onProgress(100, null);
			callback.onSuccess();
		} else {
			this.downloadCallback = callback;
		}
	}

	public String getFileName() {
		return fileName;
	}
	
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	

	public String getLocalUrl() {
		return localUrl;
	}

	public void setLocalUrl(String localUrl) {
		this.localUrl = localUrl;
	}


	public String getRemoteUrl() {
		return remoteUrl;
	}

	public void setRemoteUrl(String remoteUrl) {
		this.remoteUrl = remoteUrl;
	}
	
	public void setSecret(String secret) {
		this.secret = secret;
	}

	public String getSecret() {
		return secret;
	}

	public File getDownLoadFile() {

		// localUrl has to be set first; the File constructor throws NullPointerException on a null
		// path.
		return new File(getLocalUrl());
	}
	public String getFullRemoteUrl() {
		return null;
	}
	
	public void setBase64(String base64) {
		this.base64 = base64;
	}
	
	public String getBase64() {
		return base64;
	}
	
}
