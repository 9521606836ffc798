/*
 * Renders a chat row for a single rich news message: title, text, time, department, user and one
 * picture. Tapping the container opens the message link in a web view. getView rebinds a recycled
 * row when its tag is this class's Holder and otherwise inflates a new one. renderMedia sets both
 * image views on every bind. It uses the GIF view's tag to record which URL that view is waiting
 * for, so a GIF that finishes loading after the row has been rebound is dropped.
 */
package com.melmeza.cochat.bodyui;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.melmeza.base.bean.Lang;
import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.imageloader.ImageLoaderService;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.utils.IDUtils;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.cochat.ui.activity.ChatActivity;
import com.melmeza.cochat.webview.WebviewParam;
import com.melmeza.cochat.webview.utils.OpenUrlUtils;
import com.melmeza.echat.R;
import com.melmeza.function.body.NewsRichtextMsgBody;

import java.io.File;
import java.io.IOException;

import pl.droidsonroids.gif.GifDrawable;

public class NewsRichMsgUI extends BaseMsgUI{
	private static final String TAG = "RichMsgUIUtil";

	/**
	 * Fills every text and image view on each call, so a reused row shows nothing left over from
	 * the message it displayed before.
	 */
	public static View getView(final ChatActivity activity,  View convertView, final int position, final NewsRichtextMsgBody messageBody) {
		NewsRichMsgUI.Holder holder = null;
		if(convertView != null && convertView.getTag() != null) {
			Object tag = convertView.getTag();
			if(tag instanceof Holder) {
				holder = (Holder) tag;
				EMLog.d(TAG, "view 对象重用成功。");
			}
		}
		if(holder == null) {
			convertView = View.inflate(activity, R.layout.row_message_news, null);
			holder = new NewsRichMsgUI.Holder();
			holder.timestamp = (TextView) convertView
					.findViewById(R.id.timestamp);
			holder.newmessage = (TextView) convertView.findViewById(R.id.old_message);
			// isReceived is recorded only when the holder is first built.
			holder.isReceived = messageBody.isReceived();
			holder.title = (TextView) convertView.findViewById(com.melmeza.R.id.title);
			holder.content = (TextView) convertView.findViewById(com.melmeza.base.R.id.content);
			holder.time = (TextView) convertView.findViewById(com.melmeza.R.id.time);
			holder.dept = (TextView) convertView.findViewById(R.id.dept);
			holder.user = (TextView) convertView.findViewById(R.id.user);
			holder.img = (ImageView) convertView.findViewById(R.id.img);
			holder.ll_container = (LinearLayout) convertView.findViewById(R.id.ll_container);
			holder.img_gif = (ImageView) convertView.findViewById(R.id.img_gif);
			convertView.setTag(holder);
		}
		holder._PK_ = messageBody.getEMMessage().getMsgId();
		holder.title.setText(messageBody.getTitle());
		holder.content.setText(messageBody.getText());
		holder.time.setText(messageBody.getDataBeanTime());
		holder.dept.setText(messageBody.getDataBeanDEPT());
		holder.user.setText(messageBody.getDataBeanUser());
		// renderMedia also clears the picture when the body has neither a media URL nor base64
		// data, so a recycled row does not keep a previous image.
		renderMedia(holder.img,holder.img_gif,messageBody);

		// The listener is replaced on each bind so it captures the current messageBody rather than
		// one from an earlier message.
		holder.ll_container.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String fullId = activity.getToChatObjId();
				String name = activity.getToChatObjName();
				String url = messageBody.getLink();
				String media = messageBody.getMedia();
				String text = messageBody.getText();
				String title = messageBody.getTitle();
				//消息附带openUrl
				IDUtils.IDType chatterType = IDUtils.getType(fullId);
				// The inner toParam carries the chat target and the link; the outer one adds the
				// message's media, text and title.
				OpenUrlUtils.open(activity, WebviewParam.toParam(media, text, title, WebviewParam.toParam(fullId, name, url, chatterType)));
			}
		});


		// No nickname or avatar view is bound for this row, so null is passed for both.
		showBaseInfo(activity, holder, position, null, null, holder.timestamp, messageBody);
		// The long press is attached to the same container that handles taps.
		setOnLongClickListener(activity, holder.ll_container, position, messageBody);

		return convertView;
	}

	public static class Holder extends BaseMsgUI.MessageHolder{
		public TextView title;
		public TextView content;
		public TextView time;
		public TextView dept;
		public TextView user;
		public ImageView img;
		public LinearLayout ll_container;
		public ImageView img_gif;

	}

	/**
	 * A GIF URL is shown through img_gif with a stale-callback guard. Another URL goes to img at
	 * 140 dp. Base64 data is decoded into img. With none of these, img is cleared.
	 */
	private static void renderMedia(ImageView img, final ImageView  img_gif,final   NewsRichtextMsgBody messageBody){
		if(!TextUtils.isEmpty(messageBody.getMedia())){
			if(ImagebaseUtils.isGif(messageBody.getMedia())){
				img_gif.setVisibility(View.VISIBLE);
				img.setVisibility(View.GONE);
				String uri = ImagebaseUtils.getImageUrl(messageBody.getMedia());
				// The tag marks the URL this GIF view expects; a later bind overwrites or clears
				// it.
				img_gif.setTag(uri);
				ImageLoaderService.getInstance().loadImage(uri, ImagebaseUtils.getDefaultOptions(), new ImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {

					}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

					}

					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
						String uri = ImagebaseUtils.getImageUrl(messageBody.getMedia());
						// Drops the result if the view has been rebound. For example, if the row
						// is reused for a static image, renderMedia sets the tag to null, so
						// equals fails and the old GIF is not drawn over the new message.
						if (!uri.equals(img_gif.getTag())) {
							return;
						}
						try {
							File file = ImageLoaderService.getInstance().findInCache(uri,ImageLoaderParam.getChatImageParam(messageBody.getConversation().getCode()));
							GifDrawable gif = new GifDrawable(file);
							img_gif.setImageDrawable(gif);
						} catch (IOException e) {
							img.setVisibility(View.VISIBLE);
							img_gif.setVisibility(View.GONE);
							String url = ImagebaseUtils.getImageUrl(messageBody.getMedia(), "" + ImagebaseUtils.dip2px(140f));
							ImageLoaderService.getInstance().displayImage(url, img, ImagebaseUtils.getNullOptions(), ImageLoaderParam.getChatImageParam(messageBody.getConversation().getCode()));
						}

					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {

					}
				},ImageLoaderParam.getChatImageParam(messageBody.getConversation().getCode()));
				// Returning keeps the tag and the GIF visibility set above; the reset at the end
				// runs only for the other paths.
				return;
			}
			String url = ImagebaseUtils.getImageUrl(messageBody.getMedia(), "" + ImagebaseUtils.dip2px(140f));
			ImageLoaderService.getInstance().displayImage(url, img, ImagebaseUtils.getNullOptions(), ImageLoaderParam.getChatImageParam(messageBody.getConversation().getCode()));
		} else if(!TextUtils.isEmpty(messageBody.getMediaBase64())){
			try{
				Bitmap bitmap = Lang.base64ToBitmap(messageBody.getMediaBase64());
				img.setImageBitmap(bitmap);
			} catch (Exception e){
				EMLog.d(TAG, "base64 error");
			}

		} else {
			// Clears any image left by the previous message shown in this recycled row.
			img.setImageDrawable(null);
		}
		img.setVisibility(View.VISIBLE);
		img_gif.setVisibility(View.GONE);
		// Clearing the tag invalidates any GIF load still pending for this view, so its completion
		// callback returns without drawing.
		img_gif.setTag(null);
	}
}
