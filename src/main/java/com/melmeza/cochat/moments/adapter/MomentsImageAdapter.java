/*
 * Adapts a moment's list of image paths or keys into ImageViews. getView builds a fresh view for
 * every position except position 0 after its first request, which reuses convertView as it stands.
 * Local paths are decoded directly at a 200 bound, and other values are turned into a sized URL
 * and handed to the image loader. With more than one image, each cell is a center-cropped tile of
 * fixed height. A single image is instead scaled to a taller fixed height while keeping its aspect
 * ratio.
 */
package com.melmeza.cochat.moments.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.imageloader.ImageLoaderService;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.utils.ImageLoaderUtils;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.cochat.moments.MomentsUtils;
import com.melmeza.echat.R;

import java.util.List;

public class MomentsImageAdapter extends BaseAdapter
{
	List<String> dataList;

	Context context;
	
	private String IMAGE_SIZE;
	int SHOW_IMG_HEIGHT;


	/**
	 * Cleared on the first request for position 0, so only that request loads an image for it.
	 */
	boolean isFirstReload = true;

	public MomentsImageAdapter(Context context, List<String> data)
	{
		dataList = data;
		this.context = context;
		// Both branches use size "200"; only the displayed height differs, 80dp for several images
		// and 140dp for one.
		if (data.size() > 1)
		{
			IMAGE_SIZE = "200";
			SHOW_IMG_HEIGHT = MomentsUtils.dip2px(context,80);
		}
		else
		{
			IMAGE_SIZE = "200";
			SHOW_IMG_HEIGHT = MomentsUtils.dip2px(context,140);
		}
	}

	@Override
	public String getItem(int position)
	{
		return dataList.get(position);
	}

	@Override
	public int getCount()
	{
		return dataList.size();
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View v = null;
		if (position == 0)
		{
			if (isFirstReload)
			{
				isFirstReload = false;
				v = newImageView(position, parent);
			}
			else
			{
				// The reused view is returned without loading or re-binding an image.
				v = convertView;
				if (convertView == null)
				{
					// 没有可复用的 View 时需要 new 一个新的View
					ImageView img = new ImageView(context);
					img.setLayoutParams(new AbsListView.LayoutParams(
							AbsListView.LayoutParams.MATCH_PARENT, SHOW_IMG_HEIGHT));
					v = img;
				}
			}
		}
		else
		{
			v = newImageView(position, parent);
		}

		return v;
	}

	public ImageView newImageView(int position, ViewGroup parent)
	{
		ImageView imageView = new ImageView(context);
		String file = dataList.get(position);
		if (isLocalFile(file))
		{
			showLocalImage(imageView, file);
		}
		else
		{
			String filePath = ImagebaseUtils.getImageUrl(file, IMAGE_SIZE);
			showNetImage(imageView, filePath);
		}
		return imageView;
	}

	private boolean isLocalFile(String file)
	{
		return file.startsWith("file://") || file.startsWith("/");
	}

	/**
	 * 多图时按固定高度裁剪显示；单图时按显示高度等比缩放；解码失败时使用默认图片
	 * 
	 * @param imageView
	 * @param url
	 */
	private void showLocalImage(final ImageView imageView, String url)
	{
		EMLog.d("showLocalImage", url);

		int size = Integer.parseInt(IMAGE_SIZE);
		// If decoding fails, the bundled default image is used instead, so bitmap is non-null
		// below.
		Bitmap bitmap = ImagebaseUtils.decodeScaleImage(url, size, size);// 以 200*200 为图片大小
		if (bitmap == null)
		{
			bitmap = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.moment_default_image);
		}
		if (getCount() > 1)
		{
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageView.setLayoutParams(new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT, SHOW_IMG_HEIGHT));
			imageView.setImageBitmap(bitmap);
		}
		else
		{
			// Scales to the fixed height. For example, with a 200x100 bitmap and SHOW_IMG_HEIGHT
			// of 280px, scale is 2.8 and the view becomes 560x280.
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			float scale = SHOW_IMG_HEIGHT / (float) height;
			width = (int) (width * scale);
			height = (int) (height * scale);

			imageView.setLayoutParams(new AbsListView.LayoutParams(width, height));
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			imageView.setImageBitmap(bitmap);
		}
	}

	private void showNetImage(final ImageView imageView, final String url)
	{
		EMLog.d("showNetImage", url);
		// Tiles have a known size up front, so the loader only fills them.
		if (getCount() > 1)
		{
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageView.setLayoutParams(new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT, SHOW_IMG_HEIGHT));
			ImageLoaderUtils.displayImage(url, imageView,
					ImagebaseUtils.getMomentDefaultOptions(),
					ImageLoaderParam.getMomentsImageParam());
		}
		else
		{
			// A single image's size is unknown until it loads, so its layout params are set in the
			// completion callback.
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			ImageLoaderService.getInstance().displayImage(url, imageView,
					ImagebaseUtils.getMomentDefaultOptions(),
					new SimpleImageLoadingListener(){
						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage)
						{
							int width = loadedImage.getWidth();
							int height = loadedImage.getHeight();
							// Uses the same height-based scaling as the local single-image case.
							float scale = SHOW_IMG_HEIGHT / (float) height;
							width = (int) (width * scale);
							height = (int) (height * scale);
							
							EMLog.d("宽高", width+"--"+height);
							imageView.setLayoutParams(new AbsListView.LayoutParams(width, height));
						}
					},
					ImageLoaderParam.getMomentsImageParam()
					);
		}
	}
}
