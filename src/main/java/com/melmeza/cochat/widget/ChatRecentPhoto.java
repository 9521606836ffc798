/*
 * Reads image dimensions and decodes downsampled bitmaps from a file or content Uri, and finds the
 * file path of the newest image in the media store. The measured size goes into static fields, so
 * getBitmapSize must run for a Uri before getBitmap decodes that same Uri, and every caller shares
 * that state.
 */
package com.melmeza.cochat.widget;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class ChatRecentPhoto {
	public final static String TIME_FORMAT = "yyyy:MM:dd HH:mm:ss";
	/**
	 * Power-of-two divisor passed to BitmapFactory as inSampleSize, reset to 1 at the start of
	 * each getBitmap call.
	 */
	private static int sampleSize = 1;// 初始缩放系数
	/**
	 * Filled by getBitmapSize; while both are 0, getBitmap leaves sampleSize at 1 and decodes at
	 * full size.
	 */
	private static int width, height;// 图片大小
	// 允许的最大长和宽
	private static int DEFAULT_WIDTH = 512;
	private static int DEFAULT_HEIGHT = 384;
	/**
	 * 获取图片宽和高
	 */
	public static void getBitmapSize(Uri mUri,ContentResolver mContentResolver) {

	
		InputStream is = null;
		try {
			is = getInputStream(mUri,mContentResolver);
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Bounds-only decode fills outWidth and outHeight without allocating pixels, and sets
			// them to -1 if the stream cannot be decoded.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(is, null, options);
			width = options.outWidth;
			height = options.outHeight;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if(null != is) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * 获取缩略图
	 * 
	 * @param mUri
	 * @param mContentResolver
	 * @return
	 */
	public static Bitmap getBitmap(Uri mUri, ContentResolver mContentResolver) {
		InputStream is = null;
		try {
			try {
				is = getInputStream(mUri, mContentResolver);
			} catch (IOException e) {
				e.printStackTrace();
			}

			// 超过允许的最大分辨率时，逐步增大缩放系数
			sampleSize = 1;
			// Doubles the divisor until both scaled sides fit within twice the limits, 1024 by
			// 768; for a 4000x3000 image, 2 gives 2000 which is still too wide, so the loop stops
			// at 4 with 1000x750.
			while (width / sampleSize > DEFAULT_WIDTH * 2
					|| height / sampleSize > DEFAULT_HEIGHT * 2) {
				sampleSize *= 2;// 增加缩放系数
			}
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = sampleSize;// 设置当前的缩放系数
			Bitmap newBitmap = BitmapFactory.decodeStream(is, null, options);
			return newBitmap;
		} finally {
			if (null != is) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
     * 解析uri
     * @param mUri
     * @return 流
     */
    private static InputStream getInputStream(Uri mUri, ContentResolver mContentResolver)
            throws IOException {
        try {
            // "file" Uris are opened straight from their path, and every other scheme goes through
            // the ContentResolver.
            if(mUri.getScheme().equals("file")) {
                return new FileInputStream(mUri.getPath());
            }
            else{
                return mContentResolver.openInputStream(mUri);
            }
           
        } catch (FileNotFoundException e) {
            // A missing file is reported as a null stream, not an exception.
            return null;
        }
    }

	public static String getThumbnail(ContentResolver mContentResolver) {
		// Sorting by DATE_ADDED descending puts the most recently added image first, and only its
		// DATA column, the stored file path, is read.
		Cursor mCursor = mContentResolver.query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media.DATA }, "", null,
				MediaStore.Images.Media.DATE_ADDED + " DESC");

		if (mCursor != null && mCursor.moveToFirst()) {
			int _date = mCursor
					.getColumnIndex(MediaStore.MediaColumns.DATA);
			String date = mCursor.getString(_date);
			mCursor.close();
			return date;
		}

		// Reached when the query gave no rows; the cursor is still closed before null is returned.
		if (mCursor != null) {
			mCursor.close();
		}
		return null;
	}
}
