/*
 * Lists cached data for a storage-clearing screen and lets the user tick entries to delete. Each
 * item is wrapped in a LocalFileBean to read its service type, data id and file size. getView
 * shows a fixed label and icon for known service types. For other rows it classifies the data id
 * with IDUtils as a user, group or app, and loads the name and icon from the matching manager.
 * Ticks are kept in the adapter's own list: tapping a row's right area toggles it, reports the
 * row's size to the hosting ClearListActivity through calculate, and redraws the list.
 */
package com.melmeza.cochat.adapter;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melmeza.base.BuildConfig;
import com.melmeza.base.bean.Bean;
import com.melmeza.base.helper.StorageHelper;
import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.imageloader.ImageLoaderService;
import com.melmeza.base.utils.IDUtils;
import com.melmeza.base.utils.ImageLoaderUtils;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.cochat.setting.activity.ClearListActivity;
import com.melmeza.cochat.widget.SelectCheckBox;
import com.melmeza.echat.R;
import com.melmeza.function.app.service.AppDefMgr;
import com.melmeza.function.app.service.EMAppDef;
import com.melmeza.function.em.EMContactManager;
import com.melmeza.function.em.EMGroupManager;
import com.melmeza.function.em.EMOrgAddress;
import com.melmeza.function.file_cache.LocalFileBean;
import com.melmeza.function.groups.EMGroup;

import java.util.ArrayList;
import java.util.List;

public class ClearAdapter extends ArrayAdapter<Bean>{
	/**
	 * Items are matched by equals through contains and remove. getSelected hands out this live
	 * list, while setSelected copies the given items into it.
	 */
	private List<Bean> selected = new ArrayList<Bean>();
	/**
	 * Scratch fields that getView overwrites on each user, group or app row, so they hold only the
	 * entity resolved most recently.
	 */
	private EMGroup group;
	private EMOrgAddress user;
	private EMAppDef app;

	public ClearAdapter(Context context, int resource, List<Bean> objects) {
		super(context, resource, objects);
	}
	
	/**
	 * 获取选中的项目
	 * @return
	 */
	public List<Bean> getSelected() {
		return selected;
	}
	
	/**
	 *设置选中项目
	 */
	public void setSelected(List<Bean> slected) {
		// Clearing first makes the selection exactly the given list. Duplicates in the argument
		// are kept.
		this.selected.clear();
		this.selected.addAll(slected);
	}
	
	/**
	 * 清空选中项目
	 */
	public void removeSelected() {
		this.selected.clear();
	}
	
	@Override
	public Bean getItem(int position) {
		return super.getItem(position);
	}
	
	/**
	 * 获取item所属的类
	 * @param position
	 * @return
	 */
	public String getItemCategory(int position){
		// For MESSAGE rows the category is the data id, so each conversation gets its own entry.
		// Any other type is its own category: SERVID "MESSAGE" with DATAID "x" gives "x", while
		// SERVID "TASK" gives "TASK".
		LocalFileBean bean = new LocalFileBean(getItem(position));
	    String type= bean.getSERVID();
	    String dataID= bean.getDATAID();
	    if(type.equals("MESSAGE"))
	    {
	    	return dataID;
	    }
	    else
	    {
	    	return type;
	    }
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ListHolder holder = null;
		// A view is reused only if it carries a ListHolder tag; otherwise a fresh row is inflated.
		if (convertView != null) holder = (ListHolder) convertView.getTag();
		if (holder == null) {
			convertView = View.inflate(getContext(), R.layout.clear_file_item, null);
			holder = new ListHolder();
			holder.imageView=(ImageView) convertView.findViewById(R.id.icon_del);
			holder.size=(TextView) convertView.findViewById(R.id.file_size_del);
			holder.name=(TextView) convertView.findViewById(R.id.del_who);
			holder.checkBox=(SelectCheckBox) convertView.findViewById(R.id.checkBox_del);
			holder.line1_ver=convertView.findViewById(R.id.line1_ver);
			holder.right = (LinearLayout) convertView.findViewById(R.id.item_right);
			convertView.setTag(holder);
		}
		
        final LocalFileBean fileBean=new LocalFileBean(getItem(position));
        String itemCatetory=getItemCategory(position);
		// The box is set from the selection list on every bind, so a recycled row shows this
		// item's state rather than the previous one's.
		if(selected.contains(getItem(position)))
		{
			holder.checkBox.setMyChecked(true);
		}
		else
		{
			holder.checkBox.setChecked(false);
		}
		
        // The listener is rebuilt on each bind so it captures this position and this fileBean.
        holder.right.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				try{
				 // The size is parsed before the selection changes. If FILESIZE is not a number,
				 // the exception skips the toggle and the calculate call, but the list is still
				 // redrawn.
				 long cacheSzie=Long.parseLong(fileBean.getFILESIZE());
				 if(selected.contains(getItem(position)))
				 {
					 selected.remove(getItem(position));
					 ((ClearListActivity) getContext()).calculate(false, cacheSzie);
				 }
				 else
				 {
					 selected.add(getItem(position));
					 ((ClearListActivity) getContext()).calculate(true, cacheSzie);
				 }
				}catch(Exception e){}
				notifyDataSetChanged();	 
			}
		});
        
        try{
		  // The size text is set only when FILESIZE parses as a long; for example, 2048 is passed
		  // to StorageHelper.getFormatSize for display.
		  long cacheSzie=Long.parseLong(fileBean.getFILESIZE());
		  String sizeStr= StorageHelper.getInstance().getFormatSize(cacheSzie);
		  holder.size.setText(sizeStr);
		}catch(Exception e){}
		
		 //朋友圈
		if(itemCatetory.equals("MOMENTS")){
			    holder.name.setText(getContext().getResources().getString(com.melmeza.base.R.string.moments));
				holder.imageView.setImageDrawable(getContext().getResources().getDrawable(R.drawable.friends));		
			return convertView;
		}
	  
		//我的收藏
		if(itemCatetory.equals("FAVORIT")){
			holder.name.setText(getContext().getResources().getString(com.melmeza.base.R.string.myfav));
			holder.imageView.setImageDrawable(getContext().getResources().getDrawable(R.drawable.favorites));
		     return convertView;
		}
		
		//我的任务
		if(itemCatetory.equals("TASK")){
			holder.name.setText("工作圈");
			holder.imageView.setImageDrawable(getContext().getResources().getDrawable(R.drawable.task));
		     return convertView;
		}
		
		 //邮件
		if(itemCatetory.equals("CC_OPEN_EMAIL")){
			holder.name.setText("邮件");
			// The mail icon comes from the app definition with code "MAIL". Its image path is
			// turned into a URL and loaded by the image loader service.
			String img=AppDefMgr.instance().getAppByCode("MAIL").getImg();
			String uri=ImagebaseUtils.getImageUrl(img);
			ImageLoaderService.getInstance().displayImage(uri, holder.imageView,
					ImagebaseUtils.getMomentDefaultOptions(), ImageLoaderParam.getIconImageParam());
			return convertView;
		}
		
		 //网讯流程审批
		if(itemCatetory.equals("WEBVIEW")){
			   holder.name.setText("网讯、流程审批");
				holder.imageView.setImageDrawable(getContext().getResources().getDrawable(R.drawable.wangxun));		
			return convertView;
		}
		
		 //日程
		if(itemCatetory.equals("CC_OPEN_CAL")){
			holder.name.setText("日程");
			String img=AppDefMgr.instance().getAppByCode("CALENDAR").getImg();
			String uri=ImagebaseUtils.getImageUrl(img);
			Log.e("nbnbnb001", "uri"+uri);
			ImageLoaderService.getInstance().displayImage(uri, holder.imageView, 
					ImagebaseUtils.getMomentDefaultOptions(),ImageLoaderParam.getIconImageParam());
			return convertView;
		}
		
		//同事圈
		if(itemCatetory.equals("MOMENTS")){
			holder.name.setText("同事圈");
			holder.imageView.setImageDrawable(getContext().getResources().getDrawable(R.drawable.wangxun));
		return convertView;
		}
		
		//笔记
	    if(itemCatetory.equals("CC_NOTE_NOTE")){
		  holder.name.setText("笔记");
		  holder.imageView.setImageDrawable(getContext().getResources().getDrawable(R.drawable.book));
		  return convertView;
		  }
		
		// IDUtils splits the data id into a bare id and an id type, and that type picks the lookup
		// below.
		String id=fileBean.getDATAID();
		String idStr = IDUtils.getId(id);
		IDUtils.IDType type = IDUtils.getType(id);
	    if(type != null){
	    	if(type.equals(IDUtils.IDType.TYPE_USER)){ //个人
		        user=EMContactManager.getUser(idStr);
		        // If the contact is not found, the row's name and image are left as they were.
		        if(user!=null){
		            holder.name.setText(user.getName());
		            String uri = ImagebaseUtils.getUserIconUrl(user.getOrgAddId());
		    		ImageLoaderService.getInstance().displayImage(uri, holder.imageView, ImagebaseUtils.getUserImageOptions(user.getName(),
		    				holder.imageView, BuildConfig.userImageOptionsShowtextNum), ImageLoaderParam.getIconImageParam());
		          }
		  	}
		  	if(type.equals(IDUtils.IDType.TYPE_GROUP)){ //群组
		  		group= EMGroupManager.getInstance().getGroup(idStr);
		        if(group!=null)
		        {
		        	holder.name.setText(group.getName());
		        	String uri =ImagebaseUtils.getGroupIconUrl(group.getGroupImg());
		        	ImageLoaderService.getInstance().displayImage(uri, holder.imageView, ImagebaseUtils.getGroupImageOptions(), ImageLoaderParam.getIconImageParam());
		        }
		  	}
		  	if(type.equals(IDUtils.IDType.TYPE_APP)){ //应用
		        app = AppDefMgr.instance().getApp(idStr);
		        holder.name.setText(app.getStr("NAME"));
		        String img=app.getStr("IMG");
		        // IMG may hold several images separated by commas, and only the first is used:
		        // "a.png,b.png" gives "a.png". A value that starts with a comma has indexOf 0, so
		        // it is left whole.
		        if(img!=null && img.indexOf(",")>0){
		        	img = img.substring(0,img.indexOf(","));
		        }
		        String uri = ImagebaseUtils.getImageUrl(img);
		        ImageLoaderUtils.displayImage(uri, holder.imageView, ImagebaseUtils.getAppImageOptions(), ImageLoaderParam.getIconImageParam());
		    }
	    }
	
		return convertView;
	}

	/**
	 * Caches the row's child views on the row's tag, so recycled rows skip findViewById.
	 */
	private class ListHolder {
		SelectCheckBox checkBox;
		ImageView imageView;
		TextView name;
		TextView size;
		View line1_ver;
		LinearLayout right;
	}
}
