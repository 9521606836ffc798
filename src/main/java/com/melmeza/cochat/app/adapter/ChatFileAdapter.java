/*
 * Binds chat messages to list rows that each hold an image, a checkbox and a file title. Image
 * messages show their picture, loaded from the local file or from the image cache, while other
 * messages show an icon picked by file suffix. The tag field switches between plain display ("1")
 * and multi-select ("2"); in multi-select each row's checkbox mirrors the position-to-boolean map,
 * which callers read back through getMap. A row at a position equal to the list size is drawn as
 * an add button whose clicks go to a registered AddBtn listener.
 */
package com.melmeza.cochat.app.adapter;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.imageloader.ImageLoaderService;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.echat.R;
import com.melmeza.function.body.FileMessageBody;
import com.melmeza.function.body.ImageMessageBody;
import com.melmeza.function.em.EMMessage;
import com.melmeza.function.jobTask.TaskUtils;
import com.melmeza.function.utils.FileUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;

public class ChatFileAdapter extends ArrayAdapter<EMMessage> {

	public String tag="1";//全部显示
	/**
	 * Selection state keyed by row position; in multi-select mode getView treats a true value as
	 * checked.
	 */
	private HashMap<Integer, Boolean> map = new HashMap<Integer, Boolean>();
	private Activity activity;
	private List<EMMessage> list;
	private AddBtn addBtn;
	private Drawable addBtnImg;
	/**
	 * firstEnter decides whether an image message starts loading its picture on this bind; count
	 * holds the list size seen when a row was last inflated.
	 */
	private boolean firstEnter=false;
	private int count=0;
	
	public ChatFileAdapter(Activity activity, List<EMMessage> list,HashMap<Integer, Boolean> map,int res) {
		super(activity,res,list);
		this.activity = activity;
		this.map = map;
		this.list=list;
	}
	
	public List<EMMessage> getList(){
		return list;
	}
	
	/**
	 * Replaces the map with a fresh one that marks every current position unchecked; the map given
	 * to the constructor is no longer read afterwards, so callers must fetch the new one through
	 * getMap.
	 */
	public void initMap(){
		map = new HashMap<Integer, Boolean>();
		for(int i=0;i<list.size();i++){
			map.put(i, false);
		}
	}
	
	/**
	 * A null list is ignored and the old one kept; getCount and getItem read this field, so they
	 * see the new list at once.
	 */
	public void setData(List<EMMessage> ormList){
		if(ormList!=null){
			list=ormList;
		}
	}
	
	public HashMap<Integer, Boolean> getMap() {
		return map;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public EMMessage getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	public void setOnAddBtnClickListener(AddBtn addBtn) {
		this.addBtn = addBtn;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A newly inflated row always loads its image. A reused row reloads only if the list size
		// changed since count was recorded: count 10 with the list now at 11 sets firstEnter true.
		if (convertView == null) {
			convertView = View.inflate(activity,
					R.layout.list_item_image, null);
			holder = new ViewHolder();
			holder.image = (ImageView)convertView.findViewById(com.melmeza.R.id.image);
			holder.checkBox = (CheckBox) convertView
					.findViewById(R.id.checkmark);
			holder.file_title=(TextView)convertView.findViewById(R.id.file_title);
			holder.checkBox.setChecked(false);
			holder.checkBox.setFocusable(false);
			convertView.setTag(holder);
			firstEnter=true;
			count=list.size();
		} else {
			holder = (ViewHolder) convertView.getTag();
			if(count!=list.size()){
				firstEnter=true;
			}else{
				firstEnter=false;
			}
		}
		// 这个用户记录图片被点击的位置
		holder.itemPosition = position;
		holder.checkBox.setVisibility(View.GONE);
		if (position < list.size()) {
			// 如果点击的是多选按钮，CheckBox打钩
			if (tag.equals("2")) {
				holder.checkBox.setVisibility(View.VISIBLE);
				// A position missing from the map throws on unboxing; the catch logs it and leaves
				// the checkbox as it was. Checked rows load their image here, and unchecked rows
				// skip the load.
				try {
					if (map.get(position)) {
						holder.checkBox.setChecked(true);
						initImage(holder,true);
					} else {
						holder.checkBox.setChecked(false);
						initImage(holder,false);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				holder.checkBox.setVisibility(View.GONE);
			}
		}
		// 如果点击的是添加按钮，图片资原替换成＋，并初始化＋后的事件
		if (position == list.size()) {
			putAddBtn(convertView, holder);
		} else {
			// 展示本地图片
			EMMessage message=list.get(position);
			if(!(message.getBody() instanceof ImageMessageBody)) {
				// 其它信息 显示
				FileMessageBody fileMessageBody=((FileMessageBody)message.getBody());
				// The remote URL's suffix selects a drawable id from TaskUtils.fileType; both 0
				// and any id other than the five known icons fall back to the unknown-file icon.
				String suffix=FileUtils.getFileSuffix(fileMessageBody.getRemoteUrl());
				holder.file_title.setVisibility(View.VISIBLE);
				holder.file_title.setText(fileMessageBody.getFileName());
				int res=TaskUtils.fileType.getInt(suffix);
				if(res==0){
					holder.image.setImageResource(R.drawable.app_attach_file_icon_unknow);
				}
				else if(res==R.drawable.app_attach_file_icon_word){
					holder.image.setImageResource(R.drawable.app_attach_file_icon_word);
				}else if(res==R.drawable.app_attach_file_icon_excel){
					holder.image.setImageResource(R.drawable.app_attach_file_icon_excel);
				}else if(res==R.drawable.app_attach_file_icon_ppt){
					holder.image.setImageResource(R.drawable.app_attach_file_icon_ppt);
				}else if(res==R.drawable.app_attach_file_icon_pdf){
					holder.image.setImageResource(R.drawable.app_attach_file_icon_pdf);
				}else if(res==R.drawable.app_attach_file_icon_txt){
					holder.image.setImageResource(R.drawable.app_attach_file_icon_txt);
				}else{
					holder.image.setImageResource(R.drawable.app_attach_file_icon_unknow);
				}
			}else{
				holder.file_title.setVisibility(View.GONE);
				// Loading depends on firstEnter, so a reused row whose list size has not changed
				// starts no load here.
				initImage(holder,firstEnter);
			}
		}
		return convertView;
	}
	
	/**
	 * Does nothing when isTag is false or the item is not an image. A local file longer than zero
	 * bytes is shown directly, and a missing file reports length 0. Otherwise the cache is
	 * searched first under the conversation's chat-image parameters, then under the "MESSAGE"
	 * service parameters.
	 */
	private void initImage(ViewHolder holder,boolean isTag){
		if(isTag){
			EMMessage message=getItem(holder.itemPosition);
			if(message.getBody() instanceof ImageMessageBody) {
				ImageMessageBody imageMessageBody=((ImageMessageBody)message.getBody());
				if( new File(imageMessageBody.getLocalUrl()).length()> 0){// 查找本地
					ImageLoaderService.getInstance().displayImage(Uri.fromFile(new File(imageMessageBody.getLocalUrl())).toString(), holder.image, ImagebaseUtils.getDefaultOptions(),ImageLoaderParam.getDefaultImageParam());
				} else {// 查找缓存
					String url = ImagebaseUtils.getImageUrl(imageMessageBody.getRemoteUrl());
					File localFile = ImageLoaderService.getInstance().findInCache(url, ImageLoaderParam.getChatImageParam(message.getConversationChatter()));
					if(localFile==null){
						localFile = ImageLoaderService.getInstance().findInCache(url, ImageLoaderParam.getServImageParam("MESSAGE"));
					}
					ImageLoaderService.getInstance().displayImage(Uri.fromFile(new File(localFile.getPath())).toString(), holder.image, ImagebaseUtils.getDefaultOptions(),ImageLoaderParam.getDefaultImageParam());
				}
			}
		}
	}

	/**
	 * In multi-select mode the add-button row is hidden but keeps its space; in display mode it
	 * shows addBtnImg and calls doAddPic only when a listener is set.
	 */
	private void putAddBtn(View convertView, ViewHolder holder) {
		if (tag.equals("2")) {
			convertView.setVisibility(View.INVISIBLE);
		} else if (tag.equals("1")) {
			holder.image.setImageDrawable(addBtnImg);
			convertView.setVisibility(View.VISIBLE);
			holder.image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (addBtn != null) {
						doAddPic();
					}
				}
			});
		}
	}
	
	public interface AddBtn {
		public void onaddBtnClick();
	}
	
	/**
	 * 添加图片
	 */
	public void doAddPic(){
		// Calls the listener directly, so one must already be registered through
		// setOnAddBtnClickListener.
		addBtn.onaddBtnClick();
	}

	/**
	 * Caches a row's views; itemPosition tells initImage which message the row currently shows.
	 */
	class ViewHolder {
		ImageView image;
		CheckBox checkBox;
		int itemPosition;
		TextView file_title;
	}
	
	
}
