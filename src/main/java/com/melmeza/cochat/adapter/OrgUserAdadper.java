/*
 * Binds a list of Bean rows from an organisation directory, wrapping each in an EMOrgAddress and
 * choosing a layout by its otype. Rows with otype "3" get the person layout. That layout loads an
 * avatar, shows a post name, shows a part-time marker and, for search-result rows, puts the
 * department and post in swapped slots. Every other row gets the org layout, with its header strip
 * hidden and the name shown. Each layout stores its holder under its own tag key. A recycled view
 * of the other kind has no holder under that key, so it is inflated again rather than bound with
 * the wrong fields.
 */
package com.melmeza.cochat.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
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
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.echat.R;
import com.melmeza.function.em.EMOrgAddress;

import java.util.HashSet;
import java.util.List;

public class OrgUserAdadper extends ArrayAdapter<Bean> {

	/**
	 * Holds the views of the org row layout. It is stored under the R.id.company_item_text tag
	 * key.
	 */
	private static class ViewHolder {
		TextView company;
		TextView header;
		LinearLayout linearLayout;
		ImageView right_check ;
	}

	private Drawable rightIcon ;

	/**
	 * Holds the views of the person row layout. It is stored under the R.id.company_item_user tag
	 * key, so it never clashes with the org row holder.
	 */
	private static class UserViewHolder {
		ImageView userIcon;
		TextView userName;
		TextView dept;
		TextView post;//岗位
		TextView partTime;//兼职标记
	}

	private String strHeader = "";

	/**
	 * Returned by reference from getSet, so callers add and remove entries in this same set.
	 */
	private HashSet<Bean> set = new HashSet<Bean>();

	public HashSet<Bean> getSet() {
		return set;
	}

	public OrgUserAdadper(Context context, int resource, List<Bean> objects) {
		super(context, resource, objects);
	}

	protected Handler os;

	public void setHandler(Handler handler) {
		this.os = handler;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(position >=0 || position < getCount()){
			Bean date = getItem(position);
			EMOrgAddress user = new EMOrgAddress(date);
			// The otype "3" marks a person; any other value, or a different string, falls through
			// to the org layout.
			if (user.getOtype().equals("3")) {

				UserViewHolder userholder = null;
				if (convertView != null) {
					// A view recycled from an org row carries no holder under this key, so
					// userholder stays null and a fresh person view is inflated.
					userholder = (UserViewHolder) convertView.getTag(R.id.company_item_user);
				}
				if (userholder == null) {
					convertView = View.inflate(getContext(), R.layout.org_user_item, null);
					userholder = new UserViewHolder();
					convertView.setTag(R.id.company_item_user,userholder);
					userholder.userName = (TextView) convertView.findViewById(R.id.people_name);
					userholder.dept = (TextView) convertView.findViewById(R.id.people_department);
					userholder.userIcon = (ImageView) convertView.findViewById(R.id.people_icon);
					userholder.post = (TextView) convertView.findViewById(R.id.dept_item_person);
					userholder.partTime = (TextView) convertView.findViewById(R.id.item_partTime);
				}

				// Resets the recycled image to the default avatar before the asynchronous load, so
				// the previous person's picture does not show while the new one loads.
				userholder.userIcon.setImageResource(R.drawable.default_avatar);
				String uri = ImagebaseUtils.getUserIconUrl(user.getOrgAddId());
				// 选择用户时头像加载显示
				ImageLoaderService.getInstance().displayImage(uri, userholder.userIcon,
						ImagebaseUtils.getUserImageOptions( user.getName(), userholder.userIcon,
								BuildConfig.userImageOptionsShowtextNum),ImageLoaderParam.getIconImageParam());

				userholder.userName.setText(user.getName());
				userholder.post.setVisibility(View.VISIBLE);

				/**
				 * 如果是数字的，则岗位名称存在STR里，如果是中文存了在POST里
				 */
				if(StringUtils.isNumbers(user.getPost())){
					userholder.post.setText(user.getStr("USER_POST_NAME"));//岗位
				}else{
					userholder.post.setText(user.getPost());//岗位
				}

				String partTime = user.getStr("USER_CODE");
				// Takes the last character of USER_CODE; for example "A123$" gives "$" and shows
				// the marker. USER_CODE must be non-empty, because substring(-1, 0) throws on an
				// empty string.
				String result = partTime.substring(partTime.length()-1, partTime.length());

				if (result.equals("$")) {
					userholder.partTime.setVisibility(View.VISIBLE);
					userholder.partTime.setText("（兼）"
							+ "");
				} else {
					userholder.partTime.setVisibility(View.GONE);
				}

				// The department slot stays hidden unless the row is a search result.
				userholder.dept.setVisibility(View.GONE);
				if(user.getStr("HEADER").equals("查询结果")
						||user.getStr("HEADER").equals("远程查询结果")){
					// These lines run after the post text above, so for search-result rows they
					// overwrite it with the department name.
					userholder.post.setVisibility(View.VISIBLE);
					//这里post控件为部门，因为把部门清空了
					userholder.post.setText(user.getDeptName());

					//dept为岗位，因为部门已到部门那个位置
					userholder.dept.setVisibility(View.VISIBLE);
					userholder.dept.setText(user.getUserPostName());
				}

				return convertView;
			} else {

				ViewHolder holder = null;
				if (convertView != null) {
					holder = (ViewHolder) convertView.getTag(R.id.company_item_text);
				}
				if (holder == null) {
					convertView = View.inflate(getContext(),
							R.layout.company_item, null);
					holder = new ViewHolder();
					convertView.setTag(R.id.company_item_text,holder);
					holder.header = (TextView) convertView.findViewById(R.id.company_name12);
					holder.company = (TextView) convertView.findViewById(R.id.company_position_item);
					holder.linearLayout = (LinearLayout) convertView.findViewById(R.id.com_header);
					holder.right_check = (ImageView) convertView.findViewById(R.id.right_check);
				}
				// 隐藏头部
				holder.linearLayout.setVisibility(View.GONE);
				holder.company.setText(user.getName());
				holder.right_check.setImageDrawable(rightIcon);
				return convertView;
			}
		}
		// Reached only if the position test fails, and then the view passed in is returned
		// unbound.
		return convertView;

	}

}
