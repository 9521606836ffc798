/*
 * Represents a file attachment message. It records a local path, a display name and a byte size,
 * taken either from a File or from a name plus a remote id. It shows the name as its title and the
 * formatted size as its text, and it turns itself into a keyed bean string for sending. The keys
 * FILE_ID, FILE_NAME and FILE_SIZE written by toSerialized are the ones RhMessageHelper reads back
 * for the file type. The parcel methods carry the same fields, plus secret, between Android
 * components.
 */
package com.melmeza.function.body;

import android.os.Parcel;
import android.os.Parcelable;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.utils.TextFormater;
import com.melmeza.function.R;
import com.melmeza.function.em.EMMenu;
import com.melmeza.function.em.EMMessage;

import java.io.File;

public class NormalFileMessageBody extends FileMessageBody{
	private static final String TAG = "NormalFileMessageBody";
	public static final String FILE_ID = "FILE_ID";
	public static final String FILE_NAME = "FILE_NAME";
	public static final String FILE_SIZE = "FILE_SIZE";
	long fileSize;
	public String localPath;

	@Override
	public EMMessage.Type getType() {
		return EMMessage.Type.file;
	}

	@Override
	public String getDigest() {
		return getString(R.string.file);
	}

	public String getLocalPath() {
		return localPath;
	}
	
	@Override
    public EMMenu.Type[] getMenuTypes() {
		EMMenu.Type[] result = new 	EMMenu.Type[]{
				EMMenu.Type.TRANS,
				EMMenu.Type.COLLECT,
				EMMenu.Type.DELETE,
				EMMenu.Type.MORE
		};
        return result; 
    }
	
	@Override
	public String getTitle() {
		return getFileName();
	}
	
	/**
	 * The size text comes from TextFormater, so a body built from a name and URL, whose fileSize
	 * stays at the default 0, shows the formatted value of zero bytes.
	 */
	@Override
	public String getText() {
		return TextFormater.getDataSize(getFileSize());
	}
	
	/**
	 * isSend is not consulted. Only the remote id, file name and size are written under the shared
	 * key constants, so the local path is not part of the serialized string.
	 */
	@Override
	public String toSerialized(boolean isSend) {
		Bean fileBean = new Bean();
		fileBean.set("type", getType());
		fileBean.set(FILE_ID, getRemoteUrl());
		fileBean.set(FILE_NAME, getFileName());
		fileBean.set(FILE_SIZE, getFileSize());
		return fileBean.toString();
	}
	
	/**
	 * The size is read from disk at construction, so a later change to the file is not reflected
	 * until setFileSize is called.
	 */
	public NormalFileMessageBody(File file) {
		localUrl = file.getAbsolutePath();
        fileName = file.getName();
        fileSize = file.length();
	}
	public NormalFileMessageBody(File file, String name) {
		localUrl = file.getAbsolutePath();
		fileName = name;
		fileSize = file.length();
	}
	/**
	 * Only the name and remote id are set here, leaving localUrl unset and fileSize at 0.
	 */
	public NormalFileMessageBody(String name, String url) {
		fileName = name;
		remoteUrl = url;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(fileName);
        dest.writeString(localUrl);
        dest.writeString(remoteUrl);
        dest.writeLong(fileSize);
        dest.writeString(secret);
	}
	public NormalFileMessageBody() {
		
	}
	public static final Parcelable.Creator<NormalFileMessageBody> CREATOR = new Parcelable.Creator<NormalFileMessageBody>() {
        @Override
        public NormalFileMessageBody createFromParcel(Parcel in) {
            return new NormalFileMessageBody(in);
        }

        @Override
        public NormalFileMessageBody[] newArray(int size) {
            return new NormalFileMessageBody[size];
        }
    };

    private NormalFileMessageBody(Parcel in) {
        fileName = in.readString();
        localUrl = in.readString();
        remoteUrl = in.readString();
        fileSize = in.readLong();
        secret = in.readString();
    }

    @Override
    public String toString() {
        return "normal file:" + fileName + ",localUrl:" + localUrl + ",remoteUrl:" + remoteUrl + ",file size:" + fileSize;
    }

    /**
     * 设置文件大小
     * @param size
     */
    public void setFileSize(long size) {
        fileSize = size;
    }

    /**
     * 获取文件大小
     * @return
     */
    public long getFileSize() {
        return fileSize;
    }
}
