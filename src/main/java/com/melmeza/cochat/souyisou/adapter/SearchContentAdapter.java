/*
 * Binds mixed search results to a list, giving each Bean one of several row layouts.
 * getItemViewType picks the type from the "service" field, or else from "MSG_TYPE". getView
 * inflates or reuses the layout for that type and fills a shared ViewHolder through one init
 * method per type. It then attaches a click handler that passes the row's Bean to the hosting
 * activity, which must implement SearchItemClick. Keyword highlighting uses whatever
 * SearchAllActivity.iKeyWords holds when the row is bound.
 */
package com.melmeza.cochat.souyisou.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.utils.ImageLoaderUtils;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.base.utils.KeywordUtil;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.base.utils.TextFormater;
import com.melmeza.cochat.lock.DateUtil;
import com.melmeza.cochat.souyisou.activity.SearchAllActivity;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.echat.R;
import com.melmeza.function.jobTask.TaskUtils;
import com.melmeza.function.utils.FileUtils;

import java.util.List;

public class SearchContentAdapter extends BaseAdapter {

	/**
	 * View-tag keys indexed by type constant. Each layout stores its holder under its own key, so
	 * getTag on a recycled view of another type returns null and forces a fresh inflate. There are
	 * seven entries, for indexes 0 to 6.
	 */
	public static int[] tags = new int[] {
			R.id.PLAINTEXT, R.id.RICHTEXT, R.id.FILES,
			R.id.PHOTOS, R.id.VIDEOS, R.id.USER, R.id.FLOW, };
	public static final int PLAINTEXT = 0;
	public static final int RICHTEXT = 1;
	public static final int FILES = 2;
	public static final int PHOTOS = 3;
	public static final int VIDEOS = 4;
	public static final int USER = 5;
	public static final int FLOW_GONGWEN = 6;
	/**
	 * FLOW_QB has no slot of its own in tags; getView stores its holder under tags[FLOW_GONGWEN],
	 * and the two flow types share one layout.
	 */
	public static final int FLOW_QB = 7;

	private Activity mActivity;
	private List<Bean> dataList;

	/**
	 * The list is stored as given, not copied. Later changes to it appear after
	 * notifyDataSetChanged, since getCount and getView both read it directly.
	 */
	public SearchContentAdapter(BaseActivity activity, List<Bean> dataList) {
		this.mActivity = activity;
		this.dataList = dataList;
	}

	@Override
	public int getCount() {
		return dataList.size();
	}

	/**
	 * Always null. The rows and the click handler read dataList directly, so callers cannot get a
	 * row's Bean through getItem.
	 */
	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * service takes precedence over MSG_TYPE. OA_GW_GONGWEN gives FLOW_GONGWEN and
	 * OA_GW_GONGWEN_QB gives FLOW_QB. Otherwise MSG_TYPE decides.
	 */
	@Override
	public int getItemViewType(int position) {
		Bean item = dataList.get(position);
		//根据后台的字段判断数据类型，从而区分条目的类型
		String beanType = item.getStr("MSG_TYPE");

		String service = item.getStr("service");

		int type = PLAINTEXT;

		// Example: service OA_GW_GONGWEN_QB with MSG_TYPE FILES gives FLOW_QB, and the MSG_TYPE is
		// not looked at.
		if (StringUtils.isNotEmpty(service)
				&& (service.equals("OA_GW_GONGWEN") || service.equals("OA_GW_GONGWEN_QB"))) {
			if(service.equals("OA_GW_GONGWEN")) {
				type = FLOW_GONGWEN;
			}
			else if(service.equals("OA_GW_GONGWEN_QB")) {
				type = FLOW_QB;
			}
		}
		else {

			if (StringUtils.isNotEmpty(beanType)) {
				// Matching is case-sensitive ("RichText", but "PLAINTEXT"). An unrecognised value
				// keeps PLAINTEXT and is shown as plain text.
				switch (beanType) {
					case "PLAINTEXT":
						type = PLAINTEXT;
						break;
					case "RichText":
						type = RICHTEXT;
						break;
					case "FILES":
						type = FILES;
						break;
					case "VIDEOS":
						type = VIDEOS;
						break;
					case "PHOTOS":
						type = PHOTOS;
						break;
				}
			} else {
				// No matching service and an empty MSG_TYPE mark the row as a person entry.
				type = USER;
			}
		}
		return type;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final int itemViewType = getItemViewType(position);
		Bean data = dataList.get(position);
		// Stays true unless the recycled view already carries a holder under this type's key.
		// Example: a view recycled from a FILES row has nothing under tags[PLAINTEXT], so it is
		// dropped and the text layout is inflated.
		boolean reSetLayout = true;
		ViewHolder holder = null;
		// Any exception while binding, such as a short last_modified or a non-numeric FILE_SIZE,
		// is printed rather than thrown. Whatever convertView holds at that point is returned.
		try {
			switch (itemViewType) {
			case PLAINTEXT:
				if (convertView != null) {
					holder = (ViewHolder) convertView.getTag(tags[PLAINTEXT]);
					if (holder != null) {
						reSetLayout = false;
					}
				}
				if (reSetLayout) {
					convertView = View.inflate(mActivity,
							R.layout.remote_search_text_item, null);
					// Only the fields this layout has are set; the holder's other fields stay
					// null.
					holder = new ViewHolder();
					holder.title = (TextView) convertView
							.findViewById(R.id.fav_title);
					holder.tv_content = (TextView) convertView
							.findViewById(R.id.tv_content);
					holder.tv_bottom_info = (TextView) convertView
							.findViewById(R.id.tv_bottom_info);
					convertView.setTag(tags[PLAINTEXT], holder);
				}
				initTextView(holder, data);
				break;

			case RICHTEXT:
				if (convertView != null) {
					holder = (ViewHolder) convertView.getTag(tags[RICHTEXT]);
					if (holder != null) {
						reSetLayout = false;
					}
				}
				if (reSetLayout) {
					convertView = View.inflate(mActivity,
							R.layout.remote_search_richtext_item, null);
					holder = new ViewHolder();
					holder.title = (TextView) convertView
							.findViewById(R.id.tv_title);
					holder.tv_content = (TextView) convertView
							.findViewById(R.id.tv_content);
					// initNewsView shows or hides this image on every bind, depending on IMAGE_ID.
					holder.iv = (ImageView) convertView
							.findViewById(R.id.iv_pic);
					holder.tv_bottom_info = (TextView) convertView
							.findViewById(R.id.tv_bottom_info);
					convertView.setTag(tags[RICHTEXT], holder);
				}
				initNewsView(holder, data);
				break;

			case FILES:
				if (convertView != null) {
					holder = (ViewHolder) convertView.getTag(tags[FILES]);
					if (holder != null) {
						reSetLayout = false;
					}
				}
				if (reSetLayout) {
					convertView = View.inflate(mActivity,
							R.layout.remote_search_files_item, null);
					holder = new ViewHolder();
					holder.title = (TextView) convertView
							.findViewById(R.id.tv_title);
					holder.iv = (ImageView) convertView
							.findViewById(R.id.iv_pic);
					holder.tv_size = (TextView) convertView
							.findViewById(R.id.tv_size);
					holder.tv_bottom_info = (TextView) convertView
							.findViewById(R.id.tv_bottom_info);
					convertView.setTag(tags[FILES], holder);
				}
				initFileView(holder, data);
				break;
			case PHOTOS:
				if (convertView != null) {
					holder = (ViewHolder) convertView.getTag(tags[PHOTOS]);
					if (holder != null) {
						reSetLayout = false;
					}
				}
				if (reSetLayout) {
					convertView = View.inflate(mActivity,
							R.layout.remote_search_image_item, null);
					holder = new ViewHolder();
					holder.title = (TextView) convertView
							.findViewById(R.id.tv_title);
					holder.iv = (ImageView) convertView
							.findViewById(R.id.iv_pic);
					holder.tv_pic_num = (TextView) convertView
							.findViewById(R.id.tv_pic_num);
					holder.tv_bottom_info = (TextView) convertView
							.findViewById(R.id.tv_bottom_info);
					holder.ll_pic_num = (LinearLayout) convertView
							.findViewById(R.id.ll_pic_num);
					convertView.setTag(tags[PHOTOS], holder);
				}
				initPhotosView(holder, data);
				break;
			case VIDEOS:
				if (convertView != null) {
					holder = (ViewHolder) convertView.getTag(tags[VIDEOS]);
					if (holder != null) {
						reSetLayout = false;
					}
				}
				if (reSetLayout) {
					convertView = View.inflate(mActivity,
							R.layout.remote_search_video_item, null);
					holder = new ViewHolder();
					holder.title = (TextView) convertView
							.findViewById(R.id.tv_title);
					holder.iv = (ImageView) convertView
							.findViewById(R.id.iv_pic);
					holder.tv_video_time = (TextView) convertView
							.findViewById(R.id.tv_video_time);
					holder.tv_bottom_info = (TextView) convertView
							.findViewById(R.id.tv_bottom_info);
					convertView.setTag(tags[VIDEOS], holder);
				}
				initVideoView(holder, data);
				break;
			case USER:
				if (convertView != null) {
					holder = (ViewHolder) convertView.getTag(tags[USER]);
					if (holder != null) {
						reSetLayout = false;
					}
				}
				if (reSetLayout) {
					convertView = View.inflate(mActivity,
							R.layout.remote_search_user_item2, null);
					holder = new ViewHolder();
					// In the person layout the name goes into title and the avatar into iv.
					holder.title = (TextView) convertView
							.findViewById(R.id.tv_name);
					holder.tv_post = (TextView) convertView
							.findViewById(R.id.tv_post);
					holder.iv = (ImageView) convertView
							.findViewById(R.id.tv_icon);
					holder.tv_dept = (TextView) convertView
							.findViewById(R.id.tv_dept);
					holder.tv_tele = (TextView) convertView
							.findViewById(R.id.tv_tele);
					holder.tv_email = (TextView) convertView
							.findViewById(R.id.tv_email);
					convertView.setTag(tags[USER], holder);
				}
				initUserView(holder, data);
				break;
			case FLOW_GONGWEN:
			case FLOW_QB:
				// Both flow types look up and store their holder under the same key, so a flow row
				// can reuse a view from either flow type.
				if (convertView != null) {
					holder = (ViewHolder) convertView.getTag(tags[FLOW_GONGWEN]);
					if (holder != null) {
						reSetLayout = false;
					}
				}
				if (reSetLayout) {
					convertView = View.inflate(mActivity, R.layout.remote_search_flow_item, null);
					holder = new ViewHolder();
					holder.title = (TextView) convertView.findViewById(R.id.fav_title);
					holder.tv_flow_type = (TextView) convertView.findViewById(R.id.tv_flow_type);
					holder.tv_flow_num = (TextView) convertView.findViewById(R.id.tv_flow_num);
					holder.tv_flow_position = (TextView) convertView.findViewById(R.id.tv_flow_position);
					holder.tv_flow_time = (TextView) convertView.findViewById(R.id.tv_flow_time);
					convertView.setTag(tags[FLOW_GONGWEN], holder);
				}
				initFlowGongwen(holder, data);
				break;
			default:
				break;
			}
			// The click handler is replaced on every bind, so a tap passes the Bean now at this
			// position. No handler is set when no view exists.
			addListener(position, convertView);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return convertView;
	}

	private void initTextView(ViewHolder holder, Bean data) {
		holder.title.setText(KeywordUtil.matcherSearchTitle(
				mActivity.getResources().getColor(R.color.btn_logout_normal),
				data.getStr("title"), SearchAllActivity.iKeyWords));
		holder.tv_content.setText(KeywordUtil.matcherSearchTitle(
				mActivity.getResources().getColor(R.color.btn_logout_normal),
				data.getStr("content"), SearchAllActivity.iKeyWords));
		// last_modified must hold at least 16 characters, or substring(0, 16) throws and getView's
		// catch ends the bind here. For a value in yyyy-MM-dd HH:mm:ss form, this keeps the date
		// and the time to the minute.
		holder.tv_bottom_info.setText(data.getStr("PORTAL_NAME") + " "
				+ data.getStr("last_modified").substring(0, 16));
	}

	private void initNewsView(ViewHolder holder, Bean data) {
		holder.title.setText(KeywordUtil.matcherSearchTitle(
				mActivity.getResources().getColor(R.color.btn_logout_normal),
				data.getStr("title"), SearchAllActivity.iKeyWords));
		holder.tv_content.setText(KeywordUtil.matcherSearchTitle(
				mActivity.getResources().getColor(R.color.btn_logout_normal),
				data.getStr("content"), SearchAllActivity.iKeyWords));
		holder.tv_bottom_info.setText(data.getStr("PORTAL_NAME") + " "
				+ data.getStr("last_modified").substring(0, 16));
		// Both branches set visibility because a reused holder may still carry the other state.
		// With an IMAGE_ID the picture loads at scale 200.
		if (StringUtils.isNotEmpty(data.getStr("IMAGE_ID"))) {
			holder.iv.setVisibility(View.VISIBLE);
			showPhoto(data.getStr("IMAGE_ID"), "200", holder.iv);
		} else {
			holder.iv.setVisibility(View.GONE);
		}
	}

	private void initFileView(ViewHolder holder, Bean data) {
		holder.title.setText(KeywordUtil.matcherSearchTitle(
				mActivity.getResources().getColor(R.color.btn_logout_normal),
				data.getStr("title"), SearchAllActivity.iKeyWords));
		// FILE_SIZE must parse as a long; other text makes Long.valueOf throw
		// NumberFormatException, which getView catches. TextFormater.getDataSize turns the number
		// into the size text.
		holder.tv_size.setText(TextFormater.getDataSize(Long.valueOf(data
				.getStr("FILE_SIZE"))));
		holder.tv_bottom_info.setText(data.getStr("PORTAL_NAME") + " "
				+ data.getStr("last_modified").substring(0, 16));
		// The icon is a drawable resource chosen by TaskUtils.getType from the file suffix of
		// IMAGE_ID.
		holder.iv.setImageResource(TaskUtils.getType(FileUtils
				.getFileSuffix(data.getStr("IMAGE_ID"))));
	}

	private void initPhotosView(ViewHolder holder, Bean data) {
		holder.title.setText(KeywordUtil.matcherSearchTitle(
				mActivity.getResources().getColor(R.color.btn_logout_normal),
				data.getStr("title"), SearchAllActivity.iKeyWords));
		String IMAGE_ID = data.getStr("IMAGE_ID");
		// split drops trailing empty strings. An empty FILE_ID therefore still counts as one id,
		// and only a value made of commas alone gives zero, which hides the count. Example:
		// "a,b,c" shows 3.
		String[] file_ids = data.getStr("FILE_ID").split(",");
		holder.tv_bottom_info.setText(data.getStr("PORTAL_NAME") + " "
				+ data.getStr("last_modified").substring(0, 16));
		if (file_ids.length > 0) {
			holder.tv_pic_num.setText("" + file_ids.length);
			showPhoto(IMAGE_ID, "200", holder.iv);
		} else {
			holder.ll_pic_num.setVisibility(View.GONE);
		}
	}

	/**
	 * Sets iv visible first, since initNewsView may have hidden it on an earlier bind of the same
	 * holder.
	 */
	private void showPhoto(String IMAGE_ID, String scaleSize, ImageView iv) {
		iv.setVisibility(View.VISIBLE);
		// 根据scaleSize 获取一相应倍数压缩过的图片地址
		String imageUrl = ImagebaseUtils.getImageUrl(IMAGE_ID, scaleSize);
		ImageLoaderUtils.displayImage(imageUrl, iv,
				ImagebaseUtils.getLinkOptions(),
				ImageLoaderParam.getMomentsImageParam());

	}

	private void showUserIcon(String IMAGE_ID, ImageView iv) {
		iv.setVisibility(View.VISIBLE);
		String imageUrl = ImagebaseUtils.getUserIconUrl(IMAGE_ID);
		ImageLoaderUtils.displayImage(imageUrl, iv,
				ImagebaseUtils.getLinkOptions(),
				ImageLoaderParam.getMomentsImageParam());
	}

	private void initVideoView(ViewHolder holder, Bean data) {
		holder.title.setText(KeywordUtil.matcherSearchTitle(
				mActivity.getResources().getColor(R.color.btn_logout_normal),
				data.getStr("title"), SearchAllActivity.iKeyWords));
		// A missing duration shows 00:00.
		if (StringUtils.isNotEmpty(data.getStr("duration"))) {
			holder.tv_video_time.setText(data.getStr("duration"));
		} else {
			holder.tv_video_time.setText("00:00");
		}
		holder.tv_bottom_info.setText(data.getStr("PORTAL_NAME") + " "
				+ data.getStr("last_modified").substring(0, 16));
		// The thumbnail loads at scale 800, larger than the 200 used for news and photo rows.
		showPhoto(data.getStr("IMAGE_ID"), "800", holder.iv);
	}

	private void initUserView(ViewHolder holder, Bean data) {
		String title = data.getStr("title");
		String post = data.getStr("USER_POST");
		String dept_name = data.getStr("DEPT_NAME");
		String tele = data.getStr("USER_MOBILE");
		String email = data.getStr("USER_EMAIL");
		// An empty name, department, phone or email falls back to the info_lack string; the post
		// has no fallback and is hidden instead.
		if (StringUtils.isEmpty(title)) {
			title = mActivity.getResources().getString(R.string.info_lack);
		}
		if (StringUtils.isEmpty(dept_name)) {
			dept_name = mActivity.getResources().getString(R.string.info_lack);
		}
		if (StringUtils.isEmpty(tele)) {
			tele = mActivity.getResources().getString(R.string.info_lack);
		}
		if (StringUtils.isEmpty(email)) {
			email = mActivity.getResources().getString(R.string.info_lack);
		}

		if (StringUtils.isNotEmpty(title)) {
			holder.title.setText(KeywordUtil.matcherSearchTitle(mActivity
					.getResources().getColor(R.color.btn_logout_normal), title,
					SearchAllActivity.iKeyWords));
			holder.title.setVisibility(View.VISIBLE);
		} else {
			holder.title.setVisibility(View.INVISIBLE);
		}

		// INVISIBLE keeps the post's space in the row, unlike GONE, so the other fields stay in
		// place whether or not a post is present.
		if (StringUtils.isNotEmpty(post)) {
			holder.tv_post.setText(post);
			holder.tv_post.setVisibility(View.VISIBLE);
		} else {
			holder.tv_post.setVisibility(View.INVISIBLE);
		}

		// The department, phone and email are each shown after their label string, for example
		// dept_desc followed by the department name.
		holder.tv_dept.setText(mActivity.getResources().getString(
				R.string.dept_desc)
				+ dept_name);
		holder.tv_tele.setText(mActivity.getResources().getString(
				R.string.tele_desc)
				+ tele);
		holder.tv_email.setText(mActivity.getResources().getString(
				R.string.email_desc)
				+ email);
		// The avatar URL is built from the row's "id" through getUserIconUrl, not from IMAGE_ID.
		showUserIcon(data.getStr("id"), holder.iv);
	}

	private void initFlowGongwen(ViewHolder holder, Bean data) {
		holder.title.setText(
				KeywordUtil.matcherSearchTitle(mActivity.getResources().getColor(R.color.btn_logout_normal), data
				.getStr("title"), SearchAllActivity.iKeyWords)
		);
		// Only reached for flow rows, so service is one of the two values getItemViewType matched
		// and type is always set. A TMPL_CODE of OA_GW_GONGWEN_GSFW labels the row 发文, and any
		// other template labels it 收文.
		String type = "";
		String service = data.getStr("service");
		String tempCode = data.getStr("TMPL_CODE");
		if (service.equals("OA_GW_GONGWEN")) {
			if(tempCode.equals("OA_GW_GONGWEN_GSFW")) {
				type = "发文";
			}
			else {
				type = "收文";
			}
		} else if (service.equals("OA_GW_GONGWEN_QB")) {
			type = "签报";
		}
		holder.tv_flow_type.setText(type);
		holder.tv_flow_position.setText(data.getStr("S_TNAME"));
		// last_modified is parsed by DateUtil and shown again as year, month and day with Chinese
		// unit characters.
		holder.tv_flow_time.setText(DateUtil.date2Str(DateUtil.str2Date(data.getStr("last_modified")), "yyyy年MM月dd日"));
	}

	/**
	 * mActivity must implement SearchItemClick. The cast runs at tap time, outside getView's try,
	 * so any other activity throws ClassCastException on the first tap.
	 */
	private void addListener(final int position, View convertView) {
		if (convertView != null) {
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((SearchItemClick) mActivity).onSearchItemClick(dataList
							.get(position));
				}
			});
		}
	}

	/**
	 * One holder class serves every layout; each layout fills only its own fields.
	 */
	class ViewHolder {
		TextView title;
		TextView tv_content;
		TextView tv_size;
		TextView tv_bottom_info;
		ImageView iv;
		TextView tv_video_time;
		LinearLayout ll_pic_num;
		TextView tv_pic_num;
		TextView tv_post;
		TextView tv_dept;
		TextView tv_tele;
		TextView tv_email;
		TextView tv_flow_type;
		TextView tv_flow_num;
		TextView tv_flow_position;
		TextView tv_flow_time;
	}

	/**
	 * Implemented by the hosting activity to receive the tapped row's Bean.
	 */
	public interface SearchItemClick {
		public void onSearchItemClick(Bean bean);
	}
}
