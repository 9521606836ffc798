/*
 * Binds a list of Bean records to calendar-entry rows in a ListView. Row 0 shows a person's name
 * and post with a default avatar. Each later row shows an entry's title and content, a date header
 * when its header value differs from the previous row's, and either an all-day label or start and
 * end times. The constructor records the current year and hooks scroll and recycler listeners onto
 * the given ListView. getSections fills the two SparseIntArray maps that getPositionForSection and
 * getSectionForPosition read, so it must run before either of them.
 */
package com.melmeza.cochat.calendar.adpter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.melmeza.base.bean.Bean;
import com.melmeza.base.utils.DateUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.echat.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class CalDetailAdapter extends ArrayAdapter<Bean> implements SectionIndexer {
	private List<String> list;
	private LayoutInflater layoutInflater;
	private int count = 0;
	private Drawable icon_newFriends = null;// 新的好友图标
	private Drawable icon_avatar = null;
	private Drawable icon_group = null;// 群组图标
	private Drawable icon_sort_type = null;// 分组图标
	private Drawable icon_tag = null;// 标签图标
	private Drawable icon_man = null;

	public MyFilter myFilter;
	private int res;
	private List<Bean> userList;
	private Context context;
	private int year;

	private SparseIntArray positionOfSection;
	private SparseIntArray sectionOfPosition;
	private Calendar today = null;
	private ListView listView;
	private boolean isFling = false;

	/**
	 * userList keeps the same list reference that is handed to the super constructor, so the
	 * filter's in-place clear and refill changes the rows that both see.
	 */
	public CalDetailAdapter(Context context, int resource, List<Bean> objects, ListView listView) {
		super(context, resource, objects);
		res = resource;
		userList = objects;
		this.context = context;
		this.listView = listView;
		today = new GregorianCalendar();
		today.setTimeInMillis(System.currentTimeMillis());
		// The year is captured once here. Header text is compared against it, so an adapter that
		// stays alive into a new year keeps showing the old year's dates without a year.
		year = today.get(Calendar.YEAR);
		handleListView();
		layoutInflater = LayoutInflater.from(context);
		icon_newFriends = context.getResources().getDrawable(R.drawable.newfriend);
		icon_group = context.getResources().getDrawable(R.drawable.group_icon);
		icon_sort_type = context.getResources().getDrawable(R.drawable.invites1);
		icon_tag = context.getResources().getDrawable(R.drawable.tag_icon);
		icon_avatar = context.getResources().getDrawable(R.drawable.default_avatar);
		icon_man = context.getResources().getDrawable(R.drawable.default_brand_contact);
	}

	private void handleListView() {
		// 监听ListView的滑动状态
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				// 当不需要加载图片的时候,让程序可以自由滚动
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					isFling = false;
					break;
				// 当用户手指触摸屏幕缓慢移动时
				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					isFling = false;
					break;
				// 当用户手指离开屏幕开始自由滑动时
				case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
					isFling = true;
					break;
				}
			}

			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

			}

		});
		/*
		 * 当ListView中包含的某个Item需要重复使用时
		 * 调用的该函数。
		 */
		listView.setRecyclerListener(new AbsListView.RecyclerListener() {
			@Override
			public void onMovedToScrapHeap(View view) {
				// Only rows that getView has tagged with a holder are touched. Clearing the avatar
				// drawable keeps a recycled row from briefly showing the previous person's image.
				if (view.getTag() != null) {
					ShareContactViewHolder holder = (ShareContactViewHolder) view.getTag();
					if (holder.avatar.getDrawable() != null) {
						holder.avatar.setImageDrawable(null);
					}
				}

			}
		});
	}

	/**
	 * Reuses the holder stored in convertView's tag when one exists. Otherwise it inflates res and
	 * looks up every child view once. Position 0 is always rendered as the person row and never as
	 * an entry.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		ShareContactViewHolder holder = null;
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
			holder.tv_whole = (TextView) convertView.findViewById(R.id.tv_whole_day);
			holder.ll_no_whole = (LinearLayout) convertView.findViewById(R.id.ll_no_whole);
			holder.tv_start_time = (TextView) convertView.findViewById(R.id.tv_start_time);
			holder.tv_end_time = (TextView) convertView.findViewById(R.id.tv_end_time);
			holder.iv_location = (ImageView) convertView.findViewById(R.id.iv_location);
			holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
			holder.unreadMsgView = (TextView) convertView.findViewById(R.id.unread_msg_number);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.tvHeader = (TextView) convertView.findViewById(R.id.header);
			convertView.setTag(holder);
		} else {
			// A reused row may still have an image load pending from its earlier position, so that
			// load is cancelled before the row is rebound.
			ImageLoader.getInstance().cancelDisplayTask(holder.imageView);
		}

		Bean user = userList.get(position);

		if (position == 0) {
			holder.tvHeader.setVisibility(View.GONE);
			holder.avatar.setImageDrawable(icon_avatar);// 设置图像
			holder.avatar.setVisibility(View.VISIBLE);
			holder.name.setText(user.getStr("NAME"));
			holder.name.setVisibility(View.VISIBLE);
			holder.positions.setText(user.getStr("POST"));
			holder.positions.setVisibility(View.VISIBLE);
			holder.department.setText(user.getStr("POST"));
			holder.department.setVisibility(View.VISIBLE);
			holder.tv_whole.setVisibility(View.GONE);
			holder.tv_start_time.setVisibility(View.GONE);
			holder.tv_end_time.setVisibility(View.GONE);
		} else {
			holder.positions.setText("");
			// Row 1 always opens a section. Any later row shows the header only when its header
			// string differs from the one on the row above, which groups consecutive entries under
			// one date line.
			if ((position == 1) || (position > 0 && !user.getStr("header").equals(userList.get(position - 1).getStr("header")))) {
				holder.tvHeader.setVisibility(View.VISIBLE);
				String date = user.getStr("header");
				SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日");
				// The first ten characters of the header are read as the date. Any remaining text
				// is appended unchanged after the formatted date.
				Date d = DateUtils.stringToDate(date.substring(0, 10));
				String ttt = format.format(d) + date.substring(10, date.length());

				// The first four characters of the formatted text are the year. For the current
				// year the year and 年 are cut off, and a leading zero in the month is dropped. For
				// example, yyyy年03月dd日 becomes 3月dd日, while yyyy年10月dd日 becomes 10月dd日. Dates in
				// any other year are shown in full.
				if (year == Integer.parseInt(ttt.substring(0, 4))) {
					if (Integer.parseInt(ttt.substring(5, 6)) == 0) {
						holder.tvHeader.setText(ttt.substring(6, ttt.length()));
					} else {
						holder.tvHeader.setText(ttt.substring(5, ttt.length()));
					}
				} else {
					holder.tvHeader.setText(ttt);
				}
			} else {
				holder.tvHeader.setVisibility(View.GONE);
			}

			// A FULL_DAY value of "1" shows only the all-day label. Any other value falls through
			// to the time logic below.
			if (user.getStr("FULL_DAY").equals("1")) {
				holder.tv_whole.setText(getContext().getString(com.melmeza.base.R.string.allday));
				holder.tv_whole.setVisibility(View.VISIBLE);
				holder.tv_start_time.setVisibility(View.GONE);
				holder.tv_end_time.setVisibility(View.GONE);
			} else {
				holder.tv_start_time.setVisibility(View.VISIBLE);
				holder.tv_end_time.setVisibility(View.VISIBLE);
				holder.tv_whole.setVisibility(View.GONE);
				// The text after the first ten characters of CAL_START_TIME and CAL_END_TIME is
				// shown as the time. As an example, an entry running from 09:00 on day D to 11:00
				// on day D+2 shows 09:00 to 23:59 under D, all day under D+1, and 00:00 to 11:00
				// under D+2.
				String endtimestr= user.getStr("CAL_END_TIME");
				String starttimestr= user.getStr("CAL_START_TIME");
				Date endTime = DateUtils.stringToDate(endtimestr);
				Calendar endcalendar= new GregorianCalendar();
				endcalendar.setTime(endTime);
				Date time=DateUtils.stringToDate(user.getStr("header").substring(0, 10));
				Calendar calendar= new GregorianCalendar();
				calendar.setTime(time);
				// Positive means the entry ends after the day this row is listed under. The year
				// and the day of the year are compared.
				int difference=dayKey(endcalendar)-dayKey(calendar);//计算时间差
				if(difference>0){ //支持不是同一天
					holder.tv_whole.setText(getContext().getString(com.melmeza.base.R.string.allday));
					holder.tv_whole.setVisibility(View.VISIBLE);
					holder.tv_start_time.setVisibility(View.GONE);
					holder.tv_end_time.setVisibility(View.GONE);
					Date startTime = DateUtils.stringToDate(starttimestr);
					Calendar startcalendar= new GregorianCalendar();
					startcalendar.setTime(startTime);
					// When the entry starts on this row's day it is only partly all-day, so the
					// start time and 23:59 are shown instead of the label. The check compares day
					// of year only.
					int differencestart=startcalendar.get(Calendar.DAY_OF_YEAR)-calendar.get(Calendar.DAY_OF_YEAR);//计算时间差
					if(differencestart==0){
						holder.tv_start_time.setVisibility(View.VISIBLE);
						holder.tv_end_time.setVisibility(View.VISIBLE);
						holder.tv_whole.setVisibility(View.GONE);
						holder.tv_end_time.setText("23:59");
						holder.tv_start_time.setText(starttimestr.substring(10,starttimestr.length()));
					}
				}else{
					// By default the entry is treated as having started on an earlier day and runs
					// from midnight. If the start falls on the same day of the year as the end,
					// the real start time replaces 00:00.
					holder.tv_start_time.setText("00:00");
					holder.tv_end_time.setText(endtimestr.substring(10, endtimestr.length()));
					Date startTime = DateUtils.stringToDate(starttimestr);
					Calendar startcalendar= new GregorianCalendar();
					startcalendar.setTime(startTime);
					if(startcalendar.get(Calendar.DAY_OF_YEAR)==endcalendar.get(Calendar.DAY_OF_YEAR)){
						holder.tv_start_time.setText(starttimestr.substring(10, starttimestr.length()));
					} 
				}
			}
			String CAL_EMERGENCY = user.getStr("CAL_EMERGENCY");
			if (StringUtils.isNotEmpty(CAL_EMERGENCY)) {
				Integer.parseInt(CAL_EMERGENCY);
			}
			// Entry rows reuse the name and department views for the title and the content.
			holder.name.setText(user.getStr("CAL_TITLE"));
			holder.name.setVisibility(View.VISIBLE);

			holder.department.setText(user.getStr("CAL_CONTENT"));
			holder.department.setVisibility(View.VISIBLE);
		}

		return convertView;
	}

	/**
	 * Multiplying the year by 1000 keeps keys ordered across years, since day of year never
	 * exceeds 366. For example, day 365 of one year gives a key 636 less than day 1 of the next
	 * year.
	 */
	private static int dayKey(Calendar c) {
		return c.get(Calendar.YEAR) * 1000 + c.get(Calendar.DAY_OF_YEAR);
	}

	/**
	 * Caches each row's child views in its tag, so the lookups run only when a row is inflated.
	 */
	private static class ShareContactViewHolder {
		TextView positions;
		TextView department;
		ImageView iv_switch_arrows;
		ImageView open;
		ImageView close;
		ImageView imageView;
		TextView tv_whole;
		LinearLayout ll_no_whole;
		TextView tv_start_time;
		TextView tv_end_time;
		ImageView iv_location;
		ImageView avatar;
		TextView unreadMsgView;
		TextView name;
		TextView tvHeader;
	}

	// 返回分组对应的起始位置
	public int getPositionForSection(int section) {
		// Uses SparseIntArray.get, so a section that was never recorded maps to position 0.
		return positionOfSection.get(section);
	}

	public int getSectionForPosition(int position) {
		return sectionOfPosition.get(position);
	}

	/**
	 * Section 0 is the search header, pinned to position 0. Walking the items in order, each
	 * HEADER value that differs from the last section label starts a new section at that index.
	 * For example, HEADER values A, A, B give the sections [search, A, B], positionOfSection {0:0,
	 * 1:0, 2:2} and sectionOfPosition {0:1, 1:1, 2:2}.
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
			sectionOfPosition.put(i, section);
		}
		return list.toArray(new String[list.size()]);
	}

	/**
	 * Filters over the source list mList, not over userList, so each new query starts again from
	 * the full set.
	 */
	private class MyFilter extends Filter {
		List<Bean> mList = null;
		public MyFilter(List<Bean> myList) {
			this.mList = myList;
		}

		@Override
		protected synchronized FilterResults performFiltering(CharSequence prefix) {
			Filter.FilterResults results = new Filter.FilterResults();
			if (mList == null) {
				mList = new ArrayList<Bean>();
			}
			if (prefix == null || prefix.length() == 0) {

			} else {
				String findStr = prefix.toString().toLowerCase();
				int count = mList.size();
				ArrayList<Bean> newValues = new ArrayList<Bean>();
				for (int i = 0; i < count; i++) {
					Bean user = mList.get(i);
					if (user.getStr("NAME").indexOf(findStr) >= 0 || user.getStr("ENAME").toLowerCase().indexOf(findStr) >= 0 || user.getStr("EMAIL").toLowerCase().indexOf(findStr) >= 0) {
						newValues.add(user);
					}
				}
				results.values = newValues;
				results.count = newValues.size();
			}
			return results;
		}

		/**
		 * Replaces the adapter's rows in place. Any matches trigger a refresh; an empty result
		 * instead invalidates the list.
		 */
		protected synchronized void publishResults(CharSequence constraint, FilterResults results) {
			userList.clear();
			userList.addAll((List<Bean>) results.values);
			if (results.count > 0) {
				notifyDataSetChanged();
			} else {
				notifyDataSetInvalidated();
			}
		}
	}

}
