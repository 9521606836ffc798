/*
 * Binds a list of contact beans into list rows, with grouping header bars, avatars, a sort-mode
 * switch row and a contact-count footer. Rows whose "ID" is one of several fixed keys become
 * menu-style entries; every other row is a person whose avatar is fetched through the image loader
 * service. A scroll listener records whether the list is moving, and when scrolling stops the
 * whole list is rebound. The adapter's backing list is the one handed to the superclass, and a
 * second list keeps the unfiltered beans. The filter searches that second list and writes its
 * matches back into the backing list, while the section index is rebuilt from the current rows on
 * each call to getSections.
 */
package com.melmeza.cochat.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AbsListView.RecyclerListener;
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
import com.melmeza.base.log.EMLog;
import com.melmeza.base.services.KeyValueMgr;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.cochat.ui.EChatApp;
import com.melmeza.cochat.ui.activity.UserSelectorActivity;
import com.melmeza.echat.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class ContactAdapter extends ArrayAdapter<Bean> implements
		SectionIndexer {
	private Context context;
	private List<Bean> userList;
	/**
	 * Full unfiltered contents; the filter searches this list and setList refills it, while
	 * userList holds only what is shown now.
	 */
	private List<Bean> copyUserList;
	private ListView listView;
	private Handler sortHandler;
	private LayoutInflater layoutInflater;
	private int res;
	/**
	 * Number shown in the "user_count" footer, recomputed in notifyDataSetChanged as the row count
	 * minus two.
	 */
	private int count = 0;
	private Drawable icon_newFriends = null, icon_group = null,icon_sort_type = null,icon_tag = null;
	private Drawable icon_man=null,icbc_alll_org=null,icbc_current_org=null,icbc_top_org=null;
	private Drawable default_avatar = null;
	private View sort;
	public MyFilter myFilter;
	/**
	 * True while the list is being dragged or flung; only the new-colleague row checks it, to skip
	 * starting an avatar download mid-scroll.
	 */
	private boolean isScoll = false;
    /**
     * 用来记录每个section在list中的分组位置
     */
    private SparseIntArray positionOfSection;
    /**用来记录list中每个位置所属的section*/
    private SparseIntArray sectionOfPosition;
	public ContactAdapter(Context context, int resource,List<Bean> usersList, 
								ListView listView, Handler sortHandler) {
		super(context, resource, usersList);
		this.res = resource;
		this.userList = usersList;
		this.context = context;
		this.listView= listView;
		this.sortHandler = sortHandler;
		// Installs the scroll and recycler listeners on the list before any rows are bound.
		handleListView();
		copyUserList = new ArrayList<Bean>();
		// Copied before any filtering happens, so an empty search prefix can restore the full
		// list.
		copyUserList.addAll(usersList);
		layoutInflater = LayoutInflater.from(context);
		this.icon_newFriends = context.getResources().getDrawable(R.drawable.newfriend);
		this.icon_group = context.getResources().getDrawable(R.drawable.group_icon);
		this.icon_sort_type = context.getResources().getDrawable(R.drawable.invites1);
		this.icon_tag = context.getResources().getDrawable(R.drawable.group_icon);
		this.icon_man = context.getResources().getDrawable(R.drawable.default_brand_contact);
		this.icbc_alll_org = context.getResources().getDrawable(R.drawable.icbc_all_org);
		this.icbc_current_org = context.getResources().getDrawable(R.drawable.icbc_current_org);
		this.icbc_top_org = context.getResources().getDrawable(R.drawable.icbc_top_org);
		this.default_avatar = context.getResources().getDrawable(R.drawable.default_avatar);
		// One shared sort row is inflated up front and returned for every "pai_xu" item instead of
		// being rebuilt.
		this.sort = View.inflate(context, R.layout.sort_item_layout, null);
	}
	/**
	 * Installs both ListView listeners; the recycler listener assumes any tagged scrap view
	 * carries an OrgViewHolder.
	 */
	private void handleListView(){
		listView.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				// When scrolling stops, a full rebind is posted so rows bound while moving get
				// another chance to load their avatars.
				case OnScrollListener.SCROLL_STATE_IDLE:
			    	isScoll = false;
			    	EChatApp.getHandler().post(new Runnable(){
						@Override
						public void run() {
							notifyDataSetChanged();
						}
			    	});
					break;
				case OnScrollListener.SCROLL_STATE_FLING://滑动
			    	isScoll = true;
					break;
				case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL://手指接触状态
			    	isScoll = true;
					break;
				default:
					break;
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
		// Clears the avatar of each view sent to the scrap heap, so a reused row does not flash
		// the previous contact's picture.
		listView.setRecyclerListener(new RecyclerListener() {
			@Override
			public void onMovedToScrapHeap(View view) {
				if (view.getTag() != null) {
					OrgViewHolder holder = (OrgViewHolder) view.getTag();
					if (holder.avatar.getDrawable() != null)
						holder.avatar.setImageDrawable(null);
				}
			}
		});
	}
	private static class OrgViewHolder {
		ImageView imageView; //选择
		TextView positions; //联系人岗位
		TextView department; //所属部门
		TextView nameTextview; //名称
		ImageView open;
		ImageView iv_switch_arrows;
		ImageView close;
		CircleImageView avatar; //联系人头像
		TextView unreadMsgView;
		TextView tvHeader; //字母搜索栏
	}
	
	/**
	 * Picks a layout by the bean's "ID": the "user_count" and "pai_xu" rows return their own
	 * views, fixed menu keys get a static icon, and anything else is bound as a person with a
	 * remote avatar. Footer and sort views carry no holder tag, so when they come back as
	 * convertView a new row is inflated.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		OrgViewHolder holder = null;
		if (convertView != null) {
			holder = (OrgViewHolder) convertView.getTag();
		}

		// 要创建新的 holder
		if (holder == null) {
			convertView = layoutInflater.inflate(res, null); // 载入一个条目
			holder = new OrgViewHolder();
			convertView.setTag(holder);
			holder.positions = ((TextView) convertView.findViewById(R.id.position));
			holder.department = ((TextView) convertView.findViewById(R.id.department));
			holder.iv_switch_arrows = ((ImageView) convertView.findViewById(R.id.iv_switch_arrows_right));
			holder.open =  (ImageView) convertView.findViewById(R.id.iv_switch_close_item);
			holder.close =  (ImageView) convertView.findViewById(R.id.iv_switch_open_item);
			holder.imageView = (ImageView) convertView.findViewById(R.id.avatar_xuan);
			holder.avatar =  (CircleImageView) convertView.findViewById(R.id.avatar);
			holder.unreadMsgView =  (TextView) convertView.findViewById(R.id.unread_msg_number);
			holder.nameTextview =  (TextView) convertView.findViewById(R.id.name);
			holder.tvHeader =  (TextView) convertView.findViewById(R.id.header);
		} else {
			// A reused row may still have a pending image load from its last position; that load
			// is cancelled before the row is rebound.
			ImageLoader.getInstance().cancelDisplayTask(holder.imageView);
		}
		// The selection mark is shown only when the adapter is hosted by the user picker screen.
		if (context instanceof UserSelectorActivity) {
			View imageVew = convertView.findViewById(R.id.avatar_xuan);
			imageVew.setVisibility(View.VISIBLE);
		}
		Bean user = null;
		// getItem can throw if the list shrank, for example after a filter ran, before the view is
		// requested; the row is then returned unchanged.
		try {
			user = getItem(position);
		} catch (Exception e) {
			EMLog.e("error", e.getStackTrace().toString());
		}
		if (user == null) {
			return convertView;
		}
		
		
		String userId = user.getStr("ID");
		final String header = user.getStr("HEADER"); //字母索引
		final String dept = user.getStr("deptName"); //所属部门
		
		// The previous row's header and department decide whether this row starts a new group.
		Bean shangyigeBean = null;
		if (position > 0) {
			shangyigeBean = getItem(position - 1);
		}
		String shangHeader = "";
		String shangDept = "";
		if (shangyigeBean != null) {
			 shangHeader = shangyigeBean.getStr("HEADER");
			 shangDept = shangyigeBean.getStr("deptName");
		}
		//设置字母搜索栏相关内容
		if (StringUtils.isNotEmpty(dept)) {
			if(position != 0 && (header == null || shangyigeBean != null && dept.equals(shangDept))) {
				holder.tvHeader.setVisibility(View.GONE);
			}else if(!"".equals(header) && !"#".endsWith(header)){
				holder.tvHeader.setVisibility(View.VISIBLE);
				holder.tvHeader.setText(StringUtils.isEmpty(dept) ? header : dept);
			}else{
				holder.tvHeader.setVisibility(View.GONE);
				holder.tvHeader.setText(StringUtils.isEmpty(dept) ? header : dept);
			}
		}else {
			if(position != 0 && (header == null || shangyigeBean != null && header.equals(shangHeader))) {
				holder.tvHeader.setVisibility(View.GONE);
			}else if(!"".equals(header) && !"#".endsWith(header)){
				holder.tvHeader.setVisibility(View.VISIBLE);
				holder.tvHeader.setText(StringUtils.isEmpty(dept) ? header : dept);
			}else{
				holder.tvHeader.setVisibility(View.GONE);
				holder.tvHeader.setText(StringUtils.isEmpty(dept) ? header : dept);
			}
		}
	
		// Expand and collapse arrows and the unread badge are reset on every bind, since a
		// recycled holder may still show them.
		holder.open.setVisibility(View.GONE);
		holder.close.setVisibility(View.GONE);
		holder.unreadMsgView.setVisibility(View.INVISIBLE);
		ImageLoaderService.getInstance().cancelDisplayTask(holder.avatar,ImageLoaderParam.getIconImageParam());
		if (userId.equals("user_count")) {
			// The footer is inflated fresh on each call and carries no holder, so it is never
			// reused as a contact row.
			View footview = layoutInflater.inflate(R.layout.user_count_item, null);
			footview.setClickable(false);
			TextView textView = (TextView) footview.findViewById(R.id.user_count_text);
			if (count == 0)
				textView.setText("没有联系人");
			else
				textView.setText(count + " 位联系人");
			footview.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					
				}
			});
			return footview;
		} else if(userId.equals("item_tag")) {
			holder.nameTextview.setText(user.getStr("NICK_NAME"));
			holder.positions.setVisibility(View.VISIBLE);
			holder.positions.setText(user.getStr("POST"));
			holder.department.setVisibility(View.GONE);
			holder.iv_switch_arrows.setVisibility(View.VISIBLE);
			holder.avatar.setImageDrawable(icon_tag);
		} else if(userId.equals("TAG_SUB"))

		{
			holder.nameTextview.setText(user.getStr("NICK_NAME"));
			holder.positions.setVisibility(View.VISIBLE);
			holder.positions.setText(user.getStr("POST"));
			holder.department.setVisibility(View.GONE);
			holder.iv_switch_arrows.setVisibility(View.VISIBLE);
			holder.avatar.setImageDrawable(icon_man);
		}

		else if(userId.equals("company_code")) {
			
			holder.nameTextview.setText(user.getStr("NICK_NAME"));
			holder.positions.setVisibility(View.VISIBLE);
			holder.positions.setText(user.getStr("POST"));
			holder.department.setVisibility(View.GONE);
			holder.iv_switch_arrows.setVisibility(View.VISIBLE);
			holder.avatar.setImageDrawable(context.getResources().getDrawable(R.drawable.company));
		
		}

		
		else if(userId.equals("mechanism_in_common_use")) {
			
			holder.nameTextview.setText(user.getStr("NICK_NAME"));
			holder.positions.setVisibility(View.VISIBLE);
			holder.positions.setText(user.getStr("POST"));
			holder.department.setVisibility(View.GONE);
			holder.iv_switch_arrows.setVisibility(View.VISIBLE);
			
			holder.avatar.setImageDrawable(icbc_top_org);
		
		}
		else if(userId.equals("ALL")) {
			
			holder.nameTextview.setText(user.getStr("NICK_NAME"));
			holder.positions.setVisibility(View.VISIBLE);
			holder.positions.setText(user.getStr("POST"));
			holder.department.setVisibility(View.GONE);
			holder.iv_switch_arrows.setVisibility(View.VISIBLE);
			holder.avatar.setImageDrawable(icbc_alll_org);
		
		}
		else if(userId.equals("Single_standard")) {
			
			holder.nameTextview.setText(user.getStr("NICK_NAME"));
			holder.positions.setVisibility(View.VISIBLE);
			holder.positions.setText(user.getStr("POST"));
			holder.department.setVisibility(View.GONE);
			holder.iv_switch_arrows.setVisibility(View.VISIBLE);
			holder.avatar.setImageDrawable(icbc_current_org);
		
		}
		else if(userId.equals("item_new_friends_notify")){
			holder.nameTextview.setText(user.getStr("NICK_NAME"));
			holder.department.setVisibility(View.VISIBLE);
			holder.positions.setVisibility(View.VISIBLE);
			holder.positions.setText(user.getStr("POST"));
			holder.iv_switch_arrows.setVisibility(View.VISIBLE);
			holder.tvHeader.setVisibility(View.VISIBLE);
			holder.tvHeader.setText("新的同事");
			String uri = ImagebaseUtils.getUserIconUrl(user.getStr("_APPLY_USER_CODE"));
			ImageLoaderParam param = ImageLoaderParam.getIconImageParam();
            ImageLoaderService.getInstance().cancelDisplayTask(holder.avatar,
    				param);
			// The cached image is tried first; a network load starts only if the cache misses and
			// the list is not scrolling.
			if (!ImagebaseUtils.showImageLoaderCache(holder.avatar, uri, param)) {
				if(isScoll)return convertView;
				ImageLoaderService.getInstance().displayImage(uri, holder.avatar,
					ImagebaseUtils.getUserImageOptions(user.getStr("NICK_NAME"),holder.avatar,BuildConfig.userImageOptionsShowtextNum),
					param);
			}

		}else if(userId.equals("item_groups")){
			holder.positions.setVisibility(View.VISIBLE);
			holder.positions.setText(user.getStr("POST"));
			holder.department.setVisibility(View.GONE);
			holder.iv_switch_arrows.setVisibility(View.VISIBLE);
			holder.nameTextview.setText(user.getStr("NICK_NAME"));
			holder.avatar.setImageDrawable(icon_group);
		}else if(userId.equals("pai_xu")){
			// The shared sort view replaces convertView, so this row never goes through a holder.
			if (sort != null) convertView = sort;
			TextView button1 = ((TextView)convertView.findViewById(R.id.btn_type_friend));
			TextView button2 = ((TextView)convertView.findViewById(R.id.btn_type_org));
			// Both buttons send the same message 1; a button that is already selected does
			// nothing, so repeat taps send nothing.
			button1.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					if(v.isSelected())return;
					v.setSelected(true);
					sortHandler.sendEmptyMessage(1);
				}
			});
			
			button2.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					if(v.isSelected())return;
					v.setSelected(true);
					sortHandler.sendEmptyMessage(1);
				}
			});
			// The button states come from the current sort type: "LETTER" selects the first
			// button, any other value the second.
			if(EChatApp.FRIENDS_SORT_TYPE.equals("LETTER")){
				button1.setSelected(true);
				button2.setSelected(false);
			}else{
				button1.setSelected(false);
				button2.setSelected(true);
			}
			((ViewGroup)sort).requestDisallowInterceptTouchEvent(true);
			((ViewGroup)sort.findViewById(R.id.btn_type_container)).requestDisallowInterceptTouchEvent(true);
			// The current sort type is saved each time this row is bound.
			KeyValueMgr.saveValue(KeyValueMgr.FRIENDS_SORT_TYPE, EChatApp.FRIENDS_SORT_TYPE);
			return convertView;
		}else {
			holder.positions.setVisibility(View.VISIBLE);
			holder.department.setVisibility(View.VISIBLE);
		
			// In any mode other than "LETTER" the department is hidden. In both modes a purely
			// numeric "POST" is replaced by "USER_POST_NAME".
			if(!EChatApp.FRIENDS_SORT_TYPE.equals("LETTER")){
				holder.department.setVisibility(View.GONE);
				if(StringUtils.isNumbers(user.getStr("POST"))){
					holder.positions.setText(user.getStr("USER_POST_NAME"));
				}else{
					holder.positions.setText(user.getStr("POST"));
				}
				holder.nameTextview.setText(user.getStr("NAME"));
				
			}else {
				if(StringUtils.isNumbers(user.getStr("POST"))){
					holder.positions.setText(user.getStr("USER_POST_NAME"));
				}else{
					holder.positions.setText(user.getStr("POST"));
				}
				holder.department.setText(user.getStr("DEPT_NAME"));
				holder.nameTextview.setText(StringUtils.isEmpty(user.getStr("NICK_NAME")) ? user.getStr("NAME") : user.getStr("NAME"));
			}
			if(holder.unreadMsgView != null) {
				holder.unreadMsgView.setVisibility(View.INVISIBLE);
			}
			holder.iv_switch_arrows.setVisibility(View.GONE);
			// The avatar URL is built from the contact's "ID", and the placeholder options are
			// built from "NAME".
			String uri = ImagebaseUtils.getUserIconUrl(user.getStr("ID"));
			ImageLoaderParam param = ImageLoaderParam.getIconImageParam();
			ImageLoaderService.getInstance().displayImage(uri, holder.avatar,
					ImagebaseUtils.getUserImageOptions(user.getStr("NAME"),holder.avatar,BuildConfig.userImageOptionsShowtextNum),
					param);
		}
		return convertView;
	}
	
	/**
	 * The footer count is refreshed here, so every path that changes the data, including filter
	 * results and setList, updates it before the rows rebind.
	 */
	@Override
	public void notifyDataSetChanged() {
		// 重设count的值
		count	= getCount() - 2;
		super.notifyDataSetChanged();
	}

	/**
	 * Refills both the shown list and the unfiltered copy, so a later search runs over the new
	 * data.
	 */
	public void setList(List<Bean> list) {
		userList.clear();
		userList.addAll(list);
		// Locks on the same object that performFiltering locks, because the filter reads it on a
		// background thread.
		synchronized (copyUserList) {
			copyUserList.clear();
			copyUserList.addAll(list);
		}
		notifyDataSetChanged();
	}

	/**
	 * getSections must run before this method and the next one, because it creates both maps they
	 * read. SparseIntArray returns 0 for a missing key.
	 */
	@Override
	public int getPositionForSection(int section) {
		return positionOfSection.get(section);
	}
	@Override
	public int getSectionForPosition(int position) {
		return sectionOfPosition.get(position);
	}
	private List<String> list;
	/**
	 * Rebuilds the index from the current rows. Section 0 is a search entry at position 0, and a
	 * new section starts each time "HEADER" differs from the last section's letter. Example:
	 * headers A, A, B give sections [search, A, B], A starting at 0 and B at 2, with positions 0
	 * and 1 in section 1.
	 */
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
	 * Created once and bound to the unfiltered copy, so later setList calls are seen through the
	 * shared list reference.
	 */
	@Override
	public Filter getFilter() {
		if (myFilter == null)
			myFilter = new MyFilter(copyUserList);
		return myFilter;
	}

	/**
	 * Runs the search on the filter's worker thread and hands the matches back to the UI thread
	 * for publishing.
	 */
	private class MyFilter extends Filter {

		List<Bean> mList = null;

		public MyFilter(List<Bean> myList) {
			this.mList = myList;
		}

		@Override
		synchronized protected FilterResults performFiltering(CharSequence prefix) {
			FilterResults results = new FilterResults();
			if (mList == null) {
				mList = new ArrayList<Bean>();
			}
			// An empty prefix returns the unfiltered list itself, which restores every contact.
			if (prefix == null || prefix.length() == 0) {
				results.values = copyUserList;
				results.count = copyUserList.size();
			} else {
				String findStr = prefix.toString().toLowerCase();

				// Matching runs over a copy taken under lock, so setList can refill the source
				// list during the scan.
				List<Bean> snapshot;
				synchronized (mList) {
					snapshot = new ArrayList<Bean>(mList);
				}
				int count = snapshot.size();
				ArrayList<Bean> newValues = new ArrayList<Bean>();
				for (int i = 0; i < count; i++) {
					Bean user = snapshot.get(i);
	
					// Matches are substring tests on a lower-cased query. English name, email and
					// department are lower-cased first, while "NAME" is compared as stored.
					if (user.getStr("NAME").indexOf(findStr) >= 0//中文名
							|| user.getStr("ENAME").toLowerCase().indexOf(findStr) >= 0//英文名
							|| user.getStr("EMAIL").toLowerCase().indexOf(findStr) >= 0//邮箱 
							|| user.getStr("DEPT_NAME").toLowerCase().indexOf(findStr) >= 0)
						{
						newValues.add(user);
					}
				}
				results.values = newValues;
				results.count = newValues.size();
			}
			return results;
		}

		@SuppressWarnings("unchecked")
		@Override
		synchronized protected void publishResults(CharSequence constraint,
				FilterResults results) {
			// The matches replace the contents of the backing list that getItem reads, and
			// userList keeps the same reference.
			userList.clear();
			userList.addAll((List<Bean>) results.values);
			// An empty result invalidates the list instead of just changing it.
			if (results.count > 0)
				notifyDataSetChanged();
			else
				notifyDataSetInvalidated();
		}
	}
	
}
