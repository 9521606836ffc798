/*
 * Starts the camera, the custom photo/video recorder and the album picker for a BaseActivity, then
 * turns their results into local file paths. Each launch method runs only after its permission
 * check succeeds, and then starts an activity for result. Camera launches store their target in
 * the static cameraFile, which getCameraFilePath reads when the result arrives, so the latest
 * launch wins. Album results are resolved through the content resolver and copied by copyFile,
 * either into a private folder or into the image folder under a UUID name. If the copy throws, the
 * source path is returned instead.
 */
package com.melmeza.cochat.utils;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.melmeza.base.bean.Lang;
import com.melmeza.base.helper.StorageHelper;
import com.melmeza.base.utils.DateUtils;
import com.melmeza.base.utils.ToastUtils;
import com.melmeza.base.utils.UriUtils;
import com.melmeza.cochat.album.activity.MultiImageSelectorActivity;
import com.melmeza.cochat.tools.CameraActivity;
import com.melmeza.cochat.ui.EChatApp;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.echat.R;

import hei.permission.PermissionActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * 通用照片选择以及预览类
 * </p>
 */
public final class CameraHelper {
	public static final String TAG = "CameraHelper";
	/** 调用系统摄像头的请求码 */
	public static final int RESULT_CODE_FROM_CAMERA = 1111;
	/** 调用相册图片的单选请求码1 */
	public static final int RESULT_CODE_FROM_ALBUM = 1112;
	/** 调用相册图片的单选请求码2 */
	public static final int RESULT_CODE_FROM_ALBUM_TWO = 1113;

	/**
	 * Both camera launchers write this field and getCameraFilePath reads it. It is static, so it
	 * is null again after the process restarts, and getCameraFilePath then returns an empty
	 * string.
	 */
	private static File cameraFile;
	/**
	 * Same key as MediaStore.EXTRA_OUTPUT, which the system camera reads to find where to write
	 * the photo.
	 */
	public static final String EXTRA_OUTPUT = "output";

    /**
     * Has the same text as the thumbnail-path extra key that openCameraWithVideo puts into its
     * intent.
     */
    public static final String VIDEO_THUM = "VIDEO_THUM";

	/**
	 * <P>
	 * 调用系统摄像头
	 * </p>
	 * @param activity 启动摄像头的Activity
	 */
	public static void openCamera(BaseActivity activity){
		activity.checkPermission(new PermissionActivity.CheckPermListener() {
			public void superPermission() {
				// Names are unique only to the second, so two captures started within the same
				// second target the same file.
				cameraFile = new File(StorageHelper.getInstance().getRealCameraPath(),
						"IMG_" + DateUtils.getCurrentTime("yyyyMMdd_HHmmss") + ".jpg");
				// The parent folder must exist before the camera app writes into it.
				if (!cameraFile.getParentFile().exists()) {
					cameraFile.getParentFile().mkdirs();
				}
				// When RESULT_CODE_FROM_CAMERA comes back, call getCameraFilePath to get the
				// copied photo.
				CameraHelper.startSystemCamera(activity, cameraFile, CameraHelper.RESULT_CODE_FROM_CAMERA);
			}
		}, R.string.camera, Manifest.permission.CAMERA);
	}

	/**
	 * 调用自定义相机拍照录像
	 * @param activity
	 */
	public static void openCameraWithVideo(final BaseActivity activity){
		//检查摄像头权限
		activity.checkPermission(new PermissionActivity.CheckPermListener() {
			// The audio-permission check is nested inside the camera one, so CameraActivity starts
			// only when both permissions are granted.
			public void superPermission() {
				//检查录音权限
				activity.checkPermission(new PermissionActivity.CheckPermListener() {
					public void superPermission() {
						//拍摄照片存储地址
						cameraFile = new File(StorageHelper.getInstance().getRealCameraPath(),
								"IMG_" + DateUtils.getCurrentTime("yyyyMMdd_HHmmss") + ".jpg");
						if (!cameraFile.getParentFile().exists()) {
							cameraFile.getParentFile().mkdirs();
						}
						//录制视频存储地址
						File videoFile = new File(StorageHelper.getInstance().getVideoPath(),
								"VIDEO_" + DateUtils.getCurrentTime("yyyyMMdd_HHmmss") + ".mp4");
						if (!videoFile.getParentFile().exists()) {
							videoFile.getParentFile().mkdirs();
						}
						//视频缩略图存储地址
						File videoThumFile = new File(StorageHelper.getInstance().getRealCameraPath().getPath()+"/thum",
								"thum_" + DateUtils.getCurrentTime("yyyyMMdd_HHmmss") + ".jpg");
						if (!videoThumFile.getParentFile().exists()) {
							videoThumFile.getParentFile().mkdirs();
						}

						Intent intent = new Intent(activity, CameraActivity.class);
						// The image file is created empty before launch. A failure here is only
						// printed and the launch still goes ahead.
						try {
							cameraFile.createNewFile();
						} catch (IOException e) {
							e.printStackTrace();
						}
						intent.putExtra("IMAGE_PATH",cameraFile.getPath());
						intent.putExtra("VIDEO_PATH",videoFile.getPath());
						intent.putExtra("VIDEO_THUM",videoThumFile.getPath());
						// Photo and video captures both return under RESULT_CODE_FROM_CAMERA, the
						// same code openCamera uses.
						activity.startActivityForResult(intent,RESULT_CODE_FROM_CAMERA);
					}
				}, R.string.RECORD_AUDIO, Manifest.permission.RECORD_AUDIO);
			}
		}, R.string.camera, Manifest.permission.CAMERA);
	}

	/**
	 * <p>
	 * 获取摄像头照片路径
	 * </p>
	 * @return String
	 */
	public static String getCameraFilePath(){
		// Returns an empty string when no capture target exists, for example after cancelling the
		// camera before anything was written.
		String rtnPath="";
		if (cameraFile != null && cameraFile.exists()) {
			rtnPath = cameraFile.getAbsolutePath();
			// 将相机拍照生成的图片复制到私有文件夹
			File orignFile = new File(StorageHelper.getInstance().getFilePath().getAbsolutePath()+"/cc_open_mail/ORIGN/", cameraFile.getName().replaceAll("[:\\s]", "_"));

			// If the copy throws, rtnPath keeps the original camera path.
			try {
				CameraHelper.copyFile(rtnPath, orignFile.getAbsolutePath());
				rtnPath=orignFile.getAbsolutePath();
			} catch (IOException e) {
				e.printStackTrace();
			}

			// 刷新相册将图片放入全局相册
			refreshAlbum(cameraFile);
		}
		return rtnPath;
	}

	// --------------------------------相册选图片请求--------------------------------
	/**
	 * @Description 调用相册，相册可多选(默认，无是否能选择所有类型、是否显示视频的要求)
	 *
	 * @param activity
	 * @param size
	 */
	public static void openAlbumMulti(BaseActivity activity,int size){
		// Defaults are videos hidden and all types selectable.
		openAlbumMulti(activity,RESULT_CODE_FROM_ALBUM,size,false,true);
	}

	/**
	 * @Description 调用相册，相册可多选
	 *
	 * @param activity
	 * @param size
	 * @param isVideo 是否加载视频
	 */
	public static void openAlbumMulti(BaseActivity activity,int size,boolean isVideo){
		openAlbumMulti(activity,RESULT_CODE_FROM_ALBUM,size,isVideo,true);
	}
	/**
	 * @Description 调用相册，相册可多选
	 *
	 * @param activity
	 * @param size
	 * @param isVideo 是否加载视频
	 * @param isAllType 是否选择所有类型
	 */
	public static void openAlbumMulti(BaseActivity activity,int size,boolean isVideo,boolean isAllType){
		openAlbumMulti(activity,RESULT_CODE_FROM_ALBUM,size,isVideo,isAllType);
	}

	/**
	 * <P>
	 * 相册可多选
	 * </p>
	 * @param activity 启动相册的Activity
	 * @param size 最多可以选择的数量
	 */
	public static void openAlbumMulti(BaseActivity activity,int requestCode,int size,boolean isVideo,boolean isAllType){
		activity.checkReadandWriteSDPermiss(new PermissionActivity.CheckPermListener() {
			public void superPermission() {
				// The size is passed through as max_select_count without any range check.
				int maxNum=size;
				Intent intent = new Intent(activity, MultiImageSelectorActivity.class);
				// 是否显示调用相机拍照
				intent.putExtra("show_camera", false);
				// 最大图片选择数量
				intent.putExtra("max_select_count", maxNum);
				// 选择模式
				intent.putExtra("select_count_mode", MultiImageSelectorActivity.MODE_MULTI);
				//是否加载小视频
				intent.putExtra("IS_NEED_CHOOSE_VIDEO",isVideo);
				//是否选择全部类型
				intent.putExtra("IS_CHOOSE_ALL",isAllType);
				// The caller's request code comes back in onActivityResult, which lets one screen
				// tell two album launches apart, for example RESULT_CODE_FROM_ALBUM_TWO.
				activity.startActivityForResult(intent, requestCode);
			}
		});
	}

	/**
	 * 【接收多选图片】<br/>
	 * 接收多选图片统一使用此方法获取路径
	 *
	 * @param activity
	 * @param data
	 *            相册页面返回的intent，请参照openAlbumMulti()写法
	 */
	public static ArrayList<String> getMultiAlbumFilePath(BaseActivity activity, Intent data) {
		ArrayList<String> rtnList=new ArrayList<>();
		// data must carry the "select_result" list, because the loop dereferences it directly.
		List<String> resultList=data.getStringArrayListExtra("select_result");
		for (String photoPath : resultList) {
			// Each path is only normalised through UriUtils and is not copied, unlike the
			// single-select result.
			rtnList.add(UriUtils.getInstance().getImageAbsolutePath(activity,Uri.fromFile(new File(photoPath))));
		}
		return rtnList;
	}

	// --------------------------------相册选图片请求--------------------------------
	/**
	 * [选择相册图片]<br/>
	 * 选择单选的图片
	 *
	 * @param activity
	 */
	public static void openAlbum(BaseActivity activity) {
		openAlbum(activity,RESULT_CODE_FROM_ALBUM);
	}

	/**
	 * [选择相册图片]<br/>
	 * 选择单选的图片
	 *
	 * @param activity
	 */
	public static void openAlbum(BaseActivity activity,int requestCode) {
		// Unlike openAlbumMulti, this launches without a storage-permission check.
		int maxNum=1;
		Intent intent = new Intent(activity, MultiImageSelectorActivity.class);
		// 是否显示调用相机拍照
		intent.putExtra("show_camera", false);
		// 最大图片选择数量
		intent.putExtra("max_select_count", maxNum);
		// 选择模式
		intent.putExtra("select_count_mode", MultiImageSelectorActivity.MODE_SINGLE);
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * [接收相册图片]<br/>
	 * 接受相册图片统一使用此方法获取路径
	 *
	 * @param activity
	 * @param data
	 *            相册页面返回的intent，请参照openAlbum()写法
	 */
	public static String getAlbumFilePath(BaseActivity activity, Intent data) {
		String rtnPath="";
	    // A null Uri leaves rtnPath empty, and the copy step below then runs on an empty source.
	    Uri uri = data.getData();
	    if (uri != null) {
	        Cursor cursor = activity.getContentResolver().query(uri, null, null, null, null);
	        if (cursor != null) {
	            try {
	                // rtnPath stays empty if the DATA column is absent or the cursor has no rows.
	                int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
	                if (cursor.moveToFirst() && columnIndex >= 0) {
	                    rtnPath = cursor.getString(columnIndex);
	                }
	            } finally {
	                cursor.close();
	            }
	        } else {
	            rtnPath= uri.getPath();
	        }
	    }
		// The current millisecond count is prefixed to the sanitised name, so at time 1234 the
		// source "a b.jpg" becomes "1234a_b.jpg". This keeps repeated picks of the same image
		// apart.
		File toPath = new File(StorageHelper.getInstance().getFilePath().getAbsolutePath()+"/cc_open_mail/ORIGN/", System.currentTimeMillis()+new File(rtnPath).getName().replaceAll("[:\\s]", "_"));

		try {
			CameraHelper.copyFile(rtnPath,toPath.getAbsolutePath());
			rtnPath=toPath.getAbsolutePath();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return rtnPath;
	}
	/**
	 * 制作裁剪后的照片
	 */
	public static File getCropPhoto(){
		// Only the parent folder is created; the crop file itself is left for the cropper to
		// write.
		File cropFile=new File(StorageHelper.getInstance().getRealCameraPath()+"/crop/", "crop_" + System.currentTimeMillis() + ".png");
		if (!cropFile.getParentFile().exists()) {
			cropFile.getParentFile().mkdirs();
		}
		return cropFile;
	}

	/**
	 * Broadcasts the media-scanner action through the application context so the file shows up in
	 * the system gallery.
	 */
	public static void refreshAlbum(File imageFile){
		Uri localUri = Uri.fromFile(imageFile);
		Intent localIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", localUri);
		EChatApp.getInstance().getApplicationContext().sendBroadcast(localIntent);
	}
	public static void copyFile(String oldPath, String newPath) throws IOException {
		try {
			// The folder is everything before the last separator, so newPath must contain one or
			// substring throws StringIndexOutOfBoundsException.
			String newPathFolder=newPath.substring(0, newPath.lastIndexOf(File.separator));
			File folder = new File(newPathFolder);
			if (!folder.exists()) {
				folder.mkdirs();
			}
			int bytesum = 0;
			int byteread = 0;
			File oldfile = new File(oldPath);
			// A missing source returns silently with nothing written. Callers that then return
			// newPath can hand out a path to a file that does not exist.
			if (oldfile.exists()) {
				InputStream inStream = new FileInputStream(oldPath);
				FileOutputStream fs = new FileOutputStream(newPath);
				// Copies in 1444-byte chunks until read returns -1.
				byte[] buffer = new byte[1444];
				while ((byteread = inStream.read(buffer)) != -1) {
					bytesum += byteread;
					fs.write(buffer, 0, byteread);
				}
				inStream.close();
				fs.close();
			}
		} catch (IOException e) {
			// Wraps and rethrows, so every callable failure reaches the caller's catch as an
			// IOException.
			throw new IOException(e);
		}
	}

	public static void startSystemCamera(BaseActivity activity,File mTmpFile,int requestCode){
		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// With no camera app installed, a toast is shown and no activity starts.
		if (cameraIntent.resolveActivity(activity.getPackageManager()) != null) {
			if(Build.VERSION.SDK_INT<Build.VERSION_CODES.N){
				cameraIntent.putExtra(EXTRA_OUTPUT, Uri.fromFile(mTmpFile));
				activity.startActivityForResult(cameraIntent, requestCode);
			}else{
				//android7.0及以上通过ContentResolver生成输出Uri
				ContentValues contentValues = new ContentValues(1);
				contentValues.put(MediaStore.Images.Media.DATA, mTmpFile.getAbsolutePath());
				Uri uri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
				cameraIntent.putExtra(EXTRA_OUTPUT, uri);
				activity.startActivityForResult(cameraIntent, requestCode);
			}
		} else {
			ToastUtils.shortMsg(com.melmeza.base.R.string.msg_no_camera);
		}
	}
	/**
	 * @Description 获取相册图片并复制到图片目录
	 *
	 * @param type
	 * @param data
	 * @param noteId
	 * @return
	 */
	public static String getAlbumFilePath(Activity activity, String type, Intent data,
			String noteId) {
		// Resolves the picked Uri exactly like the single-select overload, then stores the copy
		// under a UUID name instead.
		String rtnPath="";
		Uri uri = data.getData();
		if (uri != null) {
			Cursor cursor = activity.getContentResolver().query(uri, null, null, null, null);
			if (cursor != null) {
				try {
					int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
					if (cursor.moveToFirst() && columnIndex >= 0) {
						rtnPath = cursor.getString(columnIndex);
					}
				} finally {
					cursor.close();
				}
			} else {
				rtnPath = uri.getPath();
			}
		}
		String picIndex = copyImg2Note(rtnPath);
		return picIndex;
	}
	/**
	 * @Description 以UUID重命名并复制图片到图片目录
	 *
	 * @param rtnPath
	 * @return
	 */
	private static String copyImg2Note(String rtnPath) {
		String imgUuid = Lang.getUUID();
		// The suffix after the last dot is kept, so "photo.jpg" gives ".jpg".
		String[] split = new File(rtnPath).getName().split("\\.");
		String format = "";
		if (split.length>0) {
			format = "."+split[split.length-1];
		}
		String picIndex = imgUuid+format;
		File toPath = new File(StorageHelper.getInstance().getImagePath()+"/"+picIndex);
		try {
			CameraHelper.copyFile(rtnPath,toPath.getAbsolutePath());
			rtnPath=toPath.getAbsolutePath();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Returns the full destination path when the copy succeeds, or the source path if copyFile
		// throws.
		return rtnPath;
	}
}
