/*
 * Binds one video message row in the chat list and picks its preview picture from the best source
 * it can find. getView reuses a tagged Holder only when its sent/received flag matches the
 * message; otherwise it inflates the matching layout. It then fills in the title, duration,
 * tap-to-play, base info and send status. The preview falls back in four steps: a local or cached
 * file, then a non-empty thumbnail file, then base64 data written out as the thumbnail, then a
 * remote download. Downloads are written into the message's thumbnail file and ask the activity to
 * refresh, so the next bind finds that file in the thumbnail step.
 */
package com.melmeza.cochat.bodyui;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.Lang;
import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.imageloader.ImageLoaderService;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.utils.DateUtils;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.cochat.ui.EChatApp;
import com.melmeza.cochat.ui.activity.ChatActivity;
import com.melmeza.cochat.utils.ImageVideoSetUtils;
import com.melmeza.echat.R;
import com.melmeza.function.body.VideosMessageBody;
import com.melmeza.function.em.EMChatManager;
import com.melmeza.function.em.EMConversation;
import com.melmeza.function.file.FileMgr;
import com.melmeza.function.file_cache.LocalFileBean;
import com.melmeza.function.task.FileDownLoad;
import com.melmeza.function.utils.FileUtils;
import com.melmeza.function.widget.BubbleImageView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import pl.droidsonroids.gif.GifDrawable;

/**
 * 描述:视频信息的渲染支持类 <br>
 */

public class VideosMsgUI extends BaseMsgUI {
	private static final String TAG = "PhotosMsgUI";
	
	/**
	 * A tagged view is reused only if it was built for the same direction, because sent and
	 * received rows use different layouts. For example, a view inflated for a sent video that
	 * comes back for a received one is thrown away and inflated again. position is only passed on
	 * to showBaseInfo and the long-click menu.
	 */
	public static View getView(final ChatActivity activity, View convertView, int position, final VideosMessageBody messageBody){
		Holder holder = null;
		//本函数考虑view对象重用所以，优先判断对象是否可重用。
		//1、当然判断对象的前提是，view是存在的，有值的。
		//2、继而判断在该view的tag是否可用。
		if(convertView != null && convertView.getTag() != null && convertView.getTag() instanceof Holder){
			holder = (Holder)convertView.getTag();
			//3、判断该对象接收发送标记是否一致。
			if(holder.isReceived != messageBody.isReceived()){
				holder = null;
			}else{
				EMLog.d(TAG, "view 对象重用成功。");
			}
		}
		//4、最后判断如果上述条件都不成立
		if(holder == null){
			//则新建立对象。
			//第1步找布局来当供普通消息用。
			if(messageBody.isReceived()){
				convertView = View.inflate(activity, R.layout.row_received_message_videos_info, null);
				// The bubble background and play overlay are stored on the message body because
				// the later setLocalImageBitmap calls read them from there. They are assigned again
				// on every bind below.
				messageBody.bg = R.drawable.receiver_image_bubble;
				
			}else{
				convertView = View.inflate(activity, R.layout.row_sent_message_videos_info, null);
				messageBody.bg = R.drawable.sender_image_bubble;
			}
			messageBody.setResUp(R.drawable.news_video_play);
			
			//第2步建holder
			holder = new Holder();
			holder.rl_photos_content = (RelativeLayout)convertView.findViewById(R.id.rl_photos_content);
			holder.iv_sendPicture = (BubbleImageView)convertView.findViewById(R.id.iv_sendPicture);
			holder.tv_photos_desc = (TextView)convertView.findViewById(R.id.tv_photos_desc);
			holder.tv_play_long = (TextView)convertView.findViewById(R.id.tv_play_long);
			holder.pb = (ProgressBar) convertView.findViewById(R.id.pb_sending);
			holder.staus_iv = (ImageView) convertView.findViewById(R.id.msg_status);//复用
			holder.tv_ack = (TextView)convertView.findViewById(R.id.tv_ack);//复用
			holder.more_select_box = (ImageView) convertView.findViewById(R.id.more_select_box);//复用
			holder.timestamp = (TextView)convertView.findViewById(R.id.timestamp);//复用
			holder.head_iv = (ImageView)convertView.findViewById(R.id.iv_userhead);//复用
			holder.nicknameView = (TextView) convertView.findViewById(R.id.tv_nickname);//复用
			holder.newmessage = (TextView) convertView.findViewById(R.id.old_message);//复用
			//第3步标记
			holder.isReceived = messageBody.isReceived();
			//放入view的tag
			convertView.setTag(holder);
		}
		
		
		// On a reused row the inflate branch above is skipped, so this is the only place the
		// current message body gets its bubble and play overlay before any setLocalImageBitmap
		// call reads them.
		messageBody.bg = messageBody.isReceived() ? R.drawable.receiver_image_bubble : R.drawable.sender_image_bubble;
		messageBody.setResUp(R.drawable.news_video_play);
		//第3步组织各项内容。
		//PK
		holder._PK_ = messageBody.getEMMessage().getMsgId();
		//设计数据项
		holder.tv_photos_desc.setText(messageBody.getTitle());
		
		// The duration string must be a decimal integer, or Integer.valueOf throws
		// NumberFormatException. For example, "75" becomes 75 before DateUtils.toTime formats it.
		holder.tv_play_long.setText(DateUtils.toTime(Integer.valueOf(messageBody.getTimeLong())));
	
		holder.rl_photos_content.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tapping anywhere in the content area opens the video through ImageVideoSetUtils
				// with the message's bean.
				ImageVideoSetUtils.toShowVideoSetForward(activity, messageBody.getBean());
			}
		});
		
		
		//设置基本信息
		showBaseInfo(activity, holder, position, holder.nicknameView, holder.head_iv, holder.timestamp, messageBody);
		//设置发送状态
		showSendStatus(activity, holder.staus_iv, holder.pb, messageBody);
		
		
		//本地图片原路径
		String localFilePath = messageBody.getLocalUrl();
		//尝试从互联网缓存中获得。
		if (StringUtils.isEmpty(localFilePath)) {
			// With no local path, the image loader cache for the remote url is tried. This can
			// still leave the path null, which sends control to the later fallbacks.
			localFilePath = getCacheByRemote(activity, messageBody);
		}
		//本地压缩文件，缩略图小尺寸。如果存在说明已经解析过。
		File localThumb = messageBody.getLocalThumb();
					
		//显示本地图片 1，直接显示，2，压缩显示，3，放弃重下
		if(localFilePath != null && (new File(localFilePath).exists() || new File(Uri.parse(localFilePath).getPath()).exists())){
			holder.iv_sendPicture.setVisibility(View.VISIBLE);
			//是否是GIF图片， 判断文件名称xx.GIF
			if(ImagebaseUtils.isGif(messageBody.getFileName())){
				try{
					holder.iv_sendPicture.setImageDrawable(null);
					// A separate gif file on the message takes precedence. Otherwise the body's
					// localUrl field is shown as it is.
					if(messageBody.getGifFile() == null){
						holder.iv_sendPicture.setImageURI(Uri.fromFile(new File(messageBody.localUrl)));
						setImageViewMetricFromLocal(activity, holder.iv_sendPicture, new File(messageBody.localUrl), messageBody);
					}else{
						holder.iv_sendPicture.setImageURI(Uri.fromFile(messageBody.getGifFile()));
						setImageViewMetricFromLocal(activity, holder.iv_sendPicture, messageBody.getGifFile(), messageBody);
					}
				}catch(Exception e){
					EMLog.i(TAG, e.toString());
					// Any failure while showing the gif falls back to the thumbnail file's URI.
					holder.iv_sendPicture.setImageURI(ImagebaseUtils.getLocalUri(localThumb.getAbsolutePath()));
				}
			}else{
				//显示本地图片的压缩版本
				showLocalImage(activity, holder.iv_sendPicture, localFilePath, messageBody);

			}
		}else if(localThumb.exists() && localThumb.length() > 0) {//2， 如果有缩略图文件， 直接显示。
			//显示本地小图
			if(messageBody.getGifFile() != null){
				try{
					holder.iv_sendPicture.setImageDrawable(null);
					holder.iv_sendPicture.setImageURI(Uri.fromFile(messageBody.getGifFile()));
				}catch(Exception e){
					EMLog.i(TAG, e.toString());
					holder.iv_sendPicture.setVisibility(View.VISIBLE);
					holder.iv_sendPicture.setLocalImageBitmap(ImagebaseUtils.getLocalUri(localThumb.getAbsolutePath()), messageBody.bg, messageBody.resUp, messageBody.text, messageBody.isReceived());
				}
			}else{
				holder.iv_sendPicture.setVisibility(View.VISIBLE);
				holder.iv_sendPicture.setLocalImageBitmap(ImagebaseUtils.getLocalUri(localThumb.getAbsolutePath()), messageBody.bg, messageBody.resUp, messageBody.text, messageBody.isReceived());
			}
			setImageViewMetric(activity, holder.iv_sendPicture, messageBody);
			
		}else if(StringUtils.isNotEmpty(messageBody.getBase64())){//3，没有文件有base64，显示base64。然后网络下载
			//如果是gif ，不显示base64，直接显示远程。
			if(ImagebaseUtils.isGif(messageBody.getFileName())){
				// For a GIF the base64 preview is skipped, and only the remote file is requested.
				String remoteFilePath = messageBody.getFullRemoteUrl();
				showImageViewWithURL(activity, remoteFilePath, holder.iv_sendPicture,holder.iv_sendPicture, messageBody);
			}else{
				//显示base64
				showImageViewWithBase64(activity, messageBody.getBase64(), holder.iv_sendPicture, messageBody);
				// The base64 image is a compressed preview, so the full file is still requested
				// from the network.
				String remoteFilePath = messageBody.getFullRemoteUrl();
				//因为进行了压缩，即使有base64，也要再去下载文件。
				showImageViewWithURL(activity, remoteFilePath, holder.iv_sendPicture,holder.iv_sendPicture, messageBody);
			}
		}else{//4、有个地址就连接地址
			
			String remoteFilePath = messageBody.getRemoteUrl();
			if (remoteFilePath == null) {
				remoteFilePath = "";
			}
			
			if(!remoteFilePath.startsWith("http://")){
				remoteFilePath = ImagebaseUtils.getImageUrl(remoteFilePath);
			}
			
			if(!ImagebaseUtils.isGif(messageBody.getFileName())){
				// Non-GIF images ask the server for a reduced size. For example, a resolved url U
				// becomes "U?size=200".
				remoteFilePath = remoteFilePath +"?size=200";
			}
			// The picture stays hidden until a finished download refreshes the activity and the
			// row is bound again from the thumbnail file.
			holder.iv_sendPicture.setVisibility(View.GONE);
			showImageViewWithURL(activity, remoteFilePath, holder.iv_sendPicture,holder.iv_sendPicture, messageBody);
			
		}
		
		
		
		//显示是否已经回执
		if (holder.tv_ack != null) {
			showTvAck(activity, holder.tv_ack, messageBody);
		}
		
		//实装长按事件，菜单
		setOnLongClickListener(activity, holder.rl_photos_content, position, messageBody);
		
		return convertView;
	}
	

	/**
	 * 查询本地图片缓存中是否存在，如果有返回本地路径。
	 * @param activity
	 * @param messageBody
	 * @return
	 */
	private static String getCacheByRemote(ChatActivity activity,VideosMessageBody messageBody) {
		String localPath = null;
		//是否是系统文件。
		if(FileUtils.isServerFile(messageBody.getFullRemoteUrl())){
			String url = ImagebaseUtils.getImageUrl(messageBody.getFullRemoteUrl());
			//获得conversation得到groupType
			EMConversation conversation = EMChatManager.getInstance().getConversation(activity.getToChatObjId());
			//根据url查询是否存在于缓存中。
			File cacheFile = ImageLoaderService.getInstance().findInCache(url, ImageLoaderParam.getChatImageParam(conversation.getCode()));
			if(cacheFile!=null && cacheFile.length()>0){
				localPath = cacheFile.getAbsolutePath();
				if(localPath != null){
					return localPath;
				}
			}
		}
		return localPath;
	}
	
	private static void setImageViewMetricFromLocal(Context context,ImageView view,File file, VideosMessageBody messageBody){
	}

	/**
	 * The 200-size scaled copy is written to the thumbnail path, so later binds can use the
	 * thumbnail step. The full local file, not the scaled copy, is what gets displayed here.
	 */
	private static void showLocalImage(Context context,BubbleImageView iv,String localFilePath,VideosMessageBody messageBody){
		//建立缩略图
		ImagebaseUtils.getScaledImage(localFilePath, messageBody.getLocalThumbPath(),200);
		//设置显示框大小
		setImageViewMetric(context,iv,messageBody);
		
		//显示图片。
		iv.setLocalImageBitmap(ImagebaseUtils.getLocalUri(localFilePath),messageBody.bg,messageBody.resUp,messageBody.text,messageBody.isReceived());
	}
	
	private static void setImageViewMetric(Context context,ImageView view,VideosMessageBody messageBody){
	}
	
	/**
	 * @param context
	 * @param uri 
	 * @param iv  本地gif显示成功后隐藏
	 * @param iv_gif 用来渲染gif图
	 * @param messageBody
	 */
	private static void showImageViewWithURL(final ChatActivity context, String uri,ImageView iv,final ImageView iv_gif,final VideosMessageBody messageBody){		
		
		// A download runs only when isNeedLoadFromNet cannot show a locally stored GIF. Its target
		// is the message's thumbnail file, which is the file that step 2 of getView checks.
		final boolean isneed = isNeedLoadFromNet(context, uri, iv, iv_gif, messageBody);
		if(isneed){
			FileDownLoad.getInstance().downLoad(uri, messageBody.getLocalThumb(), new FileDownLoad.RHFileDownLoadListener() {
				@Override
				public void onSuccess(BaseDownloadTask task) {
					context.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The download callback is not assumed to run on the UI thread, so the
							// refresh is posted to it. The refresh rebinds the rows, which then
							// find the new thumbnail file.
							context.refresh();
						}
					});
				}
				
				@Override
				public void onProgress(BaseDownloadTask task, long percent) {
					
				}
				
				@Override
				public void onError(ArrayList<FileDownLoad.DownFileInfo> task, Throwable e) {
				}
			});
		}
	}
	
	/**
	 * Returns false only when the url names a GIF whose file is recorded in FileMgr and decodes as
	 * a GifDrawable. Non-GIF ids, GIF ids with no record, and decode failures all return true,
	 * meaning the file should be downloaded.
	 */
	private static boolean isNeedLoadFromNet(final ChatActivity context, String uri,ImageView iv,ImageView iv_gif,final VideosMessageBody messageBody){
		EMLog.d(TAG, "远程图片渲染,"+uri);
		String id = ImagebaseUtils.getImageId(uri);
		if(ImagebaseUtils.isGif(id)){
			iv_gif.setVisibility(View.VISIBLE);
			GifDrawable dd = null;
			try {
				// A loading animation fills the view while the local lookup runs. If it cannot be
				// decoded, the drawable stays null and the view is cleared.
				dd = new GifDrawable(EChatApp.applicationContext.getResources(), R.drawable.loadinggif);
			} catch (IOException e) {
				e.printStackTrace();
			} 
			iv_gif.setImageDrawable(dd);
			
			// The local file record is looked up by the server file id taken from the url.
			LocalFileBean ll = new LocalFileBean();
			ll.put("SERVER_FILEID", id);
			LocalFileBean fileBean = FileMgr.find(ll);
			if(!fileBean.isEmpty()){
				File localFile = new File(fileBean.getPATH());
				try {
					GifDrawable d = new GifDrawable(localFile);
					iv_gif.setImageDrawable(d);
					iv_gif.setVisibility(View.VISIBLE);
					iv.setVisibility(View.GONE);
					setImageViewMetric(EChatApp.applicationContext,iv_gif,messageBody);
				} catch (Exception e) {
					return true;
				} 
				
				if(StringUtils.isNotEmpty("MESSAGE") && StringUtils.isNotEmpty(messageBody.getEMMessage().getMsgId())){
					// If no record yet ties this message id to the file id, the found record is
					// saved again with a fresh ID, service "MESSAGE", this message id and the
					// file's size. This links the cached file to the message.
					Bean bean1 = FileMgr.find("MESSAGE",messageBody.getEMMessage().getMsgId(),id);
					if(bean1.isEmpty()){
						fileBean.put("ID", Lang.getUUID());
						fileBean.put("SERV_ID", "MESSAGE");
						fileBean.put("DATA_ID", messageBody.getEMMessage().getMsgId());
						fileBean.put("FILE_SIZE", localFile.length());
						FileMgr.save(fileBean);//保存
					}
				}
				return false;
			}else{
				return true;
			}
		}else{
			return true;
		}
	}

	/**
	 * @param context
	 * @param base64
	 * @param iv 用来渲染base64压缩图
	 * @param messageBody
	 */
	private static void showImageViewWithBase64(Context context,String base64,BubbleImageView iv, VideosMessageBody messageBody){
		ImagebaseUtils.getBitmapOptions(messageBody.getLocalUrl());
		//写入缩略图文件
		Lang.base64ToFile(base64,messageBody.getLocalThumb());
		//设置显示框大小
		setImageViewMetric(context,iv,messageBody);
		// The base64 data has already been decoded into the thumbnail file. The picture is
		// therefore shown from the thumbnail path, and later binds of this message reach the
		// thumbnail step.
		iv.setVisibility(View.VISIBLE);
		
		//显示图片。
		iv.setLocalImageBitmap(ImagebaseUtils.getLocalUri(messageBody.getLocalThumbPath()),messageBody.bg,messageBody.resUp,messageBody.text,messageBody.isReceived());
	}
	
	
	/**
	 * Adds the video row's own views to the shared MessageHolder fields. The inherited isReceived
	 * flag is what getView checks before reusing a row.
	 */
	public static class Holder extends MessageHolder{
		BubbleImageView iv_sendPicture;
		TextView tv_photos_desc;
		TextView tv_play_long;
		RelativeLayout rl_photos_content;
	}
}
