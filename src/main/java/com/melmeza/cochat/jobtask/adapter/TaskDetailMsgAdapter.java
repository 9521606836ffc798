/*
 * Adapter that shows a task's history entries as rows. Each entry Bean supplies ACTION,
 * LAST_MODIFIED and STATUS, plus a DATA bean holding an OPERATOR bean (USER_ID, USER_NAME) and the
 * names of members added or removed. getView reuses row views through Holder tags and turns the
 * action code into a short sentence for the message line. notifyDataSetChanged(List) swaps in a
 * whole new list and redraws.
 */
package com.melmeza.cochat.jobtask.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.imageloader.ImageLoaderService;
import com.melmeza.base.utils.DateUtils;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.echat.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 适配器 - 工作历史
 */
public class TaskDetailMsgAdapter extends BaseAdapter {
	private List<Bean> list;
	private BaseActivity activity;

	public TaskDetailMsgAdapter(BaseActivity activity, List<Bean> list) {
		super();
		this.activity = activity;
		// A null list becomes an empty one, so getCount works before any data arrives.
		this.list = list==null?new ArrayList<Bean>():list;
	}

	public void notifyDataSetChanged(List<Bean> list) {
		this.list = list;
		this.notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		// A recycled view without a tag is inflated again, so every view that is reused holds a
		// Holder.
		if (convertView == null || convertView.getTag() == null) {
			convertView = View.inflate(activity, R.layout.row_task, null);
			holder = new Holder();
			holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.time = (TextView) convertView.findViewById(com.melmeza.R.id.time);
			holder.message = (TextView) convertView.findViewById(R.id.message);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		if (position < getCount()) {
			Bean data = this.list.get(position);
			holder._PK_ = data.getId();
			Bean dataBean = data.getBean("DATA");
			Bean operator = dataBean.getBean("OPERATOR");
			if (operator.isNotEmpty("USER_ID")) {
				String url = ImagebaseUtils.getUserIconUrl(operator.getStr("USER_ID"));
				ImageLoaderService.getInstance().displayImage(url,holder.avatar,ImagebaseUtils.getNullOptions(),ImageLoaderParam.getIconImageParam());
			}
			if(operator.isNotEmpty("USER_NAME")) {
				holder.name.setText(operator.getStr("USER_NAME"));
			}
			// LAST_MODIFIED is read as epoch milliseconds.
			String time = DateUtils.getTimestampString(new Date(data.getLong("LAST_MODIFIED")));
			holder.time.setText(time);
			
			// Actions not listed below leave the message line empty.
			String msg = "";
			switch (data.getStr("ACTION")) {
			case "ADD":
				msg = "创建了工作.";
				break;
			case "MODIFIED_MEMBERS":
				// If both added and removed names are present, only the invitation sentence is
				// shown.
				if(dataBean.isNotEmpty("ADD_MEMBER_NAMES")) {
					msg = "邀请了" + dataBean.getStr("ADD_MEMBER_NAMES") + "加入工作中.";
				}else if(dataBean.isNotEmpty("REMOVE_MEMBER_NAMES")) {
					msg = dataBean.getStr("REMOVE_MEMBER_NAMES") + "退出了工作.";
				}
				break;
			case "MODIFIED_TASK_COVERIMAGE":
				msg = "更换了封面.";
				break;
			case "MODIFIED_TASK_ICON":
				msg = "更新了Logo.";
				break;
			case "MODIFIED_TASK_NAME":
				msg = "更新了工作内容.";
				break;
			case "MODIFIED_TASK_TEXT":
				msg = "更新了说明.";
				break;
			case "MODIFIED_TASK_STATUS":
				int status = data.getInt("STATUS");
				// STATUS 1 gives the "cancelled completion" text, and any other value gives the
				// "completed the item" text.
				if(status == 1) {
					msg = "取消了办结.";
				}else {
					msg = "办结了事项.";
				}
				break;
			}
			holder.message.setText(msg);
		}
		return convertView;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Bean getItem(int position) {
		// An out-of-range position returns an empty Bean instead of throwing.
		if (position < 0 || position >= list.size()) {
			return new Bean();
		}
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	public static class Holder {
		public ImageView avatar;// 头像
		public TextView name;// 姓名
		public TextView message;
		public TextView time;// 时间
		public String _PK_;// 主键
	}
}
