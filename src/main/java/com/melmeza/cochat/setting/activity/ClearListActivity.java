/*
 * Lists cached files grouped for deletion and lets the user select some or all of them, showing
 * the space that would be freed. Refresh rebuilds the list in place from the file cache table. The
 * adapter holds that same list, so notifyDataSetChanged shows each reload. The running byte total
 * is kept in sum. Select-all and calculate set sum, the label and whether the delete button works,
 * and clear deletes the selected groups, reloads the list and resets the total.
 */
package com.melmeza.cochat.setting.activity;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.SqlBean;
import com.melmeza.base.helper.StorageHelper;
import com.melmeza.cochat.adapter.ClearAdapter;
import com.melmeza.cochat.dialog.ConfirmAndCancelDialog;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.cochat.widget.SelectCheckBox;
import com.melmeza.echat.R;
import com.melmeza.function.dao.FileCacheDao;
import com.melmeza.function.file.FileMgr;
import com.melmeza.function.file_cache.LocalFileBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ClearListActivity extends BaseActivity {
	private ListView clear_list;
	private SelectCheckBox checkBox_quanxuan;
	private List<Bean> list;
	private ClearAdapter adapter;
	private RelativeLayout checkBox_layout;
	private TextView no_clear_hint,del_count;
	private Button del_btn;
	/**
	 * Bytes selected so far; it is reset by init, by deselecting all and by selected_all before
	 * summing.
	 */
	private long sum= 0;
	/**
	 * Grouping key (DATA_ID or SERV_ID) to the first bean of that group; its FILE_SIZE is
	 * overwritten with the group total.
	 */
	private HashMap<String, Bean> mapData=new HashMap<String, Bean>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_clear_list);
		list=new ArrayList<Bean>();
		clear_list=(ListView)findViewById(R.id.clear_list);
		del_count=(TextView)findViewById(R.id.del_count);
		checkBox_layout=(RelativeLayout)findViewById(R.id.checkBox_layout);
		checkBox_quanxuan=(SelectCheckBox)findViewById(R.id.checkBox_quanxuan);
		// Must run after list is created and before the adapter is built, so the adapter starts
		// with loaded data.
		Refresh();
		no_clear_hint=(TextView)findViewById(R.id.no_clear_hint);
		if(list.size()==0){
			no_clear_hint.setVisibility(View.VISIBLE);
		}
		adapter=new ClearAdapter(this, R.layout.clear_file_item, list);
		clear_list.setAdapter(adapter);

		checkBox_layout.setOnClickListener(new View.OnClickListener() {
			@SuppressWarnings("deprecation")
			@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
			@Override
			public void onClick(View v) {
				// With nothing listed, the toggle does nothing and the button stays disabled.
				if(list.size()==0){
					return;//空文件
				}
				if (!checkBox_quanxuan.isChecked()) {
					// 全选
					checkBox_quanxuan.setMyChecked(true);
					adapter.setSelected(list);
					selected_all();
					del_btn.setBackground(getResources().getDrawable(R.drawable.simple_red));
					del_btn.setClickable(true);
				} else {
					// 取消全选
					checkBox_quanxuan.setChecked(false);
					adapter.removeSelected();
					sum = 0;
					del_count.setVisibility(View.GONE);
					del_btn.setBackground(getResources().getDrawable(R.drawable.button_shape));
					del_btn.setClickable(false);
				}
				adapter.notifyDataSetChanged();
			}
		});
		del_btn=(Button)findViewById(R.id.del_btn);
		del_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final ConfirmAndCancelDialog dialog = new ConfirmAndCancelDialog(ClearListActivity.this);
				dialog.setConfirmListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						clear();
					}
				}).setContentText(getString(com.melmeza.base.R.string.del_part));

			}
		});
		// Delete stays disabled until a selection enables it.
		del_btn.setClickable(false);
	}

	private void clear() {
		
		List<Bean> select = adapter.getSelected();
		for (Bean s : select) {
			LocalFileBean localFileBean=new LocalFileBean(s);
			// A chat message group is deleted by its DATA_ID; any other group passes an empty data
			// ID, so its whole SERV_ID cache goes.
			if(localFileBean.getSERVID().equals("MESSAGE")){
				FileMgr.delete(localFileBean.getSERVID(), localFileBean.getDATAID());
			}
			else{
				FileMgr.delete(localFileBean.getSERVID(), "");
			}

		}
		// The selection is cleared before the reload, because the reload replaces the beans it
		// referred to.
		adapter.removeSelected();
		Refresh();
		adapter.notifyDataSetChanged();
		init();
	}

	private void Refresh(){
		FileCacheDao fileDao=new FileCacheDao();
		List<Bean> cacheFileList = fileDao.finds(new SqlBean());
		mapData.clear();
		//聊天消息的文件按DATA_ID合并大小，其他文件按SERV_ID合并大小
		for(Bean bean:cacheFileList){
			LocalFileBean localFileBean=new LocalFileBean(bean);
			if(localFileBean.getSERVID().equals("MESSAGE")){
				if(mapData.get(bean.getStr("DATA_ID"))==null){
					mapData.put(bean.getStr("DATA_ID"), bean);
				}else{
					Bean value=mapData.get(bean.getStr("DATA_ID"));
					value.set("FILE_SIZE", value.getLong("FILE_SIZE")+bean.getLong("FILE_SIZE"));
				}
			}else{
				if(mapData.get(bean.getStr("SERV_ID"))==null){
					mapData.put(bean.getStr("SERV_ID"), bean);
				}else{
					Bean value=mapData.get(bean.getStr("SERV_ID"));
					value.set("FILE_SIZE", value.getLong("FILE_SIZE")+bean.getLong("FILE_SIZE"));
				}
			}
		}
		list.clear();
		list.addAll(mapData.values());
		for(Bean x:mapData.values()){
			// Groups whose total size is zero are dropped, so empty caches are never offered for
			// deletion.
			if(Float.valueOf(x.getStr("FILE_SIZE"))==0){
				list.remove(x);
			}
		}
	}

	private void init(){
		sum= 0;
		del_count.setText("可释放空间:"
				+ StorageHelper.getInstance()
				.getFormatSize(sum));
		checkBox_quanxuan.setChecked(false);
	}
	private void selected_all() {
		del_count.setVisibility(View.VISIBLE);
		List<Bean> select = adapter.getSelected();
		sum= 0;
		for (Bean s : select) {
			try {
				// A size that does not parse is skipped, so it adds nothing to the total.
				long cacheSzie = Long.parseLong(new LocalFileBean(s).getFILESIZE());
				sum += cacheSzie;
			} catch (Exception e) {

			}
		}
		del_count.setText(String.format("可释放空间:%s",
				StorageHelper
				.getInstance().getFormatSize(sum)));
	}

	/**
	 * 用于单选时可释放空间的计算
	 * @param isadd 是否添加
	 * @param size 数据大小
	 */
	@SuppressWarnings("deprecation")
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void calculate(boolean isadd,long size) {
		// For example, with 300 selected, deselecting a 100-byte item leaves 200.
		if (isadd) {
			sum+=size;
		} else {
			sum-=size;
		}
		// The label is hidden first and shown again below only if at least one item stays
		// selected.
		del_count.setVisibility(View.GONE);
		del_count.setText(String.format("可释放空间:%s",
				StorageHelper
				.getInstance().getFormatSize(sum)));
		if (adapter.getSelected().size() == 0) {
			// 没有文件被选中时
			checkBox_quanxuan.setChecked(false);
			del_btn.setBackground(getResources().getDrawable(R.drawable.button_shape));
			del_btn.setClickable(false);
		} else if (adapter.getSelected().size() == list.size()) {
			// 当所有文件都被选中时
			del_count.setVisibility(View.VISIBLE);
			checkBox_quanxuan.setMyChecked(true);
			del_btn.setBackground(getResources().getDrawable(R.drawable.btn_danger));
			del_btn.setClickable(true);
		} else {
			// 一个或者多个文件被选中时
			del_count.setVisibility(View.VISIBLE);
			checkBox_quanxuan.setChecked(false);
			del_btn.setBackground(getResources().getDrawable(R.drawable.btn_danger));
			del_btn.setClickable(true);
		}
	}
}
