/*
 * Shows a feed's image paths either as one ImageView scaled to keep its aspect ratio or as up to
 * nine cells of a GridLayout. Taps open the image viewer and long presses open the collect menu.
 * show runs init first, which sets the sizes and isSingle that every later sizing step reads.
 * loadPic decodes local paths directly; remote ones are looked up in the loader's disk cache first
 * and are otherwise downloaded unless isFling is set. A single image is scaled to a fixed height,
 * while grid cells are fixed, center-cropped squares.
 */
package com.melmeza.cochat.moments.widget;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.melmeza.base.bean.Bean;
import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.imageloader.ImageLoaderService;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.cochat.moments.MomentsUtils;
import com.melmeza.cochat.moments.activity.MomentsBaseActivity;
import com.melmeza.cochat.ui.activity.ImageViewActivity;
import com.melmeza.echat.R;

import java.io.File;
import java.util.Arrays;

public class ImageShow {

	/**
	 * The size argument passed to getImageUrl and to the image viewer; init sets it to "200"
	 * whenever there is at least one file.
	 */
	private String GET_HEIGHT;
	private MomentsBaseActivity activity;
	private String[] files;
	private GridLayout gridLayout;
	private ImageView pic_single;
	private boolean isSingle;
	private float SINGLE_MAX_HEIGHT;
	private int MULTI_MAX_HEIGHT;
	/**
	 * When true, network downloads are skipped and only images already in the cache are shown.
	 */
	private boolean isFling;
	private Bean feedBean;
	private ImageLoaderParam param;

	public ImageShow(MomentsBaseActivity activity, String[] files, GridLayout gridLayout, ImageView pic_single, boolean isFling, Bean feedBean, ImageLoaderParam param) {
		this.activity = activity;
		this.files = files;
		this.gridLayout = gridLayout;
		this.pic_single = pic_single;
		this.isFling = isFling;
		this.feedBean = feedBean;
		this.param = param;
	}

	private void init() {
		SINGLE_MAX_HEIGHT = MomentsUtils.dip2px(activity, 140);
		MULTI_MAX_HEIGHT = MomentsUtils.dip2px(activity, 80);
		// With no files, isSingle is left unchanged and both views are hidden.
		if (files != null && files.length > 1) {
			isSingle = false;
			GET_HEIGHT = "200";
		}
		else if (files != null && files.length == 1) {
			isSingle = true;
			GET_HEIGHT = "200";
		}
		else {
			pic_single.setVisibility(View.GONE);
			gridLayout.setVisibility(View.GONE);
		}
	}

	public void show() {
		init();
		EMLog.d("渲染图片", Arrays.toString(files));
		if (files != null && files.length == 1) {
			gridLayout.setVisibility(View.GONE);
			pic_single.setVisibility(View.VISIBLE);
			loadPic(pic_single, files[0]);
			final Bean favBean = getFavBean(feedBean, 0);
			final Bean bean = new Bean();
			bean.set("OWNER", feedBean.getStr("OWNER"));
			bean.set("IMAGES", files[0]);
			pic_single.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Category "S__TASK" opens the viewer in TASK mode and any other category in
					// MOMENTS mode. Both pass all files and the tapped index.
					if (param.getCategory().equals("S__TASK")) {
						MomentsUtils.toImageViewActivity(activity, files, 0, GET_HEIGHT, ImageViewActivity.IMAGE_PARAM_TYPE.TASK, bean.getStr("OWNER"), feedBean.getStr("ID"));
					}
					else {
						MomentsUtils.toImageViewActivity(activity, files, 0, GET_HEIGHT, ImageViewActivity.IMAGE_PARAM_TYPE.MOMENTS, bean.getStr("OWNER"), feedBean.getStr("ID"));
					}
				}
			});
			pic_single.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					activity.openMenuDialog(MomentsBaseActivity.COLLECT, null, favBean);
					return true;
				}
			});
		}
		else if (files != null && files.length > 0) {
			pic_single.setVisibility(View.GONE);
			gridLayout.setVisibility(View.VISIBLE);
			int count = files.length;
			// Always walks nine cells, so gridLayout must hold at least nine ImageView children.
			// Cells past the image count are hidden so that images left over from an earlier feed
			// disappear.
			for (int i = 0; i < 9; i++) {
				ImageView pic = (ImageView) gridLayout.getChildAt(i);
				if (i < count) {
					pic.setVisibility(View.VISIBLE);
					loadPic(pic, files[i]);
					final Bean bean = new Bean();
					bean.set("OWNER", feedBean.getStr("OWNER"));
					bean.set("IMAGES", files[i]);
					final Bean favBean = getFavBean(feedBean, i);
					// Copied into a final local so that each click listener keeps its own index.
					final int finalI = i;
					pic.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (param.getCategory().equals("S__TASK")) {
								MomentsUtils.toImageViewActivity(activity, files, finalI, GET_HEIGHT, ImageViewActivity.IMAGE_PARAM_TYPE.TASK, bean.getStr("OWNER"), feedBean.getStr("ID"));
							}
							else {
								MomentsUtils.toImageViewActivity(activity, files, finalI, GET_HEIGHT, ImageViewActivity.IMAGE_PARAM_TYPE.MOMENTS, bean.getStr("OWNER"), feedBean.getStr("ID"));
							}
						}
					});
					pic.setOnLongClickListener(new View.OnLongClickListener() {

						@Override
						public boolean onLongClick(View v) {
							activity.openMenuDialog(MomentsBaseActivity.COLLECT, null, favBean);
							return true;
						}
					});
				}
				else {
					pic.setVisibility(View.GONE);
				}
			}
		}
		else {
			gridLayout.setVisibility(View.GONE);
			pic_single.setVisibility(View.GONE);
		}
	}

	/**
	 * Builds the bean for the collect menu: the owner, the image at position, type img and the
	 * author's name.
	 */
	private Bean getFavBean(Bean feedBean, int position) {
		Bean bean = new Bean();
		bean.set("OWNER", feedBean.getStr("OWNER"));
		bean.set("IMAGES", files[position]);
		bean.set("TYPE", "img");
		bean.set("authorName", feedBean.getStr("OWNER_NAME"));
		return bean;
	}

	private void loadPic(ImageView imageView, String file) {
		if (isLocalFile(file)) {
			showLocalImage(imageView, file);
		}
		else {
			showNetImage(imageView, file);
		}
	}

	/**
	 * Absolute paths and file URIs count as local; anything else is treated as a remote file.
	 */
	private boolean isLocalFile(String file) {
		return file.startsWith("file://") || file.startsWith("/");
	}

	private void showLocalImage(ImageView imageView, String url) {
		// Decodes the file at about 200 by 200. If decoding fails, the default moment image is
		// shown instead.
		Bitmap bitmap = ImagebaseUtils.decodeScaleImage(url, 200, 200);
		if (bitmap == null) {
			bitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.moment_default_image);
		}
		if (!isSingle) {
			doMultiPicPix(imageView);
			imageView.setImageBitmap(bitmap);
		}
		else {
			doSinglePicPix(imageView, bitmap.getWidth(), bitmap.getHeight());
			imageView.setImageBitmap(bitmap);
		}
	};

	/**
	 * Returns false when the URL is not cached, so the caller downloads it. For a single image,
	 * only the bounds of the cached file are read, so the view can be sized before the URI is set.
	 */
	public boolean showLocalCache(ImageView imageView, String url) {
		File cache = ImageLoaderService.getInstance().findInCache(url, param);
		if (cache == null) {
			return false;
		}
		if (!isSingle) {
			doMultiPicPix(imageView);
		}
		else {
			BitmapFactory.Options options = ImagebaseUtils.getBitmapOptions(cache.getAbsolutePath());
			doSinglePicPix(imageView, options.outWidth, options.outHeight);
		}
		imageView.setImageURI(ImagebaseUtils.getLocalUri(cache.getAbsolutePath()));
		return true;
	};

	private void showNetImage(final ImageView imageView, final String file) {
		// The cache lookup uses the same sized URL that displayImage would request.
		String url = ImagebaseUtils.getImageUrl(file, GET_HEIGHT);
		if (showLocalCache(imageView, url)) {
			return;
		}
		if (!isSingle) {
			doMultiPicPix(imageView);
			if (!isFling) {
				ImageLoaderService.getInstance().displayImage(url, imageView, getImageShowParam(), param);
			}
		}
		else {
			if (!isFling) {
				// A single image can only be sized once it has loaded, so the listener resizes the
				// view from the loaded bitmap.
				ImageLoaderService.getInstance().displayImage(url, imageView, getImageShowParam(), new SimpleImageLoadingListener() {
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						doSinglePicPix(imageView, loadedImage.getWidth(), loadedImage.getHeight());
						super.onLoadingComplete(imageUri, view, loadedImage);
					}
				}, param);
			}
			else {
				// While flinging, the single view is given a square of SINGLE_MAX_HEIGHT on each
				// side.
				ViewGroup.LayoutParams params = imageView.getLayoutParams();
				params.width = (int) SINGLE_MAX_HEIGHT;
				params.height = (int) SINGLE_MAX_HEIGHT;
				imageView.setLayoutParams(params);
				imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			}
		}
	};

	private DisplayImageOptions getImageShowParam() {
		// The same shadow drawable shows while loading, on failure and for an empty URI. RGB_565
		// uses half the memory per pixel of ARGB_8888.
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
				.showImageForEmptyUri(R.drawable.moment_image_shaow).showImageOnFail(R.drawable.moment_image_shaow).showImageOnLoading(R.drawable.moment_image_shaow)
				.considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();
		return defaultOptions;
	}

	private void doSinglePicPix(ImageView imageView, int width, int height) {
		// Both sides are scaled by SINGLE_MAX_HEIGHT divided by the image height, so the view's
		// height always ends up at SINGLE_MAX_HEIGHT. For example, with a 280 px limit, a 400 by
		// 200 image gets a scale of 1.4 and becomes 560 by 280.
		float scale = SINGLE_MAX_HEIGHT / height;
		ViewGroup.LayoutParams params = imageView.getLayoutParams();
		params.width = (int) (width * scale);
		params.height = (int) (height * scale);
		imageView.setLayoutParams(params);
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
	}

	private void doMultiPicPix(ImageView imageView) {
		ViewGroup.LayoutParams params = imageView.getLayoutParams();
		params.width = MULTI_MAX_HEIGHT;
		params.height = MULTI_MAX_HEIGHT;
		imageView.setLayoutParams(params);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
	}

}
