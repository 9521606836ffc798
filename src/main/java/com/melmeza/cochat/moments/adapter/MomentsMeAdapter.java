/*
 * Shows the current user's own moments as a date-grouped timeline, drawing each post in one of
 * four modes: text/images, file list, link card or video. The mode comes from the post's TYPE
 * string. When TYPE is empty, a non-empty FILES gives video or file, and otherwise a non-empty
 * LINK gives link. Every row inflates the same layout, and each init method shows its own section
 * and hides the other three. A day/month header is shown only when a row's S_MTIME falls on a
 * different day from the row above it. Clicks are handed back to the owning MomentsMeActivity for
 * post details and context menus, or open ImageViewActivity for images and video.
 */
package com.melmeza.cochat.moments.adapter;

import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.utils.DateUtils;
import com.melmeza.base.utils.ImageLoaderUtils;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.base.utils.TextFormater;
import com.melmeza.cochat.adapter.MomentsMeImageAdapter;
import com.melmeza.cochat.bodyui.MailFileHelper;
import com.melmeza.cochat.moments.MomentsUtils;
import com.melmeza.cochat.moments.activity.MomentsBaseActivity;
import com.melmeza.cochat.moments.activity.MomentsMeActivity;
import com.melmeza.cochat.ui.activity.ImageViewActivity;
import com.melmeza.cochat.widget.ExpandListView;
import com.melmeza.echat.R;
import com.melmeza.function.em.EMSessionManager;
import com.melmeza.function.jobTask.TaskUtils;
import com.melmeza.function.moments.manager.MomentsVideoManager;
import com.melmeza.function.utils.FileUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MomentsMeAdapter extends ArrayAdapter<Bean> {
	/**
	 * Typed as MomentsMeActivity rather than a plain Context so rows can call
	 * toMomentsDetailActivity and registerMenu on it.
	 */
	private MomentsMeActivity context;
	/**
	 * Same list object handed to the ArrayAdapter superclass, so getCount and getView read
	 * whatever the activity puts in it.
	 */
	private List<Bean> data;
	private LayoutInflater inflater;
	private int res;

	/**
	 * View-type indexes returned by getItemViewType; they must stay within 0 to getViewTypeCount()
	 * - 1, which is 0 to 3 here.
	 */
	private static final int NOMAL = 0;
	private static final int FILE = 1;
	private static final int LINK = 2;
	private static final int VIDEO = 3;

	/**
	 * Caches every sub-view of the shared row layout, for all four modes, so a recycled row can be
	 * rebound into any mode without new findViewById calls.
	 */
	public static class ViewHolder {
		public TextView dayView;
		public TextView monthView;

		public LinearLayout normalMode;

		public GridView gridView;
		public TextView contentWithImgView;
		public TextView disView;

		public ImageView linkImgView;
		public TextView linkTextView;
		public TextView linkDisView;
		public LinearLayout linkModeView;

		public TextView vidoeMeDisView;
		public ImageView ivMeVideoPicView;
		public LinearLayout videoMeModeView;
		public FrameLayout flVideo;

		public ExpandListView fileListView;
		public TextView fileDisView;
		public LinearLayout fileModeView;
	}

	public MomentsMeAdapter(MomentsMeActivity context, int resource, List<Bean> objects) {
		super(context, resource, objects);
		this.context = context;
		this.res = resource;
		this.data = objects;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return data.size();
	}

	/**
	 * Out-of-range positions, such as -1 or getCount(), yield a new empty Bean instead of
	 * throwing.
	 */
	@Override
	public Bean getItem(int position) {
		if (position >= 0 && position < getCount()) {
			return data.get(position);
		}
		return new Bean();
	}

	@Override
	public int getViewTypeCount() {
		// Matches the four type constants; ListView hands a recycled convertView only to rows of
		// the same type.
		return 4;
	}

	@Override
	public int getItemViewType(int position) {
		Bean feedBean = data.get(position);
		int type = NOMAL;
		String newType = feedBean.getStr("TYPE");
		if(StringUtils.isNotEmpty(newType)){
			switch(newType){
				case "text":
				case "image":
					type = NOMAL;
					break;
				case "file":
					type = FILE;
					break;
				case "link":
					type = LINK;
					break;
				case "video":
					type = VIDEO;
					break;
				default:
					break;
			}
		}else{
			if (feedBean.isNotEmpty("FILES")) {
				type = getDetailType(feedBean);
			} else if (feedBean.isNotEmpty("LINK")) {
				type = LINK;
			}
		}
		return type;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// First use of this row view: inflate the layout and store the holder as the view's tag so
		// later rebinds can reuse the lookups.
		if (convertView == null) {
			convertView = View.inflate(context, res, null);

			holder = new ViewHolder();

			holder.dayView = (TextView) convertView.findViewById(R.id.day);
			holder.monthView = (TextView) convertView.findViewById(R.id.month);

			holder.normalMode = (LinearLayout) convertView.findViewById(R.id.normalMode);
			holder.gridView = (GridView) convertView.findViewById(R.id.gridView);
			holder.contentWithImgView = (TextView) convertView.findViewById(R.id.contentWithImg);
			holder.disView = (TextView) convertView.findViewById(R.id.dis);

			holder.linkDisView = (TextView) convertView.findViewById(R.id.linkDis);
			holder.linkTextView = (TextView) convertView.findViewById(R.id.linkText);
			holder.linkImgView = (ImageView) convertView.findViewById(R.id.linkImg);
			holder.linkModeView = (LinearLayout) convertView.findViewById(R.id.linkMode);

			holder.ivMeVideoPicView = (ImageView) convertView.findViewById(R.id.iv_me_video_pic);
			holder.vidoeMeDisView = (TextView) convertView.findViewById(R.id.videoMeDis);
			holder.videoMeModeView = (LinearLayout) convertView.findViewById(R.id.videoMeMode);
			holder.flVideo = (FrameLayout) convertView.findViewById(R.id.fl_video);

			holder.fileListView = (ExpandListView) convertView.findViewById(R.id.fileList);
			holder.fileDisView = (TextView) convertView.findViewById(R.id.fileDis);
			holder.fileModeView = (LinearLayout) convertView.findViewById(R.id.fileMode);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final Bean feedBean = data.get(position);
		final String id = feedBean.getStr("ID");
		// Captures this row's position and post ID so that clicks on the text, image or link areas
		// open this post's detail page.
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				context.toMomentsDetailActivity(position, id);
			}
		};

		// Repeats the classification in getItemViewType, so the row is drawn in the same mode it
		// was pooled under.
		int type = NOMAL;
		String newType = feedBean.getStr("TYPE");
		if(StringUtils.isNotEmpty(newType)){
			switch(newType){
				case "text":
				case "image":
					type = NOMAL;
					break;
				case "file":
					type = FILE;
					break;
				case "link":
					type = LINK;
					break;
				case "video":
					type = VIDEO;
					break;
				default:
					break;
			}
		}else{
			if (feedBean.isNotEmpty("FILES")) {
				type = getDetailType(feedBean);
			} else if (feedBean.isNotEmpty("LINK")) {
				type = LINK;
			}
		}

		// Each init method hides the other three sections, because a reused view may still show an
		// earlier post's layout state.
		switch (type) {
		case NOMAL:
			initNormalMode(holder, feedBean, listener);
			break;
		case FILE:
			initFileMode(holder, feedBean);
			break;
		case LINK:
			initLinkMode(holder, feedBean, listener);
			break;
		case VIDEO:
			initVideoMode(holder, feedBean);
			break;
		}

		// S_MTIME is turned into epoch milliseconds. Older posts get a two-digit day and a month
		// label; for example 5 March gives "05" and "3月", since Date.getMonth is zero-based.
		long time = MomentsUtils.getLongTime(feedBean.getStr("S_MTIME"));

		if (DateUtils.isToday(time)) {
			holder.dayView.setText("今天");
			// 今天的第一条不显示
			if (position == 0 && feedBean.getStr("USER_CODE").equals(MomentsUtils.getUserCode())) {
				holder.dayView.setVisibility(View.GONE);
			}
		} else if (DateUtils.isYesterday(time)) {
			holder.dayView.setText("昨天");
		} else {
			Date date = new Date();
			date.setTime(time);
			String dayStr = String.valueOf(date.getDate());
			holder.dayView.setText(dayStr.length() == 1 ? "0" + dayStr : dayStr);
			holder.monthView.setText(String.valueOf(date.getMonth() + 1) + "月");
		}

		// Rows after the first hide both header views when their calendar day matches the previous
		// row's, so each day is labelled once.
		if (position > 0) {// 非第一条
			Bean preFeed = data.get(position - 1);
			long preTime = MomentsUtils.getLongTime(preFeed.getStr("S_MTIME"));
			boolean isSameDay = DateUtils.isSameDay(time, preTime);
			if (isSameDay) {
				holder.dayView.setVisibility(View.GONE);
				holder.monthView.setVisibility(View.GONE);
			} else {
				holder.dayView.setVisibility(View.VISIBLE);
				holder.monthView.setVisibility(View.VISIBLE);
			}

		} else if (!holder.dayView.getText().equals("今天") && !holder.dayView.getText().equals("昨天")) {
			holder.dayView.setVisibility(View.VISIBLE);
			holder.monthView.setVisibility(View.VISIBLE);
		} else {
			holder.dayView.setVisibility(View.VISIBLE);
			holder.monthView.setVisibility(View.GONE);
		}

		return convertView;
	}

	/**
	 * Draws a text post with an optional image grid. Content clicks open the post detail; image
	 * clicks open the image viewer.
	 */
	private void initNormalMode(ViewHolder holder, final Bean feedBean, View.OnClickListener listener) {
		holder.normalMode.setVisibility(View.VISIBLE);

		holder.linkModeView.setVisibility(View.GONE);
		holder.videoMeModeView.setVisibility(View.GONE);
		holder.fileModeView.setVisibility(View.GONE);

		holder.contentWithImgView.setOnClickListener(listener);
		holder.normalMode.setOnClickListener(listener);
		String dis = "";
		final List<String> imageList = new ArrayList<String>();
		String content = feedBean.getStr("CONTENT");
		// Splitting and then dropping blank pieces means an empty IMAGES value hides the grid, and
		// "a,,b" gives two images.
		final String[] images = feedBean.getStr("IMAGES").split(",");
		for (String img : images) {
			if (!TextUtils.isEmpty(img)) {
				imageList.add(img);
			}
		}
		if (imageList.isEmpty()) {
			holder.gridView.setVisibility(View.GONE);
		} else {
			holder.gridView.setVisibility(View.VISIBLE);
			// One image fills a single column with no count. Two or more use two columns plus a
			// count caption; for example three images give "共3条".
			if (imageList.size() == 1) {
				holder.gridView.setNumColumns(1);
			} else {
				holder.gridView.setNumColumns(2);// 设置列数量=2
				dis = "共" + imageList.size() + "条";
			}

			holder.gridView.setAdapter(new MomentsMeImageAdapter(context, imageList));

			holder.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Opens the image viewer at the tapped index with size "200", tagged as a
					// moments image of the post's USER_CODE.
					MomentsUtils.toImageViewActivity(context, images, position, "200", ImageViewActivity.IMAGE_PARAM_TYPE.MOMENTS, feedBean.getStr("USER_CODE"), imageList.get(position));
				}
			});
		}

		MomentsUtils.setText(context, holder.contentWithImgView, content);
		holder.disView.setText(dis);

	}

	/**
	 * Draws a link card. The caption is the post's CONTENT clipped to one line. The title is
	 * richtext.title, else richtext.text, else the raw LINK URL. The thumbnail comes from
	 * richtext.media.
	 */
	private void initLinkMode(ViewHolder holder, final Bean feedBean, View.OnClickListener listener) {
		holder.linkModeView.setVisibility(View.VISIBLE);

		holder.normalMode.setVisibility(View.GONE);
		holder.videoMeModeView.setVisibility(View.GONE);
		holder.fileModeView.setVisibility(View.GONE);

		holder.linkModeView.setBackgroundResource(R.color.gray_backgroud);

		String dis = feedBean.getStr("CONTENT");
		if (StringUtils.isNotEmpty(dis)) {
			holder.linkDisView.setVisibility(View.VISIBLE);
			MomentsUtils.setText(context, holder.linkDisView, dis);
			holder.linkDisView.setMaxLines(1);
			holder.linkDisView.setEllipsize(TextUtils.TruncateAt.END);
		} else
			holder.linkDisView.setVisibility(View.GONE);

		String link = feedBean.getStr("LINK");
		Bean linkBean = feedBean.getBean("richtext");
		String text, title = linkBean.getStr("title");
		if (TextUtils.isEmpty(title)) {
			text = linkBean.getStr("text");
		} else
			text = title;
		String media = linkBean.getStr("media");

		holder.linkModeView.setOnClickListener(listener);

		holder.linkTextView.setText(StringUtils.isEmpty(text) ? link : text);
		ImageLoaderUtils.displayImage(media, holder.linkImgView, ImagebaseUtils.getLinkOptions(), ImageLoaderParam.getMomentsImageParam());
	}

	/**
	 * Draws a file post: FILES is parsed from a JSON string into beans, and one nested row is made
	 * per file. A post without FILES returns before any visibility is changed.
	 */
	private void initFileMode(ViewHolder holder, final Bean feedBean) {
		if (feedBean.isEmpty("FILES"))
			return;
		holder.fileModeView.setVisibility(View.VISIBLE);

		holder.linkModeView.setVisibility(View.GONE);
		holder.normalMode.setVisibility(View.GONE);
		holder.videoMeModeView.setVisibility(View.GONE);

		if (feedBean.isNotEmpty("CONTENT")) {
			holder.fileDisView.setVisibility(View.VISIBLE);
			holder.fileDisView.setMaxLines(1);
			holder.fileDisView.setEllipsize(TextUtils.TruncateAt.END);
			MomentsUtils.setText(context, holder.fileDisView, feedBean.getStr("CONTENT"));
		} else
			holder.fileDisView.setVisibility(View.GONE);

		List<Bean> fileList = JsonUtils.toBeanList(feedBean.getStr("FILES"));

		if (fileList.size() > 0) {
			FileListAdapter fileListAdapter = new FileListAdapter(feedBean, fileList);
			holder.fileListView.setAdapter(fileListAdapter);
		} else {
			// An empty parsed list clears the nested list, so a reused view does not keep the
			// previous post's files.
			holder.fileListView.setAdapter(null);
		}

		// Registers the COLLECT context menu for the whole post on the file section.
		context.registerMenu(holder.fileModeView, MomentsMeActivity.COLLECT, null, feedBean);
	}

	/**
	 * Draws a video post with a preview image that opens the player. The first FILES entry is
	 * taken as the video, so FILES must hold at least one entry.
	 */
	private void initVideoMode(ViewHolder holder, final Bean feedBean) {
		holder.videoMeModeView.setVisibility(View.VISIBLE);

		holder.linkModeView.setVisibility(View.GONE);
		holder.normalMode.setVisibility(View.GONE);
		holder.fileModeView.setVisibility(View.GONE);

		holder.videoMeModeView.setBackgroundResource(R.color.gray_backgroud);

		final Bean videobean = JsonUtils.toBeanList(feedBean.getStr("FILES")).get(0);
		// Copies the parent post's ID into the video bean, which is then serialised for
		// MomentsVideoManager and the viewer intent.
		videobean.set("ID", feedBean.getStr("ID"));// 将主贴id存进去
		if (feedBean.isNotEmpty("CONTENT")) {
			MomentsUtils.setText(context, holder.vidoeMeDisView, feedBean.getStr("CONTENT"));
			holder.vidoeMeDisView.setVisibility(View.VISIBLE);
		} else {
			holder.vidoeMeDisView.setVisibility(View.GONE);
		}

		final int sendState = feedBean.getInt("SEND_STATE");
		String imgeId;
		View videoClickView = holder.flVideo;
		videoClickView.setVisibility(View.VISIBLE);

		// For SEND_STATE 2 or 3, the preview and playback use the local paths in LOCAL_VIDEO_BEAN.
		// Any other state resolves the server FIRST_IMAGE_ID at size "800" and plays VIDEO_ID.
		if (sendState != 3 && sendState != 2) {
			imgeId = ImagebaseUtils.getImageUrl(videobean.getStr("FIRST_IMAGE_ID"), "800");
		} else {
			imgeId = feedBean.getBean("LOCAL_VIDEO_BEAN").getStr("LOCAL_IMAGE");
		}
		MomentsVideoManager.loadVideoPic(holder.ivMeVideoPicView, imgeId);
		final Bean vidoeMsgBean = MomentsVideoManager.createMsgBeanByMoments(videobean);

		holder.flVideo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String videoId;
				// Stores the serialised video bean in MomentsVideoManager before starting
				// ImageViewActivity. The activity gets a one-entry FILE_URL array at index 0 and
				// SERV_ID "MOMENTS".
				MomentsVideoManager.setMomentsStr(videobean.toString());
				Intent imgViewIntent = new Intent(context, ImageViewActivity.class);
				if (sendState != 3 && sendState != 2) {
					videoId = videobean.getStr("VIDEO_ID");
				} else {
					videoId = feedBean.getBean("LOCAL_VIDEO_BEAN").getStr("LOCAL_VIDEO_PATH");
				}
				String[] imgs = { videoId };
				imgViewIntent.putExtra("FILE_URL", imgs);
				imgViewIntent.putExtra("INDEX", 0);
				imgViewIntent.putExtra("showindex", "0");
				imgViewIntent.putExtra("IMAGE_PARAM_TYPE_KEY", ImageViewActivity.IMAGE_PARAM_TYPE.DEFAULT);
				imgViewIntent.putExtra("VIDEO_TRANS_BEAN", vidoeMsgBean.toString());
				imgViewIntent.putExtra("IMAGE_FROM_USER", EMSessionManager.getUserCode());
				imgViewIntent.putExtra("SERV_ID", "MOMENTS");
				context.startActivity(imgViewIntent);
			}
		});
	}

	/**
	 * Precondition: FILES is non-empty, as both callers check before calling. A non-empty
	 * LOCAL_VIDEO_NAME on the first file marks the post as video; anything else is treated as a
	 * file post.
	 */
	private int getDetailType(Bean feedBean) {
		String videoName = JsonUtils.toBeanList(feedBean.getStr("FILES")).get(0).getStr("LOCAL_VIDEO_NAME");
		return StringUtils.isNotEmpty(videoName)?VIDEO:FILE;
	}

	/**
	 * Lists the files of one post inside the file section. As an inner class it uses the outer
	 * activity to inflate rows and register menus, and it keeps the parent post for the ID and
	 * owner fields.
	 */
	class FileListAdapter extends BaseAdapter {
		private List<Bean> fileList;
		private Bean feedBean;

		public FileListAdapter(Bean feedBean, List<Bean> fileList) {
			this.fileList = fileList;
			this.feedBean = feedBean;
		}

		@Override
		public int getCount() {
			return fileList.size();
		}

		@Override
		public Bean getItem(int position) {
			if (position >= 0 && position < fileList.size())
				return fileList.get(position);
			else
				return new Bean();
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Each call inflates a new row and ignores convertView, so rows are never reused
			// within this nested list.
			View view = View.inflate(context, R.layout.row_moments_filemodel_item, null);
			view.findViewById(R.id.fileClick);
			final LinearLayout ll_file_click = (LinearLayout) view.findViewById(R.id.ll_file_click);
			ImageView fileImg = (ImageView) view.findViewById(R.id.fileImg);
			TextView fileName = (TextView) view.findViewById(R.id.fileName);
			TextView fileSize = (TextView) view.findViewById(R.id.fileSize);
			Bean fileBean = getItem(position);
			final String fileId = fileBean.getStr("FILE_ID");
			final String name = fileBean.getStr("FILE_NAME");
			String suffix = FileUtils.getFileSuffix(name);
			fileName.setText(name);
			// The icon is looked up in TaskUtils.fileType by file suffix; unknown suffixes keep
			// the layout's default image.
			if (TaskUtils.fileType.isNotEmpty(suffix)) {
				fileImg.setImageResource(TaskUtils.fileType.getInt(suffix));
			}
			fileSize.setText(TextFormater.getDataSize(fileBean.getLong("FILE_SIZE")));
			ll_file_click.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens the file through MailFileHelper, tagged "MOMENTS" with the parent
					// post's ID.
					MailFileHelper.openFileStandard(context, fileId, name, null, "MOMENTS", feedBean.getStr("ID"));
				}
			});

			ll_file_click.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// For an in-range position, getItem returns the list element itself, so the
					// TYPE and owner fields written here stay on that bean for the collect menu
					// and for later rebinds.
					Bean itemBean = getItem(position);
					itemBean.set("TYPE", "file");
					itemBean.set("OWNER", feedBean.getStr("OWNER"));
					itemBean.set("OWNER_NAME", feedBean.getStr("OWNER_NAME"));
					context.registerMenu(ll_file_click, MomentsBaseActivity.COLLECT, null, itemBean);
					// Returning true consumes the long press, so no click is fired after it.
					return true;
				}
			});
			return view;
		}
	}
}
