/*
 * Shows users grouped under either a letter header or a department header, depending on SORT_TAG.
 * A row whose SORT_TYPE is CALSORTTYPE is drawn instead as a two-button switch between the
 * groupings. Tapping a button sets SORT_TAG and sends empty message 1 to the Handler, so the owner
 * can re-sort and refresh. Other rows show avatar, name, post and, under letter grouping, the
 * department. Each row's header visibility is decided by comparing its HEADER or DEPT_NAME with
 * the previous row's.
 */
package com.melmeza.cochat.user.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.melmeza.base.BuildConfig;
import com.melmeza.base.bean.Bean;
import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.imageloader.ImageLoaderService;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.cochat.calendar.adpter.CalendarContacAdapter;
import com.melmeza.echat.R;

import java.util.List;

public class ReplyAdpter extends CalendarContacAdapter {

	private LayoutInflater layoutInflater;
	
    private int res;
    /**
     * Set to "LETTER" or "DEPT_NAME" by the switch buttons; it selects the grouping used in
     * getView.
     */
    public String SORT_TAG="LETTER";
    private final Handler mHandler;
    /**
     * A single inflated view that every switch row returns, instead of a recycled row.
     */
    private final View sort;
    private Context context;
    public ReplyAdpter(Activity context, int resource, 
    		List<Bean> objects,ListView listView,Handler mHandler) {
    	super(context, resource, objects, listView, mHandler);
        this.res = resource;
        this.context = context;
        this.mHandler = mHandler;
        layoutInflater = LayoutInflater.from(context);
        this.sort = View.inflate(context, R.layout.sort_item_layout, null);

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) 
    {
    	ViewHolder holder = null;
		if (convertView != null)
		{
			holder = (ViewHolder) convertView.getTag();
		}
		
		if (holder == null) 
		{
			convertView = layoutInflater.inflate(res, null);
			holder = new ViewHolder();
			holder.positions = (TextView) convertView.findViewById(R.id.position);
			holder.department = (TextView) convertView.findViewById(R.id.department);
			holder.iv_switch_arrows = (ImageView) convertView.findViewById(R.id.iv_switch_arrows_right);
			holder.open = (ImageView) convertView.findViewById(R.id.iv_switch_close_item);
			holder.close = (ImageView) convertView.findViewById(R.id.iv_switch_open_item);
			holder.imageView = (ImageView)convertView.findViewById(R.id.avatar_xuan);///多选的时标
			holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
			holder.unreadMsgView = (TextView) convertView.findViewById(R.id.unread_msg_number);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.tvHeader = (TextView) convertView.findViewById(R.id.header);
			convertView.setTag(holder);
		}
		else
		{
			// Cancels any image load still bound to this recycled view before it is rebound.
			ImageLoader.getInstance().cancelDisplayTask(holder.imageView);
		}
		
        final Bean user = getItem(position);
        String userCode = user.getStr("USER_CODE");
        
        String header = user.getStr("HEADER");
        String dept = user.getStr("DEPT_NAME");
        
        // Stays null at position 0, so the previous-row values below stay empty strings.
        Bean bToUser = null;
        if(position > 0)
        {
        	bToUser = getItem(position - 1);
        }
        
        String shangHeader = "";
        String shangDept = "";
        if(bToUser != null)
        {
        	shangHeader = bToUser.getStr("HEADER");
            shangDept = bToUser.getStr("DEPT_NAME");
        }
         
        if(SORT_TAG.equals("DEPT_NAME"))
        {
        	// In department mode a header is hidden when DEPT_NAME matches the previous row's, or
        	// when HEADER is null past row 0. dept must be non-null here, because equals is called
        	// on it.
        	if(position != 0 && (header == null || (bToUser != null && dept.equals(shangDept))))
        	{
        		holder.tvHeader.setVisibility(View.GONE);
        	}
        	else 
        	{
        		// Empty header or "#" yields true, so such groups keep the header hidden. The text
        		// is still set.
        		if("".equals(header) || "#".endsWith(header))
        		{
        			holder.tvHeader.setVisibility(View.GONE);
        			// The text prefers the department name and falls back to HEADER when it is
        			// empty.
        			holder.tvHeader.setText(StringUtils.isEmpty(dept)?header:dept);
        		}
        		else
        		{
        			holder.tvHeader.setVisibility(View.VISIBLE);
        			holder.tvHeader.setText(StringUtils.isEmpty(dept)?header:dept);
        		}
        		
        	}
        }
        else
        {
        	// In letter mode the header is hidden when HEADER matches the previous row's.
        	if(position != 0 && (header == null || (bToUser != null && header.equals(shangHeader))))
        	{
        		holder.tvHeader.setVisibility(View.GONE);
        	}
        	else 
        	{
        		if("".equals(header) || "#".endsWith(header))
        		{
        			holder.tvHeader.setVisibility(View.GONE);
        			holder.tvHeader.setText(StringUtils.isEmpty(dept)?header:dept);
        		}
        		else
        		{
        			holder.tvHeader.setVisibility(View.VISIBLE);
        			// Letter mode prefers HEADER and uses the department name only when HEADER is
        			// empty.
        			holder.tvHeader.setText(StringUtils.isNotEmpty(header)?header:dept);
        		}
        		
        	}
        }
		// The switch row swaps in the shared sort view, so the holder filled above is not what
		// gets returned.
		if(user.getStr("SORT_TYPE").equals("CALSORTTYPE"))
		{
			if(sort != null)
			{
				convertView = sort;
			}
			
			final TextView btnType1 = (TextView)convertView.findViewById(R.id.btn_type_friend);
			final TextView btnType2= (TextView)convertView.findViewById(R.id.btn_type_org);
			
			btnType1.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// A tap on the already selected button returns early, so message 1 is not sent
					// again.
					if(v.isSelected()) return;
					v.setSelected(true);
					SORT_TAG="DEPT_NAME";
					mHandler.sendEmptyMessage(1);
				}
			});
			
			btnType2.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if(v.isSelected()) return;
					v.setSelected(true);
					SORT_TAG="LETTER";
					mHandler.sendEmptyMessage(1);
				}
			});
			// The button states are resynced from SORT_TAG on every bind.
			if(SORT_TAG.equals("LETTER")){
				btnType1.setSelected(true);
				btnType2.setSelected(false);
			}else
			{
				btnType1.setSelected(false);
				btnType2.setSelected(true);
			}
		}
		else
		{
			//设置头像
	        String uri = ImagebaseUtils.getUserIconUrl(userCode);
	        // The avatar URL is built from USER_CODE, and the display options from USER_NAME.
	        ImageLoaderService.getInstance().displayImage(uri, holder.avatar, ImagebaseUtils.getUserImageOptions(user.getStr("USER_NAME"),holder.avatar,BuildConfig.userImageOptionsShowtextNum.intValue()), ImageLoaderParam.getIconImageParam());

            holder.avatar.setVisibility(View.VISIBLE);
            holder.name.setText(user.getStr("USER_NAME"));
            holder.name.setVisibility(View.VISIBLE);
            holder.positions.setText(user.getStr("USER_POST"));
            holder.positions.setVisibility(View.VISIBLE);
            // The department line shows only in letter mode, because department mode already shows
            // it as the header.
            if(SORT_TAG.equals("LETTER")){
            	holder.department.setText(user.getStr("DEPT_NAME"));
            	holder.department.setVisibility(View.VISIBLE);}
            else holder.department.setVisibility(View.GONE);

		}
		return convertView;
	}

	/**
	 * Overrides the parent's handleListView with no action.
	 */
	@Override
	protected void handleListView() {
	}

	private static class ViewHolder {

		ImageView avatar;
		ImageView iv_switch_arrows;
		ImageView imageView;
		TextView name;
		TextView positions;
		TextView tvHeader;
		TextView unreadMsgView;
		TextView department;
		ImageView open;
		ImageView close;
	}

}
