/*
 * Renders a chat row for a message that carries a list of news entries, showing each entry as a
 * row of an inner ListView. getView reuses the outer row when its tag holds this class's Holder
 * and otherwise inflates a new one. On every call it then installs a new adapter and new click
 * handlers that capture the current message body. The first entry uses its own layout. Each
 * entry's picture goes through renderMedia, which chooses between an animated GIF, a sized static
 * image and an inline base64 bitmap. Tapping an entry opens its link in a web view; a long press
 * opens the message menu.
 */
package com.melmeza.cochat.bodyui;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.Lang;
import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.imageloader.ImageLoaderService;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.utils.IDUtils;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.cochat.dialog.ChatMsgMenuDialog;
import com.melmeza.cochat.ui.activity.ChatActivity;
import com.melmeza.cochat.webview.WebviewParam;
import com.melmeza.cochat.webview.utils.OpenUrlUtils;
import com.melmeza.echat.R;
import com.melmeza.function.body.NewsRichtextListMsgBody;

import java.io.File;
import java.io.IOException;

import pl.droidsonroids.gif.GifDrawable;

public class NewsRichListMsgUI extends BaseMsgUI{
	private static final String TAG = "NewsRichListMsgUIUtil";

	/**
	 * Returns the row for this message. convertView may be null or a row built for another message
	 * type, and in either case a fresh layout is inflated.
	 */
	public static View getView(final ChatActivity activity,  View convertView, final int position, final NewsRichtextListMsgBody messageBody) {
		NewsRichListMsgUI.Holder holder = null;
		if(convertView != null && convertView.getTag() != null) {
			Object tag = convertView.getTag();
			// Rows of other message types carry other holder classes, so the tag is checked by
			// type before it is reused.
			if(tag instanceof NewsRichListMsgUI.Holder) {
				holder = (NewsRichListMsgUI.Holder) tag;
				EMLog.d(TAG, "view 对象重用成功。");
			}
		}
		if(holder == null) {
			convertView = View.inflate(activity, R.layout.row_message_news_list, null);
			holder = new NewsRichListMsgUI.Holder();
			holder.timestamp = (TextView) convertView
					.findViewById(R.id.timestamp);
			holder.newmessage = (TextView) convertView.findViewById(R.id.old_message);
			// isReceived is set only when the holder is created, so a reused holder keeps the
			// value from the message it was built for.
			holder.isReceived = messageBody.isReceived();
			holder.news_list = (ListView) convertView.findViewById(R.id.news_list);
			convertView.setTag(holder);
		}
		// Re-keys the holder to the current message id on every bind, including reuse.
		holder._PK_ = messageBody.getEMMessage().getMsgId();
		// A new adapter is set on every bind so the inner list shows this body's newsList and not
		// the entries of the message a recycled row last showed.
		holder.news_list.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return messageBody.newsList.size();
			}

			@Override
			public Object getItem(int position) {
				// Items and ids are not used; both click handlers index newsList directly by the
				// inner list position.
				return null;
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {

				Bean o = messageBody.newsList.get(position);
				View inflate = null;
				// Inner rows are inflated fresh on every call, and the inner convertView is
				// ignored. Entry 0 gets the first-entry layout and the others get the item layout.
				if(position == 0) {
					inflate = View.inflate(activity, R.layout.row_message_news_list_first, null);
					NewsRichListMsgUI.renderMedia((ImageView) inflate.findViewById(R.id.img),(ImageView) inflate.findViewById(R.id.img_gif), o, messageBody);
					((TextView)inflate.findViewById(com.melmeza.R.id.text)).setText(messageBody.getBeanTitle(o));
				} else {
					inflate = View.inflate(activity, R.layout.row_message_news_list_item, null);
					NewsRichListMsgUI.renderMedia((ImageView) inflate.findViewById(R.id.img),(ImageView)inflate.findViewById(R.id.img_gif), o, messageBody);
					((TextView)inflate.findViewById(com.melmeza.R.id.text)).setText(messageBody.getBeanTitle(o));
				}
				// Hides the separator under the last entry only. For example, with 3 entries
				// getCount() is 3, so only position 2 loses its line.
				if(position == getCount() - 1){
					inflate.findViewById(R.id.line).setVisibility(View.GONE);
				}
				return inflate;
			}
		});
		holder.news_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position here is the tapped entry's index in the inner list, which matches
				// the adapter's indexing of newsList.
				Bean bean = messageBody.newsList.get(position);
				String fullId = activity.getToChatObjId();
				String name = activity.getToChatObjName();
				String url = messageBody.getLink(bean);
				String media = bean.getStr("media");
				String text = bean.getStr("text");
				String title = bean.getStr("title");
				//消息附带openUrl
				IDUtils.IDType chatterType = IDUtils.getType(fullId);
				// The inner toParam bundles the chat target's id, name, type and the entry link;
				// the outer call adds the entry's media, text and title.
				OpenUrlUtils.open(activity, WebviewParam.toParam(media, text, title, WebviewParam.toParam(fullId, name, url, chatterType)));
			}
		});
		holder.news_list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// The position passed to the menu is the entry's index inside the inner list,
				// because this parameter shadows the outer row position.
				ChatMsgMenuDialog dialogForMenu = new ChatMsgMenuDialog(activity,messageBody.getEMMessage(),position);
				dialogForMenu.render();
				// Returning true consumes the long press, so the item click does not also fire.
				return true;
			}
		});

		TextView timestamp = (TextView) convertView.findViewById(R.id.timestamp);

		// This holder binds no nickname or avatar view, so null is passed for both.
		showBaseInfo(activity, holder, position, null, null, timestamp, messageBody);
		return convertView;
	}

	public static class Holder extends BaseMsgUI.MessageHolder{
		public ListView news_list;
	}


	/**
	 * Picks what to show from the entry's media. A non-empty GIF URL loads asynchronously into
	 * img_gif and returns early. Any other non-empty URL loads a static image into img. With no
	 * URL, a non-empty base64 string is decoded into img. Every path except the GIF path ends with
	 * img shown and img_gif hidden.
	 */
	private static void renderMedia(ImageView img, final ImageView  img_gif, final Bean data, final NewsRichtextListMsgBody messageBody){
		if(!TextUtils.isEmpty(messageBody.getMedia(data))){
			if(ImagebaseUtils.isGif(messageBody.getMedia(data))){
				img_gif.setVisibility(View.VISIBLE);
				img.setVisibility(View.GONE);
				String uri = ImagebaseUtils.getImageUrl(messageBody.getMedia(data));
				// The GIF is downloaded through the image loader only to get it into the cache;
				// the finished bitmap itself is ignored.
				ImageLoaderService.getInstance().loadImage(uri, ImagebaseUtils.getDefaultOptions(), new ImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {

					}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

					}

					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
						String uri = ImagebaseUtils.getImageUrl(messageBody.getMedia(data));
						try {
							// Uses the same conversation-based chat image param as the load, so
							// the lookup searches the cache the file was just stored in.
							File file = ImageLoaderService.getInstance().findInCache(uri,ImageLoaderParam.getChatImageParam(messageBody.getConversation().getCode()));
							GifDrawable gif = new GifDrawable(file);
							img_gif.setImageDrawable(gif);
						} catch (IOException e) {
							e.printStackTrace();
							img.setVisibility(View.VISIBLE);
							img_gif.setVisibility(View.GONE);
							String url = ImagebaseUtils.getImageUrl(messageBody.getMedia(), "" + ImagebaseUtils.dip2px(140f));
							ImageLoaderService.getInstance().displayImage(url, img, ImagebaseUtils.getNullOptions(),ImageLoaderParam.getChatImageParam(messageBody.getConversation().getCode()));
						}

					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {

					}
				} ,ImageLoaderParam.getChatImageParam(messageBody.getConversation().getCode()));
				// Returning here skips the visibility reset at the end, which would otherwise hide
				// the GIF view again.
				return;
			}
			String url = ImagebaseUtils.getImageUrl(messageBody.getMedia(data), "" + ImagebaseUtils.dip2px(140f));
			ImageLoaderService.getInstance().displayImage(url, img, ImagebaseUtils.getNullOptions(),ImageLoaderParam.getChatImageParam(messageBody.getConversation().getCode()));
		} else if(!TextUtils.isEmpty(messageBody.getMediaBase64(data))){
			try{
				Bitmap bitmap = Lang.base64ToBitmap(messageBody.getMediaBase64(data));
				img.setImageBitmap(bitmap);
			} catch (Exception e){
				EMLog.d(TAG, "base64 error");
			}

		}
		// Reached for static URLs, base64 and entries with neither, so all of these end with the
		// static view visible.
		img.setVisibility(View.VISIBLE);
		img_gif.setVisibility(View.GONE);
	}
}
