/*
 * Feeds a contact ListView from a list of Bean rows, where the row's "ID" value picks its kind: a
 * fixed entry such as a tag, organisation, group or new-friends row, a friend-count footer, a
 * sort-type switch, or, for any other ID, an ordinary friend. The visible list `userList` is the
 * list handed to ArrayAdapter, so clearing or refilling it changes what the ListView shows, while
 * `copyUserList` keeps the full set that filtering starts from. A scroll listener keeps `isFling`
 * current so getView can skip one kind of avatar download during a fling. getSections builds the
 * fast-scroll index from each row's "HEADER" letter and fills the two SparseIntArray maps that the
 * other SectionIndexer methods read.
 */
package com.melmeza.cochat.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.melmeza.base.BuildConfig;
import com.melmeza.base.bean.Bean;
import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.imageloader.ImageLoaderService;
import com.melmeza.base.services.KeyValueMgr;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.cochat.ui.EChatApp;
import com.melmeza.cochat.ui.activity.UserSelectorActivity;
import com.melmeza.echat.R;
import com.melmeza.function.domain.User;

import java.util.ArrayList;
import java.util.List;

public class FriendsAdapter extends ArrayAdapter<Bean> implements SectionIndexer {
	/**
	 * Layout id inflated for each ordinary row.
	 */
	private int res;
	/**
	 * Same list object the ArrayAdapter shows, so every change here changes the ListView contents
	 * directly.
	 */
	private List<Bean> userList;
	private Context context;
	/**
	 * Receives message 1 whenever an unselected sort button on the sort row is tapped.
	 */
	private Handler handler;
	/**
	 * Full unfiltered rows; setList refills it in place, so a filter that was already made still
	 * sees the new data.
	 */
	private List<Bean> copyUserList;
	private LayoutInflater layoutInflater;
	public MyFilter myFilter;

	/**
	 * Maps a section index to its first row, and a row to its section; both are created only in
	 * getSections, and SparseIntArray.get returns 0 for a key never put.
	 */
	private SparseIntArray positionOfSection;
	private SparseIntArray sectionOfPosition;
	/**
	 * Row count minus two, shown by the friend-count footer; for example 12 rows give 10.
	 */
	private int count = 0;
	private Drawable icon_newFriends = null;
	private Drawable icon_group = null;
	private Drawable icon_sort_type = null;
	private Drawable icon_tag = null;
	private Drawable icon_man = null;
	private Drawable icbc_alll_org, icbc_current_org, icbc_top_org;
	private List<String> list;
	/**
	 * True only while the list is in a fling; it blocks uncached avatar downloads on the
	 * new-friends row.
	 */
	private boolean isFling = false;
	private ListView listView;
	/**
	 * Inflated once and returned for every "pai_xu" row, so that row keeps one View instance.
	 */
	private View sort;

	public FriendsAdapter(Context context, int res, List<Bean> users,
			ListView listView, Handler handler) {
		super(context, res, users);
		this.res = res;
		userList = users;
		this.context = context;
		this.listView = listView;
		this.handler = handler;
		// Listeners are attached before the rest of the setup, so they work from the first scroll.
		handleListView();
		copyUserList = new ArrayList<Bean>();
		// A separate copy, so clearing userList during filtering does not lose the full set.
		copyUserList.addAll(users);

		layoutInflater = LayoutInflater.from(context);
		// 缓存Drawable对象，避免每次调用getView时都执行getResources
		icon_newFriends = context.getResources().getDrawable(
				R.drawable.newfriend);
		icon_group = context.getResources().getDrawable(R.drawable.group_icon);
		icon_sort_type = context.getResources().getDrawable(
				R.drawable.invites1);
		icon_tag = context.getResources().getDrawable(R.drawable.group_icon);
		icon_man = context.getResources().getDrawable(
				R.drawable.default_brand_contact);
		icbc_alll_org = context.getResources().getDrawable(
				R.drawable.icbc_all_org);
		icbc_current_org = context.getResources().getDrawable(
				R.drawable.icbc_current_org);
		icbc_top_org = context.getResources().getDrawable(R.drawable.icbc_top_org);
		// Inflated without an OrgViewHolder tag, so when it comes back as convertView getView
		// inflates a new row.
		sort = View.inflate(context, R.layout.sort_item_layout, null);
	}

	private void handleListView() {
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Touch scroll counts as not flinging; only SCROLL_STATE_FLING sets the flag.
				switch (scrollState) {
				/**
				 * @param SCROLL_STATE_IDLE 当屏幕停止滚动时为0；
				 * @param SCROLL_STATE_TOUCH_SCROLL 当屏幕滚动且用户的手指还在屏幕上时为1；
				 * @param SCROLL_STATE_FLING 由用户的手指抛滚动屏幕，然后松开手时为2
				 */
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					isFling = false;
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					isFling = false;
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
					isFling = true;
					break;
				}
			}
		});

		// When a row is recycled, its avatar drawable is dropped so the reused view does not
		// briefly show the old picture.
		listView.setRecyclerListener(new AbsListView.RecyclerListener() {
			@Override
			public void onMovedToScrapHeap(View view) {
				// The footer and sort views carry no tag and are skipped here.
				if (null != view.getTag()) {
					OrgViewHolder holder = (OrgViewHolder) view.getTag();
					if (holder.avatar.getDrawable() != null) {
						holder.avatar.setImageDrawable(null);
					}
				}
			}
		});
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		OrgViewHolder holder = null;
		// Reuse works only when convertView carries an OrgViewHolder; the footer and sort views
		// have none, so they always cause a fresh inflate.
		if (convertView != null) {
			holder = (OrgViewHolder) convertView.getTag();
		}
		if (holder == null) {
			convertView = layoutInflater.inflate(res, null);
			holder = new OrgViewHolder();
			convertView.setTag(holder);
			holder.positions = (TextView) convertView
					.findViewById(R.id.position);
			holder.department = (TextView) convertView
					.findViewById(R.id.department);
			holder.iv_switch_arrows = (ImageView) convertView
					.findViewById(R.id.iv_switch_arrows_right);
			holder.open = (ImageView) convertView
					.findViewById(R.id.iv_switch_close_item);
			holder.close = (ImageView) convertView
					.findViewById(R.id.iv_switch_open_item);
			holder.imageView = (ImageView) convertView
					.findViewById(R.id.avatar_xuan);
			holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
			holder.unreadMsgView = (TextView) convertView
					.findViewById(R.id.unread_msg_number);
			holder.nameTextview = (TextView) convertView
					.findViewById(R.id.name);
			holder.tvHeader = (TextView) convertView.findViewById(R.id.header);
		} else {
			// A reused row may still have an image load pending for its old position, so it is
			// cancelled before rebinding.
			ImageLoader.getInstance().cancelDisplayTask(holder.imageView);
		}

		// The selection mark is shown only in the user selector screen.
		if (context instanceof UserSelectorActivity) {

			convertView.findViewById(R.id.avatar_xuan).setVisibility(
					View.VISIBLE);

		}

		// 联系人属性对象
		User user = new User(getItem(position));
		final String userId = user.getStr("ID");
		String header = user.getStr("HEADER");
		String dept = user.getStr("deptName");

		// The header is shown only where it changes from the row above, so the previous row's
		// HEADER and deptName are read.
		Bean preUser = null;
		if (position > 0) {
			preUser = getItem(position - 1);
		}
		String shangHeader = "";
		String shangDept = "";
		if (preUser != null) {
			shangHeader = preUser.getStr("HEADER");
			shangDept = preUser.getStr("deptName");
		}
		// Rows with a department show the department name as the header and hide it while the
		// department equals the previous row's; the row at position 0 always reaches the
		// visibility check.
		if (StringUtils.isNotEmpty(dept)) {// 显示组织上右侧的字母和组织名称，人员上右侧不显示
			if (position != 0 && (header == null
					|| (preUser != null && dept.equals(shangDept)))) {
				holder.tvHeader.setVisibility(View.GONE);
			} else {
				// "#".endsWith(header) is true for "#" and for "", so these headers stay hidden
				// even though their text is set.
				if ("".equals(header) || "#".endsWith(header)) {
					holder.tvHeader.setVisibility(View.GONE);
					holder.tvHeader.setText(StringUtils.isEmpty(dept) ? header
							: dept);
				} else {
					holder.tvHeader.setVisibility(View.VISIBLE);
					holder.tvHeader.setText(StringUtils.isEmpty(dept) ? header
							: dept);
				}
			}
		} else {
			// 显示人员上右侧的字母
			if (position != 0 && (header == null
					|| (preUser != null && header.equals(shangHeader)))) {
				holder.tvHeader.setVisibility(View.GONE);
			} else {
				if ("".equals(header) || "#".endsWith(header)) {
					holder.tvHeader.setVisibility(View.GONE);
					holder.tvHeader.setText(StringUtils.isEmpty(dept) ? header
							: dept);
				} else {
					holder.tvHeader.setVisibility(View.VISIBLE);
					holder.tvHeader.setText(StringUtils.isEmpty(dept) ? header
							: dept);
				}
			}
		}
		// Reset views that a recycled row may have left visible.
		holder.open.setVisibility(View.GONE);
		holder.close.setVisibility(View.GONE);
		holder.unreadMsgView.setVisibility(View.INVISIBLE);

		ImageLoaderService.getInstance().cancelDisplayTask(holder.avatar,
				ImageLoaderParam.getIconImageParam());
		if (userId.equals("user_count")) { // 好友总人数
			View footview = layoutInflater.inflate(R.layout.user_count_item,
					null);
			footview.setClickable(false);
			TextView textView = (TextView) footview
					.findViewById(R.id.user_count_text);
			// Count is taken again here, so the footer text matches the current row count, for
			// example 3 rows give "1位好友".
			count = getCount() - 2;
			if (count == 0) {
				textView.setText("没有好友");
			} else {
				textView.setText(count + "位好友");
			}

			// The click listener is empty but set, which makes the view consume taps.
			footview.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 好友总人数类目的点击事件
				}
			});

			return footview;
		} else if (userId.equals("item_tag")) {
			holder.nameTextview.setText(user.getNick());
			holder.positions.setVisibility(View.VISIBLE);
			holder.positions.setText(user.getPost());
			holder.department.setVisibility(View.GONE);
			holder.iv_switch_arrows.setVisibility(View.VISIBLE);
			holder.avatar.setImageDrawable(icon_tag);
		} else if (userId.equals("TAG_SUB")) {
			holder.nameTextview.setText(user.getNick());
			holder.positions.setVisibility(View.VISIBLE);
			holder.positions.setText(user.getPost());
			holder.department.setVisibility(View.GONE);
			holder.iv_switch_arrows.setVisibility(View.VISIBLE);
			holder.avatar.setImageDrawable(icon_man);
		} else if (userId.equals("company_code")) {
			holder.nameTextview.setText(user.getNick());
			holder.positions.setVisibility(View.VISIBLE);
			holder.positions.setText(user.getPost());
			holder.department.setVisibility(View.GONE);
			holder.iv_switch_arrows.setVisibility(View.VISIBLE);
			holder.avatar.setImageDrawable(context.getResources().getDrawable(
					R.drawable.company));
		} else if (userId.equals("mechanism_in_common_use")) {
			holder.nameTextview.setText(user.getNick());
			holder.positions.setVisibility(View.VISIBLE);
			holder.positions.setText(user.getPost());
			holder.department.setVisibility(View.GONE);
			holder.iv_switch_arrows.setVisibility(View.VISIBLE);
			holder.avatar.setImageDrawable(icbc_top_org);
		} else if (userId.equals("ALL")) {
			holder.nameTextview.setText(user.getNick());
			holder.positions.setVisibility(View.VISIBLE);
			holder.positions.setText(user.getPost());
			holder.department.setVisibility(View.GONE);
			holder.iv_switch_arrows.setVisibility(View.VISIBLE);
			holder.avatar.setImageDrawable(icbc_alll_org);
		} else if (userId.equals("Single_standard")) {
			holder.nameTextview.setText(user.getNick());
			holder.positions.setVisibility(View.VISIBLE);
			holder.positions.setText(user.getPost());
			holder.department.setVisibility(View.GONE);
			holder.iv_switch_arrows.setVisibility(View.VISIBLE);
			holder.avatar.setImageDrawable(icbc_current_org);
		} else if (userId.equals("item_new_friends_notify")) {

			// 请求添加的，管理（包含同意和拒绝）好友的好友请求邀请
			holder.nameTextview.setText(user.getNick());
			holder.department.setVisibility(View.VISIBLE);
			holder.positions.setVisibility(View.VISIBLE);
			holder.positions.setText(user.getPost());
			holder.iv_switch_arrows.setVisibility(View.VISIBLE);
			holder.tvHeader.setVisibility(View.VISIBLE);
			holder.tvHeader.setText("新的同事");

			String uri = ImagebaseUtils.getUserIconUrl(user.getCode());
			ImageLoaderParam param = ImageLoaderParam.getIconImageParam();
			ImageLoaderService.getInstance().cancelDisplayTask(holder.avatar,
					param);
			// The avatar comes from the image cache when present; a network load starts only when
			// not cached and the list is not flinging.
			if (!ImagebaseUtils.showImageLoaderCache(holder.avatar, uri, param)
					&& !isFling) {
				ImageLoaderService.getInstance().displayImage(
						uri,
						holder.avatar,
						ImagebaseUtils.getUserImageOptions(user.getName(),
								holder.avatar,
								BuildConfig.userImageOptionsShowtextNum),
						param);
			}
		} else if (userId.equals("item_groups")) {
			holder.positions.setVisibility(View.VISIBLE);
			holder.positions.setText(user.getPost());
			holder.department.setVisibility(View.GONE);
			holder.iv_switch_arrows.setVisibility(View.VISIBLE);
			holder.nameTextview.setText(user.getNick());
			holder.avatar.setImageDrawable(icon_group);
		} else if (userId.equals("pai_xu")) {
			// The shared sort view replaces convertView, so the holder fetched above is not used
			// for this row.
			if (sort != null) {
				convertView = sort;
			}
			TextView button1 = (TextView) convertView
					.findViewById(R.id.btn_type_friend);
			TextView button2 = (TextView) convertView
					.findViewById(R.id.btn_type_org);
			button1.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Tapping the already selected button does nothing; otherwise it is marked
					// selected and message 1 is sent to the handler.
					if (v.isSelected()) {
						return;
					}
					v.setSelected(true);
					handler.sendEmptyMessage(1);
				}
			});
			button2.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (v.isSelected()) {
						return;
					}
					v.setSelected(true);
					handler.sendEmptyMessage(1);
				}
			});
			// Button selection follows the current sort type, "LETTER" selecting the first button
			// and any other value the second.
			if (EChatApp.FRIENDS_SORT_TYPE.equals("LETTER")) {
				button1.setSelected(true);
				button2.setSelected(false);
			} else {
				button2.setSelected(true);
				button1.setSelected(false);
			}

			// The current sort type is saved each time this row is bound.
			KeyValueMgr.saveValue(KeyValueMgr.FRIENDS_SORT_TYPE,
					EChatApp.FRIENDS_SORT_TYPE);
			return convertView;
		} else {
			// 显示好友
			holder.positions.setVisibility(View.VISIBLE);
			holder.department.setVisibility(View.VISIBLE);
			// Only letter sorting shows the department line; any other sort type hides it.
			if (!EChatApp.FRIENDS_SORT_TYPE.equals("LETTER")) {
				holder.department.setVisibility(View.GONE);
				holder.positions.setText(user.getPost());
				holder.nameTextview.setText(user.getName());
			} else {
				holder.positions.setText(user.getPost());
				holder.department.setText(user.getDeptName());
				holder.nameTextview.setText(user.getName());
			}
			// 未读消息
			if (holder.unreadMsgView != null) {
				holder.unreadMsgView.setVisibility(View.INVISIBLE);
			}
			holder.iv_switch_arrows.setVisibility(View.GONE);
			// The avatar URL is built from "FRIEND_USER_CODE", not from the row's "ID".
			String uri = ImagebaseUtils.getUserIconUrl(user
					.getStr("FRIEND_USER_CODE"));
			ImageLoaderParam param = ImageLoaderParam.getIconImageParam();
			ImageLoaderService.getInstance().displayImage(
					uri,
					holder.avatar,
					ImagebaseUtils.getUserImageOptions(user.getName(),
							holder.avatar,
							BuildConfig.userImageOptionsShowtextNum), param);
		}

		return convertView;
	}

	@Override
	public void notifyDataSetChanged() {
		// Keeps the footer count in step with every data change before views are redrawn.
		count = getCount() - 2;
		super.notifyDataSetChanged();
	}

	public void setList(List<Bean> list) {
		// Both lists are refilled in place rather than replaced, since ArrayAdapter and the filter
		// hold references to these same objects.
		userList.clear();
		userList.addAll(list);

		copyUserList.clear();
		copyUserList.addAll(list);

		notifyDataSetChanged();
	}

	private static class OrgViewHolder {
		TextView nameTextview;
		TextView tvHeader;
		ImageView avatar;
		ImageView imageView;
		TextView unreadMsgView;
		TextView positions;
		TextView department;
		ImageView iv_switch_arrows;
		ImageView open, close;
	}

	@Override
	public int getPositionForSection(int section) {
		return positionOfSection.get(section);
	}

	@Override
	public int getSectionForPosition(int position) {
		return sectionOfPosition.get(position);
	}

	@Override
	public Object[] getSections() {
		positionOfSection = new SparseIntArray();
		sectionOfPosition = new SparseIntArray();
		int count = getCount();
		list = new ArrayList<String>();
		list.add(getContext().getString(com.melmeza.base.R.string.search_header));
		positionOfSection.put(0, 0);
		sectionOfPosition.put(0, 0);
		for (int i = 0; i < count; i++) {
			Bean user = getItem(i);
			String letter = user.getStr("HEADER");
			int section = list.size() - 1;
			if (list.get(section) != null && !list.get(section).equals(letter)) {
				list.add(letter);
				section++;
				positionOfSection.put(section, i);
			}
			sectionOfPosition.put(i, section);
		}
		return list.toArray(new String[list.size()]);
	}

	@Override
	public Filter getFilter() {
		if (myFilter == null) {
			// Built once over copyUserList, the list that setList refills in place.
			myFilter = new MyFilter(copyUserList);
		}
		return myFilter;
	}

	private class MyFilter extends Filter {
		List<Bean> mList = null;

		public MyFilter(List<Bean> myList) {
			mList = myList;
		}

		@Override
		protected synchronized FilterResults performFiltering(CharSequence prefix) {
			FilterResults results = new FilterResults();
			if (mList == null) {
				mList = new ArrayList<Bean>();
			}
			if (prefix == null || prefix.length() == 0) {
				// Returns the shared copy itself, not a new list.
				results.values = copyUserList;
				results.count = copyUserList.size();
			} else {
				String findStr = prefix.toString().toLowerCase();
				int count = mList.size();
				final ArrayList<Bean> newValues = new ArrayList<Bean>();
				for (int i = 0; i < count; i++) {
					User user = new User(mList.get(i));
					if (user.getName().indexOf(findStr) >= 0
							|| user.getEnName().toLowerCase().indexOf(findStr) >= 0
							|| user.getEmail().toLowerCase().indexOf(findStr) >= 0
							|| user.getDeptName().toLowerCase().indexOf(findStr) >= 0) {
						// The matching row is added as a new User built from the Bean, not as the
						// original Bean.
						newValues.add(user);
					}
				}
				results.values = newValues;
				results.count = newValues.size();
			}
			return results;
		}

		@Override
		protected synchronized void publishResults(CharSequence constraint,
				FilterResults results) {
			// Runs on the UI thread and replaces the visible rows with the filter result; a result
			// with no rows invalidates the list instead of just refreshing it.
			userList.clear();
			userList.addAll((List<Bean>) results.values);
			if (results.count > 0) {
				notifyDataSetChanged();
			} else {
				notifyDataSetInvalidated();
			}
		};
	};
}
