/*
 * Backs a sectioned, filterable list of contact beans, drawing each row's avatar, name, post and
 * department under a group header. SORT_TAG chooses whether headers group rows by the HEADER value
 * or by DEPT_NAME. The two buttons on the shared sort view change it and send message 1 to the
 * supplied handler, and a row whose SORT_TYPE is CALSORTTYPE is replaced by that sort view.
 * CalendarSortService supplies the text match used for filtering. getSections builds the index
 * maps that getPositionForSection and getSectionForPosition read, so it has to run before them.
 */
package com.melmeza.cochat.calendar.adpter;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.melmeza.base.BuildConfig;
import com.melmeza.base.adapter.BaseArrayAdapter;
import com.melmeza.base.bean.Bean;
import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.imageloader.ImageLoaderService;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.echat.R;

import java.util.ArrayList;
import java.util.List;

public class CalendarContacAdapter extends BaseArrayAdapter<Bean> implements SectionIndexer {

	private int count = 0;

	private List<Bean> userList;

	private Drawable icon_newFriends = null;
	private Drawable icon_avatar = null;
	private Drawable icon_group = null;
	private Drawable icon_sort_type = null;
	private Drawable icon_tag = null;
	private Drawable icon_man = null;

	private Context context;
	private int res;
	private LayoutInflater layoutInflater;
	private ListView listView;
	private boolean isFling = false;

	/**
	 * Section names in list order, starting with the search header; these and both maps below are
	 * rebuilt on each getSections call.
	 */
	private List<String> sections;
	private SparseIntArray positionOfSection;
	private SparseIntArray sectionOfPosition;

	/**
	 * A single header view inflated once and returned for every CALSORTTYPE row, so its buttons
	 * keep their selection state across binds.
	 */
	private final View sort;

	/**
	 * Either "LETTER" or "DEPT_NAME". getView reads it on every bind to pick the header grouping
	 * and whether the department line shows.
	 */
	public String SORT_TAG = "LETTER";

	private final Handler mHandler;

	/**
	 * Listeners are attached to the given list during construction, so the adapter must be built
	 * with the list it serves. The drawables, filter service and sort view are set up once here.
	 */
	@SuppressWarnings("unchecked")
	public CalendarContacAdapter(Activity context, int resource, List<Bean> objects, ListView listView, Handler mHandler) {
		super(context, resource, objects);

		this.res = resource;
		this.userList = objects;
		this.context = context;
		this.listView = listView;
		this.mHandler = mHandler;
		handleListView();

		layoutInflater = LayoutInflater.from(context);

		this.icon_newFriends = context.getResources().getDrawable(R.drawable.newfriend);
		this.icon_group = context.getResources().getDrawable(R.drawable.group_icon);
		this.icon_sort_type = context.getResources().getDrawable(R.drawable.invites1);
		this.icon_tag = context.getResources().getDrawable(R.drawable.tag_icon);
		this.icon_avatar = context.getResources().getDrawable(R.drawable.default_avatar);
		this.icon_man = context.getResources().getDrawable(R.drawable.default_brand_contact);

		setService(new CalendarSortService());

		this.sort = View.inflate(context, R.layout.sort_item_layout, null);
	}

	/**
	 * The scroll listener records in isFling whether the list is flinging. The recycler listener
	 * clears a row's avatar when the row moves to the scrap heap, so its drawable is released.
	 * Views with no tag are skipped.
	 */
	protected void handleListView() {

		// 设置滚动的监听
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

				switch (scrollState) {
				// 当不滚动时
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					isFling = false;
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					isFling = false;
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
					isFling = true;
					break;
				default:
					break;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});

		// 设置监听当view不可见时释放图片
		listView.setRecyclerListener(new AbsListView.RecyclerListener() {

			@Override
			public void onMovedToScrapHeap(View view) {
				if (view.getTag() != null) {
					ShareContactViewHolder holder = (ShareContactViewHolder) view.getTag();
					if (holder.avatar.getDrawable() != null) {
						holder.avatar.setImageDrawable(null);
					}
				}
			}
		});
	}

	class CalendarSortService implements IService {

		@Override
		public boolean add(Object item, String findStr) {
			Bean user = (Bean) item;
			// Returns true when findStr occurs in the person name, compared as given, or in POST
			// or DEPT_NAME, which are lowercased first. So "dev" matches a DEPT_NAME of "Dev Team"
			// but not a name of "Dev".
			return (user.getStr("FROM_PERSON__NAME").indexOf(findStr) >= 0 || user.getStr("POST").toLowerCase().indexOf(findStr) >= 0
					|| user.getStr("DEPT_NAME").toLowerCase().indexOf(findStr) >= 0);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ShareContactViewHolder holder = null;
		// A recycled view is reused only if it carries a holder tag; otherwise a new row is
		// inflated from the constructor's layout resource.
		if (convertView != null) {
			holder = (ShareContactViewHolder) convertView.getTag();
		}
		if (holder == null) {
			convertView = layoutInflater.inflate(res, null);
			holder = new ShareContactViewHolder();

			holder.positions = (TextView) convertView.findViewById(R.id.position);
			holder.department = (TextView) convertView.findViewById(R.id.department);
			holder.iv_switch_arrows = (ImageView) convertView.findViewById(R.id.iv_switch_arrows_right);
			holder.open = (ImageView) convertView.findViewById(R.id.iv_switch_close_item);
			holder.close = (ImageView) convertView.findViewById(R.id.iv_switch_open_item);
			holder.imageView = (ImageView) convertView.findViewById(R.id.avatar_xuan);
			holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
			holder.unreadMsgView = (TextView) convertView.findViewById(R.id.unread_msg_number);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.tvHeader = (TextView) convertView.findViewById(R.id.header);
			convertView.setTag(holder);
		} else {
			ImageLoader.getInstance().cancelDisplayTask(holder.imageView);
		}

		Bean user = getItem(position);
		
		String userCode = user.getStr("FROM_PERSON");
		String header = user.getStr("HEADER"); //tag
		String dept = user.getStr("DEPT_NAME");

		// 当前字母或者类型
		Bean preUser = null;

		// The previous row's HEADER and DEPT_NAME decide whether this row starts a new group; the
		// first row compares against empty strings.
		if (position > 0) {
			preUser = getItem(position - 1);
		}
		
		
		String shangHeader = "";
		String shangDept = "";
			
		if (null != preUser) {
			shangHeader =  preUser.getStr("HEADER");
			shangDept = preUser.getStr("DEPT_NAME");
		}

		
		
		// In department mode a header shows when the department differs from the previous row's.
		// Its text is the department, or HEADER when the department is empty. "#".endsWith(header)
		// is true for "#" and for an empty header, so such groups get no visible header.
		if (SORT_TAG.equals("DEPT_NAME")) {
			if (position == 0 || header != null && (preUser == null || !dept.equals(shangDept))) {
				if ("".equals(header) || "#".endsWith(header)) {
					holder.tvHeader.setVisibility(View.GONE);
					holder.tvHeader.setText(StringUtils.isEmpty(dept) ? header : dept);
				} else {
					holder.tvHeader.setVisibility(View.VISIBLE);
					holder.tvHeader.setText(StringUtils.isEmpty(dept) ? header : dept);
				}
			} else {
				holder.tvHeader.setVisibility(View.GONE);
			}
		} else {
			// In letter mode a new group starts when HEADER differs from the previous row's, and
			// the text prefers HEADER over the department.
			if (position == 0 || header != null && (preUser == null || !header.equals(shangHeader))) {
				if ("".equals(header) || "#".endsWith(header)) {
					holder.tvHeader.setVisibility(View.GONE);
					holder.tvHeader.setText(StringUtils.isEmpty(dept) ? header : dept);
				} else {
					holder.tvHeader.setVisibility(View.VISIBLE);
					holder.tvHeader.setText(StringUtils.isNotEmpty(header) ? header : dept);
				}
			} else {
				holder.tvHeader.setVisibility(View.GONE);
			}
		}

		// The sort row returns the shared sort view in place of convertView and rewires its two
		// buttons on each bind. A click on an already selected button does nothing; otherwise the
		// button marks itself selected, button1 sets DEPT_NAME or button2 sets LETTER, and message
		// 1 is sent. Afterwards the selection is reset from SORT_TAG: LETTER selects button1, any
		// other value selects button2.
		if (user.getStr("SORT_TYPE").equals("CALSORTTYPE")) {
			View myView = null;

			if (sort != null) {
				myView = sort;
			} else {
				myView = convertView;
			}

			TextView button1 = (TextView) myView.findViewById(R.id.btn_type_friend);
			TextView button2 = (TextView) myView.findViewById(R.id.btn_type_org);

			button1.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (v.isSelected()) {
						return;
					}

					v.setSelected(true);

					// 切换 分类
					SORT_TAG = "DEPT_NAME";
					mHandler.sendEmptyMessage(1);
				}
			});

			button2.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (v.isSelected()) {
						return;
					}

					v.setSelected(true);

					// 切换 分类
					SORT_TAG = "LETTER";
					mHandler.sendEmptyMessage(1);
				}
			});

			if (SORT_TAG.equals("LETTER")) {
				button1.setSelected(true);
				button2.setSelected(false);
			} else {
				button1.setSelected(false);
				button2.setSelected(true);
			}

			return myView;
		}

		// The avatar is loaded from the FROM_PERSON code, with FROM_PERSON__NAME passed to the
		// image options.
		String uri = ImagebaseUtils.getUserIconUrl(userCode); // 获取头像

		ImageLoaderService.getInstance().displayImage(uri, holder.avatar,
				ImagebaseUtils.getUserImageOptions(user.getStr("FROM_PERSON__NAME"), holder.avatar, BuildConfig.userImageOptionsShowtextNum), ImageLoaderParam.getIconImageParam());

		holder.avatar.setVisibility(View.VISIBLE);

		holder.name.setText(user.getStr("FROM_PERSON__NAME"));
		holder.name.setVisibility(View.VISIBLE);

		holder.positions.setText(user.getStr("USER_POST_NAME"));
		holder.positions.setVisibility(View.VISIBLE);
		// The department line is shown only in letter mode; department mode already names the
		// department in the group header.
		if (SORT_TAG.equals("LETTER")) {
			holder.department.setText(user.getStr("DEPT_NAME"));
			holder.department.setVisibility(View.VISIBLE);
		} else {
			holder.department.setVisibility(View.GONE);
		}

		return convertView;
	}

	/**
	 * Returns the first position of a section. SparseIntArray gives 0 for an unknown index, and
	 * the map exists only after getSections has run.
	 */
	@Override
	public int getPositionForSection(int sectionIndex) {
		return positionOfSection.get(sectionIndex);
	}

	@Override
	public int getSectionForPosition(int position) {
		return sectionOfPosition.get(position);
	}

	/**
	 * Rebuilds all sections from scratch. Section 0 is the search header at position 0, and a new
	 * section starts wherever HEADER differs from the last section name. For headers A, A, B the
	 * sections are search, A, B, with positionOfSection 0→0, 1→0, 2→2 and sectionOfPosition 0→1,
	 * 1→1, 2→2. A value that returns after another opens a further section rather than reusing the
	 * earlier one.
	 */
	@Override
	public Object[] getSections() {
		this.positionOfSection = new SparseIntArray();
		this.sectionOfPosition = new SparseIntArray();
		int count = getCount();
		sections = new ArrayList<String>();
		sections.add(getContext().getString(com.melmeza.base.R.string.search_header));
		positionOfSection.put(0, 0);
		sectionOfPosition.put(0, 0);

		for (int i = 0; i < count; i++) {
			String letter = getItem(i).getStr("HEADER");
			int section = sections.size() - 1;
			if (sections.get(section) != null && !sections.get(section).equals(letter)) {
				sections.add(letter);
				section++;
				positionOfSection.put(section, i);
			}
			sectionOfPosition.put(i, section);
		}
		return sections.toArray(new String[sections.size()]);
	}

	/**
	 * Holds a contact row's child views; the recycler listener reads this same type back from the
	 * tag to clear the avatar.
	 */
	private static class ShareContactViewHolder {
		TextView name;
		TextView positions;
		TextView department;
		ImageView open;
		ImageView close;
		ImageView imageView;
		ImageView avatar;
		TextView unreadMsgView;
		ImageView iv_switch_arrows;
		TextView tvHeader;
	}

}
