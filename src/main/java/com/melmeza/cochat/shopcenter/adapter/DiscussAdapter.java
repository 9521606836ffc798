/*
 * Binds a list of discussion comments to rows that show the author's avatar, name, text and upvote
 * count. The CHANGED flag of each DiscussDetail picks the icon: "0" means the current user has not
 * upvoted and shows the gray one, and any other value shows the red one. Tapping the count sends
 * addUpvote or delUpvote to the server. On success the item's flag and total are updated on the UI
 * thread, and notifyDataSetChanged redraws the row. The list passed in is used directly, not
 * copied.
 */
package com.melmeza.cochat.shopcenter.adapter;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.BitmapUtils;
import com.melmeza.base.BuildConfig;
import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.http.ShortConnection;
import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.imageloader.ImageLoaderService;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.cochat.newsinfo.BitMapHelp;
import com.melmeza.cochat.shopcenter.entity.DiscussDetail;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.echat.R;
import com.melmeza.function.em.EMSessionManager;
import com.melmeza.function.services.UserLoginInfo;

import java.util.ArrayList;
import java.util.List;

public class DiscussAdapter extends BaseAdapter {
	private BaseActivity mContext;
	private LayoutInflater mLayoutInflater;
	private List<DiscussDetail> mDicussInfos = new ArrayList<DiscussDetail>();
	/**
	 * Holder for the row being bound; it is reassigned on every getView call, so it only means
	 * something inside that call.
	 */
	private ViewHodler viewHodler = null;
	private String thumbCount = "";
	private String tempId = "";
	private String isUpvote = "";//判断是否点过赞
	private BitmapUtils bitmapUtils;
	private String isParse = " ";
	private UserLoginInfo currUser;

	public DiscussAdapter(BaseActivity context, List<DiscussDetail> discussDetail) {
		this.mContext = context;
		this.mDicussInfos = discussDetail;
		this.mLayoutInflater = LayoutInflater.from(mContext);
		this.bitmapUtils = BitMapHelp.getBitmapUtils(mContext);
		isParse = " ";
	}

	@Override
	public int getCount() {
		return mDicussInfos.size();
	}

	@Override
	public Object getItem(int position) {
		return mDicussInfos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final DiscussDetail discussInfo = mDicussInfos.get(position);
		currUser = EMSessionManager.getLoginInfo();
		// A row is inflated only when no recycled view is given; the holder stored as the view's
		// tag saves repeated findViewById calls.
		if (convertView == null) {

			convertView = mLayoutInflater.inflate(R.layout.item_discuss_info, null);
			viewHodler = new ViewHodler();
			viewHodler.user_icon = (ImageView) convertView.findViewById(R.id.user_icon);
			viewHodler.user_name = (TextView) convertView.findViewById(R.id.user_name);
			viewHodler.discuss_describe = (TextView) convertView.findViewById(R.id.discuss_describe);
			viewHodler.zan_tv = (TextView) convertView.findViewById(R.id.zan_tv);
			convertView.setTag(viewHodler);
		} else {
			viewHodler = (ViewHodler) convertView.getTag();
		}
		// UPVOTE_TOTAL is a string, shown as it is here and parsed as an int by the click
		// handlers.
		viewHodler.zan_tv.setText(discussInfo.getUPVOTE_TOTAL());

		if (discussInfo.getCHANGED().equals("0")) {// 即没点赞
			isParse = " ";
			Drawable drawable = mContext.getResources().getDrawable(R.drawable.praise_gray);
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
			viewHodler.zan_tv.setCompoundDrawables(drawable, null, null, null);
		} else {
			isParse = "parsed";
			Drawable drawable = mContext.getResources().getDrawable(R.drawable.praise_red);
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
			viewHodler.zan_tv.setCompoundDrawables(drawable, null, null, null);
		}

		// A new listener is set on every bind, so a recycled row acts on the item it shows now,
		// not on the one it held before.
		viewHodler.zan_tv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				final Bean bean = new Bean();
				bean.set("USERCODE", EMSessionManager.getUserCode());
				bean.set("BBSID", discussInfo.getID());
				// When CHANGED is null, a tap sends nothing.
				if (discussInfo.getCHANGED() != null) {
					if (discussInfo.getCHANGED().equals("1")) {
						// 取消点赞
						ShortConnection.doAct("CC_APP_BBS", "delUpvote", bean, new ShortConnHandler() {

							@Override
							public void onSuccess(OutBean out) {
								isParse = " ";
								mContext.runOnUiThread(new Runnable() {

									@Override
									public void run() {

										discussInfo.setCHANGED("0");
										// For example, a total of "5" becomes "4", and CHANGED
										// becomes "0", so the redraw shows the gray icon.
										int upvote = Integer.parseInt(discussInfo.getUPVOTE_TOTAL());
										discussInfo.setUPVOTE_TOTAL((upvote-1)+"");
										notifyDataSetChanged();
										Toast.makeText(mContext, "点赞取消了", Toast.LENGTH_SHORT).show();
										
									}
								});

							}

							// On failure the item is left untouched, so the icon and the count
							// keep their old state.
							@Override
							public void onError(OutBean out) {

							}
						});
					} else {
						// 点赞
						ShortConnection.doAct("CC_APP_BBS", "addUpvote", bean, new ShortConnHandler() {

							@Override
							public void onSuccess(OutBean out) {
								isParse = "parsed";
								mContext.runOnUiThread(new Runnable() {

									@Override
									public void run() {

										discussInfo.setCHANGED("1");
										
										// For example, "5" becomes "6" and CHANGED becomes "1", so
										// the redraw shows the red icon.
										int upvote = Integer.parseInt(discussInfo.getUPVOTE_TOTAL());
										discussInfo.setUPVOTE_TOTAL((upvote+1)+"");
										notifyDataSetChanged();
										Toast.makeText(mContext, "点赞了", Toast.LENGTH_SHORT).show();
										
									}
								});

							}

							@Override
							public void onError(OutBean out) {

							}
						});
					}
				}

			}
		});

		// Avatar URL is derived from the author's user code; the display options are built from
		// the author's name and the target view.
		String url = ImagebaseUtils.getUserIconUrl(discussInfo.getUSER_CODE());

		ImageLoaderService.getInstance().displayImage(url, viewHodler.user_icon,
				ImagebaseUtils.getUserImageOptions(discussInfo.getUSER_NAME(), viewHodler.user_icon,
						BuildConfig.userImageOptionsShowtextNum),
				ImageLoaderParam.getIconImageParam());

		viewHodler.user_icon.setTag(url);

		viewHodler.user_name.setText(discussInfo.getUSER_NAME());
		viewHodler.discuss_describe.setText(discussInfo.getCTX());
		return convertView;
	}

	private class ViewHodler {
		private ImageView user_icon;
		private TextView user_name;
		private TextView discuss_describe;
		private TextView zan_tv;

	}

}
