/*
 * Renders a mixed organization list of Bean rows, wrapping each in EMOrgAddress to choose a row
 * kind. The id dearchid gives a search line, otype 3 gives a person row, the id add gives a
 * common-contacts row, and anything else gives a department row. Person and department rows
 * recycle views through separate holders stored under different tag keys, so a recycled view of
 * the other kind is inflated anew. Group headers are found by comparing each bean's HEADER with
 * that of the previous item. notifyDataSetChanged also recounts the persons that can still be
 * added, stores them in set and sends the count to an optional Handler.
 */
package com.melmeza.cochat.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melmeza.base.BuildConfig;
import com.melmeza.base.bean.Bean;
import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.imageloader.ImageLoaderService;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.base.utils.ToastUtils;
import com.melmeza.cochat.widget.SelectImageVIew;
import com.melmeza.echat.R;
import com.melmeza.function.em.EMOrgAddress;
import com.melmeza.function.em.EMSessionManager;
import com.melmeza.function.services.UserLoginInfo;
import com.melmeza.function.user.manager.OrgAddressMgr;

import java.util.HashSet;
import java.util.List;

public class NewOrgAdadper extends ArrayAdapter<Bean>
{

	/**
	 * Constructor flags: isShowRight shows the per-person add/black-list button, isShowAdd expands
	 * the add row, isSearch switches person rows to department-plus-post text, and isShowtitle
	 * hides the header strips of department and add rows.
	 */
	private boolean isShowRight = false;
	private boolean isShowAdd = false;
	private boolean isSearch = false;
	private boolean isShowtitle = false;
	/**
	 * Header text most recently written into a row; setHeader resets it to empty after each data
	 * change.
	 */
	private String strHeader = "";

	private String search = "";
	/**
	 * Persons counted as addable by persionCount; it is cleared and rebuilt on every
	 * notifyDataSetChanged and handed out as is by getSet.
	 */
	private HashSet<Bean> set = new HashSet<Bean>();

	private boolean hideCheckbox = false;

	private Drawable rightIcon;
	/**
	 * The selected and disabled id sets belong to the caller, so setSelectedIds and removeSelected
	 * change the caller's set. Both must be non-null while hideCheckbox is true, because getView
	 * calls contains on them.
	 */
	private HashSet<String> selectedIds = null;
	private HashSet<String> disableIds = null;
	private Drawable selectedIcon;
	private Drawable normalIcon;
	private Drawable disabledIcon;
	private List<Bean> userList;
	/**
	 * The logged-in user's name, read once in the constructor; person rows with this name get no
	 * add button and are left out of the count.
	 */
	private final String currentName;

	public NewOrgAdadper(Context context, int textViewResourceId, List<Bean> objects, HashSet<String> ids, HashSet<String> disableIds, boolean isShowRight,
			boolean isShowAdd, boolean isSearch, boolean isShowtitle)
	{
		super(context, textViewResourceId, objects);
		rightIcon = context.getResources().getDrawable(R.drawable.putin);
		selectedIds = ids;
		this.disableIds = disableIds;
		selectedIcon = context.getResources().getDrawable(R.drawable.selected);
		normalIcon = context.getResources().getDrawable(R.drawable.normal);
		disabledIcon = context.getResources().getDrawable(R.drawable.disabled);
		userList = objects;
		this.isShowRight = isShowRight;
		this.isShowAdd = isShowAdd;
		this.isSearch = isSearch;
		this.isShowtitle = isShowtitle;
		UserLoginInfo currentUser = EMSessionManager.getLoginInfo();
		currentName = currentUser.getName();

	}

	public HashSet<Bean> getSet()
	{
		return set;
	}

	public void setHeader()
	{
		strHeader = "";
	}

	/**
	 * Optional Handler; persionCount sends to it only when it is set, but the add button passes it
	 * to OrgAddressMgr.addContact even while it is null.
	 */
	protected Handler os;

	public void setHandler(Handler handler)
	{
		os = handler;
	}

	public HashSet<String> getSelected()
	{
		return selectedIds;
	}

	/**
	 * Adds the ids to the current selection rather than replacing it.
	 */
	public void setSelectedIds(List<String> ids)
	{
		selectedIds.addAll(ids);
	}

	public void removeSelected()
	{
		selectedIds.clear();
	}

	/**
	 * When true, person rows show the checkbox icon in its disabled, selected or normal state,
	 * checked in that order; when false the icon is gone.
	 */
	public void setHideCheckbox(boolean hide)
	{
		hideCheckbox = hide;
	}

	public boolean getHideCheckBox()
	{
		return hideCheckbox;
	}

	public void setSearchText(String text)
	{
		search = text;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{

		// An out-of-range position returns the given view unchanged, so getItem is never called
		// with a bad index.
		if (position < 0 || position >= this.getCount())
		{
			return convertView;
		}
		Bean date = getItem(position);
		final EMOrgAddress user = new EMOrgAddress(date);

		// The search row is inflated fresh on every call and shows the text last passed to
		// setSearchText.
		if (user.getOrgAddId().equals("dearchid"))
		{
			convertView = View.inflate(getContext(), R.layout.row_search, null);
			TextView top_text = (TextView)convertView.findViewById(R.id.dept_item_person);
			top_text.setText(search);
		}

		else if (user.getOtype().equals("3"))
		{// 为人员
			UserViewHolder userholder = null;
			// Person views are tagged under company_item_user, so a recycled department view
			// yields no holder and a new person view is inflated.
			if (convertView != null)
			{
				userholder = (UserViewHolder)convertView.getTag(R.id.company_item_user);
			}
			if (userholder == null)
			{
				convertView = View.inflate(getContext(), R.layout.company_people_item, null);
				userholder = new UserViewHolder();
				convertView.setTag(R.id.company_item_user, userholder);
				userholder.header = (TextView)convertView.findViewById(R.id.header_peo);
				userholder.userName = (TextView)convertView.findViewById(R.id.people_name);
				userholder.dept = (TextView)convertView.findViewById(R.id.people_department);
				userholder.userIcon = (ImageView)convertView.findViewById(R.id.people_icon);
				userholder.checkboxIcon = (SelectImageVIew)convertView.findViewById(R.id.avatar_xuan_peo);
				userholder.post = (TextView)convertView.findViewById(R.id.dept_item_person);
				userholder.partTime = (TextView)convertView.findViewById(R.id.item_partTime);
				userholder.Upgrade = (TextView)convertView.findViewById(R.id.Upgrade);

			}
			// With isShowRight, black-listed users get the black-list label, users with UF_FLAG 1
			// the has-add image, and other users the add image. The user's own row is INVISIBLE,
			// which keeps the button's space in the layout.
			if (isShowRight)
			{
				userholder.Upgrade.setVisibility(View.VISIBLE);
				if (user.isBlackList())
				{
					userholder.Upgrade.setBackgroundResource(R.drawable.btn_black_show_shape);
					userholder.Upgrade.setText("已拉黑");
					userholder.Upgrade.setTextColor(getContext().getResources().getColor(R.color.white));
				}
				else
				{
					userholder.Upgrade.setText("");
					if (user.getUF_FLAG().equals("1"))
					{
						userholder.Upgrade.setBackgroundResource(R.drawable.has_add);
					}
					else
					{
						if (!user.getName().equals(currentName))
						{
							userholder.Upgrade.setBackgroundResource(R.drawable.add_contact);
						}
						else
						{
							userholder.Upgrade.setVisibility(View.INVISIBLE);
						}
					}
				}
			}
			else
			{
				userholder.Upgrade.setVisibility(View.GONE);
			}

			// The listener is set even when the button is hidden. Black-listed users only get a
			// toast; users whose UF_FLAG is not 1 are added on a new thread so that addContact
			// runs off the UI thread.
			userholder.Upgrade.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					if (user.isBlackList())
					{
						ToastUtils.shortMsg("此联系人已被拉黑");
					}
					else if (!getItem(position).getStr("UF_FLAG").equals("1"))
					{
						new Thread(new Runnable()
						{
							public void run()
							{
								OrgAddressMgr.addContact(getItem(position), os);
							}
						}).start();
					}

				}

			});
			if (hideCheckbox)
			{
				if (disableIds.contains(user.getOrgAddId()))
				{
					userholder.checkboxIcon.setImageDrawable(disabledIcon);
				}
				else
				{
					if (selectedIds.contains(user.getOrgAddId()))
					{
						userholder.checkboxIcon.setImageDrawable(selectedIcon);
					}
					else
					{
						userholder.checkboxIcon.setImageDrawable(normalIcon);
					}
				}

			}
			else
			{
				userholder.checkboxIcon.setVisibility(View.GONE);
			}
			// The default avatar is set first so a recycled row does not keep showing the previous
			// person's picture while the new image loads.
			userholder.userIcon.setImageResource(R.drawable.default_avatar);
			String uri = ImagebaseUtils.getUserIconUrl(user.getOrgAddId());
			ImageLoaderService.getInstance().displayImage(uri, userholder.userIcon,
					ImagebaseUtils.getUserImageOptions(user.getName(), userholder.userIcon
							,BuildConfig.userImageOptionsShowtextNum),ImageLoaderParam.getIconImageParam());
			userholder.userName.setText(user.getName());
			// In search mode, post shows the department and dept shows the post name when a post
			// exists. Otherwise post shows USER_POST_NAME when the post value is all digits, and
			// the post value itself when it is not.
			if (isSearch)
			{
				userholder.post.setVisibility(View.VISIBLE);
				userholder.post.setText(user.getDeptName());
				if (user.getPost() != null && !user.getPost().equals(""))
				{
					userholder.dept.setVisibility(View.VISIBLE);
					userholder.dept.setText(user.getUserPostName());

				}
				else
				{
					userholder.dept.setVisibility(View.GONE);
				}
			}
			else
			{
				userholder.post.setVisibility(View.VISIBLE);
				if(StringUtils.isNumbers(user.getPost())){
					userholder.post.setText(user.getStr("USER_POST_NAME"));
				}else{
					userholder.post.setText(user.getPost());
				}
				// Only the last character of USER_CODE is checked: a code such as "U01$" gives "$"
				// and shows the （兼） label. The code must be non-empty, since substring starts at
				// length minus one.
				String partTime = user.getStr("USER_CODE");
				String splitTime = partTime.substring(partTime.length() - 1, partTime.length());
				if (splitTime.equals("$"))
				{
					userholder.partTime.setVisibility(View.VISIBLE);
					userholder.partTime.setText("（兼）");
				}
				else
				{
					userholder.partTime.setVisibility(View.GONE);
				}
				userholder.dept.setVisibility(View.GONE);
			}

			String sort_sousuo = "HEADER";
			// Rows whose HEADER is one of the two search-result headers show both the department
			// and the post name, overriding the text set above.
			if (user.getStr("HEADER").equals("查询结果") || user.getStr("HEADER").equals("远程查询结果"))
			{

				userholder.post.setVisibility(View.VISIBLE);

				userholder.post.setText(user.getDeptName());

				userholder.dept.setVisibility(View.VISIBLE);
				userholder.dept.setText(user.getUserPostName());

			}

			// Person rows hide their header in every branch; the header text is still set from
			// HEADER.
			if (position == 0)// 第一个顶层压入的标头
			{
				if (isShowtitle)
				{
					userholder.header.setVisibility(View.GONE);// 设置gone
				}
				else
				{
					userholder.header.setVisibility(View.GONE);
				}
				strHeader = user.getStr(sort_sousuo);
				userholder.header.setText(strHeader);
			}
			else
			{
				Bean date1 = getItem(position - 1);
				if (!user.getStr(sort_sousuo).equals(date1.getStr(sort_sousuo)))
				{ // 不同header,压入一个新的标头
					if (isShowtitle)
					{
						userholder.header.setVisibility(View.GONE);
					}
					else
					{
						userholder.header.setVisibility(View.GONE);
					}
					strHeader = user.getStr(sort_sousuo);
					userholder.header.setText(strHeader);
				}
				else
				{ // 相同则隐藏标头
					userholder.header.setVisibility(View.GONE);
				}
			}

		}
		// 添加常用联系人的行
		else if (user.getOrgAddId().equals("add"))
		{
			// The add row is inflated fresh on every call and gets no view tag, so it is never
			// reused as a person or department view.
			convertView = View.inflate(getContext(), R.layout.add_row, null);
			ViewHolder holder = new ViewHolder();
			holder.linearLayout = (LinearLayout)convertView.findViewById(R.id.com_header);

			holder.header = (TextView)convertView.findViewById(R.id.company_name12);
			if (isShowAdd)
			{
				convertView.findViewById(R.id.add_icon).setVisibility(View.VISIBLE);
				convertView.findViewById(R.id.com_content).setVisibility(View.VISIBLE);
				holder.linearLayout.setVisibility(View.VISIBLE);
				holder.header.setText(com.melmeza.base.R.string.commonuser);
				try
				{
					TextView textView = (TextView)convertView.findViewById(R.id.company_position_item);
					textView.setText(getContext().getString(com.melmeza.base.R.string.add_common_dept));
				}
				catch (Exception e)
				{
					EMLog.e(getClass().getName(), e.toString());
				}

			}
			else
			{
				// Without isShowAdd, the last item (for example position 4 of 5) hides the header
				// strip and the content. Any other position shows the common-contacts title with
				// the content hidden.
				if (position + 1 == userList.size())
				{
					holder.linearLayout.setVisibility(View.GONE);
					convertView.findViewById(R.id.com_content).setVisibility(View.GONE);
				}
				else
				{
					holder.linearLayout.setVisibility(View.VISIBLE);
					holder.header.setText(getContext().getString(com.melmeza.base.R.string.commonuser));
					convertView.findViewById(R.id.com_content).setVisibility(View.GONE);
				}
			}
			// initHeader sets the strip's visibility again from the position and the previous
			// item's HEADER, so its result overrides the branch above.
			initHeader(position, holder, getContext().getString(com.melmeza.base.R.string.commonuser));

		}

		else
		{ // 非人员则为部门

			ViewHolder holder = null;
			if (convertView != null)
			{
				holder = (ViewHolder)convertView.getTag(R.id.company_item_text);
			}
			if (holder == null)
			{
				convertView = View.inflate(getContext(), R.layout.company_item, null);
				holder = new ViewHolder();
				convertView.setTag(R.id.company_item_text, holder);
				holder.header = (TextView)convertView.findViewById(R.id.company_name12);
				holder.company = (TextView)convertView.findViewById(R.id.company_position_item);
				holder.linearLayout = (LinearLayout)convertView.findViewById(R.id.com_header);
				holder.right_check = (ImageView)convertView.findViewById(R.id.right_check);

			}
			// The strip is hidden first; initHeader then decides whether this row starts a new
			// HEADER group.
			holder.linearLayout.setVisibility(View.GONE);
			// 部门进入会显示相应的部门 在组织地址簿
			String str = user.getStr("HEADER");
			initHeader(position, holder, str);
			holder.company.setText(user.getName());
			holder.right_check.setImageDrawable(rightIcon);
		}
		return convertView;
	}

	/**
	 * Shows the strip for the first row, or when str differs from the previous item's HEADER,
	 * unless isShowtitle is set; rows inside a group hide it. For example, HEADER values A, A, B
	 * give visible, hidden, visible. For the add row, str is the common-contacts title, which is
	 * compared with the previous item's HEADER.
	 */
	private void initHeader(int position, ViewHolder holder, String str)
	{
		if (position == 0)// 第一个顶层压入的标头
		{
			if (isShowtitle)
			{
				holder.linearLayout.setVisibility(View.GONE);
			}
			else
			{
				holder.linearLayout.setVisibility(View.VISIBLE);
			}
			strHeader = str;
			holder.header.setText(strHeader);
		}
		else
		{
			holder.header.setVisibility(View.VISIBLE);
			Bean date1 = getItem(position - 1);
			if (!str.equals(date1.getStr("HEADER")))
			{ // 不同header,压入一个新的标头

				if (isShowtitle)
				{
					holder.linearLayout.setVisibility(View.GONE);
				}
				else
				{
					holder.linearLayout.setVisibility(View.VISIBLE);
				}
				strHeader = str;
				holder.header.setText(strHeader);
			}
			else
			{ // 相同则隐藏标头
				holder.linearLayout.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void notifyDataSetChanged()
	{
		// The base notification runs first, then the header is reset and persons are recounted, so
		// every data change also sends the count message.
		super.notifyDataSetChanged();
		setHeader();
		persionCount();
	}

	/**
	 * Counts rows with otype 3 that are not black-listed, do not have UF_FLAG 1 and are not the
	 * current user. For example, three persons, one black-listed and one the current user, give 1.
	 * The count goes out with what 19 and is boxed in obj.
	 */
	private void persionCount()
	{
		int i = 0;
		set.clear();
		for (Bean bean : userList)
		{
			EMOrgAddress user = new EMOrgAddress(bean);
			// 判断非可操作为人员时跳出，自己的数据，或者本身是联系人，或被拉黑
			if (!user.getOtype().equals("3"))
				continue;
			if (user.isBlackList() || user.getUF_FLAG().equals("1") || user.getName().equals(currentName))
				continue;

			i += 1;
			set.add(bean);

		}

		Message message = new Message();
		message.what = 19;
		message.obj = i;
		if (os != null)
			os.sendMessage(message);
	}

	/**
	 * Holder for department rows, also used briefly for the add row.
	 */
	private static class ViewHolder
	{
		TextView company;
		TextView header;
		ImageView right_check;
		LinearLayout linearLayout;
	}

	/**
	 * Holder for person rows, stored under its own tag key.
	 */
	private static class UserViewHolder
	{
		TextView userName;
		TextView header;
		TextView dept;
		TextView post;
		TextView partTime;
		TextView Upgrade;

		ImageView userIcon;
		SelectImageVIew checkboxIcon;
	}

}
