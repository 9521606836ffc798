/*
 * Key names for file records stored in a Bean's properties, each with a value equal to its own
 * name, e.g. FILE_SIZE is "FILE_SIZE". No constructor is declared, so only the implicit no-arg one
 * exists.
 */
package com.melmeza.base.bean;

public class FileBean extends Bean {
	public static final String FILE_ID = "FILE_ID";
	public static final String FILE_CAT = "FILE_CAT";
	public static final String DIS_NAME = "DIS_NAME";
	public static final String FILE_NAME = "FILE_NAME";
	public static final String FILE_SIZE = "FILE_SIZE";
	public static final String FILE_PATH = "FILE_PATH";
	public static final String FILE_SORT = "FILE_SORT";
	public static final String FILE_CHECKSUM = "FILE_CHECKSUM";
	public static final String S_MTIME = "S_MTIME";
	public static final String UPLOAD_ERROR_MSG = "UPLOAD_ERROR_MSG";// 文件上传错误信息
	public static final String CLIENT_DATA_ID = "CLIENT_DATA_ID";
    public static final String CLIENT_SERV_ID = "CLIENT_SERV_ID";
	public static final String SERV_FILE_ID = "SERV_FILE_ID";
}
