/*
 * Binds a list of feed posts, each a Bean, to list rows of four kinds: plain text and images,
 * link, file and video. getItemViewType picks the kind from the post's TYPE field, or from its
 * FILES or LINK fields when TYPE is empty. getView fills the parts every row shares (owner, delete
 * button, time, avatar, location), hands the kind-specific part to one init method, and then shows
 * either a resend control for a failed post or the likes and comments block. Whether the list is
 * flinging is read from the parent on every bind and suppresses network image loads. Row clicks
 * are routed back to MomentsActivity together with the row position.
 */
package com.melmeza.cochat.moments.adapter;

import android.content.Intent;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melmeza.base.BuildConfig;
import com.melmeza.base.bean.Bean;
import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.utils.CommTypeUtils;
import com.melmeza.base.utils.DateUtils;
import com.melmeza.base.utils.DensityUtil;
import com.melmeza.base.utils.ImageLoaderUtils;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.base.utils.TextFormater;
import com.melmeza.cochat.bodyui.MailFileHelper;
import com.melmeza.cochat.gaodemap.activity.GaoDeMapActivity;
import com.melmeza.cochat.gaodemap.helper.GaoDeMapHelper;
import com.melmeza.cochat.moments.MomentsUtils;
import com.melmeza.cochat.moments.activity.MomentsActivity;
import com.melmeza.cochat.moments.activity.MomentsBaseActivity;
import com.melmeza.cochat.moments.widget.CommentShow;
import com.melmeza.cochat.moments.widget.ImageShow;
import com.melmeza.cochat.moments.widget.MomentsListView;
import com.melmeza.cochat.ui.activity.ImageViewActivity;
import com.melmeza.cochat.webview.WebviewParam;
import com.melmeza.cochat.webview.utils.OpenUrlUtils;
import com.melmeza.cochat.widget.MomentsLikeTextview;
import com.melmeza.echat.R;
import com.melmeza.function.dao.FeedDao;
import com.melmeza.function.em.EMSessionManager;
import com.melmeza.function.jobTask.TaskUtils;
import com.melmeza.function.moments.manager.MomentsVideoManager;
import com.melmeza.function.utils.FileUtils;

import java.util.ArrayList;
import java.util.List;

public class MomentsAdapter extends MomentsBaseAdapter {

	private LayoutInflater inflater;
	private MomentsActivity context;
	private List<Bean> data;
	private int res;
	/**
	 * Refreshed at the start of each getView only when the parent is a MomentsListView; otherwise
	 * it keeps the last value read.
	 */
	private boolean isFling;
	/**
	 * These four values must stay in the range 0 to 3 because getViewTypeCount reports 4, and a
	 * list view requires every view type to be below that count.
	 */
	private static final int NOMAL=0;
	private static final int FILE=1;
	private static final int LINK=2;
	private static final int VIDEO=3;

	public MomentsAdapter(MomentsActivity context, int resource,
			List<Bean> objects) {
		super(context, resource, objects);
		// A null list becomes an empty one, so getCount returns 0 instead of throwing. A non-null
		// list is held by reference, so changes made by the caller show after the next refresh.
		data = objects == null ? new ArrayList<Bean>() : objects;
		this.context = context;
		res = resource;
		inflater = LayoutInflater.from(context);
	}
	
	public int getCount(){
		return data.size();
	}
	
	/**
	 * An out-of-range position yields a fresh empty Bean rather than an exception.
	 */
	public Bean getItem(int position){
		if(position>=0&&position<data.size()){
			return data.get(position);
		}else {
			return new Bean();
		}
	}
	
	public long getItemId(int position){
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 4;
	}

	/**
	 * TYPE wins over content: "text" and "image" map to NOMAL, while an unrecognised TYPE such as
	 * "poll" also stays NOMAL. Only an empty TYPE falls back to inspecting FILES, then LINK.
	 */
	@Override
	public int getItemViewType(int position) {
		Bean feedBean = data.get(position);
		int type = NOMAL;
		String newType = feedBean.getStr("TYPE");
		if (StringUtils.isNotEmpty(newType)) {
			switch (newType) {
				case "text":
				case "image":
					type = NOMAL;
					break;
				case "link":
					type = LINK;
					break;
				case "file":
					type = FILE;
					break;
				case "video":
					type = VIDEO;
					break;
			}
		} else {
			if (feedBean.isNotEmpty("FILES")) {
				type = getDetailType(feedBean);
			} else if (feedBean.isNotEmpty("LINK")) {
				type = LINK;
			}
		}
		return type;
	}

	/**
	 * Work runs in this order: read fling state, resolve the view type, find or create a holder,
	 * fill the shared header, run the type-specific init, then fill time, avatar, location and the
	 * footer.
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {
		if(parent instanceof MomentsListView){
			MomentsListView listView=(MomentsListView)parent;
			isFling= listView.isListViewFling();
		}
		final Bean feedBean = data.get(position);
		int viewType=getItemViewType(position);
		
		NomalViewHolder normalHolder = null;
		LinkViewHolder linkHolder=null;
		FileViewHolder fileHolder=null;
		VideoViewHolder videoHolder=null;
		
		// Every type inflates the same layout, res; the types differ only in which holder is
		// attached to the view.
		if (convertView == null) {
			convertView = inflater.inflate(res, null);
		}
		MomentsViewHolder holder=null;
		// Each type looks up its holder under its own tag key, so a recycled view can carry
		// holders for several types at once without one replacing another.
		switch(viewType){
		case NOMAL:
			holder=(MomentsViewHolder) (convertView.getTag(R.id.NOMAL)==null?null:convertView.getTag(R.id.NOMAL));
			break;
		case FILE:
			holder=(MomentsViewHolder) (convertView.getTag(R.id.FILE)==null?null:convertView.getTag(R.id.FILE));
			break;
		case LINK:
			holder=(MomentsViewHolder) (convertView.getTag(R.id.LINK)==null?null:convertView.getTag(R.id.LINK));
			break;
		case VIDEO:
			holder=(MomentsViewHolder) (convertView.getTag(R.id.VIDEO)==null?null:convertView.getTag(R.id.VIDEO));
			break;
		}
		
		if (holder==null) {
			switch(viewType){
			case NOMAL:
				holder=new NomalViewHolder(convertView,viewType);
				break;
			case FILE:
				holder=new FileViewHolder(convertView,viewType);
				break;
			case LINK:
				holder=new LinkViewHolder(convertView,viewType);
				break;
			case VIDEO:
				holder=new VideoViewHolder(convertView,viewType);
				break;
			} 
		}
		
		String userCode = feedBean.getStr("OWNER");
		final String userName = feedBean.getStr("OWNER_NAME");
		final int sendState=feedBean.getInt("SEND_STATE");
		final Bean locationBean=feedBean.getBean("POSITION");
		holder.uName.setText(userName);
		// The delete button is offered only on the current user's own posts. INVISIBLE rather than
		// GONE keeps the header layout the same for every owner.
		if (userCode.equals(MomentsUtils.getUserCode())) {
			holder.feed_del.setVisibility(View.VISIBLE);
			holder.feed_del.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					context.feedDel(position);
				}
			});
		} else {
			holder.feed_del.setVisibility(View.INVISIBLE);
		}

		// Each cast is guarded, so the init method receives null when the found holder is of
		// another class.
		switch(viewType){
		case NOMAL:
			if(holder instanceof NomalViewHolder){
				normalHolder=(NomalViewHolder) holder;
			}
			initNormalMode(normalHolder,feedBean);
				break;
			case FILE:
				if(holder instanceof FileViewHolder){
					fileHolder=(FileViewHolder) holder;
				}
				initFileMode(fileHolder,feedBean);
				break;
			case LINK:
				if(holder instanceof LinkViewHolder){
					linkHolder=(LinkViewHolder)holder;
				}
				initLinkMode(linkHolder,feedBean);
				break;
			case VIDEO:
				if(holder instanceof VideoViewHolder){
					videoHolder=(VideoViewHolder)holder;
				}
				initVideoMode(videoHolder,feedBean);
				break;
		}
		// When S_MTIME yields 0, the current time is used, so the label is computed as if the post
		// were published right now.
		long publishTime=MomentsUtils.getLongTime(feedBean.getStr("S_MTIME"));
		if (publishTime == 0) {
			publishTime = System.currentTimeMillis();
		}
		holder.publish_time.setText(DateUtils.timeAgo(publishTime));
		
		//设置头像
		String uri = ImagebaseUtils.getUserIconUrl(userCode);
		// A cached avatar is shown at once. Otherwise a load is started only while the list is not
		// flinging, so a fast scroll triggers no avatar downloads during that bind.
		if(!ImagebaseUtils.showImageLoaderCache(holder.headerImg, uri, ImageLoaderParam.getIconImageParam())){
			if(!isFling){
				ImageLoaderUtils.displayImage(uri, holder.headerImg, ImagebaseUtils.getUserImageOptions(userName, holder.headerImg,
						BuildConfig.userImageOptionsShowtextNum), ImageLoaderParam.getIconImageParam());
			 }
		   }
		
		holder.uName.setOnClickListener(context.toMomentsMeActivity(userCode, userName));
		holder.headerImg.setOnClickListener(context.toMomentsMeActivity(userCode, userName));

		// An empty POSITION bean hides the location line. Otherwise the address text opens a map
		// at the stored latitude and longitude.
		if(!locationBean.isEmpty()){
			holder.location.setVisibility(View.VISIBLE);
			holder.location.setText(locationBean.getStr(GaoDeMapActivity.KEY_ADDRESS));
			holder.location.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					GaoDeMapHelper.openLocation(context,
							locationBean.getDouble(GaoDeMapActivity.KEY_LATITUDE),
							locationBean.getDouble(GaoDeMapActivity.KEY_LONGITUDE),
							locationBean.getStr(GaoDeMapActivity.KEY_ADDRESS),
							locationBean.getStr(GaoDeMapActivity.name));
				}
			});
		}else{
			holder.location.setVisibility(View.GONE);
		}
		
		//发送失败，重新发送
		if (sendState == 3) {
			// Pressing resend hides the button, sets SEND_STATE to 2 on the list's own bean, and
			// sends a reformatted copy. State 2 makes the init methods keep showing local media
			// while the send is in progress.
			final View sendFeedAgain = holder.sendFeedAgain;
			sendFeedAgain.setVisibility(View.VISIBLE);
			holder.feedCommentsLayout.setVisibility(View.GONE);
			sendFeedAgain.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sendFeedAgain.setVisibility(View.GONE);
					feedBean.set("SEND_STATE",2);
					context.sendFeed(FeedDao.reformatBean(new Bean(feedBean)));
				}
			});
		} else {
			holder.sendFeedAgain.setVisibility(View.GONE);
			// Captured so the click handlers below can pass the whole row view to the activity.
			final View convertView2 = convertView;
			holder.showMyCommentLayout.setTag(false);
			final boolean meLike = holder.feedLikes.isILike();
			holder.showMyCommentLayout
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
						    context.showMyComment(v, position,convertView2,meLike);
						}

					});

			List<Bean> likeList = feedBean.getList("LIKE_USERS");
			List<Bean> comments=feedBean.getList("COMMENTS");
			holder.feedLikes.setLikeText(likeList);
			holder.feedLikes.setClickSpanLister(new MomentsLikeTextview.OnClickSpan() {
				@Override
				public void onClick(String userCode, String userName) {
					MomentsUtils.toMomentsMeActivity(getContext(),userCode, userName);
				}
			});
			// After setLikeText, the comment trigger's tag records whether the current user is
			// among the likers. The initial false only covers the moment before this.
			holder.showMyCommentLayout.setTag(holder.feedLikes.isILike());
			
			// Each comment bean is stamped with the row position, so code that later receives a
			// comment can tell which post it belongs to.
			for(Bean bean:comments){
				bean.set("POSITION", position);
			}
			CommentShow show=new CommentShow(context, comments, holder.comment_container, false);
			show.show(new View.OnClickListener() {
				@Override
				public void onClick(View commentView) {
					// The clicked comment view carries its index under tag_index and its comment
					// Bean as the plain tag. Both are passed with the row position to build a
					// reply.
					int index=(Integer) commentView.getTag(com.melmeza.base.R.string.tag_index);
					Bean commentBean=(Bean) commentView.getTag();
					context.replySomeBody(commentBean.getStr("_USER_CODE"), commentBean.getStr("_USER_NAME"), position,index
							,commentBean.getStr("ID"),commentView,convertView2);
				}
			});
			// The whole likes and comments section disappears when both lists are empty.
			if (comments.isEmpty()&&likeList.isEmpty()) {
				holder.feedCommentsLayout.setVisibility(View.GONE);
			} else {
				holder.feedCommentsLayout.setVisibility(View.VISIBLE);
			}
		}

		return convertView;
	}
	

	/**
	 * Posts in send state 2 or 3 read LOCAL_IMAGES, and all others read IMAGES. The file and link
	 * labels are hidden because this holder may have shown them for another post.
	 */
	private void initNormalMode(NomalViewHolder holder,Bean feedBean){
		holder.fileShowName.setVisibility(View.GONE);
		holder.linkShowName.setVisibility(View.GONE);
		String feedImgStr = null;
		int sendState=feedBean.getInt("SEND_STATE");
		if(sendState == 3||sendState==2){
			feedImgStr = feedBean.getStr("LOCAL_IMAGES");
		}else{
			feedImgStr = feedBean.getStr("IMAGES");
		}
		String text = feedBean.getStr("CONTENT");
		// Text made only of whitespace counts as empty. Whatever calLines returns, the content
		// view is made visible again after the text is set.
		if (!TextUtils.isEmpty(text.trim())) {
			int lines=calLines(holder.content, text);
			if(lines!=0){
				holder.content.setVisibility(View.VISIBLE);
				dealWithContent(holder.content, holder.more, feedBean,lines);
			}else{
				holder.content.setVisibility(View.GONE);
			}
			
			MomentsUtils.setText(context, holder.content, text);
			context.registerMenu(holder.content,MomentsActivity.COPY_AND_COLLECT,text,feedBean);
			holder.content.setVisibility(View.VISIBLE);
		} else {
			holder.content.setVisibility(View.GONE);
		}
		
		  // Image ids are comma separated: "a,b,c" gives three images, and an empty string passes
		  // null to ImageShow.
		  String[] feedImgs = null;
		     if (!TextUtils.isEmpty(feedImgStr)) {
		     feedImgs = feedImgStr.split(",");
		   } 
		     ImageShow show=new ImageShow(context,feedImgs,holder.pic_multi,holder.pic_single,isFling,feedBean,ImageViewActivity.getImageParam("MOMENTS"));
		   show.show();  
	
	}

	/**
	 * Counts lines by laying the text out at the row's text width, which is the window width minus
	 * 77dp. For example, if 77dp converts to 231 px on a 1080 px wide window, the text wraps at
	 * 849 px. The layout uses a spacing multiplier of 1, no extra spacing and no font padding.
	 */
	@Override
	protected int calLines(TextView textView, String text) {
		int winWidth = DensityUtil.getWindowWidth(context);
		int viewWidth = winWidth - DensityUtil.dip2px(context, 77);
		TextPaint tp = textView.getPaint();
		StaticLayout layout = new StaticLayout(text, tp, viewWidth,
				Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false);
		return layout.getLineCount();
	}

    private void initLinkMode(LinkViewHolder holder,Bean feedBean){
    	holder.linkShowName.setVisibility(View.VISIBLE);//链接
    	holder.fileShowName.setVisibility(View.GONE);
    	TextView linkDisView=holder.linkDis;
    	TextView linkTextView=holder.linkText;
    	ImageView linkImgView=holder.linkImg;
    	View linkClickView=holder.linkClick;
    	
    	// Writing TYPE back into the bean means later calls to getItemViewType for this post take
    	// the TYPE branch instead of checking LINK.
    	feedBean.set("TYPE", "link");
		final String userCode = feedBean.getStr("OWNER");
		final String userName = feedBean.getStr("OWNER_NAME");
		final String link = feedBean.getStr("LINK");
		String dis=feedBean.getStr("CONTENT");
		
    	if(StringUtils.isNotEmpty(dis.trim())){
			linkDisView.setVisibility(View.VISIBLE);
    		int lines=calLines(holder.linkDis, dis);
    		if(lines!=0){
   			 dealWithContent(holder.linkDis, holder.more, feedBean,lines);
   			}else{
   				holder.linkDis.setMaxLines(1);
   				holder.linkDis.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
   			}
			MomentsUtils.showSmiledText(getContext(), dis, linkDisView);
    	}else{
			linkDisView.setVisibility(View.GONE);
    	}
    	
		// The title comes from RICHTEXT title, then RICHTEXT text, then the raw LINK URL. The
		// preview image from media is loaded only when the list is not flinging.
		final Bean linkBean=feedBean.getBean("RICHTEXT");
		String title=linkBean.getStr("title");
		String text=TextUtils.isEmpty(title)?linkBean.getStr("text"):title;
		String media=linkBean.getStr("media");
		linkTextView.setText(StringUtils.isEmpty(text)?link:text);
		if(!isFling){
			ImageLoaderUtils.displayImage(media, linkImgView, ImagebaseUtils.getLinkOptions(),ImageLoaderParam.getMomentsImageParam());
		}
	
		// Opens the link as a moments web page, with the post owner's code and name as the app id
		// and app name.
		linkClickView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WebviewParam param=new WebviewParam();
				param.appId=userCode;
				param.type= CommTypeUtils.MOMENTS;
				param.url=link;
				param.appName=userName;
				OpenUrlUtils.open(context,param);
			}
		});
		context.registerMenu(linkClickView,MomentsBaseActivity.COLLECT,null,feedBean);
    }
    
	private void initFileMode(FileViewHolder holder,Bean feedBean){
		// A post without FILES returns here, before any of this holder's views are touched.
		if(feedBean.isEmpty("FILES")){
			return;
		}
		holder.fileShowName.setVisibility(View.VISIBLE);//文件
		holder.linkShowName.setVisibility(View.GONE);
		View fileClickView=holder.fileView;
		if(feedBean.isNotEmpty("CONTENT")){
			String dis=feedBean.getStr("CONTENT");
			holder.fileDis.setVisibility(View.VISIBLE);
			int lines=calLines(holder.fileDis, dis);
			if(lines!=0){
				dealWithContent(holder.fileDis, holder.more, feedBean,lines);
			}else{
				holder.fileDis.setMaxLines(1);
				holder.fileDis.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
			}
			MomentsUtils.showSmiledText(getContext(), dis, holder.fileDis);
		}else{
			holder.fileDis.setVisibility(View.GONE);
		}
		// FILES holds a JSON list of file beans. An empty list clears the adapter, so no
		// attachments from a recycled row remain.
		List<Bean> fileList=JsonUtils.toBeanList(feedBean.getStr("FILES"));
		if(fileList.size()>0){
			FileListAdapter fileListAdapter =new FileListAdapter(feedBean, fileList);
			holder.fileList.setAdapter(fileListAdapter);
		}else{
			holder.fileList.setAdapter(null);
		}
		context.registerMenu(fileClickView,MomentsBaseActivity.COLLECT,null,feedBean);
	}


	/**
	 * Shows a post's attachments. Each call inflates a new row and ignores convertView, and
	 * getItemId is always 0.
	 */
	class FileListAdapter extends BaseAdapter {
		private List<Bean> fileList;
		private Bean feedBean;
		
		public FileListAdapter(Bean feedBean,List<Bean> fileList) {
			this.fileList = fileList;
			this.feedBean=feedBean;
		}
		
		@Override
		public int getCount() {
			return fileList.size();
		}
		@Override
		public Bean getItem(int position) {
			if(position>=0&&position<fileList.size()){
				return fileList.get(position);
			}else{
				return new Bean();
			}
		}
		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = View.inflate(context,R.layout.row_moments_filemodel_item, null);
			view.findViewById(R.id.fileClick);
			final LinearLayout ll_file_click = view.findViewById(R.id.ll_file_click);
			final ImageView fileImg = view.findViewById(R.id.fileImg);
			final TextView fileName = view.findViewById(R.id.fileName);
			TextView fileSize = view.findViewById(R.id.fileSize);
			final Bean fileBean=getItem(position);
			final String fileId=fileBean.getStr("FILE_ID");
			final String name=fileBean.getStr("FILE_NAME");
			String suffix=FileUtils.getFileSuffix(name);
			fileName.setText(name);
			// The icon is replaced only when the file suffix has an entry in TaskUtils.fileType;
			// otherwise the layout's own image stays.
			if(TaskUtils.fileType.isNotEmpty(suffix)){
				fileImg.setImageResource(TaskUtils.fileType.getInt(suffix));
			}
			fileSize.setText(TextFormater.getDataSize(fileBean.getLong("FILE_SIZE")));
			
			ll_file_click.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MailFileHelper.openFileStandard(context, fileId, name,null, "MOMENTS",feedBean.getStr("ID"));
				}
			});

			// Before registering the collect menu, a long press copies the post's owner and a TYPE
			// of "file" into this file's bean, which is the same object held in the list.
			// Returning true consumes the long press.
			ll_file_click.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					Bean itemBean = getItem(position);
					itemBean.set("TYPE", "file");
					itemBean.set("OWNER", feedBean.getStr("OWNER"));
					itemBean.set("OWNER_NAME", feedBean.getStr("OWNER_NAME"));
					context.registerMenu(ll_file_click,MomentsBaseActivity.COLLECT,null,itemBean);
				  return true;
				}
			});
			return view;
		}
		
	}

	private void initVideoMode(VideoViewHolder holder,Bean feedBean){
		// The first entry of FILES is treated as the video. The post ID is copied onto that entry
		// before it is turned into a message bean.
		List<Bean> fileList=JsonUtils.toBeanList(feedBean.getStr("FILES"));
		final Bean videobean=fileList.get(0);
		videobean.set("ID",feedBean.getStr("ID"));
		holder.fileShowName.setVisibility(View.GONE);
		holder.linkShowName.setVisibility(View.GONE);
		if(feedBean.isNotEmpty("CONTENT")){
			String dis=feedBean.getStr("CONTENT");
			holder.videoDis.setVisibility(View.VISIBLE);
			int lines=calLines(holder.videoDis, dis);
			if(lines!=0){
				dealWithContent(holder.videoDis, holder.more, feedBean,lines);
			}else{
				holder.videoDis.setMaxLines(1);
				holder.videoDis.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
			}
			MomentsUtils.showSmiledText(getContext(), dis, holder.videoDis);
		}else{
			holder.videoDis.setVisibility(View.GONE);
		}
		
		int sendState=feedBean.getInt("SEND_STATE");
		View videoClickView=holder.flVideo;
		videoClickView.setVisibility(View.VISIBLE);
		String imgeId;
		// Posts in send state 2 or 3 take the cover from LOCAL_VIDEO_BEAN. Others build the URL
		// from FIRST_IMAGE_ID with the size "800".
		if(sendState == 3||sendState==2){
			imgeId=feedBean.getBean("LOCAL_VIDEO_BEAN").getStr("LOCAL_IMAGE");
		}else{
			 imgeId = ImagebaseUtils.getImageUrl(videobean.getStr("FIRST_IMAGE_ID"),"800");
		}
		MomentsVideoManager.loadVideoPic(holder.ivVideoPic ,imgeId);
		final Bean vidoeMsgBean = MomentsVideoManager.createMsgBeanByMoments(videobean);
		
		videoClickView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MomentsVideoManager.setMomentsStr(videobean.toString());
				Intent imgViewIntent = new Intent(context,ImageViewActivity.class);
 				String videoId;
				// sendState is checked again when the row is clicked, so an unsent video plays
				// from LOCAL_VIDEO_PATH and a sent one from VIDEO_ID. Either value is sent to the
				// viewer as a one-item array opened at index 0.
				if(sendState == 3||sendState==2){
					videoId=feedBean.getBean("LOCAL_VIDEO_BEAN").getStr("LOCAL_VIDEO_PATH");
				}else{
					 videoId = videobean.getStr("VIDEO_ID");
				}
				String[] imgs = {videoId};
				imgViewIntent.putExtra("FILE_URL",imgs);
				imgViewIntent.putExtra("INDEX",0);
				imgViewIntent.putExtra("showindex","0");
				imgViewIntent.putExtra("IMAGE_PARAM_TYPE_KEY",  ImageViewActivity.IMAGE_PARAM_TYPE.MOMENTS);
				imgViewIntent.putExtra("VIDEO_TRANS_BEAN", vidoeMsgBean.toString());
				imgViewIntent.putExtra("IMAGE_FROM_USER", EMSessionManager.getUserCode());
				imgViewIntent.putExtra("SERV_ID", "MOMENTS");
				context.startActivity(imgViewIntent);
 			}
		});
	}


	/**
	 * Decides between VIDEO and FILE by whether the first file in FILES has a non-empty
	 * LOCAL_VIDEO_NAME.
	 */
	private int getDetailType(Bean feedBean) {
		List<Bean> fileList=JsonUtils.toBeanList(feedBean.getStr("FILES"));
		String videoName=fileList.get(0).getStr("LOCAL_VIDEO_NAME");
		return StringUtils.isNotEmpty(videoName)?VIDEO:FILE;
	}
}
