/*
 * Backs a contact and user selection list whose rows are chosen by the ID field of each Bean.
 * Fixed entry rows show a drawable and an arrow. The "pai_xu" row returns one shared sort bar
 * whose two buttons post message 1 to the handler. All other rows are people, with selection and
 * disabled marks taken from selectedIds and disableIds. Group headers appear where deptName
 * changes, or where HEADER changes when deptName is empty. getSections builds the two index maps
 * that the SectionIndexer getters read. Filtering searches a snapshot taken at construction and
 * rewrites the displayed list in place.
 */
package com.melmeza.cochat.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.melmeza.base.BuildConfig;
import com.melmeza.base.bean.Bean;
import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.imageloader.ImageLoaderService;
import com.melmeza.base.services.KeyValueMgr;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.cochat.ui.EChatApp;
import com.melmeza.cochat.ui.activity.UserSelectorActivity;
import com.melmeza.cochat.widget.SelectImageVIew;
import com.melmeza.echat.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class SelectorAdapter extends ArrayAdapter<Bean> implements SectionIndexer {

	/**
	 * The same list handed to super, so clearing and refilling it in publishResults changes what
	 * the adapter shows.
	 */
	private List<Bean> userList;
	private List<String> list;

	/**
	 * Section to first position, and position to section. Both are built by getSections and stay
	 * null until it runs.
	 */
	private SparseIntArray positionOfSection;
	private SparseIntArray sectionOfPosition;

	private Context context;
	private int res;
	private LayoutInflater layoutInflater;
	/**
	 * Only the six-argument constructor assigns selectedIds; person rows in getView call contains
	 * on it.
	 */
	private HashSet<String> selectedIds = null;
	private HashSet<String> disableIds = null;
	private Drawable selectedIcon;
	private Drawable normalIcon;
	private Drawable disabledIcon;
	private Drawable icon_tag;
	private Drawable icbc_alll_org;
	private Drawable icbc_current_org;
	private Drawable icbc_top_org;
	/**
	 * A single inflated sort bar, returned as the view for every "pai_xu" row.
	 */
	private View sort;

	/**
	 * A separate copy of the initial items. Filtering reads this copy, so clearing userList does
	 * not lose the source data.
	 */
	private List<Bean> copyUserList;

	public MyFilter myFilter;

	private Handler handler;

	public SelectorAdapter(Context context, int resource, List<Bean> objects) {
		super(context, resource, objects);

		res = resource;
		this.userList = objects;
		this.context = context;

		copyUserList = new ArrayList<Bean>();
		copyUserList.addAll(objects);
		layoutInflater = LayoutInflater.from(context);
		icbc_alll_org = context.getResources().getDrawable(R.drawable.icbc_all_org);
		icbc_current_org = context.getResources().getDrawable(R.drawable.icbc_current_org);
		icbc_top_org = context.getResources().getDrawable(R.drawable.icbc_top_org);
	}


	/**
	 * Loads the selection, disabled and group icons and inflates the sort bar. The
	 * two-argument-list constructor above sets none of these.
	 */
	public SelectorAdapter(Context context, int resource, List<Bean> usersNeededToShow, HashSet<String> selectedIds, HashSet<String> disableIds, Handler handler) {
		super(context, resource, usersNeededToShow);
		this.handler = handler;
		res = resource;
		this.userList = usersNeededToShow;
		this.context = context;

		copyUserList = new ArrayList<Bean>();
		copyUserList.addAll(usersNeededToShow);

		this.layoutInflater = LayoutInflater.from(context);
		this.selectedIds = selectedIds;
		this.disableIds = disableIds;

		selectedIcon = context.getResources().getDrawable(R.drawable.selected);
		normalIcon = context.getResources().getDrawable(R.drawable.normal);
		disabledIcon = context.getResources().getDrawable(R.drawable.disabled);
		icon_tag = context.getResources().getDrawable(R.drawable.group_icon);
		icbc_alll_org = context.getResources().getDrawable(R.drawable.icbc_all_org);
		icbc_current_org = context.getResources().getDrawable(R.drawable.icbc_current_org);
		icbc_top_org = context.getResources().getDrawable(R.drawable.icbc_top_org);

		sort = View.inflate(context, R.layout.sort_item_layout, null);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FriendView friendview = null;

		if (convertView != null) {
			// The sort bar view carries no FriendView tag, so when it is recycled here a new row
			// view is inflated.
			friendview = (FriendView) convertView.getTag();
		}
		if (friendview == null) {
			convertView = layoutInflater.inflate(res, null);
			friendview = new FriendView();
			convertView.setTag(friendview);
			friendview.positions = (TextView) convertView.findViewById(R.id.position);
			friendview.department = (TextView) convertView.findViewById(R.id.department);

			friendview.iv_switch_arrows = (ImageView) convertView.findViewById(R.id.iv_switch_arrows_right);
			friendview.open = (ImageView) convertView.findViewById(R.id.iv_switch_close_item);
			friendview.close = (ImageView) convertView.findViewById(R.id.iv_switch_open_item);

			friendview.imageView = (SelectImageVIew) convertView.findViewById(R.id.avatar_xuan);
			friendview.avatar = (ImageView) convertView.findViewById(R.id.avatar);
			friendview.unreadMsgView = (TextView) convertView.findViewById(R.id.unread_msg_number);
			friendview.nameTextview = (TextView) convertView.findViewById(R.id.name);
			friendview.tvHeader = (TextView) convertView.findViewById(R.id.header);
		}

		// The class is compared by equality, so the selector mark is forced visible only when the
		// context is exactly UserSelectorActivity.
		if(context.getClass().equals(UserSelectorActivity.class)){
			friendview.imageView.setVisibility(View.VISIBLE);
		}

		Bean user = getItem(position);

		if (user == null) {
			Log.d("ContactAdapter", "" + position);
			return convertView;
		}

		String userId = user.getStr("ID");
		String header = user.getStr("HEADER");
		String dept = user.getStr("deptName");
		/*
		 * 按部门或首字母，进行头部分组
		 */
		Bean preUser = null;
		// The previous row is compared with this one to decide whether a group header starts here.
		if (position > 0) {
			preUser = getItem(position - 1);
		}
		String shangHeader = "";
		String shangDept = "";
		if (preUser != null) {
			shangHeader = preUser.getStr("HEADER");
			shangDept = preUser.getStr("deptName");
		}
		// Rows group by department when deptName is set, otherwise by HEADER. With no departments
		// and headers "A", "A", "B", headers show on rows 0 and 2.
		if (StringUtils.isNotEmpty(dept)) {
			if (position == 0 || (header != null && (preUser == null || !dept.equals(shangDept)))) {
				// "#".endsWith(header) is true only for "#" or an empty header, so those rows keep
				// the header hidden.
				if (!"".equals(header) && !"#".endsWith(header)) {
					friendview.tvHeader.setVisibility(View.VISIBLE);
					// In this branch dept is non-empty, so the label shows the department name.
					friendview.tvHeader.setText(StringUtils.isEmpty(dept) ? header : dept);
				} else {
					friendview.tvHeader.setVisibility(View.GONE);
					friendview.tvHeader.setText(StringUtils.isEmpty(dept) ? header : dept);
				}
			} else {
				friendview.tvHeader.setVisibility(View.GONE);
			}
		} else {
			if (position == 0 || (header != null && (preUser == null || !header.equals(shangHeader)))) {
				if (!"".equals(header) && !"#".endsWith(header)) {
					friendview.tvHeader.setVisibility(View.VISIBLE);
					friendview.tvHeader.setText(StringUtils.isEmpty(dept) ? header : dept);
				} else {
					friendview.tvHeader.setVisibility(View.GONE);
					friendview.tvHeader.setText(StringUtils.isEmpty(dept) ? header : dept);
				}
			} else {
				friendview.tvHeader.setVisibility(View.GONE);
			}
		}

		// The expand and collapse arrows are hidden for every row kind.
		friendview.open.setVisibility(View.GONE);
		friendview.close.setVisibility(View.GONE);

		// These ID values mark fixed entry rows; each hides the selector and position fields and
		// shows a navigation arrow.
		if (userId.equals("item_tag")) {
			friendview.nameTextview.setText(user.getStr("NICK_NAME"));
			friendview.positions.setVisibility(View.GONE);
			friendview.department.setVisibility(View.GONE);
			friendview.iv_switch_arrows.setVisibility(View.VISIBLE);
			friendview.avatar.setImageDrawable(icon_tag);
			friendview.imageView.setVisibility(View.GONE);
		} else if (userId.equals("company_code")) {
			friendview.nameTextview.setText(user.getStr("NICK_NAME"));
			friendview.positions.setVisibility(View.GONE);
			friendview.department.setVisibility(View.GONE);
			friendview.iv_switch_arrows.setVisibility(View.VISIBLE);
			friendview.avatar.setImageDrawable(context.getResources().getDrawable(R.drawable.company));
			friendview.imageView.setVisibility(View.GONE);
		} else if (userId.equals("mechanism_in_common_use")) {
			friendview.nameTextview.setText(user.getStr("NICK_NAME"));
			friendview.positions.setVisibility(View.GONE);
			friendview.department.setVisibility(View.GONE);
			friendview.iv_switch_arrows.setVisibility(View.VISIBLE);
			friendview.avatar.setImageDrawable(icbc_top_org);
			friendview.imageView.setVisibility(View.GONE);
		} else if (userId.equals("ALL")) {
			friendview.nameTextview.setText(user.getStr("NICK_NAME"));
			friendview.positions.setVisibility(View.GONE);
			friendview.department.setVisibility(View.GONE);
			friendview.iv_switch_arrows.setVisibility(View.VISIBLE);
			friendview.avatar.setImageDrawable(icbc_alll_org);
			friendview.imageView.setVisibility(View.GONE);
		} else if (userId.equals("Single_standard")) {
			friendview.nameTextview.setText(user.getStr("NICK_NAME"));
			friendview.positions.setVisibility(View.GONE);
			friendview.department.setVisibility(View.GONE);
			friendview.iv_switch_arrows.setVisibility(View.VISIBLE);
			friendview.avatar.setImageDrawable(icbc_current_org);
			friendview.imageView.setVisibility(View.GONE);
		} else if(userId.equals("pai_xu")){
			// The shared sort bar replaces the row view, so every "pai_xu" position returns the
			// same View instance.
			if (null != sort) {
				convertView = sort;
			}
			final TextView button1 = (TextView) convertView.findViewById(R.id.btn_type_friend);
			final TextView button2 = (TextView) convertView.findViewById(R.id.btn_type_org);
			button1.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// A tap on the already selected button does nothing. Otherwise the button
					// becomes selected, but the other button is only deselected on the next bind,
					// from EChatApp.FRIENDS_SORT_TYPE.
					if(v.isSelected()){
						return;
					}else{
						v.setSelected(true);
					}
					handler.sendEmptyMessage(1);
				}
			});

			button2.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if(v.isSelected()){
						return;
					}else{
						v.setSelected(true);
					}
					handler.sendEmptyMessage(1);

				}
			});
			// "LETTER" selects the first button; any other value selects the second.
			if(EChatApp.FRIENDS_SORT_TYPE.equals("LETTER")){
				button1.setSelected(true);
				button2.setSelected(false);
			}else{
				button1.setSelected(false);
				button2.setSelected(true);
			}


			// Saves the current sort type each time this row is bound.
			KeyValueMgr.saveValue(KeyValueMgr.FRIENDS_SORT_TYPE, EChatApp.FRIENDS_SORT_TYPE);
			return convertView;

		} else {
			friendview.imageView.setVisibility(View.VISIBLE);
			friendview.positions.setVisibility(View.VISIBLE);
			friendview.department.setVisibility(View.VISIBLE);
			// In "LETTER" mode both post and department are shown; otherwise the department is
			// hidden and only the post remains.
			if (EChatApp.FRIENDS_SORT_TYPE.equals("LETTER")) {
				friendview.positions.setText(user.getStr("POST"));
				friendview.department.setText(user.getStr("DEPT_NAME"));
			} else {
				friendview.department.setVisibility(View.GONE);
				friendview.positions.setText(user.getStr("POST"));
				friendview.nameTextview.setText(user.getStr("NAME"));
			}

			friendview.nameTextview.setText(user.getStr("NAME"));

			// The layout may lack an unread counter, hence the null check.
			if (friendview.unreadMsgView != null) {
				friendview.unreadMsgView.setVisibility(View.INVISIBLE);
			}
			friendview.iv_switch_arrows.setVisibility(View.GONE);

			/**
			 * 当头像为空时，在选择用户列表中，显示姓氏（汉字）
			 */
			String uri = ImagebaseUtils.getUserIconUrl(user.getStr("ID"));
			// 数据加载时，头像加载
			ImageLoaderParam param = ImageLoaderParam.getIconImageParam();
			ImageLoaderService.getInstance().displayImage(uri, friendview.avatar,
					ImagebaseUtils.getUserImageOptions(user.getStr("NAME"), friendview.avatar,
							BuildConfig.userImageOptionsShowtextNum),param);

			// The disabled check runs after this one, so a disabled id shows the disabled icon
			// even when it is also selected.
			if (selectedIds.contains(user.getStr("ID"))) {
				friendview.imageView.setImageDrawable(selectedIcon);
			} else {
				friendview.imageView.setImageDrawable(normalIcon);
			}

			if (isDisabledId(user.getStr("ID"))) {
				friendview.imageView.setImageDrawable(disabledIcon);
			}
		}

		return convertView;
	}

	/**
	 * Returns false when no disabled set was supplied.
	 */
	private boolean isDisabledId(String code) {
		if (disableIds == null) {
			return false;
		}
		return disableIds.contains(code);
	}

	private static class FriendView {
		ImageView avatar;
		TextView positions;
		TextView department;
		TextView unreadMsgView;
		TextView nameTextview;
		TextView tvHeader;
		SelectImageVIew imageView;// 选中控件
		ImageView iv_switch_arrows;
		ImageView open;
		ImageView close;
	}

	/**
	 * Reads the map built by getSections; an unknown section gives 0, the SparseIntArray default.
	 */
	public int getPositionForSection(int section) {
		return positionOfSection.get(section);
	}

	public int getSectionForPosition(int position) {
		return sectionOfPosition.get(position);
	}

	/**
	 * Section 0 is the search label at position 0, and a new section starts whenever HEADER
	 * differs from the last label. Headers "A", "A", "B" give labels [search, A, B],
	 * positionOfSection {0:0, 1:0, 2:2} and sectionOfPosition {0:1, 1:1, 2:2}.
	 */
	public Object[] getSections() {
		positionOfSection = new SparseIntArray();
		sectionOfPosition = new SparseIntArray();
		int count = getCount();
		list = new ArrayList<String>();
		list.add(getContext().getString(com.melmeza.base.R.string.search_header));
		positionOfSection.put(0, 0);
		sectionOfPosition.put(0, 0);
		for (int i = 0; i < count; i++) {
			String letter = getItem(i).getStr("HEADER");
			int section = list.size() - 1;
			if (list.get(section) != null && !list.get(section).equals(letter)) {
				list.add(letter);
				section++;
				positionOfSection.put(section, i);
			}
			// This overwrites the earlier put(0, 0) for position 0 when the first row opens a new
			// section.
			sectionOfPosition.put(i, section);
		}
		return list.toArray(new String[list.size()]);
	}

	@Override
	public Filter getFilter() {
		// One filter is created on first use, built over copyUserList.
		if (myFilter == null) {
			myFilter = new MyFilter(copyUserList);
		}
		return myFilter;
	}

	private class MyFilter extends Filter {

		List<Bean> mList = null;

		public MyFilter(List<Bean> mList) {
			this.mList = mList;
		}

		@Override
		protected synchronized FilterResults performFiltering(CharSequence prefix) {
			FilterResults results = new FilterResults();
			if (mList == null) {
				mList = new ArrayList<Bean>();
			}
			// An empty query restores the full snapshot.
			if (prefix == null || prefix.length() == 0) {
				results.values = copyUserList;
				results.count = copyUserList.size();
			} else {
				String findStr = prefix.toString().toLowerCase();
				int count = mList.size();
				ArrayList<Bean> newValues = new ArrayList<Bean>();
				for (int i = 0; i < count; i++) {
					final Bean value = mList.get(i);
					Bean user = value;
					// The query is lowercased, but NAME is compared without lowercasing while
					// ENAME and EMAIL are lowercased. So "Li" becomes "li" and matches an ENAME of
					// "Lily" through the lowercased ENAME.
					if (user.getStr("NAME").indexOf(findStr) >= 0 || user.getStr("ENAME").toLowerCase().indexOf(findStr) >= 0 || user.getStr("EMAIL").toLowerCase().indexOf(findStr) >= 0) {
						newValues.add(value);
					}
				}
				results.values = newValues;
				results.count = newValues.size();
			}
			return results;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected synchronized void publishResults(CharSequence constraint, FilterResults results) {
			// For an empty query results.values is copyUserList, a separate list, so clearing
			// userList first does not empty the values being copied.
			userList.clear();
			userList.addAll((List<Bean>) results.values);
			// A non-empty result redraws the rows; an empty one marks the data invalid.
			if (results.count > 0) {
				notifyDataSetChanged();
			} else {
				notifyDataSetInvalidated();
			}
		}

	}

}
